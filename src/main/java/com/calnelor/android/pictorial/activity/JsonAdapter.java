/*
 * Backs a list with a JSONArray: the count is the array length, each item is the JSON object at a
 * position, and each id is the position. add appends a further page of results by joining the two
 * arrays as JSON text and parsing the result.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.view.LayoutInflater;

import com.calnelor.android.pictorial.util.YokaLog;
import com.calnelor.android.pulltorefresh.AmazingAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a JSONArray without sections; subclasses supply getAmazingView.
 */
abstract class JsonAdapter extends AmazingAdapter{
	
	protected JSONArray mJsonArray = new JSONArray();
	
	/** 用来判断是否读到最后一页*/
	public boolean hasNextPage = true;
	
	protected LayoutInflater mInflater;
	
	protected Context mContext;
	
	public JsonAdapter(Context context){
		init(context);
	}
	
	public JsonAdapter(JSONArray data,Context context){	
		mJsonArray = data;
		init(context);
	}
	
	@Override
	public int getCount() {
		return mJsonArray.length();
	}
	
	public JSONArray getContent(){
		return mJsonArray;
	}
	
	public void init(Context context){
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	public void setContent(JSONArray content){
		mJsonArray = content;
	}
	
	@Override
	public JSONObject getItem(int position) {
		
		// optJSONObject returns null when the index is out of range or the element is not an
		// object.
		return mJsonArray.optJSONObject(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void add(JSONArray jsons){
		String data = mJsonArray.toString();
		if(jsons != null && jsons.length() > 0){
			try {
				// For example, [{"a":1}] plus [{"b":2}] gives "[{"a":1}" + "," + "{"b":2}]". An
				// empty current array drops the comma. A null or empty input, or a parse failure,
				// leaves the array unchanged.
				mJsonArray = new JSONArray(data.substring(0,data.lastIndexOf("]")) +
						(mJsonArray.length() == 0 ? "" : ",") +
						jsons.toString().substring(1));
			} catch (JSONException e) {
				YokaLog.e(e);
			}
		}
	}

}
