package com.calnelor.android.pictorial.util;

import android.os.Environment;

import org.apache.commons.lang3.StringUtils;

public class YokaUtil {
	/** true for text that is neither blank nor "null". */
	public static boolean checkStr(String str) {
		return !StringUtils.isBlank(str) && !"null".equalsIgnoreCase(str.trim());
	}

	/** path under the external storage, e.g. "/fashion/img" gives "/sdcard/fashion/img". */
	public static String getStoragePath(String path) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}
}
