package com.calnelor.android.pictorial.constant;

import com.calnelor.android.pictorial.util.YokaUtil;

public class Directory {
	/** Entrance ad images; file names are appended directly. */
	public static final String ENTRANCE_AD = YokaUtil.getStoragePath("/fashion/entrance_ad/");
	public static final String DIRECTORY_IMAGE = YokaUtil.getStoragePath("/fashion/image");
	/** Images the user saves from the image viewer. */
	public static final String IMAGE_DOWNLOAD_DIR = YokaUtil.getStoragePath("/fashion/download");
	/** Channel images; file names are appended directly. */
	public static final String DIRECTORY_CHANNEL_IMAGE = YokaUtil.getStoragePath("/fashion/channel/");
}
