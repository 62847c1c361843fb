/*
 * Holds the custom permission name string that the app declares for push messages.
 */
package com.calnelor.android.pictorial;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.calnelor.android.pictorial.permission.JPUSH_MESSAGE";
	}
}
