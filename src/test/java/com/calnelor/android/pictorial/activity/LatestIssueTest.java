/*
 * Exercises PictorialDetailActivity, the latest-issue screen, against StandInServer. It covers the
 * list's rows and section indexes, the recommend tiles, the feed and weather views, a cached
 * issue, the offline path, and the back and menu keys. Some tests swap the served issues or
 * weather and restore the returned old bodies in finally. Every test starts through open, which
 * idles the main looper 600 ms after setup.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.network.Network;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The latest issue, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LatestIssueTest {

	private static PictorialDetailActivity open() {
		PictorialDetailActivity a = Robolectric.buildActivity(PictorialDetailActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return a;
	}

	private static ListView list(PictorialDetailActivity a) {
		// The inner ListView of the PullToRefreshListView is the one that holds the adapter.
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static AmazingAdapterRows rows(PictorialDetailActivity a) {
		return new AmazingAdapterRows(list(a));
	}

	/** The section adapter behind the list's own header and footer views. */
	private static final class AmazingAdapterRows {
		final ListView lv;
		final ListAdapter adapter;

		/**
		 * Unwrapping the HeaderViewListAdapter makes row(0) the first article row, with positions
		 * that skip the views ahead of it.
		 */
		AmazingAdapterRows(ListView lv) {
			this.lv = lv;
			this.adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		}

		View row(int position) {
			return adapter.getView(position, null, lv);
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void showsSectionsHeaderTilesAndWeatherThenOpensArticles() throws Exception {
		final PictorialDetailActivity a = open();
		TestMyApplication.idleUntil(() -> a.findViewById(R.id.pull_refresh_list).getVisibility() == View.VISIBLE);
		// Waits until the server has seen a request containing both hi=2021 and an id of 0.
		StandInServer.await("hi=2021", "\"id\": \"0\"");

		AmazingAdapterRows rows = rows(a);
		// There are 11 rows across four sections. Only a section's first row shows its header, as
		// rows 0 and 1 show; titles read section, issue, then position in the section.
		assertEquals(11, rows.adapter.getCount());
		View first = rows.row(0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.txt_2).getVisibility());
		View second = rows.row(1);
		assertEquals(View.GONE, second.findViewById(R.id.header).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.txt_3).getVisibility());
		assertEquals("时装·第103期·2", text(second, R.id.txt_1));
		assertTrue(text(second, R.id.txt_3).startsWith("时装第103期第2篇导语"));

		View feed = a.findViewById(R.id.l_layout_3);
		assertEquals("第103期 · 定价￥0", text(feed, R.id.txt_3));
		assertEquals("免费订阅", text(feed, R.id.txt_4));
		assertEquals("时装·第103期·2", text(a.findViewById(R.id.l_layout_2), R.id.txt_1));
		View tile = a.findViewById(R.id.p_layout2);
		assertEquals("推荐·美容·第103期·1", text(tile, R.id.txt_1));
		assertEquals(a.getResources().getColor(R.color.pink1), ((ColorDrawable) tile.getBackground()).getColor());
		View day = a.findViewById(R.id.p_layout5);
		assertNotNull(((ImageView) day.findViewById(R.id.day)).getDrawable());
		assertEquals("12月", text(day, R.id.month));
		assertEquals("星期一", text(day, R.id.week));
		TestMyApplication.idleUntil(() -> text(day, R.id.maxT).endsWith("°"));
		StandInServer.await("GET /img?w=", "focus103.jpg");

		// Sections: fashion 0-2, beauty 3-5, star 6-8, men 9-10.
		SectionIndexer sections = (SectionIndexer) rows.adapter;
		// getPositionForSection gives a section's first row and clamps out-of-range input: 1 gives
		// 3, 7 gives 9 (the last section's start), and -2 gives 0. getSectionForPosition gives 3
		// for row 10 and -1 for row 11, which is past the end.
		assertEquals(3, sections.getPositionForSection(1));
		assertEquals(9, sections.getPositionForSection(7));
		assertEquals(0, sections.getPositionForSection(-2));
		assertEquals(3, sections.getSectionForPosition(10));
		assertEquals(-1, sections.getSectionForPosition(11));
		// Row 2, the last row of its section, hides its divider line.
		assertEquals(View.GONE, rows.row(2).findViewById(R.id.line).getVisibility());

		// A recommend tile jumps to the first row of its section: beauty starts at row 3.
		tile.performClick();
		// The selection is read on the outer list, so beauty's first row, 3, is offset by 2 for
		// the views ahead of the wrapped adapter.
		assertEquals(3 + 2, list(a).getSelectedItemPosition());

		// A row opens its article.
		second.performClick();
		Intent article = shadowOf(a).getNextStartedActivity();
		assertEquals(PictorialArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("103", article.getStringExtra("phase"));
		assertEquals(1002, new JSONObject(article.getStringExtra("jsonobject")).getInt("id"));
	}

	/**
	 * Serves the latest issue without its fashion section and with only its beauty and star
	 * recommendations; returns the issues it replaced, for StandInServer.swap to restore.
	 */
	static String thinLatestIssue() throws Exception {
		// Serves an empty array only to read back the current issues. The edited copy is swapped
		// in next, and the original body is returned for the restore.
		String old = StandInServer.swap("issues", "[]");
		JSONArray issues = new JSONArray(old);
		JSONObject latest = issues.getJSONObject(0);
		latest.getJSONObject("comment").remove("fashion");
		JSONArray recommends = latest.getJSONArray("recommends");
		// Keeps only recommends 1 and 2, so two tiles are left and p_layout3 and p_layout4 are
		// hidden in the test below.
		latest.put("recommends", new JSONArray().put(recommends.get(1)).put(recommends.get(2)));
		StandInServer.swap("issues", issues.toString());
		return old;
	}

	@Test
	public void otherIssueAndWeatherShowAsServed() throws Exception {
		String issues = thinLatestIssue();
		// Every weather entry gets weatherType 31; the description the day view shows for it is
		// asserted below.
		JSONArray weather = new JSONArray(StandInServer.swap("weather", "[]"));
		String oldWeather = weather.toString();
		for (int i = 0; i < weather.length(); i++) {
			weather.getJSONObject(i).put("weatherType", 31);
		}
		StandInServer.swap("weather", weather.toString());
		try {
			PictorialDetailActivity a = open();
			TestMyApplication.idleUntil(() -> rows(a).adapter.getCount() == 8);
			assertEquals(View.INVISIBLE, a.findViewById(R.id.p_layout3).getVisibility());
			assertEquals(View.INVISIBLE, a.findViewById(R.id.p_layout4).getVisibility());
			// Sections: beauty 0-2, star 3-5, men 6-7; the second tile is the star one.
			a.findViewById(R.id.p_layout2).performClick();
			assertEquals(3 + 2, list(a).getSelectedItemPosition());
			View day = a.findViewById(R.id.p_layout5);
			TestMyApplication.idleUntil(() -> text(day, R.id.weather_des).length() > 0);
			assertEquals("强沙尘暴", text(day, R.id.weather_des));
		} finally {
			StandInServer.swap("issues", issues);
			StandInServer.swap("weather", oldWeather);
		}
	}

	@Test
	public void cachedIssueShowsAtOnceThenRefreshes() {
		// Builds the cache key from the request URL, id 0 and 2021, the values seen on the live
		// request, so open finds this body before any reply arrives.
		String key = Network.getMd5KeyPub(Url.REQUEST_URL, Collections.singletonMap("id", "0"), "2021");
		Network.saveCache(key, "{\"State\":{\"Code\":0,\"Msg\":\"\"},\"Contents\":{\"comment\":{\"men\":[{\"id\":7,"
				+ "\"title\":\"cached\",\"pages\":[]}]},\"feed\":{\"ID\":99,\"phase\":\"99\",\"price\":3,"
				+ "\"time\":\"2026年01月05日星期一\"}}}");
		// Offline, so the refresh that follows the cached issue fails and leaves it on screen.
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		PictorialDetailActivity a = open();
		TestMyApplication.idleUntil(() -> "网络不可用".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The cached body holds one men row and a feed with price 3. Its subscribe label differs
		// from the served issue's, and the empty view stays hidden because rows exist.
		assertEquals(1, rows(a).adapter.getCount());
		assertEquals("欢迎订阅", text(a.findViewById(R.id.l_layout_3), R.id.txt_4));
		assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
	}

	@Test
	public void offlineShowsReasonAndTapRetries() {
		// With no cache and no network, the list stays empty and empty_view shows the reason.
		// Going online and tapping it reloads all 11 rows.
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		PictorialDetailActivity a = open();
		TextView empty = (TextView) a.findViewById(R.id.empty_view);
		TestMyApplication.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("网络不可用，点击重试", empty.getText().toString());

		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), true);
		empty.performClick();
		TestMyApplication.idleUntil(() -> rows(a).adapter.getCount() == 11);
	}

	@Test
	public void backTwiceLeavesMenuAndButtonsOpenScreens() {
		PictorialDetailActivity a = open();
		// The first back press is consumed and shows only a toast; the second one finishes the
		// activity.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出时尚画报", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());

		PictorialDetailActivity b = open();
		b.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		b.mBottomLayout3.performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// Resets latestclicktime on mMyAppContext to 0 before the tap, and that tap then starts
		// MainActivity.
		b.mMyAppContext.latestclicktime = 0;
		b.mBottomLayout1.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}
}
