/*
 * Turns text into its MD5 digest as 32 lower-case hex digits.
 */
package com.calnelor.android.pictorial.util;

import java.security.MessageDigest;

public class MD5Calculator {
	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String calculateMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff makes each signed byte a value from 0 to 255, so -1 prints as ff
				// rather than a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			YokaLog.e(e);
			return String.valueOf(text.hashCode());
		}
	}
}
