/*
 * Drives the article screen from a real click on the latest-issue list, with data from the local
 * test server. It covers page rows, the requests the screen sends, favouriting through
 * NewsFavoritesDB with its locked and full cases, full-screen toggling, and the image viewer round
 * trip. It also tests the helpers that pull image URLs and summaries out of page text. Each test
 * that needs the screen calls articleIntent first, since the screen is built from that intent.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.database.NewsFavoritesDB;
import com.calnelor.android.pictorial.util.WeixinUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An article opened from a row of the latest issue. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/** The intent the latest-issue screen sends for its first row (article 1001). */
	static Intent articleIntent() {
		// The list is shown only after the issue has loaded, so idleUntil runs the looper until
		// the list is visible, for at most 10 s.
		PictorialDetailActivity detail = Robolectric.buildActivity(PictorialDetailActivity.class).setup().get();
		TestMyApplication.idleUntil(() -> detail.findViewById(R.id.pull_refresh_list).getVisibility() == View.VISIBLE);
		// The pull-to-refresh list wraps its adapter to add a header, so row 0 of the wrapped
		// adapter is the first article, and clicking it starts the article screen.
		ListView lv = ((PullToRefreshListView) detail.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(0, null, lv).performClick();
		return shadowOf(detail).getNextStartedActivity();
	}

	private static View row(PictorialArticleActivity a, int page) {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Adapter position 0 is the article header, read as such in the first test, so page n sits
		// at position n + 1.
		return lv.getAdapter().getView(page + 1, null, lv);
	}

	@Test
	public void showsPagesTracesViewFavouritesAndOpensImages() throws Exception {
		ActivityController<PictorialArticleActivity> c = Robolectric.buildActivity(PictorialArticleActivity.class, articleIntent()).setup();
		PictorialArticleActivity a = c.get();
		ListView lv = (ListView) a.findViewById(R.id.listview);
		View header = lv.getAdapter().getView(0, null, lv);
		assertEquals("时装·第103期·1", ((TextView) header.findViewById(R.id.txt_1)).getText().toString());
		assertEquals("2026-12-14", ((TextView) header.findViewById(R.id.txt_2)).getText().toString());
		assertEquals("时尚画报", ((TextView) header.findViewById(R.id.txt_3)).getText().toString());
		// Opening the article sends a request whose printed line carries the issue phase 103 and
		// the article id 1001.
		StandInServer.await("hi=2027", "\"phase\": \"103\"", "\"id\": \"1001\"");

		View first = row(a, 0);
		assertEquals("时装第103期第1篇导语。", ((TextView) first.findViewById(R.id.txt_1)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.img_1).getVisibility());
		assertTrue(((TextView) first.findViewById(R.id.txt_2)).getText().toString().startsWith("时装的第一页正文"));
		View second = row(a, 1);
		assertEquals(View.GONE, second.findViewById(R.id.img_1).getVisibility());
		assertEquals("第二页正文：细节、品牌与价格一览。", ((TextView) second.findViewById(R.id.txt_1)).getText().toString());
		// The first page's image is fetched with a width parameter in the query.
		StandInServer.await("GET /img?w=", "a1001.jpg");

		// Favourite on, then off.
		a.mBottomLayout2.performClick();
		// The first click stores the article under id 1001 and the second removes it, each with
		// its own toast.
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertNotNull(NewsFavoritesDB.getInstance(a).fetchDataById(1001));
		a.mBottomLayout2.performClick();
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertNull(NewsFavoritesDB.getInstance(a).fetchDataById(1001));

		// Tapping text toggles full screen.
		second.findViewById(R.id.txt_1).performClick();
		// Tapping page text hides both the title bar and the bottom bar.
		assertEquals(View.GONE, a.mTitleView.getVisibility());
		assertEquals(View.GONE, a.mBottomView.getVisibility());
		// 260 ms of wall time pass before clickMenu, which brings the bottom bar back.
		Thread.sleep(260);
		a.clickMenu();
		assertEquals(View.VISIBLE, a.mBottomView.getVisibility());

		// A text-only page drawn into a row that held an image opens nothing when tapped.
		assertFalse(lv.getAdapter().getView(2, row(a, 0), lv).findViewById(R.id.l_layout_1).hasOnClickListeners());

		// Tapping an image opens the viewer on it with every image of the article: the picture on
		// page 2 (after a text-only page) is the second of three.
		row(a, 2).findViewById(R.id.l_layout_1).performClick();
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), viewer.getComponent().getClassName());
		ArrayList<String> urls = (ArrayList<String>) viewer.getSerializableExtra("urls");
		assertEquals(3, urls.size());
		assertTrue(urls.get(1).endsWith("/files/a1001_2.jpg"));
		// The position indexes urls, which lists only images, not pages.
		assertEquals(1, viewer.getIntExtra("position", -1));

		// Coming back from the viewer scrolls to the page it last showed.
		shadowOf(a).receiveResult(viewer, 2, new Intent().putExtra("url", urls.get(1)));
		c.pause().resume();
		// The viewer returned the second image's URL, which is on page 2; with the header at 0,
		// that is list position 3.
		assertEquals(3, lv.getSelectedItemPosition());
	}

	@Test
	public void lockedFavouriteAsksFirstAndTheStoreHoldsAtMost200() throws Exception {
		Intent intent = articleIntent();
		NewsFavoritesDB db = NewsFavoritesDB.getInstance(RuntimeEnvironment.getApplication());
		Data locked = new Data();
		locked.setId(1001);
		// Storing the intent's own JSON makes the article a favourite before the screen opens.
		locked.setJson(intent.getStringExtra("jsonobject"));
		db.insertData(locked);
		PictorialArticleActivity a = Robolectric.buildActivity(PictorialArticleActivity.class, intent).setup().get();
		// With this flag set, removing the favourite must first be confirmed in a dialog.
		a.getSharedPreferences("YokaSP_Favourite_Flag", 0).edit().putBoolean("flag_favourite_1001", true).commit();

		a.mBottomLayout2.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_cancel_favourite), shadowOf(dialog).getMessage().toString());
		// Nothing is removed until the positive button is pressed, and that removal also clears
		// the flag.
		assertNotNull(db.fetchDataById(1001));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the button posts to the main looper before the store is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(NewsFavoritesDB.getInstance(a).fetchDataById(1001));
		assertEquals(false, a.getSharedPreferences("YokaSP_Favourite_Flag", 0).getBoolean("flag_favourite_1001", true));

		// Ids 0 to 199 fill the store to its limit of 200 without touching 1001, so the next click
		// must be refused with the full-store toast and store nothing.
		for (int i = 0; i < 200; i++) {
			Data d = new Data();
			d.setId(i);
			d.setJson("{}");
			NewsFavoritesDB.getInstance(a).insertData(d);
		}
		a.mBottomLayout2.performClick();
		assertEquals("您的收藏夹已满", ShadowToast.getTextOfLatestToast());
		assertNull(NewsFavoritesDB.getInstance(a).fetchDataById(1001));
	}

	@Test
	public void imageUrlAndSummaryComeFromThePageTags() throws Exception {
		// getUrl returns the content of the first [img]...[/img] tag, and null when no tag is
		// present, including for empty text.
		assertEquals("p.jpg", PictorialArticleActivity.getUrl("a[img]p.jpg[/img]b[img]q.jpg[/img]"));
		assertNull(PictorialArticleActivity.getUrl("no image"));
		assertNull(PictorialArticleActivity.getUrl(""));

		JSONObject article = new JSONObject("{\"pages\":[{\"content\":\"[img]http://h/a.jpg[/img]\"},"
				+ "{\"content\":\"  Hi [img]http://h/b.jpg[/img]  Bye \"},{\"content\":\"0123456789\"}]}");
		// Tags are stripped and each page's text trimmed, with the gap left by the tag reduced to
		// one space, giving "", "Hi Bye" and "0123456789". Joined, that is "Hi Bye0123456789" (16
		// chars), so a limit of 5 keeps "Hi By" and adds "...". With true, the first image URL,
		// from page 0, is returned as well.
		String[] textAndUrl = WeixinUtil.getContentAndUrl(article, 5, true);
		assertEquals("Hi By...", textAndUrl[0]);
		assertEquals("http://h/a.jpg", textAndUrl[1]);
		// At a limit of 20 the 16 characters fit, so nothing is cut; with false, the URL slot
		// stays null.
		assertEquals("Hi Bye0123456789", WeixinUtil.getContentAndUrl(article, 20, false)[0]);
		assertNull(WeixinUtil.getContentAndUrl(article, 5, false)[1]);
	}
}
