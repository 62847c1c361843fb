/*
 * Drives the entrance-ad flow under Robolectric against StandInServer. A launch of LoadActivity
 * with the call126 flag set must hand off to EntranceAdActivity. The tests then check the ad's
 * image, its tracking requests, how its ptype decides a tap, and its timed close.
 * LoadActivity.onSuccess is also fed hand-built ads, to test when an ad may be shown. Steps within
 * a test share the YokaSP preferences and the Directory.ENTRANCE_AD folder, so files written or
 * deleted there affect the steps after them.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.bean.Adurl;
import com.calnelor.android.pictorial.bean.EntranceAd;
import com.calnelor.android.pictorial.constant.Directory;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.util.AdPicCutter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entrance ad on a later launch. */
@RunWith(RobolectricTestRunner.class)
public class EntranceAdTest {

	/**
	 * Writes call126 true before LoadActivity is built. It fails unless the next started activity
	 * is EntranceAdActivity and the served show time and timeout were stored as the strings 3000
	 * and 2000. The returned intent carries the chosen ad under the entranceAd extra.
	 */
	private static Intent adFromLaterLaunch() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP", 0);
		sp.edit().putBoolean("call126", true).commit();
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		// Idles until LoadActivity is finishing, so the started-activity queue read next already
		// holds its hand-off.
		TestMyApplication.idleUntil(load::isFinishing);
		Intent next = shadowOf(load).getNextStartedActivity();
		assertEquals(EntranceAdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3000", sp.getString("entrance_ad_show_time", ""));
		assertEquals("2000", sp.getString("entrance_ad_timeout", ""));
		return next;
	}

	/**
	 * Builds ad 9 with its image, link, show URL and click URL all on the server, and ad3.jpg as
	 * its image name. Only ptype and the begin and end time strings vary; tests pass empty strings
	 * where the time window is not under test.
	 */
	private static EntranceAd ad(String ptype, String btime, String etime) {
		EntranceAd ad = new EntranceAd();
		ad.setId("9");
		ad.setPtype(ptype);
		ad.setPhourl(Url.SERVER + "/files/ad3.jpg");
		ad.setLinkurl(Url.SERVER + "/article/1003");
		ad.setBtime(btime);
		ad.setEtime(etime);
		Adurl adurl = new Adurl();
		adurl.setShowUrl(Url.SERVER + "/adshow/9");
		adurl.setClickUrl(Url.SERVER + "/adclick/9");
		ad.setAdurl(adurl);
		return ad;
	}

