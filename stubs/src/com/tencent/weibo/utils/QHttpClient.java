/*
 * Stand-in for Tencent Weibo's SDK (see OAuthV1): its HTTP client; this one only knows whether it
 * was shut down.
 */
package com.tencent.weibo.utils;

public class QHttpClient {
	private boolean shutdown;

	public void shutdownConnection() {
		shutdown = true;
	}

	public boolean isShutdown() {
		return shutdown;
	}
}
