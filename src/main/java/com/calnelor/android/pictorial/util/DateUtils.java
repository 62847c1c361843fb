package com.calnelor.android.pictorial.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/**
	 * Parses time with the given pattern in Chinese, e.g. "yyyy年MM月dd日E" reads "2026年12月16日星期三";
	 * null when it does not match.
	 */
	public static Date parseStringByFormat(String format, String time) {
		try {
			return new SimpleDateFormat(format, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			YokaLog.e(e);
		} catch (NullPointerException e) {
			YokaLog.e(e);
		}
		return null;
	}
}
