/*
 * Shows msg as a long toast when isLong is true, otherwise as a short one.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void showToast(Context context, String msg, boolean isLong) {
		Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
