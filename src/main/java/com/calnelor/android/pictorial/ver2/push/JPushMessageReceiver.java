package com.calnelor.android.pictorial.ver2.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives JPush's broadcasts and hands them to PushReceiver.
 */
public class JPushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PushReceiver.runIntentInService(context, intent);
	}
}
