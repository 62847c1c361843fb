package com.calnelor.android.pictorial.constant;

import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.util.ReadAssetsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Server addresses. The host comes from the asset server.txt, so it is a setting of the app.
 */
public class Url {
	public static final String SERVER = ReadAssetsUtil.readLine(MyApplication.getContext(), "server.txt");
	/** Every interface is posted here, its number in header hi. */
	public static final String REQUEST_URL = SERVER + "/api";
	/** Interface 102, the push poll. */
	public static final String PUSH_SERVICE_URL = SERVER + "/push";

	/**
	 * Address of the image at url scaled by the server to the given width; null without an image.
	 */
	public static String getComressUrl(String url, int width) {
		if (url == null) {
			return null;
		}
		try {
			return SERVER + "/img?w=" + width + "&url=" + URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}
}
