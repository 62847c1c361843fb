package com.calnelor.android.pictorial.util;

public class ResourceUtil {
	/** Kind of a cached file; its name prefixes the file name. */
	public enum ResourceType {
		IMAGE
	}
}
