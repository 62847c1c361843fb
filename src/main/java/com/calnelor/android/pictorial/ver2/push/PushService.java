/*
 * Runs each time the alarm set by PushManager fires. It stores the current uptime as the service's
 * last active time, calls PushUtil.activePushService, then pulls one message and may show it as a
 * notification. PushServiceMonitor later compares the stored time against the push cycle. Type 0
 * opens the detail screen when the push switch is on, type 1 opens a browser on an http URL, and
 * any other type is ignored.
 */
package com.calnelor.android.pictorial.ver2.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.activity.BrowserActivity;
import com.calnelor.android.pictorial.activity.PictorialDetailActivity;
import com.calnelor.android.pictorial.util.PushUtil;
import com.calnelor.android.pictorial.util.YokaLog2;

import org.apache.commons.lang3.StringUtils;

public class PushService extends IntentService {
    
    private static final String TAG = "PushService";
    private Context mContext;
    /**
     * 消息提示管理器
     */
	private NotificationManager mNotificationManager;
 
    public PushService(){
        super("FashionPushService");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        mContext = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        YokaLog2.d(TAG, "PushService is open..");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	//记录服务最后被启用的时间
    	long relativeTime = SystemClock.elapsedRealtime();
    	// Saved as milliseconds since boot, the same clock PushServiceMonitor reads, so the two
    	// values can be subtracted directly.
    	PushUtil.newInstance(this).saveActivePushServiceTime(relativeTime);
        // Called before the pull, so this step runs even when no message comes back.
        PushUtil.newInstance(this).activePushService("push service opening the will to activate every time!");
        
        PushUtil.MsgInfo msg = PushUtil.newInstance(this).pullMessage();
        // A null result or type -1 ends the run here with only a log line; unlike PushReceiver, no
        // push id is traced.
        if (msg  == null || msg.type == -1) {
        	YokaLog2.d(TAG, "Cannot show notification because get response field is null or type is '-1'");
        	return;
        }
        
        YokaLog2.e(TAG, "提示：收到push！！！！");
        
        switch (msg.type) {
            case 0:
            	
            	// When the push switch is off, a type-0 message is dropped without a log line.
            	if (PushUtil.getPushSwitch(mContext))
            	{
            		Intent mIntent=new Intent();
                	mIntent.setClass(this, PictorialDetailActivity.class);
                	mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
                	// The same extras as the JPush path: channel id 12 and the push id for the
                	// detail screen.
                	mIntent.putExtra("channelID", 12);
                	mIntent.putExtra("push_id", msg.pushId);
                    showNotification(msg.title, msg.summary, mIntent);
            	}
                break;
            case 1:
                if (!StringUtils.isBlank(msg.apkUrl)) {                    
                    if (URLUtil.isHttpUrl(msg.apkUrl)) {
                    	
                    	Intent mIntent = new Intent(this, BrowserActivity.class);//跳转到浏览器
                    	mIntent.putExtra("Url", msg.apkUrl);
                    	mIntent.putExtra("push_id", msg.pushId);
                    	mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	// CLEAR_TOP is added here alongside NEW_TASK, so an existing browser
                    	// activity in the target task is brought forward and the activities above
                    	// it are cleared.
                    	mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        showNotification(msg.title, msg.summary, mIntent);
                    } else {
                    	YokaLog2.d(TAG, "Url is error for server response!");
                    }
                } else {
                	YokaLog2.d(TAG, "Type is '1' but cannot show notify because apk url is null");
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 显示通知
     * 
     * @param title 通知标题
     * @param summary 通知摘要
     * @param intent 通知Intent
     */
    private void showNotification(String title, String summary, Intent intent) {
        Notification notification = new Notification(R.drawable.app_icon, title, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_ALL;

        // Because the ID remains unchanged, the existing notification is updated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, title.hashCode(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setLatestEventInfo(this, title, summary, pendingIntent);
        // The title's hash code is both the request code and the notification id, so a repeated
        // title replaces the earlier notification, and a null title fails.
        mNotificationManager.notify(title.hashCode(), notification);
        YokaLog2.d(TAG, "notify -> title hash code : " + title.hashCode());
    }
}
