/*
 * Background task that sends one GET to the tracking URL passed as its first argument and ignores
 * the response, only logging the URL or the exception message. The client gets HttpClientUtil's
 * proxy setup for the context, and timeouts are attached to the request itself.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 请求入口广告监测地址的跟踪者
 *
 */
public class EntranceAdTracer extends AsyncTask<String, Void, Void> {
	private static final String TAG = "EntranceAdTracer";
	
	/**
	 * HttpConnectionParams takes milliseconds: 7000 while waiting for data, and 5000 below for
	 * opening the connection.
	 */
	private static int SOCKET_TIME_OUT = 7000;
	private static int CONNECTION_TIME_OUT = 5000;
	
	private Context context;
	
	public EntranceAdTracer(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		// Only the first argument is used; any further URLs are ignored.
		String url = params[0];
		
		HttpClient client = new DefaultHttpClient();
		HttpClientUtil.setProxy(context, client);
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIME_OUT);
		
		HttpUriRequest request = new HttpGet(url);
		request.setParams(httpParams);
		try {
			client.execute(request);
			YokaLog.d(TAG,"请求------>"+url);
		} catch (ClientProtocolException e) {
			YokaLog.d(TAG,"请求------>"+url+"出现异常"+e.getMessage());
		} catch (IOException e) {
			YokaLog.d(TAG, "请求------>"+url+"出现异常"+e.getMessage());
		} finally {
			// Shutting the manager down also releases the connection, since the response entity is
			// never read.
			client.getConnectionManager().shutdown();
		}
		
		return null;
	}
}
