/*
 * Reports a view of an article to the server without making the caller wait for the reply. tracePV
 * starts a new task on each call. The task's doInBackground posts the category and article IDs as
 * interface "2027", and its onPostExecute checks the JSON reply. The request data stay on the task
 * instance so the result step can log which article succeeded, and nothing is returned to the
 * caller.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;

import com.calnelor.android.pictorial.bean.PVRequestParams;
import com.calnelor.android.pictorial.network.Network;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PVTracer {
	private static final String TAG = "PVTracer";
	private static final String ACATE = "phase";
	private static final String APOSTID = "id";
	
	private Context context = null;
	
	public PVTracer(Context context){
		this.context = context;
	}
	
	public void tracePV(PVRequestParams pvrp){
		TracePVTask pv = new TracePVTask();
	   	 pv.execute(pvrp);
	}
	
	private class TracePVTask extends AsyncTask<PVRequestParams, Void, String>{
		
		/**
		 * Set in doInBackground and read in onPostExecute; each tracePV call makes its own task,
		 * so separate calls never share it.
		 */
		PVRequestParams pvrp = null;
		
		@Override
		protected String doInBackground(PVRequestParams... params) {
			pvrp = params[0];
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(ACATE, pvrp.getCateID());
			parameters.put(APOSTID, pvrp.getArticleID());
			
			return Network.getInstance().requestByPostMethod(context, parameters, "2027");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(StringUtils.isNotBlank(result)){
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject jsonState = jsonObject.getJSONObject("State");
					int code = jsonState.getInt("Code");
					// A non-zero State.Code is ignored silently; only success is logged.
					if(code == 0){
						YokaLog.d(TAG, "点击id为"+pvrp.getArticleID()+"的资讯时成功请求服务器");
					}
					
				} catch (JSONException e) {
					YokaLog.d(TAG, "解析点击资讯请求服务器回传数据错误------>"+result+"         "+e.getMessage());
					return ;
				}
			}
			
		}

		
		
	}

	
}
