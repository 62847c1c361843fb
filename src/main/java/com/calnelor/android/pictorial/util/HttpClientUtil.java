package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class HttpClientUtil {
	/**
	 * Routes the client through the system's proxy when one is set (as on some mobile networks).
	 */
	@SuppressWarnings("deprecation")
	public static void setProxy(Context context, HttpClient client) {
		String host = Proxy.getDefaultHost();
		if (host != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, Proxy.getDefaultPort()));
		}
	}
}
