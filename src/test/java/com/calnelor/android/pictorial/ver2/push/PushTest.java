/*
 * Drives push handling end to end. JPush custom messages are broadcast as the client would send
 * them, and the PushReceiver service the broadcast starts is run. Alarm-driven PushService polls
 * are run the same way. The tests read the posted notifications and the intents they open from the
 * shadow NotificationManager. They also wait in StandInServer's log for the trace requests
 * ("hi=128" on receipt, "hi=21" when the pushed page is opened) and the poll request ("POST /push
 * hi=102").
 */
package com.calnelor.android.pictorial.ver2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.StandInServer;
import com.calnelor.android.pictorial.TestMyApplication;
import com.calnelor.android.pictorial.activity.BrowserActivity;
import com.calnelor.android.pictorial.activity.PictorialDetailActivity;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.util.PushUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import cn.jpush.android.api.JPushInterface;

/** JPush messages, the push poll, and the browser for a pushed link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The intent a notification opens when tapped. */
	private static Intent target(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * A code 0 reply: for example, type 0 gives title "标题0" and push_id "j0", with refresh_date 5
	 * and cycle 9.
	 */
	private static String message(int type, String url) {
		return "{\"State\":{\"Code\":0,\"Msg\":\"\"},\"Contents\":{\"refresh_date\":5,\"refresh_FQCY\":9,\"url\":\"" + url
				+ "\",\"title\":\"标题" + type + "\",\"summary\":\"摘要\",\"type\":" + type + ",\"push_id\":\"j" + type + "\"}}";
	}

	/** Sends a JPush custom message as JPush's client does and runs the service it reaches. */
	private static ServiceController<PushReceiver> jpush(String message) {
		Intent broadcast = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		app().sendBroadcast(broadcast);
		// Idling delivers the broadcast to the receiver before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Fails here unless the receiver started PushReceiver for the message.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(PushReceiver.class.getName(), service.getComponent().getClassName());
		// Runs onCreate and onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(PushReceiver.class, service).create().startCommand(0, 1);
	}

	@Test
	public void twoPushesBeforeTheServiceEndsLeaveNoWakeLockHeld() {
		// The first service is never destroyed; after the second one is destroyed, the latest wake
		// lock must be released.
		jpush(message(2, ""));
		jpush(message(2, "")).destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void jpushMessageIsTracedNotifiedAndOpensTheIssue() throws Exception {
		jpush(message(0, ""));
		TestMyApplication.idleUntil(() -> notifications().size() == 1);
		// The receipt trace carries the push id j0 and atype "1".
		StandInServer.await("hi=128", "\"asubscribeid\": \"j0\"", "\"atype\": \"1\"");
		Notification n = notifications().get(0);
		assertEquals("标题0", shadowOf(n).getContentTitle().toString());
		assertEquals("摘要", shadowOf(n).getContentText().toString());
		Intent open = target(n);
		assertEquals(PictorialDetailActivity.class.getName(), open.getComponent().getClassName());
		// The notification opens the issue under channelID 12.
		assertEquals(12, open.getIntExtra("channelID", 0));
		// The push is not stored as the poll's timestamp.
		assertEquals(0L, (long) PushUtil.getLastTimeStamp(app()));

		// Opening the issue from the notification's intent sends the "hi=21" trace for j0.
		Robolectric.buildActivity(PictorialDetailActivity.class, open).setup();
		StandInServer.await("hi=21", "\"asubscribeid\": \"j0\"");

		// Type 1 opens the pushed link; other types and malformed messages post nothing.
		jpush(message(1, Url.SERVER + "/article/1002"));
		TestMyApplication.idleUntil(() -> notifications().size() == 2);
		jpush(message(2, ""));
		jpush("not json");
		// A fixed wait, since the type 2 and non-JSON messages must add no notification.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, notifications().size());
	}

	@Test
	public void browserShowsThePushedLinkAndTracesIt() {
		Intent intent = new Intent(app(), BrowserActivity.class).putExtra("Url", Url.SERVER + "/article/1002").putExtra("push_id", "p2");
		BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.browser_webview);
		assertEquals(Url.SERVER + "/article/1002", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		StandInServer.await("hi=21", "\"asubscribeid\": \"p2\"");
	}

	@Test
	public void appStartArmsThePollWhichStoresTimestampAndCycleAndNotifies() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// App start schedules two alarms. getNextScheduledAlarm removes the one it returns, so the
		// later peek sees the alarm set by the polls.
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm poll = alarms.getNextScheduledAlarm();
		Intent pollIntent = shadowOf(poll.operation).getSavedIntent();

		// The poll is run with the intent the alarm would fire.
		Robolectric.buildService(PushService.class, pollIntent).create().startCommand(0, 1);
		TestMyApplication.idleUntil(() -> notifications().size() == 1);
		// The first poll sends acat "0", since no timestamp is stored yet.
		StandInServer.await("POST /push hi=102", "\"acat\": \"0\"", "adid");
		// The poll, unlike a jpush message, stores the reply's timestamp and its 30-minute cycle.
		assertEquals(1765500000000L, (long) PushUtil.getLastTimeStamp(app()));
		assertEquals(30, PushUtil.getPushCycleMinutes(app()));
		assertEquals(PictorialDetailActivity.class.getName(), target(notifications().get(0)).getComponent().getClassName());

		// The next poll sends the stored timestamp and gets the next message: a link.
		Robolectric.buildService(PushService.class, pollIntent).create().startCommand(0, 1);
		TestMyApplication.idleUntil(() -> notifications().size() == 2);
		// The second poll sends the timestamp stored by the first as acat.
		StandInServer.await("POST /push hi=102", "\"acat\": \"1765500000000\"");
		Intent link = null;
		// Picks the notification that opens BrowserActivity, the link from the second poll.
		for (Notification n : notifications()) {
			if (target(n).getComponent().getClassName().equals(BrowserActivity.class.getName())) {
				link = target(n);
			}
		}
		assertEquals("p2", link.getStringExtra("push_id"));
		// Re-armed for the stored 30-minute cycle.
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		// More than 29 minutes ahead, so the 30-minute cycle was used, allowing for time passed
		// since the poll.
		assertTrue(next.triggerAtTime > SystemClock.elapsedRealtime() + 29 * 60000L);
	}
}
