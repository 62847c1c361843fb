/*
 * Stand-in for WeChat's open SDK (a sharing service, not rebuilt): the API object the app talks to.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** true when the WeChat app (package com.tencent.mm) is installed. */
	boolean isWXAppInstalled();

	/** The installed WeChat's API level, 0 when it is not installed. */
	int getWXAppSupportAPI();

	/** Hands the request to WeChat; false when it is not installed or the request is incomplete. */
	boolean sendReq(SendMessageToWX.Req req);
}
