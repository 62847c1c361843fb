/*
 * Builds the HTTP POST that the app's server calls send. The caller's parameters go into a UTF-8
 * form body, and device, install and network details go into short headers. constructHeader reads
 * the agency and customer IDs from asset files, a uuid from the "YokaSP" preferences and device
 * data from DeviceInfoUtil, then URL-encodes each as a header value. It returns null when no
 * network type is known or when encoding fails, so callers must check for null before executing
 * the request.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnelor.android.pictorial.bean.DeviceInfo;
import com.calnelor.android.pictorial.constant.Url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HeaderUtil {
	private static final String TAG = "HeaderUtil";
	private static final String AGENCY_FILE = "agency.txt";
	private static final String CUSOTMER_FILE = "customer.txt";
	
	/**
	 * 组Http请求
	 */
	@SuppressWarnings("deprecation")
	public static HttpUriRequest constructHeader(Context context, Map<String,String> parameters, String interface_num) {
		// A null network type means no usable connection, and the method returns null here before
		// reading assets or preferences.
		String net_type = NetworkUtil.getCurrentNetworkTypeName(context);
		HttpPost request = null;
		if(net_type == null){
			YokaLog.d(TAG, "当前未得到有效的联网方式");
			return request;
		}
		
		String refer = null;
		String cus_id = null;
		String uuid = null;
		String url= Url.REQUEST_URL;
		// Interface number "102", which PushUtil passes for its pull, goes to the push service
		// URL; every other number uses the general request URL.
		if("102".equals(interface_num)){//判断是否是推送url
			url= Url.PUSH_SERVICE_URL;
		}
		refer = ReadAssetsUtil.readAgencyID(context, AGENCY_FILE);
		cus_id = ReadAssetsUtil.readCustomerID(context, CUSOTMER_FILE);
		SharedPreferences sp = context.getSharedPreferences("YokaSP", Context.MODE_PRIVATE);
		// An install that never stored a uuid sends an empty "hu" header rather than failing.
		uuid = sp.getString("uuid", "");
		
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		if(parameters != null){
			//组装http post 数据包
			for(String  key : parameters.keySet()){
				String value = parameters.get(key);
				values.add(new BasicNameValuePair(key, value));
			}
		}
		
		HttpEntity httpentity;
		try {
			httpentity = new UrlEncodedFormEntity(values, HTTP.UTF_8);
			request = new HttpPost(url);
			DeviceInfo deviceinfo = DeviceInfoUtil.getDeviceInfo(context);
			request.setEntity(httpentity);
			//组表头数据
			request.addHeader("hc", URLEncoder.encode(cus_id, HTTP.UTF_8));
			request.addHeader("hmd", URLEncoder.encode(deviceinfo.getDeviceModel(), HTTP.UTF_8));
			// Screen size is written as braces around each dimension and then encoded, so 720 by
			// 1280 gives "{720}*{1280}", which URLEncoder turns into "%7B720%7D*%7B1280%7D"
			// because it leaves '*' as is.
			request.addHeader("hsz", URLEncoder.encode("{"+deviceinfo.getScreenWidth()+"}*{"+deviceinfo.getScreenHeight()+"}", HTTP.UTF_8));
			request.addHeader("hv", URLEncoder.encode(deviceinfo.getSoftVersion(), HTTP.UTF_8));
			request.addHeader("hsv", URLEncoder.encode(deviceinfo.getSystemVersion(), HTTP.UTF_8));
			request.addHeader("hu", URLEncoder.encode(uuid,HTTP.UTF_8));
			request.addHeader("ha", URLEncoder.encode(refer,HTTP.UTF_8));
			request.addHeader("ham", URLEncoder.encode(net_type,HTTP.UTF_8));
			request.addHeader("hi", URLEncoder.encode(interface_num, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			// Only an unsupported charset lands here; the partly built request is dropped and null
			// is returned.
			YokaLog.d(TAG, "编码表单信息时抛异常------>"+e.getMessage());
			return null;
		}
		return request;
	}
}
