/*
 * Returns a new random UUID as 36-character hyphenated text.
 */
package com.calnelor.android.pictorial.util;

import java.util.UUID;

public class UUIDUtil {
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}
}
