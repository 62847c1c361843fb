/*
 * Checks PushUtil.messageParsing on replies built by hand, and PushServiceMonitor's rule for
 * restarting a stale poll. parse() wraps the given Contents in a reply with the given State code
 * and passes the jpush flag. PushUtil keeps the stored timestamp and the cycle between parse
 * calls, so later assertions see what earlier replies stored. The monitor test backdates the saved
 * poll time and reads the one-shot alarm through the shadow AlarmManager.
 */
package com.calnelor.android.pictorial.ver2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.util.PushUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** PushUtil.messageParsing's types and codes, and the monitor's staleness rule. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

	/**
	 * With jpush true the reply's refresh_date is not stored; with false it is (77 after the type
	 * 4 reply below).
	 */
	private static PushUtil.MsgInfo parse(String contents, int code, boolean jpush) {
		return PushUtil.newInstance(RuntimeEnvironment.getApplication())
				.messageParsing("{\"State\":{\"Code\":" + code + ",\"Msg\":\"m\"},\"Contents\":{" + contents + "}}", jpush);
	}

	/**
	 * Ends in a comma so that callers append "type" and any type-specific object.
	 */
	private static final String BASE = "\"refresh_date\":77,\"refresh_FQCY\":15,\"url\":\"u\",\"title\":\"t\",\"summary\":\"s\",\"push_id\":\"p\",";

	@Test
	public void typesAndCodes() {
		PushUtil.MsgInfo link = parse(BASE + "\"type\":1", 0, true);
		assertEquals(1, link.type);
		assertEquals("u", link.apkUrl);
		// The jpush reply leaves the stored timestamp at 0.
		assertEquals(0L, (long) PushUtil.getLastTimeStamp(RuntimeEnvironment.getApplication()));

		PushUtil.MsgInfo info = parse(BASE + "\"type\":4,\"information\":{\"ID\":\"9\",\"DateCreated\":\"d\"}", 0, false);
		// For type 4, object is a String[] whose first element is the information's ID.
		assertEquals("9", ((String[]) info.object)[0]);
		assertEquals(77L, (long) PushUtil.getLastTimeStamp(RuntimeEnvironment.getApplication()));
		// refresh_FQCY 15 is stored as the cycle in minutes.
		assertEquals(15, PushUtil.getPushCycleMinutes(RuntimeEnvironment.getApplication()));

		// %s is the hot_img_url, so the same app can be tried with a real and a blank image URL.
		String app = "\"hot_app\":{\"hot_title\":\"a\",\"hot_summary\":\"b\",\"hot_app_name\":\"c\",\"hot_download_url\":\"d\","
				+ "\"hot_thumb_url\":\"e\",\"hot_img_url\":\"%s\",\"hot_score\":4,\"hot_size\":1.5}";
		assertEquals("c", parse(BASE + "\"type\":3," + String.format(app, "f"), 0, false).pushAppDetailInfo.getPushAppName());
		// A blank image URL (" ") makes the whole type 3 reply parse to null.
		assertNull(parse(BASE + "\"type\":3," + String.format(app, " "), 0, false));

		// Code 1 only changes the cycle; other codes and malformed replies give nothing.
		assertNull(parse("\"refresh_FQCY\":45", 1, false));
		// A code 1 reply gives null but still stores its refresh_FQCY of 45.
		assertEquals(45, PushUtil.getPushCycleMinutes(RuntimeEnvironment.getApplication()));
		assertNull(parse(BASE + "\"type\":0", 2, false));
		// Text that is not JSON gives null instead of throwing.
		assertNull(PushUtil.newInstance(RuntimeEnvironment.getApplication()).messageParsing("oops", false));
	}

	/** When the one-shot poll alarm is due. */
	private static long pollAlarm(ShadowAlarmManager alarms) {
		// The poll alarm is the scheduled one with interval 0, that is, not repeating; -1 means
		// none is set.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.interval == 0) {
				return alarm.triggerAtTime;
			}
		}
		return -1;
	}

	@Test
	public void monitorRestartsOnlyAPollOlderThanACyclePlusAMinute() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		PushUtil util = PushUtil.newInstance(context);
		// With a 10-minute cycle the limit is 11 minutes, 660,000 ms.
		util.setPushCycleMinutes(10);
		long armedAtStart = pollAlarm(alarms);

		// Exactly 10 minutes old is within the 11-minute limit, so the monitor must leave the
		// alarm as it was.
		util.saveActivePushServiceTime(SystemClock.elapsedRealtime() - 10 * 60000L);
		Robolectric.buildService(PushServiceMonitor.class).create().startCommand(0, 1);
		// A fixed wait, since what is checked is that nothing changes.
		Thread.sleep(300);
		assertEquals(armedAtStart, pollAlarm(alarms));

		// A stale poll: the poll alarm is set again, a 10-minute cycle from now.
		util.saveActivePushServiceTime(SystemClock.elapsedRealtime() - 11 * 60000L - 1);
		// 11 minutes plus 1 ms is past the limit.
		Robolectric.buildService(PushServiceMonitor.class).create().startCommand(0, 1);
		TestMyApplication.idleUntil(() -> pollAlarm(alarms) > armedAtStart);
		// The new trigger is about now + 600,000 ms, allowing 2 s for the time the restart takes.
		assertEquals(SystemClock.elapsedRealtime() + 10 * 60000L, pollAlarm(alarms), 2000);
	}
}
