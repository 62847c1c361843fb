/*
 * Routes log calls to android.util.Log behind one switch, Config.LOG_SWITCH: when it is off every
 * method does nothing, and when it is on each tagged message is framed by the arrow prefix and
 * suffix strings.
 */
package com.calnelor.android.pictorial.util;

import android.util.Log;

import com.calnelor.android.pictorial.constant.Config;

public class YokaLog {

	private static final String message_prefix = "----------------------->  ";
	private static final String message_suffix = "  <-----------------------";

	public static void i(String tag, String message) {
		if (Config.LOG_SWITCH) {
			Log.i(tag, message_prefix + message + message_suffix);
		}
	}

	public static void e(String tag, String message) {
		if (Config.LOG_SWITCH) {
			Log.e(tag, message_prefix + message + message_suffix);
		}
	}

	public static void e(String tag, String message, Throwable throwble) {
		if (Config.LOG_SWITCH) {
			Log.e(tag, message_prefix + message + message_suffix, throwble);
		}
	}

	public static void w(String tag, String message) {
		if (Config.LOG_SWITCH) {
			Log.w(tag, message_prefix + message + message_suffix);
		}
	}
	

	public static void w(String tag, String message, Throwable throwble) {
		if (Config.LOG_SWITCH) {
			Log.w(tag, message_prefix + message + message_suffix, throwble);
		}
	}

	public static void d(String tag, String message) {
		if (Config.LOG_SWITCH) {
			Log.d(tag, message_prefix + message + message_suffix);
		}
	}

	public static void v(String tag, String message) {
		if (Config.LOG_SWITCH) {
			Log.v(tag, message_prefix + message + message_suffix);
		}
	}

	/**
	 * Skips logcat and prints the stack trace to standard error, with no tag or framing.
	 */
	public static void e(Throwable tr) {
		if (Config.LOG_SWITCH) {
			tr.printStackTrace();
		}
	}

	/**
	 * Writes to standard output instead of logcat; a null object prints as an empty line.
	 */
	public static void p(Object object) {
		if (Config.LOG_SWITCH) {
			System.out.println(object == null ? "" : object.toString());
		}
	}

}
