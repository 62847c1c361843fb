package com.example.android.bitmapfun.util;

import android.util.DisplayMetrics;

import com.calnelor.android.pictorial.MyApplication;

/**
 * Screen size and density of the device the app runs on.
 */
public class DisplayUtil {
	/** Screen width and height in pixels, read when this class is first used. */
	public static int[] wh = getDeviceWidthHeight();

	public static int[] getDeviceWidthHeight() {
		DisplayMetrics dm = MyApplication.getContext().getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dipToPixel(float dip) {
		return (int) (dip * MyApplication.getContext().getResources().getDisplayMetrics().density + 0.5f);
	}
}
