/*
 * Starts screens and then sets the slide animation. overridePendingTransition only works on an
 * Activity and must come right after the start call.
 */
package com.calnelor.android.pictorial.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calnelor.android.pictorial.R;

/**
 * Screen changes with the app's slide transitions.
 */
public class UIUtil {
	public static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// A context that is not an Activity has no task to start into, so the new screen needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public static void finish(Activity activity) {
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
