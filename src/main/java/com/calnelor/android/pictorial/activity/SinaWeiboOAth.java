/*
 * Runs the Weibo SDK sign-in as soon as the screen is created. This screen is the listener, so the
 * SDK calls back onComplete with the token values, or onWeiboException on failure.
 */
package com.calnelor.android.pictorial.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnelor.android.pictorial.util.ShowTools;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

/**
 * Signs in to Sina Weibo, keeps the token, then opens ShareActivity with the extras it was given.
 */
public class SinaWeiboOAth extends Activity implements WeiboAuthListener {
	private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String SINA_REDIRECT_URL = "http://localhost/sina/callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL).authorize(this, this);
	}

	@Override
	public void onComplete(Bundle values) {
		AccessTokenKeeper.keepAccessToken(this,
				new Oauth2AccessToken(values.getString("access_token"), values.getString("expires_in")));
		// Copies the starting intent, so every extra the caller gave reaches ShareActivity
		// unchanged.
		Intent intent = new Intent(getIntent());
		intent.setClass(this, ShareActivity.class);
		startActivity(intent);
		// Finished after starting the share screen, so pressing back from there does not return to
		// this screen.
		finish();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		ShowTools.toast("授权失败");
		finish();
	}
}
