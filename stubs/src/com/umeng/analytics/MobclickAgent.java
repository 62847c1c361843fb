/*
 * Stand-in for Umeng's MobclickAgent (an analytics service, not rebuilt): it records nothing and
 * sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
