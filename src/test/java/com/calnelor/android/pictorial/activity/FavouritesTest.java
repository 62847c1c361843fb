/*
 * Checks NewsFavoritesActivity and its adapter, FavoritesListViewAdapter124, over rows put
 * straight into NewsFavoritesDB. It covers how a row renders from its stored JSON, how taps open
 * articles, and how edit mode checks, locks, selects all and deletes rows. Locks persist in the
 * YokaSP_Favourite_Flag preferences under flag_favourite_ plus the id, and a delete keeps locked
 * rows. The adapter count the tests wait for is one more than the rows they store.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.database.NewsFavoritesDB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favourites list and its edit mode. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * Stores a favourite whose JSON has its id, title, a time string ending in the id, and one
	 * page. The page content has leading spaces, an inline [img] tag and body text. The summary
	 * drops the spaces, the tag and the space before the id, so id 3 shows 导语3正文.
	 */
	private static void store(int id, String title) throws Exception {
		Data d = new Data();
		d.setId(id);
		d.setJson(new JSONObject().put("id", id).put("title", title).put("time", "2026-12-1" + id)
				.put("pages", new JSONArray().put(new JSONObject().put("content", "  导语 " + id + "[img]http://h/x.jpg[/img]正文")))
				.toString());
		NewsFavoritesDB.getInstance(RuntimeEnvironment.getApplication()).insertData(d);
	}

	/**
	 * Asks the adapter for a fresh view with no recycled view, so each call binds the row from the
	 * adapter's current state.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void editModeSelectsLocksDeletesAndRowsOpenArticles() throws Exception {
		store(1, "一");
		store(2, "二");
		store(3, "三");
		NewsFavoritesActivity a = Robolectric.buildActivity(NewsFavoritesActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.favorites_news_listview);
		// Idles until the list has loaded: three rows were stored, and the count reaches 4.
		TestMyApplication.idleUntil(() -> list.getAdapter().getCount() == 4);
		// Row 0 is id 3, the last row stored, so rows come newest first.
		View newest = row(list, 0);
		assertEquals("三", ((TextView) newest.findViewById(R.id.fav_short_title)).getText().toString());
		assertEquals("2026-12-13", ((TextView) newest.findViewById(R.id.fav_date)).getText().toString());
		assertEquals("导语3正文", ((TextView) newest.findViewById(R.id.fav_summary)).getText().toString());

		// Outside edit mode, a row tap starts an article with that row's JSON in the jsonobject
		// extra.
		list.performItemClick(newest, 0, 0);
		Intent article = shadowOf(a).getNextStartedActivity();
		assertEquals(3, new JSONObject(article.getStringExtra("jsonobject")).getInt("id"));

		// Edit mode from the title bar's button.
		View edit = a.mTitleView.findViewById(R.id.fav_right_editer);
		// With nothing checked yet, edit mode starts with the delete and lock buttons disabled and
		// shows each row's checkbox.
		edit.performClick();
		View bar = a.findViewById(R.id.fav_bottom_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		Button lock = (Button) bar.findViewById(R.id.fav_lock_btn);
		Button delete = (Button) bar.findViewById(R.id.fav_delete_btn);
		Button all = (Button) bar.findViewById(R.id.fav_checked_btn);
		assertFalse(delete.isEnabled());
		assertFalse(lock.isEnabled());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.fav_checkbox).getVisibility());

		// Check the oldest and lock it, then select all and delete: the locked one stays.
		list.performItemClick(row(list, 2), 2, 0);
		// The view is unused. The row is built again before the delete label is read, and the
		// count in that label is what the test checks.
		row(list, 0);
		assertEquals("删除(1)", delete.getText().toString());
		// Locking the checked row switches the button to its unlock label and shows the lock icon
		// on row 2.
		lock.performClick();
		assertEquals("解锁", lock.getText().toString());
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.fav_lock_image).getVisibility());
		// Select all checks three rows, including the locked one. A second tap clears the
		// selection, and a third selects all again before the delete.
		all.performClick();
		row(list, 0);
		assertEquals("取消全选", all.getText().toString());
		assertEquals("删除(3)", delete.getText().toString());
		all.performClick();
		row(list, 0);
		assertEquals("全选", all.getText().toString());
		all.performClick();
		row(list, 0);
		// Confirming the dialog deletes ids 2 and 3, keeps the locked id 1 with its stored flag
		// still true, and hides the bottom bar.
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		NewsFavoritesDB db = NewsFavoritesDB.getInstance(a);
		assertNotNull(db.fetchDataById(1));
		assertNull(db.fetchDataById(2));
		assertNull(db.fetchDataById(3));
		assertTrue(a.getSharedPreferences("YokaSP_Favourite_Flag", 0).getBoolean("flag_favourite_1", false));
		// The first row now is the one that stayed, and a tap opens it.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(1, new JSONObject(shadowOf(a).getNextStartedActivity().getStringExtra("jsonobject")).getInt("id"));

		// A long press enters edit mode; back leaves it before leaving the screen.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Back while editing only leaves edit mode; the activity stays open.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aFavouriteWithoutPagesShowsItsTitle() throws Exception {
		// A favourite with only an id and a title, and no pages or time, still renders its title
		// without failing on the missing fields.
		Data d = new Data();
		d.setId(6);
		d.setJson(new JSONObject().put("id", 6).put("title", "六").toString());
		NewsFavoritesDB.getInstance(RuntimeEnvironment.getApplication()).insertData(d);
		NewsFavoritesActivity a = Robolectric.buildActivity(NewsFavoritesActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.favorites_news_listview);
		TestMyApplication.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("六", ((TextView) row(list, 0).findViewById(R.id.fav_short_title)).getText().toString());
	}

	@Test
	public void unlockingClearsTheStoredLock() throws Exception {
		// Seeds a stored lock for id 5, then builds the adapter directly with null as its third
		// argument. The check is that the constructor loads stored locks into locklist.
		store(5, "五");
		RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP_Favourite_Flag", 0).edit()
				.putBoolean("flag_favourite_5", true).commit();
		ArrayList<Data> data = NewsFavoritesDB.getInstance(RuntimeEnvironment.getApplication()).fetchAllDatasDES();
		FavoritesListViewAdapter124 adapter = new FavoritesListViewAdapter124(RuntimeEnvironment.getApplication(), data, null);
		assertTrue(adapter.locklist.contains(5));
		adapter.checkedLists.add(5);
		// changeLockState takes the current label and returns the next one. With id 5 checked and
		// locked, passing the unlock label removes 5 from locklist, stores its flag as false, and
		// returns the lock label.
		assertEquals("锁定", adapter.changeLockState("解锁"));
		assertFalse(adapter.locklist.contains(5));
		// The default of true makes this pass only if false was actually written.
		assertFalse(adapter.sp.getBoolean("flag_favourite_5", true));
		// Nothing checked: the label stays as it was.
		adapter.checkedLists.clear();
		assertEquals("锁定", adapter.changeLockState("锁定"));
	}
}
