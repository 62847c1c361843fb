package com.calnelor.android.pictorial.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.util.PushCallbackTracer;

/**
 * Shows the link of a push (extra "Url") and traces the push id (extra "push_id") it came with.
 */
public class BrowserActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_browser_activity);
	}

	@Override
	public void initView() {
		setTitleBarVisialbe(View.GONE);
		WebView webView = (WebView) findViewById(R.id.browser_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this page rather than in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("Url"));
		String pushId = getIntent().getStringExtra("push_id");
		if (pushId != null) {
			new PushCallbackTracer(this).tracePush(pushId);
		}
	}
}
