/*
 * Stand-in for WeChat's open SDK (see IWXAPI): the shared message.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/** The shared content: a WXWebpageObject or a WXImageObject. */
	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(Object mediaObject) {
		this.mediaObject = mediaObject;
	}
}
