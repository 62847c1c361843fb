/*
 * Covers the three share paths from PictorialArticleActivity's share popup. Sina Weibo goes
 * through SinaWeiboOAth and a stored access token. Tencent Weibo goes through an OAuth 1 authorize
 * page whose callback yields a verifier that is traded for an access token. WeChat goes through
 * requests recorded in WXAPIFactory.sentRequests. The article helper waits until the article's
 * first image is in the memory cache, since sharing takes its picture from there. share opens the
 * popup and taps one of its buttons, and shareScreen builds the resulting ShareActivity once its
 * image shows. Tokens stored by a first share let a later share open ShareActivity directly.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.util.AuthoSharePreference;
import com.calnelor.android.pictorial.util.ShareUtil;
import com.calnelor.android.pictorial.util.WeixinUtil;
import com.example.android.bitmapfun.util.ImageCache;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing an article to Sina and Tencent Weibo and to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** The article screen of 1001 once its first image is in the memory cache, where sharing takes it from. */
	private static PictorialArticleActivity article() {
		// The current version, so no update screen starts in between.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		PictorialArticleActivity a = Robolectric.buildActivity(PictorialArticleActivity.class, ArticleTest.articleIntent()).setup().get();
		// This is the key of the first image as the article requests it: the compressed URL at
		// width 720 - 2 * 20 - 1 = 679.
		String key = Url.getComressUrl(Url.SERVER + "/files/a1001.jpg", 720 - 2 * 20 - 1);
		ImageCache cache = ImageCache.getInstance(null, a.cacheParams);
		TestMyApplication.idleUntil(() -> cache.getBitmapFromMemCache(key) != null);
		return a;
	}

	/** True once the image view shows a loaded picture rather than the empty placeholder. */
	private static boolean loaded(ImageView view) {
		// A TransitionDrawable counts as loaded. A BitmapDrawable counts only if it holds a
		// bitmap, which rules out an empty placeholder.
		Drawable d = view.getDrawable();
		return d instanceof TransitionDrawable
				|| d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	/** Opens the share menu and taps one of its buttons. */
	private static void share(PictorialArticleActivity a, int button) {
		a.mBottomLayout3.performClick();
		// The share buttons live in a PopupWindow, not in the activity's views, so they are found
		// through the latest popup's content view.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	private static ShareActivity shareScreen(Intent intent) {
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		TestMyApplication.idleUntil(() -> loaded(s.imageView));
		return s;
	}

	@Test
	public void sinaSignsInOnceThenSharesTextAndPicture() {
		PictorialArticleActivity a = article();
		share(a, R.id.btn_4);
		// With no stored Sina token, btn_4 starts SinaWeiboOAth first. Building that screen stores
		// a valid token and starts ShareActivity with source 0.
		Intent signIn = shadowOf(a).getNextStartedActivity();
		assertEquals(SinaWeiboOAth.class.getName(), signIn.getComponent().getClassName());
		SinaWeiboOAth oauth = Robolectric.buildActivity(SinaWeiboOAth.class, signIn).setup().get();
		assertTrue(AccessTokenKeeper.readAccessToken(a).isSessionValid());
		ShareActivity s = shareScreen(shadowOf(oauth).getNextStartedActivity());
		assertEquals(0, s.getIntent().getIntExtra("source", -1));

		String text = ((EditText) s.findViewById(R.id.edt_1)).getText().toString();
		// The text is the title, two spaces, the excerpt ending in "...", two spaces, the article
		// link and a trailing space; the counter shows 140 minus its length.
		assertEquals("时装·第103期·1  时装第103期第1篇导语。时装的第一页正文，讲述本季时装潮流...  " + Url.SERVER + "/article/1001 ", text);
		assertEquals("剩余" + (140 - text.length()) + "个字", ((TextView) s.findViewById(R.id.txt_2)).getText().toString());
		s.mTitleView.findViewById(R.id.fav_right_editer).performClick();
		TestMyApplication.idleUntil(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(s.isFinishing());

		// With a valid token the share screen opens directly.
		share(a, R.id.btn_4);
		assertEquals(ShareActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tencentAuthorizesThroughItsPageThenSharesWithPicture() {
		PictorialArticleActivity a = article();
		share(a, R.id.btn_1);
		// A one-element array lets the lambda keep the intent it polled, because
		// getNextStartedActivity removes each intent once read.
		final Intent[] page = new Intent[1];
		TestMyApplication.idleUntil(() -> (page[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(OAuthV1AuthorizeWebView.class.getName(), page[0].getComponent().getClassName());

		// The authorize page hands back the verifier through its callback link.
		OAuthV1 requested = (OAuthV1) page[0].getSerializableExtra("oauth");
		String requestToken = requested.getOauthToken();
		String html = OAuthV1Client.authorizePage(requested);
		String callback = html.substring(html.indexOf("href=\"") + 6, html.indexOf("\">"));
		OAuthV1AuthorizeWebView web = Robolectric.buildActivity(OAuthV1AuthorizeWebView.class, page[0]).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// When the web view client gets the callback link, it reports the load as handled and sets
		// result code 1 with the verifier in the result intent.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
		assertEquals(1, shadowOf(web).getResultCode());

		// receiveResult passes that result to the article as onActivityResult would. The article
		// then trades the verifier for an access token that differs from the request token, and
		// stores both the token and the verifier.
		shadowOf(a).receiveResult(page[0], 1, shadowOf(web).getResultIntent());
		TestMyApplication.idleUntil(() -> "授权成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		String accessToken = AuthoSharePreference.getQQToken(a);
		assertTrue(accessToken.length() > 0 && !accessToken.equals(requestToken));
		assertTrue(AuthoSharePreference.getQQVerifier(a).length() > 0);
		final Intent[] next = new Intent[1];
		// The share screen starts after the access token arrives, so the intent is polled rather
		// than read once.
		TestMyApplication.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		ShareActivity s = shareScreen(next[0]);
		s.mTitleView.findViewById(R.id.fav_right_editer).performClick();
		TestMyApplication.idleUntil(() -> "分享成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// All three values stored: the share screen opens directly.
		share(a, R.id.btn_1);
		assertEquals(ShareActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wechatSendsThumbnailToTheRightSceneOrSaysItIsMissing() throws Exception {
		PictorialArticleActivity a = article();
		share(a, R.id.btn_2);
		// Without the WeChat package installed, btn_2 only shows a toast and sends nothing.
		assertEquals(a.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());
		assertTrue(WXAPIFactory.sentRequests.isEmpty());

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
		wechat.versionCode = 0x21020001;
		// Once a package under WECHAT_PACKAGE is installed, btn_2 sends to the session scene and
		// btn_3 to the timeline.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		share(a, R.id.btn_2);
		share(a, R.id.btn_3);
		assertEquals(2, WXAPIFactory.sentRequests.size());
		SendMessageToWX.Req friend = WXAPIFactory.sentRequests.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.sentRequests.get(1).scene);
		// The article goes as a web page message with its link, its title and a thumbnail taken
		// from the cached first image.
		assertEquals(Url.SERVER + "/article/1001", ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
		assertEquals("时装·第103期·1", friend.message.title);
		assertNotNull(friend.message.thumbData);

		// The viewer's image goes as an image message; thumbnails keep the ratio with the longer side 120.
		WXAPIFactory.sentRequests.clear();
		// The cached bitmap under one URL is replaced between the two sends, giving a 600x800
		// source and then an 800x600 one. Scaling the longer side to 120 gives 90x120 and 120x90,
		// since 600 * 120 / 800 = 90.
		String url = Url.SERVER + "/files/a1001_2.jpg";
		ImageCache cache = ImageCache.getInstance(null, a.cacheParams);
		cache.addBitmapToCache(url, new BitmapDrawable(a.getResources(),
				Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)));
		WeixinUtil.sendToWeiXin(a, url, null, true, WeixinUtil.TO_PENGYOU);
		cache.addBitmapToCache(url, new BitmapDrawable(a.getResources(),
				Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
		WeixinUtil.sendToWeiXin(a, url, null, true, WeixinUtil.TO_PENGYOUQUAN);
		SendMessageToWX.Req portrait = WXAPIFactory.sentRequests.get(0);
		// An image message carries a file path for the picture, with a thumbnail beside it.
		assertNotNull(((WXImageObject) portrait.message.mediaObject).imagePath);
		Bitmap thumb = BitmapFactory.decodeByteArray(portrait.message.thumbData, 0, portrait.message.thumbData.length);
		assertEquals(90, thumb.getWidth());
		assertEquals(120, thumb.getHeight());
		SendMessageToWX.Req landscape = WXAPIFactory.sentRequests.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, landscape.scene);
		thumb = BitmapFactory.decodeByteArray(landscape.message.thumbData, 0, landscape.message.thumbData.length);
		assertEquals(120, thumb.getWidth());
		assertEquals(90, thumb.getHeight());
	}

	@Test
	public void aBadVerifierFailsAndStoresNothing() {
		SettingActivity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Source 1 from a host screen starts the Tencent authorize page, the same as btn_1 does
		// from the article.
		ShareUtil.checkWeiboAuth(1, new Intent(host, ShareActivity.class), host);
		final Intent[] page = new Intent[1];
		TestMyApplication.idleUntil(() -> (page[0] = shadowOf(host).getNextStartedActivity()) != null);
		OAuthV1 requested = (OAuthV1) page[0].getSerializableExtra("oauth");
		assertEquals(OAuthV1AuthorizeWebView.class.getName(), page[0].getComponent().getClassName());

		requested.setOauthVerifier("wrong");
		// The callback throws, so reaching success would fail the test; failure shows only as a
		// toast and an empty stored verifier.
		ShareUtil.accessToken(requested, host, result -> {
			throw new AssertionError("a bad verifier must not be accepted");
		});
		TestMyApplication.idleUntil(() -> "授权失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("", AuthoSharePreference.getQQVerifier(host));
	}

	@Test
	public void noNetworkOrNoPictureStopsSharing() {
		PictorialArticleActivity a = article();
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		// The network check comes before any sign-in or share screen, so while offline btn_4 shows
		// a toast and starts nothing.
		share(a, R.id.btn_4);
		assertEquals(a.getString(R.string.network_is_ungelivable), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), true);

		Data data = new Data();
		// Builds a Data whose only page has text and no picture. ShareActivity opened with it
		// refuses to send, shows share_no_pic and stays open.
		data.setJson("{\"title\":\"t\",\"url\":\"u\",\"pages\":[{\"content\":\"text only\"}]}");
		Intent noPicture = new Intent(a, ShareActivity.class).putExtra("source", 0).putExtra("ui", 1).putExtra("data", data);
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class, noPicture).setup().get();
		s.mTitleView.findViewById(R.id.fav_right_editer).performClick();
		assertEquals(a.getString(R.string.share_no_pic), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
	}
}
