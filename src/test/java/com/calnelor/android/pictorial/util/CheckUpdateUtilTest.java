package com.calnelor.android.pictorial.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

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
	private static final long DAY = 86400000L;

	private static UpdateEntity check() {
		new CheckUpdateUtil(RuntimeEnvironment.getApplication()).automaticCheckUpdate();
		final android.content.Intent[] started = new android.content.Intent[1];
		try {
			TestMyApplication.idleUntil(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		} catch (AssertionError nothingShown) {
			return null;
		}
		assertEquals(UpdateVersionActivity.class.getName(), started[0].getComponent().getClassName());
		return (UpdateEntity) started[0].getSerializableExtra("updateEntity");
	}

	@Test
	public void optionalUpdateIsThrottledByExpiredDaysUnlessTheVersionIsNew() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("YokaSP", 0);
		UpdateEntity first = check();
		assertNotNull(first);
		assertEquals(1, first.getUpdate());
		assertEquals("3", first.getExpireDays());
		assertEquals("1.1", sp.getString("soft_version", ""));

		// Same version within 3 days: silent.
		assertNull(check());
		// Same version, last notice 4 days ago: shown again.
		sp.edit().putLong("notice_day", System.currentTimeMillis() - 4 * DAY).commit();
		assertNotNull(check());
		// Another version noticed yesterday: the new one is shown at once.
		sp.edit().putString("soft_version", "1.0.5").putLong("notice_day", System.currentTimeMillis() - DAY).commit();
		assertNotNull(check());
		assertEquals("1.1", sp.getString("soft_version", ""));
	}

	@Test
	public void failureAndNoUpdateStaySilent() {
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), false);
		assertNull(check());
		TestMyApplication.setOnline(RuntimeEnvironment.getApplication(), true);
		android.app.Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		assertNull(check());
	}
}
