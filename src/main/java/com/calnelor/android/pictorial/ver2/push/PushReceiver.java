/*
 * Handles JPush broadcasts on the IntentService worker thread and turns custom push messages into
 * status-bar notifications. runIntentInService is the entry point: it takes a shared partial wake
 * lock, points the incoming intent at this service and starts it, and onDestroy releases the lock
 * once the queued work is done. onHandleIntent only logs registration, unregistration and
 * notification events. Custom messages go to messageAnalysis, which parses them with PushUtil,
 * records the push id with PushReceivedTracer and, by message type, builds the Intent that
 * showNotification wraps in a PendingIntent.
 */
package com.calnelor.android.pictorial.ver2.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.URLUtil;

import cn.jpush.android.api.JPushInterface;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.activity.BrowserActivity;
import com.calnelor.android.pictorial.activity.PictorialDetailActivity;
import com.calnelor.android.pictorial.util.PushReceivedTracer;
import com.calnelor.android.pictorial.util.PushUtil;
import com.calnelor.android.pictorial.util.YokaLog;
import com.calnelor.android.pictorial.util.YokaLog2;

import org.apache.commons.lang3.StringUtils;

public class PushReceiver extends IntentService {
    
    private static final String TAG = "PushReceiver";
    private static final String WAKELOCK_KEY = "FASHION_PUSH";
 
    public PushReceiver(){
        super("PushReceiverService2");
    }
    /**
     * 消息提示管理器
     */
	private NotificationManager mNotificationManager;
    private Context mContext;
    /**
     * Static so that runIntentInService, which has no service instance, and onDestroy share one
     * lock. It is created lazily and set back to null when released.
     */
    private static PowerManager.WakeLock mWakeLock;
    private PushReceivedTracer mPushReceivedTracer;
    
    @Override
    public void onCreate(){
        super.onCreate();
        mContext = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.mPushReceivedTracer = new PushReceivedTracer(mContext);
        YokaLog.d(TAG, "PushService is open..");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * 推送处理
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Only the custom-message branch does more than log. The branches that read extras assume
        // the intent carries a bundle.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            YokaLog.d(TAG, "接收Registration Id : " + regId);
                        
        } else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            YokaLog.d(TAG, "接收UnRegistration Id : " + regId);
            
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            YokaLog.d(TAG, "接收到推送下来的自定义消息: " + message);
            // This is the only branch that can lead to a notification; the raw payload string is
            // passed on unparsed.
            this.messageAnalysis(message);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
            YokaLog.d(TAG, "接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            YokaLog.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            YokaLog.d(TAG, "用户点击打开了通知");            
        } else {
            YokaLog.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if no lock was taken or it was already released. Resetting it to null afterwards
        // makes the next runIntentInService create a fresh lock.
        if (mWakeLock != null) {
            // Release the wake lock acquired in runIntentInService.
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    

    static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {            
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            // Not counted, so the one release in onDestroy frees it however many pushes came.
            mWakeLock.setReferenceCounted(false);
        }
        // Taken before startService so the device stays awake until the service has run and been
        // destroyed.
        mWakeLock.acquire();

        // Resolves only while the app's package name equals the Java package prefix
        // com.calnelor.android.pictorial.
        String className = context.getPackageName() + ".ver2.push.PushReceiver";        
        intent.setClassName(context, className);

        // setClassName changes only the target component, so onHandleIntent still sees the
        // original JPush action and extras.
        context.startService(intent);
    }
    
    /**
     * 消息解析
     */
    private void messageAnalysis(String msgString) {
        PushUtil.MsgInfo msg = PushUtil.newInstance(this).messageParsing(msgString, true);
        // A null result or type -1 stops processing before anything is traced.
        if (msg  == null || msg.type == -1) {
        	YokaLog.d(TAG, "Cannot show notification because get response field is null or type is '-1'");
        	return;
        }
        else {
        	// The push id is traced for every parsed message, even when the type is unknown or the
        	// push switch later suppresses the notification.
        	this.mPushReceivedTracer.tracePush(msg.pushId);
        }
        
        YokaLog2.e(TAG, "提示：收到push！！！！");
        
        switch (msg.type) {
            case 0:
                
                // Type 0 follows the user's push switch; when the switch is off, the message is
                // traced but no notification appears.
                if (PushUtil.getPushSwitch(mContext))
                {
                    Intent mIntent=new Intent();
                    mIntent.setClass(this, PictorialDetailActivity.class);
                	mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
                	// Opens the detail screen with channel id 12 and the push id. CLEAR_TOP reuses
                	// an existing instance of that activity in the task by clearing the activities
                	// above it.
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
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        // The title is used as the ticker text and must be non-null, because its hash code serves
        // as both the notification id and the PendingIntent request code.
        Notification notification = new Notification(R.drawable.app_icon, title, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // DEFAULT_ALL adds the default sound, vibration and lights; AUTO_CANCEL above removes the
        // notification once it is tapped.
        notification.defaults = Notification.DEFAULT_ALL;

        // Because the ID remains unchanged, the existing notification is updated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, title.hashCode(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setLatestEventInfo(this, title, summary, pendingIntent);
        // Pushes with different titles post side by side. A second push with the same title text
        // replaces the earlier notification.
        mNotificationManager.notify(title.hashCode(), notification);
        YokaLog.d(TAG, "notify -> title hash code : " + title.hashCode());
    }
}
