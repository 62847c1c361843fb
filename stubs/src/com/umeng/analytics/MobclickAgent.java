/*
 * Stand-in for Umeng's MobclickAgent (an analytics service, not rebuilt): it counts the pages
 * resumed and paused, and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	private static int resumed;

	public static void onResume(Context context) {
		resumed++;
	}

	public static void onPause(Context context) {
		resumed--;
	}

	public static void onError(Context context) {
	}
}
