/*
 * Runs each time the one-minute alarm from PushManager.startPushMonitor starts it, and checks
 * whether PushService has run recently. It reads the uptime that PushService last saved and calls
 * PushUtil.activePushService when more than one push cycle plus a one-minute margin has passed.
 */
package com.calnelor.android.pictorial.ver2.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.calnelor.android.pictorial.util.PushUtil;
import com.calnelor.android.pictorial.util.YokaLog2;

public class PushServiceMonitor extends IntentService {
	private static final String TAG = "PushServiceMonitor";

	public PushServiceMonitor(){
	        super("PushServiceMonitor");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		YokaLog2.w(TAG, "PushService monitor is working!!");
		
		long activeTime = PushUtil.getActivePushServiceTime(this);
		long pushCycle = PushUtil.getPushCycleMinutes(this) * 60 * 1000;
		long errorLimit = 1000 * 60 * 1;
		
        YokaLog2.i(TAG, "CurrentSystemClock = " + SystemClock.elapsedRealtime());
		YokaLog2.i(TAG, "ActiveTime = " +activeTime);
        YokaLog2.i(TAG, "SystemClock.elapsedRealtime() - activeTime  = " + (SystemClock.elapsedRealtime() - activeTime));
        YokaLog2.i(TAG, "PushCycle + errorLimit = " + (pushCycle + errorLimit));
        
		// With a 30-minute cycle the limit is 1,800,000 + 60,000 = 1,860,000 ms. So 1,900,000 ms
		// since the last run triggers a restart, while 1,850,000 ms does not.
		if (SystemClock.elapsedRealtime() - activeTime > pushCycle + errorLimit) {
        	PushUtil.newInstance(this).activePushService("Monitor push service may have died , restart push service!");
        }
	}

	
}
