/*
 * Checks when CheckUpdateUtil.automaticCheckUpdate shows an update, by running it against
 * StandInServer and reading the activity it starts. check() counts the server's update requests
 * before the check, waits for one more or for the network to be off, then looks briefly for a
 * started activity and returns the UpdateEntity it carries. The checks in a test share the
 * "YokaSP" preferences: soft_version holds the last noticed version and notice_day holds the time
 * of the last notice. The test backdates both to move between the cases.
 */
package com.calnelor.android.pictorial.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.activity.UpdateVersionActivity;
import com.calnelor.android.pictorial.bean.UpdateEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The automatic check's rules: an optional update shows once per ExpiredDays for one version, at once for a new one. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateUtilTest {
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used to backdate notice_day.
	 */
	private static final long DAY = 86400000L;

	/** Runs an automatic check; the update it shows, or null when it stays silent. */
	private static UpdateEntity check() {
		// Taken before the check so the wait below ends on this check's request and not on an
		// earlier one in the same test.
		int asked = requests();
		new CheckUpdateUtil(RuntimeEnvironment.getApplication()).automaticCheckUpdate();
		// When offline no request is sent, so the wait also ends once NetworkUtil reports no
		// connection.
		TestMyApplication.idleUntil(() -> requests() > asked || !NetworkUtil.isConnected(RuntimeEnvironment.getApplication()));
		Intent started = null;
		// Up to 20 rounds of 25 ms, about half a second, for the reply to be handled; if no
		// activity is started by then, the check counts as silent.
		for (int i = 0; i < 20 && started == null; i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (started == null) {
			return null;
		}
		// getNextStartedActivity also removes the intent, so the next check starts with no
		// leftover activity.
		assertEquals(UpdateVersionActivity.class.getName(), started.getComponent().getClassName());
		return (UpdateEntity) started.getSerializableExtra("updateEntity");
	}

	/**
	 * Counts server log lines holding "hi=10 " with its trailing space, so lines such as "hi=102"
	 * or "hi=128" are not counted.
	 */
	private static int requests() {
		int n = 0;
		for (String line : StandInServer.lines()) {
			n += line.contains("hi=10 ") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void optionalUpdateIsThrottledByExpiredDaysUnlessTheVersionIsNew() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP", 0);
		// With no notice saved yet, the first check shows the update and stores the served version
		// "1.1" as soft_version.
		UpdateEntity first = check();
		assertNotNull(first);
		assertEquals(1, first.getUpdate());
		assertEquals("1.1", sp.getString("soft_version", ""));

		// Same version within 3 days: silent.
		assertNull(check());
		// Same version, last notice 4 days ago: shown again.
		sp.edit().putLong("notice_day", System.currentTimeMillis() - 4 * DAY).commit();
		assertNotNull(check());
		// Another version noticed yesterday: the new one is shown at once.
		sp.edit().putString("soft_version", "1.0.5").putLong("notice_day", System.currentTimeMillis() - DAY).commit();
		// A different soft_version overrides the throttle even though the notice was one day ago,
		// and the check stores "1.1" again.
		assertNotNull(check());
		assertEquals("1.1", sp.getString("soft_version", ""));
	}

	@Test
	public void failureAndNoUpdateStaySilent() {
		// Offline, no request is made and nothing is shown.
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		assertNull(check());
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), true);
		Application app = RuntimeEnvironment.getApplication();
		// The installed version is set to "1.1", the same as the version stored from the server's
		// reply above, so there is nothing to offer.
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		assertNull(check());
	}
}
