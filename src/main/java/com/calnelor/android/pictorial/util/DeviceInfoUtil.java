/*
 * Collects the device facts into a new DeviceInfo on each call, reading the system id, model,
 * display size, package version and Android release.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings.Secure;

import com.calnelor.android.pictorial.bean.DeviceInfo;
import com.example.android.bitmapfun.util.DisplayUtil;

public class DeviceInfoUtil {
	/**
	 * The device facts sent in every request header: id, model, screen size, app and system versions.
	 */
	public static DeviceInfo getDeviceInfo(Context context) {
		DeviceInfo info = new DeviceInfo();
		String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		// Falls back to the uuid kept in the YokaSP preferences when the system returns no
		// ANDROID_ID.
		info.setDeviceID(id == null ? context.getSharedPreferences("YokaSP", Context.MODE_PRIVATE).getString("uuid", "") : id);
		info.setDeviceModel(Build.MODEL);
		int[] wh = DisplayUtil.getDeviceWidthHeight();
		info.setScreenWidth(wh[0]);
		info.setScreenHeight(wh[1]);
		try {
			info.setSoftVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, the version is left blank instead of failing
			// the whole call.
			info.setSoftVersion("");
		}
		info.setSystemVersion(Build.VERSION.RELEASE);
		return info;
	}
}
