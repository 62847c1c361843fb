package com.calnelor.android.pictorial.constant;

/**
 * Build switches and third-party keys.
 */
public class Config {
	/** true: YokaLog prints and the Umeng statistics are skipped. */
	public static final boolean LOG_SWITCH = false;
	public static final String QQWEIBO_KEY = "801000000";
	public static final String QQWEIBO_KEY_SECRET = "qqweibo_key_secret";
}
