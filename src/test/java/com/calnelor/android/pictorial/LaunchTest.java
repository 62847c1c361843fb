/*
 * Starts LoadActivity under Robolectric with the test application, then moves the main looper
 * clock past the splash delay. It checks which screen is started, what is written to the YokaSP
 * preferences and, in the first test, that the registration call reaches the local test server and
 * is recorded.
 */
package com.calnelor.android.pictorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import com.calnelor.android.pictorial.activity.LoadActivity;
import com.calnelor.android.pictorial.activity.PictorialDetailActivity;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts as the host starts it and reaches the latest issue. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsSplashRegistersAndOpensLatestIssue() throws Exception {
		// TestMyApplication has already run MyApplication.onCreate, which must leave a non-empty
		// uuid and the locale checked below.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP", 0);
		assertTrue(sp.getString("uuid", "").length() > 0);
		assertEquals(Locale.SIMPLIFIED_CHINESE, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);

		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		assertNotNull(((ImageView) load.findViewById(R.id.img_1)).getDrawable());

		// 1500 ms of looper time is enough for the splash screen's delayed start of the latest
		// issue to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(load).getNextStartedActivity();
		assertEquals(PictorialDetailActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(load.isFinishing());
		assertTrue(sp.getBoolean("call126", false));

		StandInServer.await("hi=11", "aimei");
		// The registration result arrives after the server request. This loop sleeps up to 100
		// times for 50 ms, idling the main looper each time so that the posted reply can store
		// register_state.
		for (int i = 0; i < 100 && sp.getInt("register_state", -1) != 1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, sp.getInt("register_state", -1));
	}

	@Test
	public void splashRecreatedBeforeItsDelayOpensTheLatestIssueOnce() {
		ActivityController<LoadActivity> c = Robolectric.buildActivity(LoadActivity.class).setup();
		// Both the first and the recreated screen take the first-launch path.
		RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP", 0).edit().putBoolean("call126", false).commit();
		c.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		int opened = 0;
		// Starts are counted at the application level because the recreated activity is a
		// different instance from the one built first; exactly one start means the replaced
		// screen's pending start did not fire as well.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			opened += PictorialDetailActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
		}
		assertEquals(1, opened);
	}
}
