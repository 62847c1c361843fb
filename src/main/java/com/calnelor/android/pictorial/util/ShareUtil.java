/*
 * Shares text with an optional picture to Sina and Tencent weibo and drives the Tencent OAuth v1
 * login. checkWeiboAuth picks the service from source. For 0 it starts the given intent, or
 * SinaWeiboOAth when the stored Sina token is invalid. For 1 it starts the intent if a Tencent
 * token, secret and verifier are all stored, and otherwise fetches a request token and opens
 * OAuthV1AuthorizeWebView for a result. accessToken exchanges that token and stores the
 * credentials that sendQQweibo later reads. Both send methods save the bitmap into the cache
 * directory as ".share.jpg" before posting.
 */
package com.calnelor.android.pictorial.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;
import com.tencent.weibo.utils.QHttpClient;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;
import com.calnelor.android.pictorial.activity.OAuthV1AuthorizeWebView;
import com.calnelor.android.pictorial.activity.SinaWeiboOAth;
import com.calnelor.android.pictorial.constant.Config;
import com.calnelor.android.pictorial.network.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

public class ShareUtil {

	public static void checkWeiboAuth(int source, Intent intent,
			final Activity mActivity) {
		// Closes the shared Tencent HTTP client and installs a fresh one before any branch, so the
		// token request below starts on a new client.
		OAuthV1Client.getQHttpClient().shutdownConnection();
		OAuthV1Client.setQHttpClient(new QHttpClient());
		switch (source) {

		case 0:
			Oauth2AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(mActivity);
			if (!accessToken.isSessionValid()) {
				// Only the target class is replaced; the intent keeps whatever extras the caller
				// set.
				intent.setClass(mActivity, SinaWeiboOAth.class);
				UIUtil.startActivity(mActivity, intent);
			} else {
				UIUtil.startActivity(mActivity, intent);
			}
			break;
		case 1:
			String qq_token = AuthoSharePreference.getQQToken(mActivity);
			String qq_secret = AuthoSharePreference.getQQsecret(mActivity);
			String qq_verifier = AuthoSharePreference.getQQVerifier(mActivity);
			// Stored values are checked only for emptiness, not validity; a single empty value
			// restarts the whole authorization.
			if (TextUtils.isEmpty(qq_token) || TextUtils.isEmpty(qq_secret)
					|| TextUtils.isEmpty(qq_verifier)) {
				final OAuthV1 oAuth = new OAuthV1("null");
				oAuth.setOauthConsumerKey(Config.QQWEIBO_KEY + "");
				oAuth.setOauthConsumerSecret(Config.QQWEIBO_KEY_SECRET);
				AsyncTask<Void, Void, OAuthV1> task = new AsyncTask<Void, Void, OAuthV1>() {

					@Override
					protected void onPreExecute() {
						DialogUtil.showProgressDialog(mActivity, "正在获取token")
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										// onKey fires for any key event on the progress dialog,
										// not only back. It cancels the task, closes the dialog
										// and returns false, so the event is still handled
										// normally.
										cancel();
										DialogUtil.dismissDialog();
										YokaLog.p("取消获取token");
										return false;
									}
								});
					}

					@Override
					protected OAuthV1 doInBackground(Void... params) {
						try {
							OAuthV1 oAuth1 = OAuthV1Client
									.requestToken(oAuth);// 获取token
							// A token is returned only when both token and secret came back;
							// otherwise, or on any exception, null leads to the failure toast in
							// onPostExecute.
							if (oAuth1.getOauthToken() != null
									&& oAuth1.getOauthTokenSecret() != null) {
								return oAuth1;
							}
						} catch (Exception e) {
							YokaLog.e(e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(OAuthV1 oAuthResult) {

						DialogUtil.dismissDialog();
						if (oAuthResult != null) {
							Intent i = new Intent(mActivity,
									OAuthV1AuthorizeWebView.class);
							i.putExtra("oauth", oAuthResult);
							// The authorization screen reports back through mActivity's
							// onActivityResult with request code 1.
							mActivity.startActivityForResult(i, 1);
						} else {
							ShowTools.toast("获取token失败，无法继续授权");
						}
					}

				};
				task.execute();
			} else {
				UIUtil.startActivity(mActivity, intent);
			}
			break;

		default:
			break;
		}
	}

