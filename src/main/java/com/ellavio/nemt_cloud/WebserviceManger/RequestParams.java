package com.ellavio.nemt_cloud.WebserviceManger;

/**
 * The app's request parameters: the android-async-http parameters under the app's own package.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
