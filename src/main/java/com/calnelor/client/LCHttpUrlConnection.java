/*
 * Opens, but does not connect, an HTTP connection for a URL string.
 */
package com.calnelor.client;

import com.calnelor.android.pictorial.util.YokaUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LCHttpUrlConnection
{
	private LCHttpUrlConnection()
	{
	}

	public static HttpURLConnection getHttpConnection(String url) throws MalformedURLException, IOException
	{
		URL mUrl = null;
		if(YokaUtil.checkStr(url))
		{
			mUrl = new URL(url);
		}	
		else
		{
			// Returns null instead of throwing when YokaUtil.checkStr rejects the string.
			return null;
		}

		return (HttpURLConnection) mUrl.openConnection();
	}
}
