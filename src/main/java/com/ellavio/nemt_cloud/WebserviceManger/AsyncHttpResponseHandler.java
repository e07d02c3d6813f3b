package com.ellavio.nemt_cloud.WebserviceManger;

/**
 * The app's response handler: the android-async-http handler under the app's own package.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
