/*
 * Sends POST requests with a fresh Network object per call and keeps JSON responses in a disk
 * cache, keyed by an MD5 of the URL, parameters and interface ID. Callers set isNeedCache and
 * isForceRefresh before requestByPostMethod. When not forcing a refresh, a non-blank cached file
 * is returned at once and dataiscache is set. Otherwise the request runs on a worker thread while
 * the caller waits up to seven seconds. A 200 response with a non-empty body is returned and
 * cached if parsing gives code 0; a null result means failure, with the reason left in msg.
 */
package com.calnelor.android.pictorial.network;

import android.content.Context;
import android.text.TextUtils;

import com.example.android.bitmapfun.util.ImageCache;
import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.data.YokaParser;
import com.calnelor.android.pictorial.util.HeaderUtil;
import com.calnelor.android.pictorial.util.HttpClientUtil;
import com.calnelor.android.pictorial.util.MD5Calculator;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.StreamUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class Network {

	private static final String TAG = "Network";
	HttpResponse response;
	/**
	 * Both timeouts are in milliseconds and are passed to HttpClient as well as used for the
	 * caller's wait.
	 */
	private static int READ_TIME_OUT = 7 * 1000;
	private static int CONNECTION_TIME_OUT = 7 * 1000;
	public boolean isForceRefresh;
	public boolean isNeedCache;
	public boolean dataiscache;
	public String msg;
	public String md5Key;

	private Network() {

	}

	/**
	 * Returns a new object on each call, so the flags, msg and md5Key below belong to one request
	 * and are never shared.
	 */
	public synchronized static Network getInstance() {
		return new Network();
	}

	/**
	 * 获得对应url的md5加密值
	 * 
	 * @param url
	 *            Url
	 * @param contentValues
	 *            Map
	 * @param interfaceID
	 *            String 接口ID
	 * @return String
	 */
	public static String getMd5KeyPub(String url,
			Map<String, String> contentValues, String interfaceID) {
		// Joins the URL, each key=value pair with no separators, then "hi=" plus the URL-encoded
		// interface ID, e.g. "u", {a:1}, "x" gives "ua=1hi=x" before hashing; the key therefore
		// depends on the map's iteration order.
		StringBuilder sBuilder = new StringBuilder(url);
		if (contentValues != null) {
			Set<Map.Entry<String, String>> keyValues = contentValues.entrySet();

			for (Map.Entry<String, String> data : keyValues) {
				String key = data.getKey();

				String value = String.valueOf(data.getValue());

				sBuilder.append(key + "="
						+ value);

			}
		}

		try {
			// If encoding fails, the error is logged and the hi part is left out of the hashed
			// text.
			sBuilder.append("hi=" + URLEncoder.encode(interfaceID, "UTF-8"));
		} catch (Exception e) {
			YokaLog.e(e);

		}
		return MD5Calculator.calculateMD5(sBuilder.toString());
	}

	/**
	 * 获得对应url的md5加密值
	 * 
	 * @param url
	 * @param contentValues
	 * @param interfaceID
	 * @return
	 */

	public String createMd5(String url, Map<String, String> contentValues,
			String interfaceID) {

		// The key is computed only once per object; later calls return the first key whatever
		// their arguments.
		if (TextUtils.isEmpty(md5Key)) {
			md5Key = getMd5KeyPub(url, contentValues, interfaceID);
		}
		return md5Key;

	}

	/**
	 * 请求网络并返回String
	 * 
	 * @param context
	 * @param params
	 * @param interfaceID
	 * @return String 返回值为null 则返回错误，详见msg
	 */
	public String requestByPostMethod(final Context context,
			final Map<String, String> params, final String interfaceID) {
		// A new client per call, whose connections are shut down in the finally block.
		final DefaultHttpClient httpClient = new DefaultHttpClient();

		String rs = null;
		HttpEntity entity = null;
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIME_OUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				READ_TIME_OUT);
		HttpClientUtil.setProxy(context, httpClient);
		final HttpUriRequest request = HeaderUtil.constructHeader(context,
				params, interfaceID);

		if (isNeedCache) {
			// The cache key is built from Url.REQUEST_URL with the same params and interface ID
			// that build the request.
			createMd5(Url.REQUEST_URL, params, interfaceID);
		}
		try {
			boolean netFlag = NetworkUtil.isConnected(context);
			// Being offline only sets msg; the cache is still tried and the request still
			// attempted.
			if (!netFlag) {
				msg = context.getResources().getString(
						R.string.network_is_unvailable);
			}
			if (!isForceRefresh) {

				// A missing or unreadable file gives "", which counts as blank; isForceRefresh
				// then turns true, so this object skips the cache on any later call.
				String cache = getCache(md5Key);
				if (!StringUtils.isBlank(cache)) {

					dataiscache = true;
					YokaLog.p("走的是缓存");
					return cache;
				} else {

					isForceRefresh = true;
				}

			} else {

				YokaLog.p("走的是非缓存");
			}

			// With no request built, rs stays null and the method returns null.
			if (request != null) {

				final Object waitObject = new Object();
				// [0]: the caller still waits; [1]: the request has finished.
				final boolean[] state = { true, false };
				// The request runs on its own thread and notifies the calling thread when done.
				// The caller waits at most CONNECTION_TIME_OUT (7 s); a later result is dropped.
				Thread networkThread = new Thread() {
					@Override
					public void run() {
						HttpResponse got = null;
						String failure = null;
						try {
							got = httpClient.execute(request);

						} catch (Exception e) {
							if (e instanceof SocketTimeoutException
									|| e instanceof ConnectTimeoutException) {
								failure = "网络连接超时";
							} else {
								failure = "网络发生异常";
							}
							YokaLog.e(e);

						}

						// The caller clears state[0] under this same lock, so once it has given
						// up, a late result can no longer overwrite response or msg.
						synchronized (waitObject) {
							if (state[0]) {
								response = got;
								if (failure != null) {
									msg = failure;
								}
								state[1] = true;
								waitObject.notify(); // 通知请求完成
							}
						}

					}
				};

				networkThread.start();

				synchronized (waitObject) {
					try {
						// Still unfinished after the wait: msg gets the timeout text.
						if (!state[1]) {
							waitObject.wait(CONNECTION_TIME_OUT);
						}
						if (!state[1]) {
							msg = "网络连接超时";
							YokaLog.p("您的网络太慢");
						}
					} catch (Exception e) {
						// An interrupted wait is only logged; the method goes on with whatever
						// response holds.
						YokaLog.p("中断等待，继续执行");
					}
					state[0] = false;
				}

				// The worker thread writes response while the caller waits; null means nothing
				// arrived in time or the request failed.
				if (response != null) {
					entity = response.getEntity();

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
							&& entity != null) {

						rs = EntityUtils.toString(entity, "UTF-8");
						YokaLog.d("http", rs + "");
						if (TextUtils.isEmpty(rs)) {
							msg = "获取数据失败";
							rs = null;
						} else {
							if (isNeedCache) {
								YokaParser parser = YokaParser
										.getInstance(rs);
								// A parsed code other than 0 returns the body but keeps it out of
								// the cache.
								if (parser.code == 0)
									saveCache(md5Key, rs);
							}
						}

					} else {
						msg = "获取数据失败";
						// The error body is read only for logging; the request is then aborted and
						// null returned.
						rs = EntityUtils.toString(entity, "UTF-8");
						YokaLog.d("http", rs + "");
						request.abort();
						rs = null;
					}
				}
			}
		} catch (Throwable t) {
			if (t instanceof SocketTimeoutException
					|| t instanceof ConnectTimeoutException) {
				msg = "网络连接超时";
			} else {
				msg = "网络发生异常";
			}
			// An OutOfMemoryError also empties the image memory cache before null is returned.
			if(t instanceof OutOfMemoryError){
				ImageCache.clearMemCache();
			 }
			YokaLog.e(t);
			// On any throwable null is returned, with the reason in msg.
			return null;
		} finally {
			 if (entity != null) {
				try {
					// Consuming the entity releases its stream before the connection manager shuts
					// down.
					entity.consumeContent();
				} catch (Exception e) {
					YokaLog.e(e);
				}
			}
			httpClient.getConnectionManager().shutdown();
		}

		return rs;
	}

	/**
	 * 读取
	 * 
	 * @param md5Key
	 */
	public static String getCache(String md5Key) {
		// Starts as "" and stays so on any failure, which is why callers test for blank rather
		// than null.
		String jsonCache = "";
		File file = new File(getHttpUrlCacheUrl() + md5Key);
		try {
			jsonCache = StreamUtil.loadStringFromStream(new FileInputStream(file));
		} catch (Throwable e) {
			YokaLog.e(e);
		}
		return jsonCache;
	}

	public static String getCache(String url, Map<String, String> contentValues,
			String interfaceID) {
		String md5 = getMd5KeyPub(url, contentValues, interfaceID);
		return getCache(md5);
	}
	

	
	public static String getHttpUrlCacheUrl() {
		// The trailing separator lets an MD5 key be appended directly as the file name inside the
		// httpdata folder.
		return ImageCache.getDiskCacheDir(MyApplication.getContext(), "httpdata")
				+ File.separator;
	}

	/**
	 * 存储
	 * 
	 * @param md5Key
	 * @param json
	 */
	public static void saveCache(String md5Key, String json) {
		
		// Write failures are only logged, so a failed save leaves the cache unchanged without
		// telling the caller.
		try {
			String filePath = getHttpUrlCacheUrl() + md5Key;
			StreamUtil.saveStringToFile(json, filePath);
		} catch (FileNotFoundException e) {

			YokaLog.e(e);
		} catch (IOException e) {

			YokaLog.e(e);
		}
	}

	/**
	 * Deletes the file for this object's own md5Key, so createMd5 or a caching request must have
	 * set it first.
	 */
	public void clearCache() {
		clearCache(md5Key);
	}

	public static void clearCache(String md5Key) {
		try {
			String filePath = getHttpUrlCacheUrl() + md5Key;
			 
				File file = new File(filePath);
				// The result of delete is ignored, so a missing file is not reported.
				file.delete();
			 
			
		} catch (Exception e) {

			YokaLog.e(e);

		}
	}

}
