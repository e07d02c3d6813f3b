package com.ellavio.nemt_cloud.WebserviceManger;

/**
 * The app's HTTP client: the android-async-http client under the app's own package.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
