/*
 * Downloads an update APK in the background, shows progress in a status-bar notification and in
 * broadcasts guarded by PERMISSION, and then posts a notification that installs the file. Each
 * start first runs onStartCommand on the main thread, which keeps the passed entity and posts the
 * downloading notice. It then runs onHandleIntent on the worker thread, which checks connectivity
 * and calls downLoadFile. downLoadFile fetches the URL, broadcasts the expected size and hands the
 * body stream to inputSD, which writes it to external storage chunk by chunk and reports each
 * chunk to sendDownloadProgress. Every failure path goes through interruptDownloading, and the
 * static isRuning flag both marks a running download and lets the copy loop stop early.
 */
package com.calnelor.android.pictorial.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.activity.UpdateVersionActivity;
import com.calnelor.android.pictorial.bean.UpdateEntity;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.ToastUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateApkService extends IntentService {
	private static final String TAG = UpdateApkService.class.getSimpleName();
	/**
	 * Set when each intent starts being handled and cleared when it ends and in onDestroy; the
	 * copy loop in inputSD tests it after every read, so clearing it stops the download between
	 * chunks.
	 */
	public static volatile boolean isRuning = false;
	/** Held only by apps signed as this one: the update screen hears these broadcasts from them alone. */
	public static final String PERMISSION = "com.calnelor.android.pictorial.permission.UPDATE_VERSION";
	private String downloadUrl = "";
	/**
	 * Directory the APK is written into, and the one the install intent later points at.
	 */
	private String path = Environment.getExternalStorageDirectory().toString();
	private String fileName;
	/**
	 * Only read by showNotification and never changed here, so the first notice always shows an
	 * empty bar and 0%.
	 */
	private long progress = 0;
	/**
	 * Byte total from the response's content length, set by sendDownloadMaxSize before any chunk
	 * is written; the step test and the percentage in sendDownloadProgress divide by it.
	 */
	private long progressMax = 0;
	private NotificationManager mNotificationManager;
	private Notification mNotificationDownloading;
	private RemoteViews rv;
	private Handler handler;
	private int updatePBfrequency;// 用来设置通知栏切割成多少份，实现步进效果

	/**
	 * Separate IDs let the install notice stay up after the downloading notice is cancelled.
	 */
	private final int NOTIFICATION_DOWNLOADING = 0;
	private final int NOTIFICATION_INSTALL_APK = 1;

	UpdateEntity upateEntity;

	public UpdateApkService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Created on the main thread in onCreate, so messages that interruptDownloading posts from
		// the worker thread are handled there, where the toast can be shown.
		handler = new Handler() {
	
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
				// 提示升级不成功
					String showString = getResources()
							.getString(R.string.update_version_false);
					ToastUtil.showToast(getApplicationContext(),
							showString, true);
				}
			}

		};

		YokaLog.i(TAG, "*****onCreate*****");

		// Starts the notification steps at the first thirtieth of the download;
		// sendDownloadProgress raises it after each refresh.
		updatePBfrequency=1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		YokaLog.i(TAG, "*****onDestroy*****");
		// Resetting isRuning here also makes a copy loop that is still running stop before its
		// next write.
		clearNotification(NOTIFICATION_DOWNLOADING);
		isRuning = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before super queues the intent for
		// onHandleIntent, so showNotification sees the latest entity; the field keeps its old
		// value when a start carries none.
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getSerializable("updateEntity") != null) {
			upateEntity = (UpdateEntity) bundle.getSerializable("updateEntity");
		}

		// Posts the downloading notice at once, before the worker thread begins.
		showNotification();

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent arg0) {
		isRuning = true;
		YokaLog.i(TAG, "*****onHandleIntent*****");
		// Read here, from this start's own intent, so a later start cannot change them meanwhile.
		UpdateEntity entity = (UpdateEntity) arg0.getSerializableExtra("updateEntity");
		if (entity != null) {
			downloadUrl = entity.getUrl();
		}
		fileName = arg0.getStringExtra("fileName");

		boolean isConnected = NetworkUtil
				.isConnected(getApplicationContext());

		if (isConnected) {
			downLoadFile(downloadUrl, path, fileName);
		} else {
			// Without a network, the interrupt broadcast and the failure toast go out and nothing
			// is written.
			interruptDownloading();
		}
		isRuning = false;

	}

	/**
	 * 用Intent.setAction()方式发送广播，同时更新通知栏
	 * 
	 * @param progress
	 */

	private void sendDownloadProgress(long progress) {
		Intent intent = new Intent(
				"android.intent.action.updateversion");
		// 更新进度条
		intent.putExtra("progress", progress);
		intent.putExtra("max", progressMax);
		intent.setAction("android.intent.action.updateversion");

		
		// 更新通知栏，找到写好的布局
		int p = (int) progress;
		// Refreshes the notice only when progress passes the next thirtieth of progressMax, so it
		// refreshes about 30 times: with progressMax 3,000,000 the step is 100,000, the first
		// refresh comes above 100,000 bytes, and the raised updatePBfrequency moves the next
		// threshold to 200,000. Below 30 bytes the step is 0 and every chunk refreshes.
		if (p > ((progressMax/30)*updatePBfrequency)) {
			mNotificationDownloading.contentView.setProgressBar(
					R.id.update_notification_pb, (int) progressMax,
					(int) progress, false);

			// The percentage uses integer division: 1,500,000 of 3,000,000 gives 50%.
			mNotificationDownloading.contentView.setTextViewText(
					R.id.update_notification_tv,
					getString(R.string.update_notification_downloading) + ":"
							+ (100 * progress / progressMax)+"%");
			// 通知栏显示消息
			mNotificationManager.notify(NOTIFICATION_DOWNLOADING,
					mNotificationDownloading);
			updatePBfrequency++;
		}

		// Only exact equality counts as done, so completion depends on the bytes written matching
		// the server's stated Content-Length.
		if (progress == progressMax) {
			YokaLog.i(TAG, "****************finsih****************");
			File file = new File(path, fileName);
			// Appends .apk to the downloaded name, which is the file the install intent below
			// points at.
			if (file.exists()) {
				String path = file.getAbsolutePath() + ".apk";
				file.renameTo(new File(path));
			}
			clearNotification(NOTIFICATION_DOWNLOADING);

			CharSequence tickerText = getString(R.string.update_notification_download_finish);
			CharSequence contentText = getString(R.string.update_notification_install_apk);
			Notification instNotification = new Notification(R.drawable.app_icon,
					tickerText, System.currentTimeMillis());
			instNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent instintent = new Intent();
			instintent.setAction(Intent.ACTION_VIEW);
			instintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Here path is the field again, because the local one is out of scope, so the URI
			// names the renamed file in the download directory.
			instintent.setDataAndType(
					Uri.fromFile(new File(path + File.separator
							+ fileName + ".apk")),
					"application/vnd.android.package-archive");

			// A tap opens the package installer view for the APK, and FLAG_AUTO_CANCEL removes the
			// notice on that tap.
			PendingIntent contentItent = PendingIntent.getActivity(this, 0,
					instintent, 0);
			instNotification.setLatestEventInfo(this,
					getString(R.string.app_name), contentText, contentItent);
			instNotification.contentIntent = contentItent;
			mNotificationManager.notify(NOTIFICATION_INSTALL_APK,
					instNotification);
		}
		// Every call, including the final one, broadcasts the current progress and max to
		// receivers holding PERMISSION.
		sendBroadcast(intent, PERMISSION);
	}

	/**
	 * 
	 * @param path
	 * @param fileName
	 * @param inputStream 文件流
	 * @return
	 * @throws IOException
	 */
	private File inputSD(String path, String fileName, InputStream inputStream)
			throws IOException {
		// Writes the stream to path/fileName, reports the running byte count after each 4 KiB
		// chunk and returns the file.
		OutputStream outputStream = null;
		int size = 0;
		try {
			// 根据传入的path路径一级一级检查并创建目录
			File f = new File(path);
			if (!f.exists()) {
				if (!f.isDirectory()) {
					f.mkdirs();
				}
			}
			f = new File(path + File.separator + fileName);
			// createNewFile leaves an existing file in place, and FileOutputStream then truncates
			// it, so a new run overwrites an earlier partial download.
			f.createNewFile();
			outputStream = new FileOutputStream(f);
			byte buffer[] = new byte[4 * 1024];
			int temp;
			// The read happens before the isRuning test, so once the flag is cleared the chunk
			// just read is dropped and the partial file is still returned.
			while ((temp = inputStream.read(buffer)) != -1
					&& UpdateApkService.isRuning) {
				outputStream.write(buffer, 0, temp);
				size += temp;
				// size is cumulative, so the call where it reaches progressMax runs the finishing
				// steps.
				sendDownloadProgress(size);
			}
			outputStream.flush();
			return f;
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				YokaLog.e(e);
			}
		}
	}

	/**
	 * 
	 * @param downurl
	 * @param path
	 *            文件藏身的目录
	 * @param fileName
	 *            文件的名称
	 * @return
	 */
	private boolean downLoadFile(String downurl, String path, String fileName) {
		// Returns true only when the body has been copied; each failure branch calls
		// interruptDownloading before it returns false.
		HttpGet httpget;
		HttpEntity httpEntity = null;
		InputStream is = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			httpget = new HttpGet(downurl);
			HttpResponse httpresponse = httpclient.execute(httpget);
			YokaLog.d(TAG, "code is "+httpresponse.getStatusLine().getStatusCode());
			if (httpresponse != null
					&& (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
				YokaLog.i(TAG, "网络连接成功");
			} else {
				interruptDownloading();	
				YokaLog.i(TAG, "网络连接失败");
				return false;
			}
			httpEntity = httpresponse.getEntity();

			// A length of -1 means the server gave no size, which leaves no total for progress, so
			// the download is abandoned.
			if (httpEntity == null || httpEntity.getContentLength() == -1) {
				interruptDownloading();		
				return false;
			}

			long length = httpEntity.getContentLength();

			// Must come before inputSD so that progressMax is set before the first progress step
			// is computed.
			sendDownloadMaxSize(length);

			is = httpEntity.getContent();
			File f = inputSD(path, fileName, is);

			if (f == null) {
				return false;
			} else {
				return true;
			}

		} catch (MalformedURLException e) {
			interruptDownloading();
			YokaLog.e(e);
			return false;
		} catch (IOException e) {
			interruptDownloading();
			YokaLog.e(e);
			return false;
		} catch (Exception e) {
			interruptDownloading();
			YokaLog.e(e);
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					YokaLog.e(e);
				}
			}
			// Releases the client's connections on success and on failure.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Tells listeners the download stopped, removes the progress notice and defers the failure
	 * toast to the main-thread handler, so the worker thread can call it.
	 */
	private void interruptDownloading(){
		Intent intent = new Intent(
				"android.intent.action.updateversion");
		intent.putExtra("interrupt", true);
		intent.setAction("android.intent.action.updateversion");
		sendBroadcast(intent, PERMISSION);
		clearNotification(NOTIFICATION_DOWNLOADING);
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}	

	private void sendDownloadMaxSize(long max) {

		Intent intent = new Intent(
				"android.intent.action.updateversion");
		progressMax = (int) max;
		intent.putExtra("max", max);
		intent.setAction("android.intent.action.updateversion");
		UpdateApkService.this.sendBroadcast(intent, PERMISSION);
	}

	private void showNotification() {
		// Builds the custom layout from the field values and makes the notice open
		// UpdateVersionActivity with the entity; FLAG_UPDATE_CURRENT replaces the extras of an
		// existing pending intent, so a tap carries the latest entity.
		rv = new RemoteViews(getPackageName(),
				R.layout.layout_update_notification);
		rv.setImageViewResource(R.id.update_notification_image,
				R.drawable.app_icon);
		rv.setProgressBar(R.id.update_notification_pb, (int) progressMax,
				(int) progress, false);
		rv.setTextViewText(R.id.update_notification_tv,
				getString(R.string.update_notification_downloading) + ":"
						+ progress+"%");

		int icon = R.drawable.app_icon;
		CharSequence tickerText = getString(R.string.update_notification_downloading);
		long when = System.currentTimeMillis();
		mNotificationDownloading = new Notification(icon, tickerText, when);

		mNotificationDownloading.contentView = rv;

		Intent notificationIntent = new Intent(this, UpdateVersionActivity.class);
		notificationIntent.putExtra("type", 4096);
		Bundle bundle = new Bundle();
		bundle.putSerializable("updateEntity", upateEntity);
		notificationIntent.putExtras(bundle);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotificationDownloading.contentIntent = contentItent;
		mNotificationManager
				.notify(NOTIFICATION_DOWNLOADING, mNotificationDownloading);

	}

	/**
	 * Cancels by ID only and leaves the other notice untouched.
	 */
	private void clearNotification(int ID) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(ID);
	}
}
