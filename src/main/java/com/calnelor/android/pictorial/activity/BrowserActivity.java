package com.calnelor.android.pictorial.activity;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.util.PushCallbackTracer;

/**
 * Shows the link of a push (extra "Url") and traces the push id (extra "push_id") it came with.
 */
public class BrowserActivity extends BaseActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_browser_activity);
	}

	@Override
	public void initView() {
		setTitleBarVisialbe(View.GONE);
		mWebView = (WebView) findViewById(R.id.browser_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this page rather than in another browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("Url"));
		String pushId = getIntent().getStringExtra("push_id");
		if (pushId != null) {
			new PushCallbackTracer(this).tracePush(pushId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
