/*
 * Walks the app update flow. checkAtStart builds PictorialDetailActivity and polls its started
 * activities until the UpdateVersionActivity intent appears, carrying an UpdateEntity. The
 * screen's left button starts UpdateApkService, which the tests build and run by hand; the
 * download writes the package to external storage and starts the install intent. The screen takes
 * progress from a broadcast guarded by UpdateApkService.PERMISSION, and the right button stops the
 * service. optionalUpdate builds the screen directly from an UpdateEntity for the non-forced
 * cases.
 */
package com.calnelor.android.pictorial.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.bean.UpdateEntity;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.service.UpdateApkService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update found at start, its screen, the download and the install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/** The update screen's intent that the latest-issue screen's automatic check sends, or null. */
	static Intent checkAtStart() {
		PictorialDetailActivity detail = Robolectric.buildActivity(PictorialDetailActivity.class).setup().get();
		final Intent[] found = new Intent[1];
		// Other activities may start first, so each polled intent is dropped unless it targets
		// UpdateVersionActivity, and polling goes on until a match turns up.
		TestMyApplication.idleUntil(() -> {
			Intent next = shadowOf(detail).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(UpdateVersionActivity.class.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(UpdateVersionActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void forcedUpdateDownloadsShowsProgressAndInstalls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With the installed version set to 0.8, the start-up check sends hv=0.8 on interface 10,
		// and the reply yields an entity whose update field is 2.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.8";
		Intent intent = checkAtStart();
		StandInServer.await("hi=10", "hv=0.8", "\"upgrademode\": \"1\"");
		UpdateEntity entity = (UpdateEntity) intent.getSerializableExtra("updateEntity");
		assertEquals(2, entity.getUpdate());

		UpdateVersionActivity a = Robolectric.buildActivity(UpdateVersionActivity.class, intent).setup().get();
		assertTrue(text(a, R.id.update_app_des).startsWith("1. 新增往期画报"));
		assertEquals("版本:1.1", text(a, R.id.update_app_version));
		assertEquals("大小:2.0M", text(a, R.id.update_app_psize));
		assertEquals(a.getString(R.string.immediately_update), text(a, R.id.btn_left));
		assertEquals(a.getString(R.string.later_update), text(a, R.id.btn_right));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		// Pressing update shows the progress area and the middle button and starts
		// UpdateApkService with the file name fushimeirong_ plus the version.
		a.findViewById(R.id.btn_left).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.update_progress_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_middle).getVisibility());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateApkService.class.getName(), service.getComponent().getClassName());
		assertEquals("fushimeirong_1.1", service.getStringExtra("fileName"));

		// Robolectric only records started services, so the intent is run by building the service
		// and calling startCommand.
		Robolectric.buildService(UpdateApkService.class, service).create().startCommand(0, 1);
		TestMyApplication.idleUntil(() -> "100%".equals(text(a, R.id.update_progress_text)));
		StandInServer.await("GET /files/pictorial-1.1.apk");
		File apk = new File(Environment.getExternalStorageDirectory(), "fushimeirong_1.1.apk");
		// The file is saved as the fileName extra plus .apk, and its length matches the package
		// the server sent.
		assertEquals(20480, apk.length());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertTrue(a.isFinishing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	/** The update screen for an optional update of the given file, as a manual check opens it. */
	private static UpdateVersionActivity optionalUpdate(String file) {
		UpdateEntity entity = new UpdateEntity();
		entity.setUpdate(1);
		entity.setVersion("1.1");
		entity.setUrl(Url.SERVER + "/files/" + file);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateVersionActivity.class)
				.putExtra("updateEntity", entity).putExtra("mode", 2);
		return Robolectric.buildActivity(UpdateVersionActivity.class, intent).setup().get();
	}

	@Test
	public void largePackageShowsItsTruePercent() {
		UpdateVersionActivity a = optionalUpdate("pictorial-1.1.apk");
		a.findViewById(R.id.btn_left).performClick();
		// The extras are longs. With 30,000,000 of 40,000,000 the screen must show 75%, even
		// though 30,000,000 * 100 is past int's maximum of 2,147,483,647.
		a.sendBroadcast(new Intent("android.intent.action.updateversion").putExtra("max", 40000000L).putExtra("progress", 30000000L),
				UpdateApkService.PERMISSION);
		// The receiver runs on the main looper, so idling delivers the broadcast before the text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("75%", text(a, R.id.update_progress_text));
	}

	@Test
	public void failedDownloadSaysSoAndCloses() {
		// missing.apk is not served, so the download fails, the screen closes and
		// update_version_false is shown.
		UpdateVersionActivity a = optionalUpdate("missing.apk");
		assertEquals(a.getString(R.string.immediately_update), ((Button) a.findViewById(R.id.btn_left)).getText().toString());
		a.findViewById(R.id.btn_left).performClick();
		// Once the download starts, the two buttons switch to hide and cancel.
		assertEquals(a.getString(R.string.hide_dialog), text(a, R.id.btn_left));
		assertEquals(a.getString(R.string.cancel_upate), text(a, R.id.btn_right));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(UpdateApkService.class, service).create().startCommand(0, 1);
		TestMyApplication.idleUntil(a::isFinishing);
		TestMyApplication.idleUntil(() -> a.getString(R.string.update_version_false).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void cancelStopsTheDownload() {
		UpdateVersionActivity a = optionalUpdate("pictorial-1.1.apk");
		a.findViewById(R.id.btn_left).performClick();
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Cancel during a download stops UpdateApkService and finishes the screen.
		a.findViewById(R.id.btn_right).performClick();
		assertEquals(UpdateApkService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
