/*
 * Opens the entrance ad's address in an embedded WebView with JavaScript on, and drives it from
 * three on-screen buttons that all report to onClick, which picks the action by view id.
 */
package com.calnelor.android.pictorial.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnelor.android.pictorial.R;

/**
 * The entrance ad's link (extra "url") in a page with back, forward and refresh buttons.
 */
public class EntranceAdWebViewActivity extends BaseActivity implements View.OnClickListener {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_entrance_ad_webview);
	}

	@Override
	public void initView() {
		setTitleBarVisialbe(View.GONE);
		mWebView = (WebView) findViewById(R.id.entrance_ad_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Keeps followed links inside this WebView, so they build up the history that the back and
		// forward buttons walk.
		mWebView.setWebViewClient(new WebViewClient());
		findViewById(R.id.entrance_ad_go_back).setOnClickListener(this);
		findViewById(R.id.entrance_ad_go_forward).setOnClickListener(this);
		findViewById(R.id.entrance_ad_refresh).setOnClickListener(this);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.entrance_ad_go_back:
			// When there is no earlier page to go back to, the back button closes the screen
			// instead.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.entrance_ad_go_forward:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.entrance_ad_refresh:
			mWebView.reload();
			break;
		}
	}
}
