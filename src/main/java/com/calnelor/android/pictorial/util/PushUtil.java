/*
 * Pulls pending push messages from the push server and keeps the polling state in the "YOKA_SP"
 * preferences. pullMessage calls getServerResponse, which posts the device id and the last server
 * timestamp through HeaderUtil as interface "102". It then hands any non-blank body to
 * messageParsing, which turns the JSON into a MsgInfo. Parsing stores the server's refresh_date as
 * the next timestamp and its refresh_FQCY as the poll cycle, but when isJpush is true it leaves
 * both alone. The remaining methods read and write the cycle, the last push-service start time and
 * the on/off switch, each with its own default.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.calnelor.android.pictorial.bean.DeviceInfo;
import com.calnelor.android.pictorial.ver2.push.PushManager;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUtil {
	
	private static final String TAG = "PushUtil";
	
	private Context context;
	
	private static final String PREFERENCES = "YOKA_SP";
	private static final String DEVICE_ID = "adid";
	private static final String TIME_STAMP = "acat";
	private static final String PUSH_CYCLE = "push_cycle";
	private static final String ACTIVE_PUSH_TIME = "push_active_time";
	/**
	 * Poll cycle in minutes, returned when none has been stored yet.
	 */
	private static final int CYCLE_DEFAULT_VALUE = 1;

	// 定义局部单例变量
	private static PushUtil pushUtil = null;

	/**
	 * Shared by every instance and reused across pulls; getServerResponse overwrites its two keys
	 * on each call, so earlier values are replaced rather than accumulated.
	 */
	private static HashMap<String, String> parameters = new HashMap<String, String>();

	/**
	 * Returns one shared instance created with the first Context passed, and later calls ignore
	 * their argument. The public constructor can still make separate instances, and those share
	 * the static parameter map.
	 */
	public static PushUtil newInstance(Context context) {
		if (pushUtil == null) {
			synchronized (PushUtil.class) {
				if (pushUtil == null) {
					pushUtil = new PushUtil(context);
				}
			}
		}
		return pushUtil;
	}

	public PushUtil(Context context) {
		this.context = context;
	}

	/**
	 * Inner class, so each instance belongs to a PushUtil; type stays -1 until messageParsing
	 * fills it.
	 */
	public class MsgInfo {
		public String apkUrl;
		public String title;
		public String summary;
		public String pushId;
		
		public int type = -1; //类型：1，下载新版本；2，阅读提示；3，下载应用; 4,资讯浏览提示
		public Object object; //类型为4时，在object中存储资讯ID和创建时间
		public PushAppDetailInfo pushAppDetailInfo;
	}

	/**
	 * 拉取消息
	 */
	public MsgInfo pullMessage() {

		YokaLog2.d(TAG, "start pull message!");
		// A null or blank body covers no network, a non-200 status and any exception, and all of
		// these yield null.
		String serverResponse = getServerResponse();
		
		if (serverResponse != null && !StringUtils.isBlank(serverResponse)) {
			return messageParsing(serverResponse, false);
		}
		return null;
	}
	
	/**
	 * 获得服务器推送的数据
	 */
	public String getServerResponse() {
		// A new client on each call; the finally block shuts down its connection manager, and the
		// body has already been read into a String by then.
		HttpClient client = new DefaultHttpClient();
		HttpUriRequest httpRequest = null;
		HttpResponse httpResponse = null;
		
		DeviceInfo deviceInfo=DeviceInfoUtil.getDeviceInfo(context);
		
		try {
			String DeviceId = deviceInfo.getDeviceID();
			
			// An empty or null device id falls back to ANDROID_ID, and without that to zeros.
			if (!StringUtils.isNotEmpty(DeviceId)) {
				DeviceId=Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			}
			if (DeviceId == null) {
				DeviceId = "0000000000000000";
			}
			
			parameters.put(DEVICE_ID,
					URLEncoder.encode(DeviceId, HTTP.UTF_8));

			YokaLog2.d(TAG, "DeviceId : "+deviceInfo.getDeviceID());
			parameters.put(TIME_STAMP,
					URLEncoder.encode("" + getLastTimeStamp(context), HTTP.UTF_8));
			YokaLog2.d(TAG, "Client request parameter LastTimeStamp => "
					+ getLastTimeStamp(context));

			// Interface "102" makes HeaderUtil target the push service URL; a null request means
			// no network or an encoding failure.
			httpRequest = HeaderUtil.constructHeader(context, parameters,
					"102");
			if (httpRequest == null) {
				YokaLog2.e(TAG, "HttpRequest header is null ");
				return null;
			}

			httpResponse = client.execute(httpRequest);
			int code = httpResponse.getStatusLine().getStatusCode();
			String response = null;
			
			// Only a 200 reply yields a body; any other status aborts the request and falls
			// through to the final null.
			if (code == HttpStatus.SC_OK) {
				response = EntityUtils.toString(httpResponse.getEntity(),
		        				HTTP.UTF_8);
				YokaLog2.d(TAG, "server response : "+response);
				return response;
			}else
			{
				httpRequest.abort();
			}

		} catch (Exception e) {
			YokaLog2.e(TAG, e.toString());
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
	


	/**
	 *  处理服务器通过json返回的字符串
	 */
	public MsgInfo messageParsing(String response, boolean isJpush) {
		// A missing key or a wrong type makes the getX calls throw JSONException, which is logged
		// and yields null.
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONObject jsonState = jsonObject.getJSONObject("State");
			if (jsonState != null) {
				int restCode = jsonState.getInt("Code");
				String strMsg = null;
				// Code 0 carries a message, code 1 carries only a new poll cycle, and any other
				// code means nothing to show.
				if (restCode == 0) {
					strMsg = jsonState.getString("Msg");
					JSONObject jsonContents = jsonObject.getJSONObject("Contents");
					// 获取并修改服务器调用时间标识
					Long refresh_date = jsonContents.getLong("refresh_date");
					YokaLog2.d(TAG, "Server response parameter TimeStamp => "+refresh_date);
					if (!isJpush) {
						setLastTimeStamp(refresh_date);
					}

					// 获取并修改调用时间周期
					int cycle_minutes = jsonContents.getInt("refresh_FQCY");
					if (!isJpush) {
						setPushCycleMinutes(cycle_minutes);
					}

					String apkUrl = jsonContents.getString("url");
					String title = jsonContents.getString("title");
					String summary = jsonContents.getString("summary");
					int type = jsonContents.getInt("type");
					String pushId = jsonContents.getString("push_id");
					
					MsgInfo info = new MsgInfo();
					info.apkUrl = apkUrl;
					info.title = title;
					info.summary = summary;
					info.type = type;
					info.pushId = pushId;
					
					//类型：0，全部不显示；1，下载新版本；2，阅读提示；3，下载应用; 4,资讯浏览提示
					if(type == 3){
						PushAppDetailInfo pai = new PushAppDetailInfo();
						JSONObject jo = jsonContents.getJSONObject("hot_app");
						
						String hot_title = jo.getString("hot_title");
						pai.setPushAppTitle(hot_title);
						String hot_summary = jo.getString("hot_summary");
						pai.setPushAppSummary(hot_summary);
						String hot_app_name = jo.getString("hot_app_name");
						pai.setPushAppName(hot_app_name);
						String hot_download_url = jo.getString("hot_download_url");
						pai.setPushAppDownloadUrl(hot_download_url);
						String hot_thumb_url = jo.getString("hot_thumb_url");
						pai.setPushAppThumbUrl(hot_thumb_url);
						String hot_img_url = jo.getString("hot_img_url");
						pai.setPushAppImageUrl(hot_img_url);
						int hot_score = jo.getInt("hot_score");
						pai.setPushAppScore(hot_score);
						double hot_size = jo.getDouble("hot_size");
						pai.setPushAppSize((float)hot_size);
						if (StringUtils.isBlank(hot_title)
								|| StringUtils.isBlank(hot_summary)
								|| StringUtils.isBlank(hot_app_name)
								|| StringUtils.isBlank(hot_download_url)
								|| StringUtils.isBlank(hot_thumb_url)
								|| StringUtils.isBlank(hot_img_url)) {
							return null;
						} else {
							info.pushAppDetailInfo = pai;
							YokaLog2.d(TAG, "TYPE=3 response =>  "
							+"1.hot_title:"+hot_title+" 2.hot_summary:"+hot_summary+ " 3.hot_app_name:"+hot_app_name+" 4.hot_download_url:"+hot_download_url+" 5.hot_thumb_url:"+hot_thumb_url+" 6.hot_img_url:"+hot_img_url
							+" 7.hot_score:"+hot_score+" 8.hot_size:"+hot_size);
							return info;
						}
						 
						
					}
					// For an article prompt, object holds a two-element String array: index 0 is
					// the article ID and index 1 is its creation date as the server sent it.
					if(type == 4){
						JSONObject jo = jsonContents.getJSONObject("information");
						String id = jo.getString("ID");
						String createDate = jo.getString("DateCreated");
						String arrays[] = new String[2];
						arrays[0] = id;
						arrays[1] = createDate;
						info.object = arrays;
					}
					
					return info;

				} else if (restCode == 1) {
					JSONObject jsonContents = jsonObject.getJSONObject("Contents");
					int cycle_minutes = jsonContents.getInt("refresh_FQCY");
					if(!isJpush){
						setPushCycleMinutes(cycle_minutes);
					}
				} else {
					return null;
				}

			}

		} catch (JSONException e) {
			YokaLog2.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Delegates to PushManager's shared instance and passes the reason through unchanged.
	 */
	public void activePushService(String reason) {
		PushManager pushManager = PushManager.newInstance(context);
		pushManager.restartPushService(reason);
	}

	private void setLastTimeStamp(Long TimeStamp) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong(TIME_STAMP, TimeStamp);
		editor.commit();
	}
	//默认值为0
	public static Long getLastTimeStamp(Context mContext){
		SharedPreferences sp = null;
		sp = mContext.getSharedPreferences(PREFERENCES, mContext.MODE_PRIVATE);
		return sp.getLong(TIME_STAMP, 0);
	}

	/**
	 * Writes only a positive cycle that differs from the stored one. With 1 stored, 15 is saved,
	 * while 0, -5 or 1 change nothing.
	 */
	public void setPushCycleMinutes(int cycle_minutes) {
		int oldCycle = getPushCycleMinutes(context);
		if (cycle_minutes > 0 && oldCycle != cycle_minutes) {
			SharedPreferences sp = context.getSharedPreferences(PREFERENCES, context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putInt(PUSH_CYCLE, cycle_minutes);
			
			// commit writes synchronously, so the new cycle is persisted before this method
			// returns.
			editor.commit();
		}

	}

	public static int getPushCycleMinutes(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES, mContext.MODE_PRIVATE);
		return sp.getInt(PUSH_CYCLE, CYCLE_DEFAULT_VALUE);
	}
	
	/**
	 * Stores a time in milliseconds supplied by the caller; getActivePushServiceTime returns 0
	 * until this has run.
	 */
	public void saveActivePushServiceTime(long millis){
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putLong(ACTIVE_PUSH_TIME, millis);
		
		editor.commit();
	}
	
	public static Long getActivePushServiceTime(Context mContext){
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES, mContext.MODE_PRIVATE);
		return sp.getLong(ACTIVE_PUSH_TIME,0);
		
	}
	
	/**
	 * Stored under the plain key "state" in the same preferences, and getPushSwitch treats a
	 * missing value as on.
	 */
	public void setPushSwitch(boolean state){
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("state", state);		
		editor.commit();
	}
	
	
	public static boolean getPushSwitch(Context mContext){
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES, mContext.MODE_PRIVATE);
		return sp.getBoolean("state", true);
		
	}

}
