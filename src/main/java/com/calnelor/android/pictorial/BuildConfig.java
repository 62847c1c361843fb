package com.calnelor.android.pictorial;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
