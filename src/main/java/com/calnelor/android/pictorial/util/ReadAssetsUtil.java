package com.calnelor.android.pictorial.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ReadAssetsUtil {
	/** The channel (agency) id shipped in the given asset. */
	public static String readAgencyID(Context context, String fileName) {
		return readLine(context, fileName);
	}

	/** The customer id shipped in the given asset. */
	public static String readCustomerID(Context context, String fileName) {
		return readLine(context, fileName);
	}

	/** First line of an asset, trimmed; "" when it can't be read. */
	public static String readLine(Context context, String fileName) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
			try {
				String line = reader.readLine();
				return line == null ? "" : line.trim();
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			YokaLog.e(e);
			return "";
		}
	}
}
