/*
 * Asks the server whether a newer app version exists, then on the UI thread either shows a toast
 * or opens UpdateVersionActivity with the update found and the check mode. automaticCheckUpdate
 * and manualCheckUpdate set the mode and start a CheckUpdateTask. The task posts the shared
 * parameters map with upgrademode 1 or 2, parses the Contents object into an UpdateEntity and maps
 * it to a result code. An automatic check always opens the activity for a forced update, but it
 * throttles optional updates through the YokaSP preferences, which hold the last notice time and
 * the version last announced. In automatic mode, failures and suppressed notices stay silent,
 * while a manual check shows a network message.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calnelor.android.pictorial.activity.UpdateVersionActivity;
import com.calnelor.android.pictorial.bean.UpdateEntity;
import com.calnelor.android.pictorial.network.Network;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtil {

    private static final String TAG = "CheckUpdateUtil";

    /**
     * Preference keys for the time in milliseconds when an optional update was last announced, and
     * for the version announced then.
     */
    private static final String NOTICE_TIME = "notice_day";
    private static final String SOFT_VERSION = "soft_version";

    /**
     * Request parameters reused by every task of this instance; each check writes its upgrademode
     * entry here before posting.
     */
    private HashMap<String, String> parameters;
    private SharedPreferences sp;

    private static final String UPDATE        = "Update";
    private static final String URL           = "Url";
    private static final String VERSION       = "Version";
    private static final String PSIZE         = "PSize";
    private static final String DESCRIPTION   = "Description";
    private static final String CONTENTS      = "Contents";
    private static final String EXPIREDDAYS   = "ExpiredDays";
    private static final String UPGRADE_MODE  = "upgrademode";


    /**
     * MANUAL and FORCE_UPDATE share the value 2, but mode is only compared with MANUAL and
     * AUTOMATIC, and results only with the update codes, so the two are never compared with each
     * other.
     */
    private static final int MANUAL = 2;
    private static final int AUTOMATIC = 1;
    private static final int FORCE_UPDATE = 2;
    private static final int UNFORCE_UPDATE = 1;
    private static final int NO_UPDATE = 0;
    private static final int FAILED = -1;

    /**
     * 24 h × 60 min × 60 s × 1000 ms. Because this is a long, the expiry product stays in long
     * arithmetic, so 30 days gives 2592000000 without int overflow.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000;

    private static final String NO_UPDATE_NOTICE = "您当前使用的是最新版本";
    private static final String POOR_NETWORK_STATUS = "网络不给力，请稍后重试";

    /**
     * Copied by each task when it is made, so a later check started before this one finishes
     * does not change how its result is shown.
     */
    private int mode;
    private Context context;

    public CheckUpdateUtil(Context context) {
        this.context = context;
        parameters = new HashMap<String, String>();
        // All throttle state lives in the private YokaSP preferences, so it survives process
        // restarts.
        sp = context.getSharedPreferences("YokaSP", Context.MODE_PRIVATE);
    }

    /**
     * Runs the network request off the UI thread. Its Integer parameter selects the automatic or
     * manual branch, and the code it returns drives onPostExecute.
     */
    private class CheckUpdateTask extends AsyncTask<Integer, Void, Integer>
    {
        private final int mode = CheckUpdateUtil.this.mode;
        // Each task keeps the update it found, so a later check cannot replace it before it is shown.
        private UpdateEntity updateEntity;

        @Override
        protected Integer doInBackground(Integer... params)
        {
            YokaLog.d(TAG, "检测更新操作开始......");
            if (params[0] == AUTOMATIC)
            {
                //自动检测版本
                parameters.put(UPGRADE_MODE, "1");
                String responseData = Network.getInstance().requestByPostMethod(context, parameters, "10");
                YokaLog.d(TAG, "自动检测更新返回------>" + responseData);

                // A null response means the request failed; it becomes FAILED, which the automatic
                // path never shows to the user.
                if (responseData == null)
                {
                    YokaLog.d(TAG, "自动检测软件更新操作请求失败");
                    return FAILED;
                }

                try
                {
                    JSONObject responseJsonObject = new JSONObject(responseData);

                    // A missing or non-object Contents throws JSONException and ends as FAILED.
                    // Absent fields fall back to -1 for Update and to null for the strings.
                    JSONObject contentsJsonObject = responseJsonObject.getJSONObject(CONTENTS);
                    int update        = contentsJsonObject.optInt(UPDATE, FAILED);
                    String url        = contentsJsonObject.optString(URL,null);
                    String version    = contentsJsonObject.optString(VERSION, null);
                    String psize      = contentsJsonObject.optString(PSIZE, null);
                    String description   = contentsJsonObject.optString(DESCRIPTION, null);
                    String expiredDays   = contentsJsonObject.optString(EXPIREDDAYS, null);

                    updateEntity = new UpdateEntity();
                    updateEntity.setUpdate(update);
                    updateEntity.setUrl(url);
                    updateEntity.setVersion(version);
                    updateEntity.setpSize(psize);
                    updateEntity.setDescription(description);
                    updateEntity.setExpireDays(expiredDays);

                    // Only FORCE_UPDATE and UNFORCE_UPDATE have cases. NO_UPDATE, unknown codes
                    // and every break below leave the switch and reach the final return FAILED,
                    // which shows nothing in automatic mode.
                    switch (update)
                    {
                        case FORCE_UPDATE://强制更新
                            return FORCE_UPDATE;
                        case UNFORCE_UPDATE://不强制更新
                            //过期时间通知到了吗?
                            if (sp.contains(NOTICE_TIME))
                            {
                                YokaLog.d(TAG, "有过期时间");
                                //该版本的过期时间是否已经通知过
                                //检测版本号并存入sp
                                if (sp.contains(SOFT_VERSION))
                                {
                                    String oldVersion = sp.getString(SOFT_VERSION, "");
                                    // For the same version as last announced (ignoring case), the
                                    // notice is repeated only when more than ExpiredDays days have
                                    // passed, and the clock is reset. With ExpiredDays of 3 the
                                    // window is 259200000 ms, so a notice 2 days old is suppressed
                                    // and one 4 days old is repeated.
                                    if (oldVersion.equalsIgnoreCase(version))
                                    {
                                        long currentTime =System.currentTimeMillis();
                                        long lastNoticeTIme = sp.getLong(NOTICE_TIME, 0);
                                        if (currentTime - lastNoticeTIme > (Integer.valueOf(expiredDays) * MILLISECONDS_PER_DAY))
                                        {
                                            //已经超过该版本的过期时间
                                            sp.edit().putLong(NOTICE_TIME, System.currentTimeMillis()).commit();
                                            return UNFORCE_UPDATE;
                                        }
                                        else
                                        {
                                            //没有超过
                                            break;
                                        }

                                    }
                                    else
                                    {
                                        // A different version is announced at once and becomes the
                                        // recorded version, with a fresh time.
                                        sp.edit().putLong(NOTICE_TIME, System.currentTimeMillis()).
                                                  putString(SOFT_VERSION, version).commit();
                                    }
                                    return UNFORCE_UPDATE;

                                }
                                else
                                {
                                    // Without a recorded version, only the elapsed time is
                                    // checked, and no version is stored here.
                                    long currentTime =System.currentTimeMillis();
                                    long lastNoticeTIme = sp.getLong(NOTICE_TIME, 0);
                                    if (currentTime - lastNoticeTIme > (Integer.valueOf(expiredDays) * MILLISECONDS_PER_DAY))
                                    {
                                        //已经超过该版本的过期时间
                                        sp.edit().putLong(NOTICE_TIME, System.currentTimeMillis()).commit();
                                        return UNFORCE_UPDATE;
                                    }
                                    else
                                    {
                                        //没有超过
                                        break;
                                    }
                                }

                            }
                            else
                            {
                                //没有通知过
                                YokaLog.d(TAG, "无过期时间");
                                sp.edit().putLong(NOTICE_TIME, System.currentTimeMillis())
                                         .putString(SOFT_VERSION, version)
                                         .commit();
                                return UNFORCE_UPDATE;
                            }
                    }

                }
                catch (JSONException | NumberFormatException e)
                {
                    // A null or non-numeric ExpiredDays makes Integer.valueOf throw
                    // NumberFormatException, so a malformed throttle value also silences the
                    // notice.
                    return FAILED;
                }

            } else if (params[0] == MANUAL)
            {
                //手动检测版本
                parameters.put(UPGRADE_MODE, "2");

                String responseData = Network.getInstance().requestByPostMethod(context, parameters, "10");
                YokaLog.d(TAG, "手动检测更新返回------>" + responseData);

                if (responseData == null)
                {
                    YokaLog.d(TAG, "手动检测软件更新操作请求失败");
                    return FAILED;
                }

                try
                {
                    JSONObject responseJsonObject = new JSONObject(responseData);

                    JSONObject contentsJsonObject = responseJsonObject.getJSONObject(CONTENTS);
                    int update        = contentsJsonObject.optInt(UPDATE, FAILED);
                    String url        = contentsJsonObject.optString(URL,null);
                    String version    = contentsJsonObject.optString(VERSION, null);
                    String psize      = contentsJsonObject.optString(PSIZE, null);
                    String description   = contentsJsonObject.optString(DESCRIPTION, null);


                    updateEntity = new UpdateEntity();
                    updateEntity.setUpdate(update);
                    updateEntity.setUrl(url);
                    updateEntity.setVersion(version);
                    updateEntity.setpSize(psize);
                    updateEntity.setDescription(description);

                    // A manual check reports each known code directly. It ignores the throttle and
                    // leaves the stored time and version untouched, and an unknown code falls
                    // through to FAILED.
                    switch (update)
                    {
                        case FORCE_UPDATE:
                            return FORCE_UPDATE;
                        case UNFORCE_UPDATE:
                            return UNFORCE_UPDATE;
                        case NO_UPDATE:
                            return NO_UPDATE;

                    }

                }
                catch (JSONException e)
                {
                    // Only JSONException is caught here; the manual path never parses ExpiredDays.
                    return FAILED;
                }
            }
            // Reached for an unknown mode, a suppressed optional update, or an unmatched Update
            // code.
            return FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            Intent it = null;
            // Both update results break out of the switch to open the activity below; the other
            // results return early.
            switch (result) {
                case FORCE_UPDATE:
                    break;

                case UNFORCE_UPDATE:
                    break;

                // Only a manual check can produce NO_UPDATE, since the automatic switch has no
                // case for it.
                case NO_UPDATE:
                    ShowTools.toast(NO_UPDATE_NOTICE);
                    return;

                case FAILED:
                    // Automatic failures, including suppressed notices, stay silent; only a manual
                    // check tells the user.
                    if (mode == MANUAL)
                    {
                        ShowTools.toast(POOR_NETWORK_STATUS);
                    }
                    return;
            }

            it = new Intent(context, UpdateVersionActivity.class);
            Bundle bundle = new Bundle();
            // doInBackground sets updateEntity before it returns either update code, so it is
            // never null here.
            bundle.putSerializable("updateEntity", updateEntity);
            bundle.putInt("mode", mode);
            it.putExtras(bundle);
            // This flag is required to start an activity from a context that is not an Activity,
            // such as an application context.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (it != null)
                context.startActivity(it);
        }
    }

    public void automaticCheckUpdate() {
        // mode must be set before the task is built, because the task copies it in a field
        // initializer.
        mode = AUTOMATIC;
        new CheckUpdateTask().execute(new Integer[] { AUTOMATIC });
    }

    public void manualCheckUpdate() {
        mode = MANUAL;
        new CheckUpdateTask().execute(new Integer[] { MANUAL });
    }
}