	public static void accessToken(final OAuthV1 oAuth, final Context mContext,
			final ResultCallback callback) {
		// Runs on a plain thread, not the UI thread; ShowTools.toast copes with that by posting to
		// the UI thread when the current thread has no Looper.
		new Thread() {

			@Override
			public void run() {
				try {
					// Read before the exchange so it can be compared with the returned token.
					String uncheckToken = oAuth.getOauthToken();
					OAuthV1 oAuth1 = OAuthV1Client.accessToken(oAuth);
					String accessToken = oAuth1.getOauthToken();
					String accessTokenS = oAuth1.getOauthTokenSecret();
					String verifier = oAuth1.getOauthVerifier();
					// An empty original token, or a returned token equal to it, means no new
					// access token was issued and counts as failure.
					if (TextUtils.isEmpty(uncheckToken)
							|| uncheckToken.equals(oAuth1.getOauthToken())) {
						ShowTools.toast("授权失败");
					} else if (TextUtils.isEmpty(accessToken)
							|| TextUtils.isEmpty(accessTokenS)
							|| TextUtils.isEmpty(verifier)) {
						ShowTools.toast("授权失败");
					} else {
						ShowTools.toast("授权成功");
						// These three values are what checkWeiboAuth case 1 checks to skip
						// authorization next time.
						AuthoSharePreference.putQQToken(mContext,
								oAuth1.getOauthToken());
						AuthoSharePreference.putQQsecret(mContext,
								oAuth1.getOauthTokenSecret());
						AuthoSharePreference.putQQVerifier(mContext,
								oAuth1.getOauthVerifier());
						// The callback runs on this background thread, and only on success.
						callback.handlerResult(oAuth1);
					}
				} catch (Exception e) {
					YokaLog.e(e);
					ShowTools.toast("授权失败");
				}
			}
		}.start();

	}

	/**
	 * 发送腾讯微博
	 * 
	 * @param mActivity
	 * @param bitmap
	 * @param mShareContent
	 */
	public static void sendQQweibo(final Activity mActivity,
			final Bitmap bitmap, String mShareContent) {
		final String content = mShareContent;
		AsyncTask<String, Void, Boolean> asyncTask = new AsyncTask<String, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				DialogUtil.showProgressDialog(mActivity);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// Without a bitmap, the empty path is passed to addPic unchanged.
				String picPath = "";
				if (bitmap != null) {
					picPath = BitmapUtil2.saveImageToPath(bitmap, mActivity
							.getCacheDir().toString(), ".share.jpg");
				}
				OAuthV1 authV1 = new OAuthV1("null");
				String token = AuthoSharePreference.getQQToken(mActivity);
				String secret = AuthoSharePreference.getQQsecret(mActivity);
				String verifier = AuthoSharePreference.getQQVerifier(mActivity);
				authV1.setOauthConsumerKey(Config.QQWEIBO_KEY);
				authV1.setOauthConsumerSecret(Config.QQWEIBO_KEY_SECRET);
				authV1.setOauthToken(token);
				authV1.setOauthTokenSecret(secret);
				authV1.setOauthVerifier(verifier);
				TAPI tAPI = new TAPI("1.0");
				try {
					String response = tAPI.addPic(authV1, "json", content,
							getLocalIpAddress(), picPath);
					JSONObject jsonObject = new JSONObject(response);
					String msg = jsonObject.optString("msg");
					// optString yields "" for a missing msg, so only an explicit "ok" counts as
					// success.
					if ("ok".equals(msg)) {
						return true;
					}
				} catch (Exception e) {
					YokaLog.e(e);
				} finally {
					tAPI.shutdownConnection();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				DialogUtil.dismissDialog();
				if (result) {
					mActivity.finish();
					ShowTools.toast("分享成功");
				} else {
					ShowTools.toast("分享失败");
				}
			}
		};
		asyncTask.execute();
	}

	/**
	 * 获得本机IP,用于发送腾讯微博
	 * 
	 * @return
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback address in enumeration order, IPv4 or IPv6.
					// Returns null when none is found or listing the interfaces throws
					// SocketException.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	/**
	 * 发送新浪微博
	 * 
	 * @param mActivity
	 * @param bitmap
	 * @param mShareContent
	 */
	public static void sendSinaWeibo(final Activity mActivity,
			Bitmap bitmap, String mShareContent) {
		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(mActivity);
		StatusesAPI api = new StatusesAPI(accessToken);
		// The dialog opens before the bitmap is saved on the calling thread and is dismissed in
		// every listener callback.
		DialogUtil.showProgressDialog(mActivity);
		String content = mShareContent;
		String fileName = "";
		if (bitmap != null) {
			fileName = BitmapUtil2.saveImageToPath(bitmap, mActivity
					.getCacheDir().toString(), ".share.jpg");
		}
		RequestListener listener = new RequestListener() {

			@Override
			public void onIOException(IOException arg0) {
				arg0.printStackTrace();
				ShowTools.toast("发送失败，发生异常");
				DialogUtil.dismissDialog();
			}

			@Override
			public void onError(WeiboException arg0) {
				arg0.printStackTrace();
				ShowTools.toast("发送失败，发生错误");
				DialogUtil.dismissDialog();
			}

			@Override
			public void onComplete(String arg0) {
				ShowTools.toast("分享成功");
				mActivity.finish();
				DialogUtil.dismissDialog();
			}
		};
		// Example: with no bitmap, fileName is "" and new File("").exists() is false, so a
		// text-only update is sent; an existing saved file goes through upload.
		if (fileName != null && !new File(fileName).exists())
			api.update(content, "0.0", "0.0", listener);
		else
			api.upload(content, new File(fileName).toString(), "0.0", "0.0",
					listener);
	}

}
