// Stand-in for android-async-http's AsyncHttpResponseHandler (no served version fits TraceLog): the
// two callbacks that AsyncHttpClient.post calls with the server's answer; override them.
package com.loopj.android.http;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {

	protected void onSuccess(int statusCode, Header[] headers, byte[] body,
			long lastModified) {
	}

	protected void onFailure(Throwable error, String message) {
	}
}
