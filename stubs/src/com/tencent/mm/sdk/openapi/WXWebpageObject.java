/*
 * Stand-in for WeChat's open SDK (see IWXAPI): a shared web page.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
