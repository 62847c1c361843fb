/*
 * Stand-in for WeChat's open SDK (see IWXAPI): a shared image, by URL or local file.
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject {
	public String imageUrl;
	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}
}
