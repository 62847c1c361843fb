/*
 * Drives MainActivity's cover gallery under Robolectric against StandInServer. Each test opens the
 * activity with a latest_id extra and waits with TestMyApplication.idleUntil until the gallery
 * adapter reaches a given count. It then works the gallery, the bottom buttons or the adapter, and
 * checks toasts, started intents and the request lines StandInServer logged. The open, gallery and
 * scrollPastEnd helpers are shared; the paging steps first select the last loaded cover so the
 * drag goes past the end. The two tests that change server content or the network state put them
 * back before ending.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.view.GalleryFlow;
import com.calnelor.android.pictorial.view.PullToRefreshGallery;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The gallery of past issues, against the stand-in server (15 issues, pages of 10). */
@RunWith(RobolectricTestRunner.class)
public class PastIssuesTest {

	/**
	 * setup() runs create, start and resume, so the first page request starts at once; most tests
	 * pass 0 as latest_id.
	 */
	private static MainActivity open(int latestId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("latest_id", latestId);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * The gallery is the refreshable view inside the pull-to-refresh wrapper, and adapter counts
	 * and selections are read from it.
	 */
	private static GalleryFlow gallery(MainActivity a) {
		return ((PullToRefreshGallery) a.findViewById(R.id.pull_refresh_gallery)).getRefreshableView();
	}

	/**
	 * Calls the gallery's gesture callbacks directly instead of dispatching touch events: a down
	 * at (300, 300), then a move to (200, 300) with distanceX 100, both stamped with the current
	 * uptime.
	 */
	private static void scrollPastEnd(GalleryFlow g) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0);
		g.onDown(down);
		g.onScroll(down, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 300, 0), 100, 0);
	}

	/**
	 * The first page holds 10 covers. Scrolling past cover 9 fetches page 2 with last_id 94, the
	 * ID of the tenth cover (see latestIdSelectsTheCoverAfterIt), which brings the count to 15.
	 */
	@Test
	public void pagesCoversShowsRecommendsAndOpensTheCentredIssue() throws Exception {
		MainActivity a = open(0);
		GalleryFlow g = gallery(a);
		TestMyApplication.idleUntil(() -> g.getCount() == 10);
		// The page-1 request must carry interface hi=2020, page index 1, page size 10 and last_id
		// 0.
		StandInServer.await("hi=2020", "\"pageindex\": \"1\"", "\"pagesize\": \"10\"", "\"last_id\": \"0\"");

		g.setSelection(9);
		scrollPastEnd(g);
		TestMyApplication.idleUntil(() -> g.getCount() == 15);
		StandInServer.await("\"pageindex\": \"2\"", "\"last_id\": \"94\"");

		// Page 3 is empty: paging stops and says so until the refresh button reloads page 1.
		g.setSelection(14);
		scrollPastEnd(g);
		// Page 3 comes back empty, so the count stays at 15 and only the toast shows the end.
		TestMyApplication.idleUntil(() -> "已无更多数据".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The request log is counted before the second scroll, so the equal count after it shows
		// that the end is answered without another request.
		int requests = StandInServer.lines().size();
		ShadowToast.reset();
		scrollPastEnd(g);
		assertEquals("已无更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, StandInServer.lines().size());
		// Two taps in a row: the second lands while the first reload is running, so it gets the
		// busy toast instead of starting another reload.
		a.mBottomLayout3.performClick();
		a.mBottomLayout3.performClick();
		assertEquals("刷新中，请先休息一下哈", ShadowToast.getTextOfLatestToast());
		// The reload starts again at page 1, so the count drops from 15 back to 10.
		TestMyApplication.idleUntil(() -> g.getCount() == 10);

		// The recommend lines follow the selected cover.
		g.setSelection(2);
		// The selection listener is called by hand with position 2; the recommend lines fill in
		// asynchronously, so the test waits on txt_2.
		g.getOnItemSelectedListener().onItemSelected(g, null, 2, 2);
		TextView line = (TextView) a.findViewById(R.id.l_layout_1).findViewById(R.id.txt_2);
		TestMyApplication.idleUntil(() -> line.getText().length() > 0);
		assertEquals("美容 : 推荐·美容·第101期·1", line.getText().toString());

		// Only a tap on the centred cover opens that issue.
		g.performItemClick(null, 3, 3);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		g.performItemClick(null, 2, 2);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(PictorialDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, detail.getIntExtra("id", 0));
	}

	@Test
	public void coverWithTwoRecommendsLeavesTheOtherLinesEmpty() throws Exception {
		// thinLatestIssue swaps in issue content with fewer recommends and returns the previous
		// content, and the finally block restores it so later tests see the normal data.
		String issues = LatestIssueTest.thinLatestIssue();
		try {
			MainActivity a = open(0);
			GalleryFlow g = gallery(a);
			TestMyApplication.idleUntil(() -> g.getCount() == 10);
			g.setSelection(0);
			g.getOnItemSelectedListener().onItemSelected(g, null, 0, 0);
			View lines = a.findViewById(R.id.l_layout_1);
			TextView second = (TextView) lines.findViewById(R.id.txt_2);
			TestMyApplication.idleUntil(() -> second.getText().length() > 0);
			assertEquals("美容 : 推荐·明星·第103期·1", second.getText().toString());
			// With two recommend lines, the third line is set to an empty string rather than
			// keeping text from another cover.
			assertEquals("", ((TextView) lines.findViewById(R.id.txt_3)).getText().toString());
		} finally {
			StandInServer.swap("issues", issues);
		}
	}

	@Test
	public void openedIssueHasBackButtonAndMarksCoverSeen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictorialDetailActivity.class).putExtra("id", 102);
		PictorialDetailActivity detail = Robolectric.buildActivity(PictorialDetailActivity.class, intent).setup().get();
		TestMyApplication.idleUntil(() -> detail.findViewById(R.id.pull_refresh_list).getVisibility() == View.VISIBLE);
		// When opened with an id, the detail screen is not the first screen, it hides
		// mBottomLayout3, and its first bottom button finishes it.
		assertFalse(detail.isfirstUi);
		assertEquals(View.GONE, detail.mBottomLayout3.getVisibility());
		detail.mBottomLayout1.performClick();
		assertTrue(detail.isFinishing());

		MainActivity a = open(0);
		GalleryFlow g = gallery(a);
		TestMyApplication.idleUntil(() -> g.getCount() == 10);
		// Cover views come straight from the adapter's getView with no recycled view, so each one
		// reflects the seen-state at this moment.
		assertEquals(View.VISIBLE, g.getAdapter().getView(0, null, g).findViewById(R.id.img_3).getVisibility());
		assertEquals(View.INVISIBLE, g.getAdapter().getView(1, null, g).findViewById(R.id.img_3).getVisibility());
	}

	@Test
	public void latestIdSelectsTheCoverAfterIt() {
		MainActivity a = open(101);
		GalleryFlow g = gallery(a);
		TestMyApplication.idleUntil(() -> g.getCount() == 10);
		// latest_id 101 selects position 3, the cover after cover 2, which holds issue 101.
		assertEquals(3, g.getSelectedItemPosition());

		// The last cover stays selected when it is the match.
		a.latest_id = 94;
		// setGallerySelection can be rerun on the adapter's current content. ID 94 matches the
		// last cover, position 9, and since no cover follows it, the selection stays at 9.
		a.setGallerySelection(((JsonAdapter) g.getAdapter()).getContent());
		assertEquals(9, g.getSelectedItemPosition());
	}

	@Test
	public void offlineShowsWhyAndTapRetries() {
		// While offline, the first load fails and empty_txt shows the retry text. A click on that
		// text after going back online reloads page 1.
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		MainActivity a = open(0);
		TestMyApplication.idleUntil(() -> a.empty_txt.getText().length() > 0);
		assertEquals("网络不可用，点击重试", a.empty_txt.getText().toString());
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), true);
		a.empty_txt.performClick();
		TestMyApplication.idleUntil(() -> gallery(a).getCount() == 10);
	}

	@Test
	public void addJoinsPagesAndIgnoresEmptyOnes() throws Exception {
		MainActivity a = open(0);
		// Its first load ends here, so no reply outlives this test into the next one's cache.
		TestMyApplication.idleUntil(() -> gallery(a).getCount() == 10);
		JsonAdapter adapter = (JsonAdapter) gallery(a).getAdapter();
		// setContent replaces the list, and each add appends a page in order: [5, 4], then [],
		// then [3] gives three items, because an empty page adds nothing.
		adapter.setContent(new JSONArray());
		adapter.add(new JSONArray("[{\"ID\":5},{\"ID\":4}]"));
		adapter.add(new JSONArray());
		adapter.add(new JSONArray("[{\"ID\":3}]"));
		assertEquals("[{\"ID\":5},{\"ID\":4},{\"ID\":3}]", adapter.getContent().toString());
	}
}
