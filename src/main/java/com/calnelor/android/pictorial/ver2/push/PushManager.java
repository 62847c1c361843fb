/*
 * Schedules the push-polling service and its watchdog with AlarmManager through one process-wide
 * instance. The instance keeps the Context from its first creation and a PendingIntent that starts
 * PushService. startPushService and restartPushService set a single wake-up alarm one push cycle
 * ahead, cancelPushService removes it, and startPushMonitor sets a repeating one-minute alarm that
 * starts PushServiceMonitor. Each PendingIntent is built from the same component with request code
 * 0, so rebuilding it gives a matching sender, and setting a new alarm replaces the earlier one
 * rather than adding a second.
 */
package com.calnelor.android.pictorial.ver2.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calnelor.android.pictorial.util.PushUtil;
import com.calnelor.android.pictorial.util.YokaLog2;

public class PushManager {
	
	private static final String TAG = "PushManager";
	/**
	 * Only the first call to newInstance creates this, so the Context passed on any later call is
	 * ignored.
	 */
	private static PushManager pushManager;
	private Context context;
	private PendingIntent mAlarmSender;
	private PushManager(Context context){
		this.context=context;
		// Request code 0 and no flags, so a later getService call with the same Intent returns an
		// equivalent PendingIntent, and cancel and set can find this alarm with it.
		mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, PushService.class), 0);
		
		
	}
	
	public static PushManager newInstance(Context context)
	{
		// The outer test skips the lock once the instance exists. The inner test stops two threads
		// that both saw null from each creating one.
		if(pushManager==null){
			synchronized (PushManager.class) {
				if(pushManager==null){
					pushManager=new PushManager(context);
				}
			}	
		}
		return pushManager;	
	}
	
	public void startPushService() {
		// The alarm time is uptime since boot plus the cycle in milliseconds; a 30-minute cycle
		// gives now + 30 * 60 * 1000 = now + 1,800,000 ms.
		long firstTime = SystemClock.elapsedRealtime();
		YokaLog2.d(TAG,"start pushService interval is 1 minutes");
		// Schedule the alarm!
		long SenderTime = firstTime + PushUtil.getPushCycleMinutes(context)  * 60 * 1000;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// This one-shot alarm wakes the device at that uptime and does not repeat, so each later
		// run needs another call.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SenderTime, mAlarmSender);
	}

	public void cancelPushService() {
		YokaLog2.d(TAG,"cancel push service..");
		try{
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Removes any alarm whose PendingIntent matches mAlarmSender. A failure is only
			// logged, so restartPushService carries on and schedules the new alarm.
			am.cancel(mAlarmSender);
		}catch(Exception e){
			YokaLog2.e(TAG, e.toString());
		}
	}
	
	/**
	 * 重启定时更新服务
	 */
	public void restartPushService(String cause){
		YokaLog2.d(TAG,"Restart pushService interval is " + PushUtil.getPushCycleMinutes(context)  + " minutes ->Cause : " + cause);
		// The old alarm is cancelled before the new one is set a full cycle from now. The cycle is
		// read again, so a changed setting takes effect.
		cancelPushService();
		mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, PushService.class), 0);
		long firstTime = SystemClock.elapsedRealtime();
		
		// Schedule the alarm!
		long SenderTime = firstTime + PushUtil.getPushCycleMinutes(context)  * 60 * 1000;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SenderTime, mAlarmSender);
	}
	
	/**
	 * <P>开启Push服务监视器<P/>
	 */
	public void startPushMonitor(){
		YokaLog2.d(TAG,"Start push service Moniter.");
		long firstTime = SystemClock.elapsedRealtime();
		
		PendingIntent monitorIntent = PendingIntent.getService(context, 0, new Intent(context, PushServiceMonitor.class), 0);
		// Schedule the alarm!		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// First fires at once, at the current uptime, then every 60,000 ms (one minute). Calling
		// this again replaces the existing repeating alarm because the sender matches.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 60000, monitorIntent);
	}
}
