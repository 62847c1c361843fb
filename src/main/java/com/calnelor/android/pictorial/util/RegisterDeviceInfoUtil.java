/*
 * Registers the device with a server in the background and remembers the outcome in the "YokaSP"
 * preferences under REGISTER_STATE. registerDeviceInfo starts a task. Its doInBackground returns
 * REGISTERED when the stored state already equals REGISTER_SUCCESS, and otherwise posts the device
 * ID and reads the JSON reply. onPostExecute then stores REGISTER_SUCCESS or REGISTER_FAILED and
 * leaves preferences untouched for REGISTERED, so a failed run is retried the next time
 * registerDeviceInfo is called.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.calnelor.android.pictorial.network.Network;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册设备信息工具类
 */
public class RegisterDeviceInfoUtil
{
	private static final String TAG = "RegisterDeviceInfoUtil";
	private Context context;
	/**
	 * Created once per instance and reused by each task; put replaces the single AIMEI entry, so a
	 * repeated run sends only the latest device ID.
	 */
	private HashMap<String, String> parameters;
	/** 表示注册状态，1 = 注册成功；0 = 注册失败 */
	public static final String REGISTER_STATE = "register_state";
	public static final int REGISTER_SUCCESS = 1;
	/**
	 * Only ever returned by the task and never written to preferences, so the stored state stays 0
	 * or 1.
	 */
	public static final int REGISTERED = 2;
	public static final int REGISTER_FAILED = 0;
	private SharedPreferences sp;
	private String deviceID;
	/***************** 注册参数 *******************/
	private static final String AIMEI = "aimei";
	/***************** 注册返回的标签 *****************/
	private static final String STATE = "State";
	private static final String CODE = "Code";

	public RegisterDeviceInfoUtil(Context context)
	{
		this.context = context;
		parameters = new HashMap<String, String>();
		sp = context.getSharedPreferences("YokaSP", Context.MODE_PRIVATE);
	}

	/** 注册设备信息 */
	public void registerDeviceInfo()
	{
		RegisterDeviceInfoTask task = new RegisterDeviceInfoTask();
		// A new task object is created for each call; both the request and the JSON parsing run in
		// doInBackground.
		task.execute();
	}

	/** 注册设备信息任务 */
	private class RegisterDeviceInfoTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			YokaLog.d(TAG, "注册用户操作开始......");
			int result = REGISTER_FAILED;
			// Both branches run the same registration steps; this one first rules out an already
			// stored success, so a stored 0 from a failed attempt registers again.
			if (sp.contains(REGISTER_STATE))// 判断本地是否存储有，注册状态，计算是否设备已经注册过
			{
				int state = sp.getInt(REGISTER_STATE, -1);
				if (state == REGISTER_SUCCESS)
				{
					YokaLog.d(TAG, "此设备已经注册");
					result = REGISTERED;
				}
				else
				// 未注册
				{
					// ☆1获取设备ID
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);// 取出telephoneManager
					// A null telephony service ends the run as REGISTER_FAILED without any
					// request.
					if (tm != null)
					{
						try
						{
							deviceID = tm.getDeviceId();// 获取唯一辨识码
						}
						catch (Exception e)
						{
							// The exception is logged and swallowed, so deviceID keeps its earlier
							// value (null on the first run) and is still sent.
							YokaLog.e(e);
						}
						// 参数赋值
						parameters.put(AIMEI, deviceID);
						// 执行注册位置-------->★//
						String request = Network.getInstance().requestByPostMethod(context, parameters, "11");
						YokaLog.d(TAG, "注册用户返回------>" + request);
						if (request == null)// 注册失败结束
						{
							YokaLog.d(TAG, "注册用户失败");
							result = REGISTER_FAILED;
						}
						else
						{
							// ☆2判断是否注册成功
							JSONObject json;
							try
							{
								json = new JSONObject(request);
								JSONObject s = json.getJSONObject(STATE);
								// The reply must look like {"State":{"Code":0}}; Code 0 means
								// success and any other code means failure. Missing keys or
								// unparsable text throw JSONException, which is also mapped to
								// failure.
								int code = s.getInt(CODE);
								if (code == 0)// 注册成功$标识
								{
									YokaLog.d(TAG, "注册用户成功");
									result = REGISTER_SUCCESS;
								}
								else
								{
									YokaLog.d(TAG, "注册用户失败");// 注册失败标识
									result = REGISTER_FAILED;
								}
							}
							catch (JSONException e)
							{
								YokaLog.d(TAG, "注册用户失败");// 注册失败$标识
								result = REGISTER_FAILED;
							}
						}
					}
					else
					// 未获取到设备ID
					{
						YokaLog.d(TAG, "未取到设备ID值，注册失败");
						result = REGISTER_FAILED;
					}
				}
			}
			else
			{
				// ☆1获取设备ID
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);// 取出telephoneManager
				if (tm != null)
				{
					try
					{
						deviceID = tm.getDeviceId();// 获取唯一辨识码
					}
					catch (Exception e)
					{
						YokaLog.e(e);
					}
					// 参数赋值
					parameters.put(AIMEI, deviceID);
					// 执行注册位置-------->★//
					String request = Network.getInstance().requestByPostMethod(context, parameters, "11");
					YokaLog.d(TAG, "注册用户返回------>" + request);
					if (request == null)// 注册失败结束
					{
						YokaLog.d(TAG, "注册用户失败");
						result = REGISTER_FAILED;
					}
					else
					{
						// ☆2判断是否注册成功
						JSONObject json;
						try
						{
							json = new JSONObject(request);
							JSONObject s = json.getJSONObject(STATE);
							int code = s.getInt(CODE);
							if (code == 0)// 注册成功$标识
							{
								YokaLog.d(TAG, "注册用户成功");
								result = REGISTER_SUCCESS;
							}
							else
							{
								YokaLog.d(TAG, "注册用户失败");// 注册失败标识
								result = REGISTER_FAILED;
							}
						}
						catch (JSONException e)
						{
							YokaLog.d(TAG, "注册用户失败");// 注册失败$标识
							result = REGISTER_FAILED;
						}
					}
				}
				else
				// 未获取到设备ID
				{
					YokaLog.d(TAG, "未取到设备ID值，注册失败");
					result = REGISTER_FAILED;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// doInBackground always returns one of the three constants, so unboxing here never
			// meets null.
			switch (result)
			{
			case REGISTER_FAILED:
				sp.edit().putInt(REGISTER_STATE, REGISTER_FAILED).commit();
				break;
			case REGISTER_SUCCESS:
				sp.edit().putInt(REGISTER_STATE, REGISTER_SUCCESS).commit();
				break;
			case REGISTERED:
				// Success is already stored, so nothing is written.
				break;
			}
		}
	}
}
