/*
 * Stand-in for Tencent Weibo's SDK (see OAuthV1): its HTTP client; the stand-in's steps are
 * computed locally, so there is no connection to shut down.
 */
package com.tencent.weibo.utils;

public class QHttpClient {
	public void shutdownConnection() {
	}
}
