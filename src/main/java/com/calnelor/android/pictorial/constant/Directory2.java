package com.calnelor.android.pictorial.constant;

import com.calnelor.android.pictorial.util.YokaUtil;

public class Directory2 {
	/** Images the user saves from the image viewer. */
	public static final String IMAGE_DOWNLOAD_DIR = YokaUtil.getStoragePath("/fashion/download");
	/** Channel images; file names are appended directly. */
	public static final String DIRECTORY_CHANNEL_IMAGE = YokaUtil.getStoragePath("/fashion/channel/");
}
