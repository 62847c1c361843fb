/*
 * Sets up the process-wide application: it forces a Chinese locale, keeps a persistent "uuid" in
 * the "YokaSP" preferences, starts push and device registration, and publishes itself through a
 * static getter. Every BaseActivity reads that getter in onCreate and registers with the shared
 * ActivityManager, so this onCreate must finish before any activity starts. Activities report
 * start and stop to a counter. When the counter reaches zero, a delayed message on the main-thread
 * handler closes all tracked activities after 30 minutes, unless an activity starts again first.
 * The same handler carries work that runOnUiThread posts from other threads.
 */
package com.calnelor.android.pictorial;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.example.android.bitmapfun.util.ImageCache;
import com.calnelor.android.pictorial.util.RegisterDeviceInfoUtil;
import com.calnelor.android.pictorial.util.UUIDUtil;
import com.calnelor.android.pictorial.util.YokaLog;
import com.calnelor.android.pictorial.ver2.push.PushManager;

import java.util.Locale;

public class MyApplication extends Application {

	/**
	 * Shared by every activity's repeat-click guard, so one window of 500 ms spans the whole app.
	 */
	public long latestclicktime;
	
	/**
	 * Captured in onCreate; runOnUiThread compares the calling thread against it.
	 */
	private Thread mUiThread;
	/**
	 * Stays null until onCreate runs, so getContext must not be called earlier.
	 */
	private static MyApplication context;
	
	private ActivityManager activityManager;

	SharedPreferences sp;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		setLanguage();
		mUiThread = Thread.currentThread();
		context = this;
		
		sp = getSharedPreferences("YokaSP", MODE_PRIVATE);
		// A uuid is written only when the key is absent, so the same value survives restarts;
		// commit writes it synchronously before startup goes on.
		if(!sp.contains("uuid")){
			//第一次安装程序，uuid不存在
			sp.edit().putString("uuid",UUIDUtil.generateUUID()).commit();		
		}

		JPushInterface.setDebugMode(BuildConfig.DEBUG);
		JPushInterface.init(this);
		sp = getSharedPreferences("YokaSP", MODE_PRIVATE);
		if(!sp.contains("uuid")){
			//第一次安装程序，uuid不存在
			sp.edit().putString("uuid",UUIDUtil.generateUUID()).commit();		
		}
		// Must be assigned before any activity is created, since BaseActivity.onCreate pushes into
		// it and the close-all message pops from it.
		activityManager = ActivityManager.getActivityManagerInstance();//获取栈对象
		//调用注册设备信息工具类
		RegisterDeviceInfoUtil	registerDeviceInfoUtil = new RegisterDeviceInfoUtil(context);
		registerDeviceInfoUtil.registerDeviceInfo();
		// Arms the push poll and its monitor.
		PushManager pushManager = PushManager.newInstance(this);
		pushManager.startPushService();
		pushManager.startPushMonitor();
	}
	
	
	
	
	/**
	 * 设置语言
	 */
	private void setLanguage(){
		//设置此App的默认语言
		String languageToLoad="zh"; 
		Locale locale = new Locale(languageToLoad); 
		Locale.setDefault(locale); 
		//获取当前系统的Configuration 
		Configuration config = getResources().getConfiguration(); 
		//获取当前系统的DisplayMetrics 
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		//将系统的默认语言设置成我们的语言 
		config.locale = Locale.SIMPLIFIED_CHINESE; 
		//保存我们的语言信息 
		getResources().updateConfiguration(config, dm);
	}
	
	
	/**
	 * Net count of started activities: onStart adds 1 and onStop subtracts 1.
	 */
	private int backgroundFlagCounter;
	/**
	 * 程序在后台30分钟未返回前台时，关闭所有Activity
	 * @param change 1表示进入前台，-1表示退到后台；计数器为0时启动定时器
	 */
	public void setBackgroundFlagCounter(int change){
		// Example: one visible activity (count 1), the user leaves, onStop makes it 0 and the
		// timer is armed; on return onStart makes it 1, and the pending message is removed.
		backgroundFlagCounter += change;
		if(backgroundFlagCounter == 0){
			//30分钟
			mHandler.sendEmptyMessageDelayed(MSGID_KILLACTIVITYS, 1000*60*30);
			YokaLog.p("30分钟后，将关闭前台程序");
		}else{
			// Only an increment cancels; a decrement that leaves the count above zero changes
			// nothing.
			if(change == 1 && mHandler.hasMessages(MSGID_KILLACTIVITYS)){
				YokaLog.p("预定时间内返回程序，取消关闭后台程序");
				mHandler.removeMessages(MSGID_KILLACTIVITYS);
			}
		}
	}
	
	private final int MSGID_KILLACTIVITYS = 1;
	/**
	 * Created during field initialisation on the thread that builds the application, so it is
	 * bound to the main looper.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSGID_KILLACTIVITYS:
				activityManager.popAllActivity();
				break;
			default:
				break;
			}
		}
	};
	
	public static MyApplication getContext(){
		return context;
	}
	public ActivityManager getActivityManager() {
		return activityManager;
	}
	public void setActivityManager(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}


	/**
	 * Runs inline when already on the UI thread, otherwise queues the runnable on the main-looper
	 * handler.
	 */
	public final void runOnUiThread(Runnable r) {// 线程相关
		if (Thread.currentThread() != mUiThread) {
			mHandler.post(r);
		} else {
			r.run();
		}
	}

		@Override
		public void onLowMemory() {
			super.onLowMemory();
			//当系统低内存的时候会调这个方法
			ImageCache.clearMemCache();
	        System.gc();
		};
}