	@Test
	public void laterLaunchShowsTheAdTracesItAndOpensItsLink() {
		Intent intent = adFromLaterLaunch();
		// The served list yields ad 7 as the one to show. Both ad1.jpg and ad2.jpg are still
		// downloaded into the ad folder, though only one ad is shown.
		EntranceAd shown = (EntranceAd) intent.getSerializableExtra("entranceAd");
		assertEquals("7", shown.getId());
		assertTrue(new File(Directory.ENTRANCE_AD, "ad1.jpg").isFile());
		assertTrue(new File(Directory.ENTRANCE_AD, "ad2.jpg").isFile());

		// Building the activity from the hand-off intent sets ad 7's image and fires two requests:
		// a GET to its show URL, and a posted trace with advid 7 and pointId 7.
		EntranceAdActivity a = Robolectric.buildActivity(EntranceAdActivity.class, intent).setup().get();
		assertNotNull(((ImageView) a.findViewById(R.id.entrance_ad_bg)).getDrawable());
		StandInServer.await("GET /adshow/7");
		StandInServer.await("hi=123", "\"advid\": \"7\"", "\"pointId\": \"7\"");
		// Back is swallowed while the ad is up, so the activity does not finish.
		a.onBackPressed();
		assertFalse(a.isFinishing());

		// A tap starts EntranceAdWebViewActivity and finishes the ad screen. It then sends the
		// click URL and a trace with pointId 8, so the show and click traces differ only in
		// pointId.
		a.findViewById(R.id.entrance_ad_bg).performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(EntranceAdWebViewActivity.class.getName(), link.getComponent().getClassName());
		assertTrue(a.isFinishing());
		StandInServer.await("GET /adclick/7");
		StandInServer.await("hi=123", "\"advid\": \"7\"", "\"pointId\": \"8\"");

		// The web screen loads article 1001 from the served ad's link, not the 1003 link that ad()
		// builds; its go-back button finishes it.
		EntranceAdWebViewActivity web = Robolectric.buildActivity(EntranceAdWebViewActivity.class, link).setup().get();
		assertEquals(Url.SERVER + "/article/1001", shadowOf((WebView) web.findViewById(R.id.entrance_ad_webview)).getLastLoadedUrl());
		web.findViewById(R.id.entrance_ad_go_back).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void adsWithoutOrWithAnotherTypeAreSkipped() throws Exception {
		// swap serves {} and returns the old body. That body is rebuilt into four entries: entry 2
		// without a ptype, entry 2 with ptype 4, entry 1 as served, and a copy of entry 1 whose
		// image the server lacks.
		String ads = StandInServer.swap("ads", "{}");
		JSONObject other = new JSONObject(ads);
		JSONArray data = other.getJSONArray("Data");
		// Each copy is parsed from a string, so removing or changing its fields leaves the entries
		// still inside data untouched.
		JSONObject untyped = new JSONObject(data.getJSONObject(2).toString());
		untyped.remove("ptype");
		JSONObject typeFour = new JSONObject(data.getJSONObject(2).toString()).put("ptype", "4");
		JSONObject missing = new JSONObject(data.getJSONObject(1).toString()).put("phourl", "{server}/files/missing.jpg");
		other.put("Data", new JSONArray().put(untyped).put(typeFour).put(data.getJSONObject(1)).put(missing));
		StandInServer.swap("ads", other.toString());
		try {
			// Only the unchanged entry 1, which is ad 7, is chosen, because the untyped and type-4
			// entries are passed over.
			assertEquals("7", ((EntranceAd) adFromLaterLaunch().getSerializableExtra("entranceAd")).getId());
			// The image the server did not have is recorded as not downloaded.
			SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP", 0);
			// With a default of true, this passes only if false was actually stored under the
			// folder-plus-file-name key.
			assertFalse(sp.getBoolean(Directory.ENTRANCE_AD + "missing.jpg", true));
		} finally {
			// Restores the original ads, so the other tests are served the usual list.
			StandInServer.swap("ads", ads);
		}
	}

	@Test
	public void adClosesAfterShowTimeAndPtypesDecideTheTap() throws Exception {
		// Writes a 72x128 PNG under the name ad3.jpg, which ad() points at, so the activity has an
		// image on disk; any earlier file is deleted first.
		new File(Directory.ENTRANCE_AD).mkdirs();
		new File(Directory.ENTRANCE_AD, "ad3.jpg").delete();
		Bitmap bitmap = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(Directory.ENTRANCE_AD, "ad3.jpg"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Ptype 3 with a link opens that link outside the app: the tap yields ACTION_VIEW with the
		// 1003 article URL.
		Intent browserAd = new Intent(RuntimeEnvironment.getApplication(), EntranceAdActivity.class)
				.putExtra("entranceAd", ad("3", "", ""));
		// An image already the screen's size, as decoded, comes back usable.
		Bitmap exact = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		// The false passed to copy makes the bitmap immutable. The check is that getAdPic4bm,
		// given a 720x1280 target equal to the bitmap's size, does not return a recycled bitmap.
		assertFalse(AdPicCutter.getAdPic4bm(exact, 720, 1280).isRecycled());
		EntranceAdActivity a = Robolectric.buildActivity(EntranceAdActivity.class, browserAd).setup().get();
		a.findViewById(R.id.entrance_ad_bg).performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Url.SERVER + "/article/1003", browser.getDataString());

		// Another type with a link opens the latest issue.
		EntranceAdActivity other = Robolectric.buildActivity(EntranceAdActivity.class,
				new Intent(browserAd).putExtra("entranceAd", ad("4", "", ""))).setup().get();
		// The intent is a copy of the first one with only the ad extra replaced, so ptype 4 is the
		// only difference.
		other.findViewById(R.id.entrance_ad_bg).performClick();
		assertEquals(PictorialDetailActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

		// Ptype 2 sets no click listener, so only the timer moves on. After 3000 ms of main-looper
		// time the activity starts PictorialDetailActivity and finishes.
		EntranceAdActivity noTap = Robolectric.buildActivity(EntranceAdActivity.class,
				new Intent(browserAd).putExtra("entranceAd", ad("2", "", ""))).setup().get();
		assertFalse(noTap.findViewById(R.id.entrance_ad_bg).hasOnClickListeners());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(PictorialDetailActivity.class.getName(), shadowOf(noTap).getNextStartedActivity().getComponent().getClassName());
		assertTrue(noTap.isFinishing());
	}

	@Test
	public void adIsShownOnlyInsideItsWindowWithItsImageOnDisk() {
		// Feeds onSuccess ads directly. EntranceAdActivity is expected to start only when ad3.jpg
		// exists and the time window is valid and holds the present. The first call has a valid
		// window but no image, so nothing starts.
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		new File(Directory.ENTRANCE_AD, "ad3.jpg").delete();
		load.onSuccess(ad("3", "2026-01-01 00:00:00", "2030-12-31 23:59:59"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(load).getNextStartedActivity());

		new File(Directory.ENTRANCE_AD).mkdirs();
		try {
			new File(Directory.ENTRANCE_AD, "ad3.jpg").createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// With the image now present, an ad whose window has already ended, and one whose begin
		// time is not a date, start nothing either.
		load.onSuccess(ad("3", "2020-01-01 00:00:00", "2021-01-01 00:00:00"));
		load.onSuccess(ad("3", "someday", "2030-12-31 23:59:59"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(load).getNextStartedActivity());

		// Only an ad that has both its image and a window around the present starts
		// EntranceAdActivity.
		load.onSuccess(ad("3", "2026-01-01 00:00:00", "2030-12-31 23:59:59"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EntranceAdActivity.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
		// The fallback to the latest issue was dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// After 2000 ms more of idling, nothing else has been started.
		assertNull(shadowOf(load).getNextStartedActivity());
	}
}
