/*
 * Reports a push message back to the server by posting its id under "asubscribeid", with "atype"
 * fixed at "1", as interface "21". tracePush starts a new task on each call, and the server reply
 * is discarded.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;

import com.calnelor.android.pictorial.network.Network;

import java.util.HashMap;
import java.util.Map;

public class PushCallbackTracer {
	private static final String PUSH_ID = "asubscribeid";
	private static final String TYPE = "atype";
	
	private Context context = null;
	
	public PushCallbackTracer(Context context){
		this.context = context;
	}
	
	public void tracePush(String push_id){
		TracePushTask task = new TracePushTask();
		task.execute(push_id, "1");
	}
	
	private class TracePushTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> parameters = new HashMap<String, String>();
			// Concatenating with "" turns a null id into the text "null" rather than a null form
			// value.
			parameters.put(PUSH_ID, ""+params[0]);
			parameters.put(TYPE, params[1]);
			Network.getInstance().requestByPostMethod(context, parameters, "21");
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
		
	}
}
