/*
 * Background task that fetches the startup ad list by posting to Network with request code "115".
 * It parses the JSON reply, stores the show time and timeout in shared preferences, downloads ad
 * images and passes the chosen ad to the listener on the UI thread. Ads with a photo URL are
 * sorted by ptype into a "1"/"3" list and a "2" list, and the first list takes precedence.
 * setOnFetchAdListener must be called before the task finishes, because onPostExecute calls the
 * listener directly.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnelor.android.pictorial.bean.Adurl;
import com.calnelor.android.pictorial.bean.EntranceAd;
import com.calnelor.android.pictorial.constant.Directory;
import com.calnelor.android.pictorial.network.Network;

import java.io.File;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动入口广告抓取类
 * 
 */
public class FetchEntranceAd extends AsyncTask<Void, Void, EntranceAd> {
	private static final String TAG = "FetchEntranceAd";

	private Context context;
	/**
	 * Both lists are rebuilt on each successful parse. Only ads that have a phourl are added.
	 */
	private LinkedList<EntranceAd> _1_3List;
	private LinkedList<EntranceAd> _2List;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	private OnFetchAdListener onFetchAdListener;

	public interface OnFetchAdListener {
		public void onSuccess(EntranceAd ea);

		public void onFail();
	}

	public FetchEntranceAd(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("YokaSP", Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	@Override
	protected EntranceAd doInBackground(Void... params) {
		EntranceAd ea = null;
		String responseStr = Network.getInstance().requestByPostMethod(context, null, "115");
		YokaLog.d(TAG, "抓取开机屏广告返回数据------>" + responseStr);
		try {
			if (StringUtils.isNotBlank(responseStr)) {
				// The literal text "sockettimeout" is handled like a blank reply, so the result
				// stays null and onFail runs.
				if (!responseStr.equalsIgnoreCase("sockettimeout")) {
					JSONObject repJson = new JSONObject(responseStr);
					JSONObject stateJson = repJson.getJSONObject("State");
					
					int code = stateJson.getInt("Code");
					// Only code 0 leads to parsing Contents; any other code leaves ea null.
					if (code == 0) {
						JSONObject contentsJson = repJson.getJSONObject("Contents");
						String showTime = contentsJson.getString("showTime");
						String timeout = contentsJson.getString("timeout");
						// Committed before Data is read, so these values persist even if a later
						// item fails to parse.
						editor.putString("entrance_ad_show_time", showTime);
						editor.putString("entrance_ad_timeout", timeout);
						editor.commit();
						
						_1_3List = new LinkedList<EntranceAd>();
						_2List = new LinkedList<EntranceAd>();
						JSONArray dataJsonArray = contentsJson.getJSONArray("Data");
						for (int i = 0; i < dataJsonArray.length(); i++) {
							JSONObject dataJson = dataJsonArray.getJSONObject(i);
							
							// optString with a null default keeps missing fields as null rather
							// than empty text.
							String id = dataJson.optString("id", null);
							String phourl = dataJson.optString("phourl", null);
							
							JSONObject adurlJson = dataJson.optJSONObject("adurl");
							
							Adurl adurl = null;
							if (adurlJson != null) {
								String showurl = adurlJson.optString("showurl", null);
								String clickurl = adurlJson.optString("clickurl", null);
								adurl = new Adurl();
								adurl.setShowUrl(showurl);
								adurl.setClickUrl(clickurl);
							}
							
							String ptype = dataJson.optString("ptype", null);
							String etime = dataJson.optString("etime", null);
							String btime = dataJson.optString("btime", null);
							String linkurl = dataJson.optString("linkurl", null);
							
							EntranceAd entranceAd = new EntranceAd();
							entranceAd.setId(id);
							entranceAd.setPhourl(phourl);
							entranceAd.setAdurl(adurl);
							entranceAd.setPtype(ptype);
							entranceAd.setEtime(etime);
							entranceAd.setBtime(btime);
							entranceAd.setLinkurl(linkurl);
							
							File dir = new File(Directory.ENTRANCE_AD);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							
							// Ads without a phourl are built but never listed, chosen or
							// downloaded.
							if (phourl != null) {
								if("1".equalsIgnoreCase(ptype)|"3".equalsIgnoreCase(ptype)){
									// addFirst puts newer ads at the head, so getLast below
									// returns the earliest added ad of that list.
									_1_3List.addFirst(entranceAd);
								}
								
								if ("2".equalsIgnoreCase(ptype)) {
									_2List.addFirst(entranceAd);
								}
								
								// ea is chosen again after each ad. For items A (ptype 2) then B
								// (ptype 1): after A, ea is A; after B, ea is B. A "1"/"3" ad thus
								// wins over any "2" ad. The current item's phourl is downloaded,
								// not ea's, once either list is non-empty.
								if (_1_3List != null && _1_3List.size() > 0) {
									ea = _1_3List.getLast();
									
									downloadImage(phourl);
								}else if (_2List.size() > 0){
									ea = _2List.getLast();
									
									downloadImage(phourl);
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// A parse error drops any chosen ad so onFail runs, but images already downloaded and
			// saved preferences stay.
			YokaLog.d(TAG, "解析抓取广告信息时出错------>" + e.getMessage());
			ea = null;
		}
		
		return ea;
	}

	@Override
	protected void onPostExecute(EntranceAd result) {
		super.onPostExecute(result);
		
		if (result != null) {
			onFetchAdListener.onSuccess(result);
		}else{
			onFetchAdListener.onFail();
		}
	}

	public void downloadImage(String phourl){
		// No separator is added after ENTRANCE_AD, so "a/b/x.png" gives ENTRANCE_AD + "x.png".
		String localFilePath = Directory.ENTRANCE_AD + phourl.substring(phourl.lastIndexOf("/") + 1, phourl.length());
			
		File file = new File(localFilePath);
		YokaLog.d(TAG, "!file.exists()------>" + !file.exists());
		
		YokaLog.d(TAG, "sp.getBoolean(localFilePath, false)------>" + sp.getBoolean(localFilePath, false));
		// Downloads when the flag is false or missing, or when it is true but the file is gone;
		// skips only when both the flag and the file are present.
		if (!sp.getBoolean(localFilePath, false)) {
			DownloadUtil.downloadImage(context, phourl, localFilePath);
			YokaLog.d(TAG, "下载开机屏广告图片");
		} else {
			if(!file.exists()){
				DownloadUtil.downloadImage(context, phourl, localFilePath);
				YokaLog.d(TAG, "下载开机屏广告图片");
			}
		}
		YokaLog.d(TAG, "已经存在开机屏广告图片");
	}
	
	/**
	 * Must be set before the task completes; onPostExecute calls the listener with no null check.
	 */
	public void setOnFetchAdListener(OnFetchAdListener onFetchAdListener) {
		this.onFetchAdListener = onFetchAdListener;
	}
}
