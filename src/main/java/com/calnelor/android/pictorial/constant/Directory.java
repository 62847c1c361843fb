package com.calnelor.android.pictorial.constant;

import com.calnelor.android.pictorial.util.YokaUtil;

public class Directory {
	/** Entrance ad images; file names are appended directly. */
	public static final String ENTRANCE_AD = YokaUtil.getStoragePath("/fashion/entrance_ad/");
	public static final String DIRECTORY_IMAGE = YokaUtil.getStoragePath("/fashion/image");
}
