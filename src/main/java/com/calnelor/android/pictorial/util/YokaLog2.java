/*
 * Offers the same d, i, w and e call shapes as YokaLog (a tag, a message and an optional
 * Throwable), but every method body is empty, so no call writes anything regardless of the level
 * constants and flags declared here.
 */
package com.calnelor.android.pictorial.util;

public class YokaLog2 {

    private static final String LOG_TAG_STRING = "YokaLog";

    private static final int LOG_LEVEL_DEBUG = 2;
    private static final int LOG_LEVEL_INFO = 4;
    private static final int LOG_LEVEL_WARN = 8;
    private static final int LOG_LEVEL_ERROR = 16;
    private static final int LOGCAT_LEVEL = 17;

    
    private static final boolean DEBUG = false;
    private static final boolean WARN = false;
    private static final boolean INFO = false;
    private static final boolean ERROR = false;
    
    /**
     * The empty body ignores all arguments, though any string building done by the caller to form
     * msg still runs before the call.
     */
    public static void d(String tag, String msg) {

    }

    public static void d(String tag, String msg, Throwable error) {

    }

    public static void i(String tag, String msg) {

    }

    public static void i(String tag, String msg, Throwable error) {

    }

    public static void w(String tag, String msg) {

    }

    public static void w(String tag, String msg, Throwable error) {

    }

    public static void e(String tag, String msg) {

    }

    public static void e(String tag, String msg, Throwable error) {

    }

}
