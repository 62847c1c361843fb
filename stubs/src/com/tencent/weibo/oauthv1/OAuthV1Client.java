/*
 * Stand-in for Tencent Weibo's SDK (see OAuthV1): the OAuth 1.0 steps, computed here instead of
 * asked of Tencent's server. A request token needs the consumer key and secret; the authorize page
 * hands back a verifier for that token; the access token needs the request token and its
 * verifier, and differs from the request token.
 */
package com.tencent.weibo.oauthv1;

import com.tencent.weibo.utils.QHttpClient;

import java.security.MessageDigest;

public class OAuthV1Client {
	private static QHttpClient qHttpClient = new QHttpClient();

	public static QHttpClient getQHttpClient() {
		return qHttpClient;
	}

	public static void setQHttpClient(QHttpClient client) {
		qHttpClient = client;
	}

	static String sign(String... parts) {
		try {
			StringBuilder text = new StringBuilder();
			for (String part : parts) {
				text.append(part).append('&');
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.substring(0, 32);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static OAuthV1 requestToken(OAuthV1 oAuth) throws Exception {
		if (isEmpty(oAuth.getOauthConsumerKey()) || isEmpty(oAuth.getOauthConsumerSecret())) {
			throw new Exception("consumer key and secret are required");
		}
		String time = String.valueOf(System.nanoTime());
		oAuth.setOauthToken(sign("request", oAuth.getOauthConsumerKey(), time));
		oAuth.setOauthTokenSecret(sign("request-secret", oAuth.getOauthConsumerSecret(), time));
		return oAuth;
	}

	/** The page where the user grants access; it leads to the callback with the verifier. */
	public static String authorizePage(OAuthV1 oAuth) {
		String callback = oAuth.getOauthCallback() + "?oauth_token=" + oAuth.getOauthToken() + "&oauth_verifier="
				+ verifier(oAuth);
		return "<html><body><a id=\"grant\" href=\"" + callback + "\">授权</a></body></html>";
	}

	static String verifier(OAuthV1 oAuth) {
		return sign("verifier", oAuth.getOauthToken(), oAuth.getOauthTokenSecret()).substring(0, 6);
	}

	public static OAuthV1 accessToken(OAuthV1 oAuth) throws Exception {
		if (isEmpty(oAuth.getOauthToken()) || !verifier(oAuth).equals(oAuth.getOauthVerifier())) {
			throw new Exception("the verifier does not match the request token");
		}
		String requestToken = oAuth.getOauthToken();
		oAuth.setOauthToken(sign("access", requestToken, oAuth.getOauthVerifier()));
		oAuth.setOauthTokenSecret(sign("access-secret", requestToken, oAuth.getOauthConsumerSecret()));
		return oAuth;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
