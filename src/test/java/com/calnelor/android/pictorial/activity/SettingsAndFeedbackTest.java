/*
 * Exercises SettingActivity's three-row list, FeedbackActivity's counter and send flow, and the
 * shared DialogUtil and ShowTools helpers under Robolectric. The settings test seeds a disk-cache
 * file and two saved tokens before opening the screen, so it can check that confirming the
 * clear-cache dialog removes all three. The feedback tests fill the two EditTexts and press the
 * title bar's right button through send. They then wait on toasts, on StandInServer's log and on
 * the activity finishing.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.util.AuthoSharePreference;
import com.calnelor.android.pictorial.util.DialogUtil;
import com.calnelor.android.pictorial.util.ShowTools;
import com.example.android.bitmapfun.util.ImageCache;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.keep.AccessTokenKeeper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndFeedbackTest {

	@Test
	public void settingsShowsVersionOpensScreensAndClearsCache() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Seeds what clearing must wipe: a file in the "http" disk cache directory, a Weibo access
		// token and a QQ token.
		File cached = new File(ImageCache.getDiskCacheDir(app, "http"), "x.0");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		AccessTokenKeeper.keepAccessToken(app, new Oauth2AccessToken("t", "600"));
		AuthoSharePreference.putQQToken(app, "qq");

		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("版本号：1.0", ((TextView) a.findViewById(R.id.versionname)).getText().toString());
		ListView list = a.mListview;
		// Rows 0, 1 and 2 open favorites, ask to clear the cache, and open feedback.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(NewsFavoritesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		list.performItemClick(null, 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_clean_cache), shadowOf(confirm).getMessage().toString());
		// Confirming clears asynchronously, so the test waits for the success toast before
		// checking that the file and both tokens are gone.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestMyApplication.idleUntil(() -> "清除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(cached.exists());
		assertFalse(AccessTokenKeeper.readAccessToken(app).isSessionValid());
		assertEquals("", AuthoSharePreference.getQQToken(app));

		a.mBottomLayout1.performClick();
		assertTrue(a.isFinishing());
	}

	private static FeedbackActivity feedback() {
		return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
	}

	/**
	 * Fills both fields and then presses send, so each test's checks follow one full attempt.
	 */
	private static void send(FeedbackActivity a, String content, String contact) {
		((EditText) a.findViewById(R.id.feedback_content)).setText(content);
		((EditText) a.findViewById(R.id.feedback_contact_content)).setText(contact);
		a.mTitleView.findViewById(R.id.fav_right_editer).performClick();
	}

	@Test
	public void feedbackCountsSendsAndCloses() throws Exception {
		FeedbackActivity a = feedback();
		TextView counter = (TextView) a.findViewById(R.id.feedback_num);
		// The counter shows 500 minus the typed length: the 26-character content below leaves 474.
		assertEquals("剩余500字", counter.getText().toString());
		send(a, "the 58th issue is great +1", "Li Lei +86 138");
		assertEquals("剩余474字", counter.getText().toString());
		TestMyApplication.idleUntil(() -> a.getString(R.string.send_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The server keeps what was typed.
		StandInServer.await("kept feedback", "\"acontents\": \"the 58th issue is great +1\"", "\"acontact\": \"Li Lei +86 138\"");
		// The screen closes itself only after the success toast.
		TestMyApplication.idleUntil(a::isFinishing);
	}

	@Test
	public void feedbackChecksNetworkThenContentAndReportsRefusal() {
		FeedbackActivity a = feedback();
		// The network is checked first, so a blank content still gets the network toast while
		// offline. Once online, a single space counts as empty content.
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		send(a, " ", "");
		assertEquals(a.getString(R.string.network_is_ungelivable), ShadowToast.getTextOfLatestToast());
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), true);
		send(a, " ", "");
		assertEquals(a.getString(R.string.content_can_not_be_empty), ShadowToast.getTextOfLatestToast());

		// The counter only warns at 500; the server refuses more than 500 characters.
		send(a, new String(new char[501]).replace('\0', '字'), "");
		assertEquals("剩余0字", ((TextView) a.findViewById(R.id.feedback_num)).getText().toString());
		assertTrue(ShadowToast.showedToast("内容已满"));
		TestMyApplication.idleUntil(() -> a.getString(R.string.send_failed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(a.isFinishing());
	}

	@Test
	public void aNewProgressDialogOutlivesTheOldTimerAndANewToastReplacesTheOld() {
		FeedbackActivity a = feedback();
		DialogUtil.showProgressDialog(a);
		// The first dialog idles 30 seconds before it is dismissed. Its replacement then idles 31
		// more seconds and must still be showing, so no timer started for the first dialog closes
		// the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		DialogUtil.dismissDialog();
		ProgressDialog next = DialogUtil.showProgressDialog(a);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(next.isShowing());

		ShowTools.toast("一");
		// Idling lets the first toast be shown so getLatestToast returns it; showing the second
		// one must cancel it.
		shadowOf(Looper.getMainLooper()).idle();
		Toast first = ShadowToast.getLatestToast();
		ShowTools.toast("二");
		assertTrue(shadowOf(first).isCancelled());
		assertEquals("二", ShadowToast.getTextOfLatestToast());
	}
}
