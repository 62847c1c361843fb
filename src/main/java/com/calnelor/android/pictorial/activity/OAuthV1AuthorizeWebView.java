package com.calnelor.android.pictorial.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;

/**
 * Tencent Weibo's authorize page for the request token in extra "oauth". When the page leads to
 * the callback with oauth_verifier, the verifier is put on the OAuthV1 and it is returned as extra
 * "oauth" with result code 1.
 */
public class OAuthV1AuthorizeWebView extends Activity {
	private OAuthV1 oAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		oAuth = (OAuthV1) getIntent().getSerializableExtra("oauth");
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleCallback(url);
			}
		});
		webView.loadDataWithBaseURL(null, OAuthV1Client.authorizePage(oAuth), "text/html", "UTF-8", null);
	}

	/** true when url is the callback carrying the verifier; the screen then returns it. */
	boolean handleCallback(String url) {
		String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		if (verifier == null) {
			return false;
		}
		oAuth.setOauthVerifier(verifier);
		setResult(1, new Intent().putExtra("oauth", oAuth));
		finish();
		return true;
	}
}
