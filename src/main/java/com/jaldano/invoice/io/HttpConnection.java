/*
 * Sends a URL-encoded form POST on a fresh background thread and hands the response body to a
 * listener on the main thread. The thread does the blocking HTTP work, and the main-looper handler
 * is its only link back, so listener code may touch views.
 */
package com.jaldano.invoice.io;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpConnection {
	private static final String LOG_TAG = HttpConnection.class.getSimpleName();
	/**
	 * Bound to the main looper, so results reach the UI thread whichever thread called post.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface CallbackListener {
		void callBack(String resultValue);
	}

	/* 在新线程中提交请求, 结果交回主线程的回调 */
	public void post(final String url, final HashMap<String, String> params, final CallbackListener listener) {
		new Thread() {
			public void run() {
				HttpPost post = new HttpPost(url);
				try {
					// With null params, the request goes out with no body.
					if (params != null) {
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						for (Map.Entry<String, String> param : params.entrySet()) {
							pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
						}
						post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
					}
					HttpResponse response = new DefaultHttpClient().execute(post);
					// UTF-8 applies only when the response names no charset. The status code is
					// never checked, so an error page's body reaches the listener like any answer.
					final String resultValue = EntityUtils.toString(response.getEntity(), "UTF-8");
					handler.post(new Runnable() {
						public void run() {
							listener.callBack(resultValue);
						}
					});
				} catch (IOException e) {
					// On failure the listener is never called, so a caller waiting for the
					// callback gets no signal.
					Log.e(LOG_TAG, "post failed:" + url + " " + e.getLocalizedMessage());
				}
			}
		}.start();
	}
}
