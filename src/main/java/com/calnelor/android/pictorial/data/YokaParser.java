package com.calnelor.android.pictorial.data;

import com.calnelor.android.pictorial.util.YokaLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's envelope {"State":{"Code":..,"Msg":..},"Contents":..}. code is 0 on success;
 * a null, blank or malformed reply gives -1.
 */
public class YokaParser {
	public int code = -1;
	public JSONObject json;

	private YokaParser() {
	}

	public static YokaParser getInstance(String jsonString) {
		YokaParser parser = new YokaParser();
		try {
			parser.json = new JSONObject(jsonString);
			JSONObject state = parser.json.getJSONObject("State");
			parser.code = state.getInt("Code");
		} catch (Exception e) {
			YokaLog.e(e);
			parser.code = -1;
		}
		return parser;
	}

	/** Contents as a list: the past issues of 2020. */
	public JSONArray parseCommonList() {
		return json.optJSONArray("Contents");
	}

	/** Contents of 2021: comment, recommends, focus and feed. */
	public JSONObject parseGetPictorialDetail() {
		return json.optJSONObject("Contents");
	}

	/** Contents of 2015: the weather entries. */
	public JSONArray parseGetWeather() {
		return json.optJSONArray("Contents");
	}
}
