/*
 * Background task that sends an ad tracking event. It copies the ad id, URL and point id from its
 * first argument into a map and posts them through Network with request code "123", ignoring the
 * reply.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;

import com.calnelor.android.pictorial.bean.EntranceAdTracerParam;
import com.calnelor.android.pictorial.network.Network;

import java.util.HashMap;

/**
 * 入口广告跟踪者
 */
public class EntranceAdYokaTracer extends AsyncTask<EntranceAdTracerParam, Void, Void> {
	private Context context;
	private HashMap<String, String> parameters;

	public EntranceAdYokaTracer(Context context) {
		this.context = context;
		parameters = new HashMap<String, String>();
	}

	@Override
	protected Void doInBackground(EntranceAdTracerParam... params) {
		EntranceAdTracerParam eatp = params[0];
		parameters.put("advid", eatp.getAdvID()+"");
		parameters.put("url", eatp.getUrl());
		parameters.put("pointId", eatp.getPointID()+"");
		
		Network.getInstance().requestByPostMethod(context, parameters, "123");
		
		return null;
	}
}
