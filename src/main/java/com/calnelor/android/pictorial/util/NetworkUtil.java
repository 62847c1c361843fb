/*
 * Answers network questions using ConnectivityManager's active network and the device's network
 * interfaces. It also warns the user on screen when an activity needs a connection that is
 * missing.
 */
package com.calnelor.android.pictorial.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnelor.android.pictorial.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the service is unavailable or no network is active; every caller treats null
		// as being offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * true when connected; otherwise says so on screen and returns false.
	 */
	public static boolean checkNetInUI(Activity activity) {
		if (isConnected(activity)) {
			return true;
		}
		ToastUtil.showToast(activity, activity.getString(R.string.network_is_ungelivable), false);
		return false;
	}

	/** The device's first non-loopback IPv4 address, or "" when it has none. */
	public static String getNetworkIp(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A four-byte address is IPv4, so IPv6 addresses are skipped, as are loopback
					// ones.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure while walking the interfaces is logged and ends in the same empty
			// result.
			YokaLog.e(e);
		}
		return "";
	}

	/** "wifi", or the mobile subtype's name; null without a connection. */
	public static String getCurrentNetworkTypeName(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return null;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		String subtype = info.getSubtypeName();
		// Mobile networks report a subtype such as LTE; when it is null or empty, the general type
		// name is used instead.
		return subtype == null || subtype.length() == 0 ? info.getTypeName() : subtype;
	}
}
