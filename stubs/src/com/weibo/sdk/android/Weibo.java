/*
 * Stand-in for Sina Weibo's Android SDK (see WeiboException): authorization. The real SDK shows
 * Sina's sign-in page; this one grants at once a token computed from the app key, valid for a day.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	private static final String EXPIRES_IN = "86400";
	private final String appKey;
	private final String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo(appKey, redirectUrl);
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		if (appKey == null || appKey.length() == 0 || redirectUrl == null) {
			listener.onWeiboException(new WeiboException("invalid_client"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", Integer.toHexString((appKey + System.nanoTime()).hashCode()));
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}
}
