/*
 * Stand-in for Sina Weibo's Android SDK (a sign-in and sharing service, not rebuilt): an error
 * answer.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
