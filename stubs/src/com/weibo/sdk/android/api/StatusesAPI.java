/*
 * Stand-in for Sina Weibo's Android SDK (see WeiboException): posting a status, with or without a
 * picture, on a thread of its own as the SDK does. The answer is computed from what is sent: an
 * error for an invalid token or a text of 0 or more than 140 characters, an IOException for a
 * missing picture, else the new status as JSON.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

public class StatusesAPI {
	private final Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		post(content, null, listener);
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post(content, file, listener);
	}

	private void post(final String content, final String file, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!accessToken.isSessionValid()) {
					listener.onError(new WeiboException("expired_token"));
				} else if (content == null || content.length() == 0 || content.length() > 140) {
					listener.onError(new WeiboException("text must be 1 to 140 characters"));
				} else if (file != null && !new File(file).isFile()) {
					listener.onIOException(new FileNotFoundException(file));
				} else {
					try {
						listener.onComplete(new JSONObject().put("id", Math.abs((accessToken.getToken() + content).hashCode()))
								.put("text", content).put("pic", file != null).toString());
					} catch (Exception e) {
						listener.onError(new WeiboException(e.getMessage()));
					}
				}
			}
		}.start();
	}
}
