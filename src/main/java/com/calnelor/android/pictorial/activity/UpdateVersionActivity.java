/*
 * Runs an update dialog for an app version described by an UpdateEntity extra. It starts
 * UpdateApkService to download the APK and listens for "android.intent.action.updateversion"
 * broadcasts that carry progress, then launches the package installer from external storage when
 * the download completes. initView registers the receiver and then calls initUI before initData,
 * because initData writes into the views that initUI looks up. The flag (normal or force) and
 * updateStyle (background or manual) together set the button labels, whether the back key is
 * blocked, and whether leaving closes every activity.
 */
package com.calnelor.android.pictorial.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.UpdateEntity;
import com.calnelor.android.pictorial.service.UpdateApkService;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.ToastUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.File;

public class UpdateVersionActivity extends BaseActivity {
	/**
	 * 更新程序
	 */
	public static final int TYPE_DOWNLOAD = 4096;

	Button buttonLeft;
	Button buttonRight;
	Button buttonMiddle;

	TextView update_progress_text;
	int update_progress_text_num;

	LinearLayout updateAppDescrLayout;
	LinearLayout updateProgressLayout;
	ProgressBar updateProgressBar;

	/**
	 * With FLAG_NORMAL, starting the download closes this screen and leaves the service running.
	 */
	public static final int STYLE_BACKGROUND = 1;

	public static final int STYLE_MANUAL = 2;

	// 更新方式
	int updateStyle;
	// 更新表示
	int flag;
	// 更新表示
	public static final int FLAG_NORMAL = 1;

	public static final int FLAG_FORCE = 2;

	public static final String TAG = UpdateVersionActivity.class.getSimpleName();

	TextView titleTextView;

	TextView appDesTextView;
	private String appDes;

	TextView versionTextView;
	private String appVer;

	TextView pSizeTextView;
	private String appPsize;

	private String downloadUrl;

	// 下载状态
	boolean isDownloading = false;

	/**
	 * 更新广播
	 */
	public class UpdateVersionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			boolean interrupt = bundle.getBoolean("interrupt");
			if (interrupt) {
				exit();
			} else {
				int max = (int) bundle.getLong("max");
				int progress = (int) bundle.getLong("progress");

				// A zero max is not applied, and zero progress skips both the bar update and the
				// percentage.
				if (max != 0) {
					if (updateProgressBar != null) {
						updateProgressBar.setMax(max);
					}
				}

				if (progress != 0) {
					isDownloading = true;
					if (updateProgressBar != null) {
						updateProgressBar.setProgress(progress);
					}

					// Multiplying by 100L keeps the product in long; e.g. 2,500,000 of 5,000,000
					// gives 250,000,000 / 5,000,000 = 50%. In int, progress * 100 would overflow
					// once progress passes about 21 million.
					update_progress_text_num = (int) (progress * 100L / max);

					if (update_progress_text != null) {
						update_progress_text.setText("" + update_progress_text_num + "%");
					}
				}

				// Completion means progress equals a nonzero max. The path is rebuilt with the
				// same getfileName value that was passed to the service, so the two must stay in
				// step.
				if ((updateProgressBar != null) && (max == progress) && (progress != 0)) {
					// 设置下载路径

					String path = UpdateVersionActivity.this.path + File.separator + getfileName() + ".apk";
					installApk(path);
					isDownloading = false;
					// 安装退出自动退出app
					exit();
				}

			}
		}
	}

	/**
	 * 退出
	 */
	private void exit() {
		// A forced update pops every activity through the application's activity manager;
		// otherwise only this screen closes.
		if (flag == FLAG_FORCE) {
			MyApplication tt = (MyApplication) getApplication();
			tt.getActivityManager().popAllActivity();
		} else {
			this.finish();
		}
	}

	UpdateVersionReceiver receiver;

	// 下载的文件名
	String appName = "fushimeirong_";
	// 下载的路径
	private String path = Environment.getExternalStorageDirectory().toString();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		this.setTitleBarVisialbe(View.GONE);

	}

	private void setuiTextView(String des, String ver, String size) {
		appDesTextView.setText(des);
		versionTextView.setText(getString(R.string.update_app_version) + ":" + ver);
		pSizeTextView.setText(getString(R.string.update_app_pack_size) + ":" + size);
	}

	UpdateEntity upateEntity;

	/**
	 * 初始化ui
	 */
	private void initUI() {
		buttonLeft = (Button) findViewById(R.id.btn_left);
		buttonRight = (Button) findViewById(R.id.btn_right);
		buttonMiddle = (Button) findViewById(R.id.btn_middle);

		updateAppDescrLayout = (LinearLayout) findViewById(R.id.update_app_descr_layout);
		updateProgressLayout = (LinearLayout) findViewById(R.id.update_progress_layout);
		updateProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
		update_progress_text = (TextView) findViewById(R.id.update_progress_text);

		titleTextView = (TextView) findViewById(R.id.dialog_title);

		appDesTextView = (TextView) findViewById(R.id.update_app_des);
		versionTextView = (TextView) findViewById(R.id.update_app_version);
		pSizeTextView = (TextView) findViewById(R.id.update_app_psize);

		buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In description mode with a connection, the download starts. Once the progress
				// layout is showing, this button only closes the screen and leaves the service
				// running. When offline, it only shows a toast.
				if (updateAppDescrLayout.getVisibility() == View.VISIBLE && NetworkUtil.isConnected(mContext)) {
					startService();
					// Background style with a normal flag finishes at once; otherwise the screen
					// switches to the progress layout and relabels both buttons.
					if (updateStyle == UpdateVersionActivity.STYLE_BACKGROUND && flag == UpdateVersionActivity.FLAG_NORMAL) {
						UpdateVersionActivity.this.finish();
					} else {
						updateProgressLayout.setVisibility(View.VISIBLE);
						updateAppDescrLayout.setVisibility(View.GONE);

						buttonLeft.setText(mContext.getResources().getString(R.string.hide_dialog));
						buttonRight.setText(mContext.getResources().getString(R.string.cancel_upate));
						isDownloading = true;
					}
				} else if (updateAppDescrLayout.getVisibility() != View.VISIBLE) {
					UpdateVersionActivity.this.finish();
				} else if (!NetworkUtil.isConnected(mContext)) {

					String msg = getResources().getString(R.string.POOR_NETWORK_STATUS);
					ToastUtil.showToast(mContext, msg, false);
				}
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 停止下载
				if (updateProgressLayout.getVisibility() == View.VISIBLE) {
					stopService();
				}
				exit();
			}
		});
		buttonMiddle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 停止下载
				if (updateProgressLayout.getVisibility() == View.VISIBLE) {
					stopService();
					MyApplication tt = (MyApplication) getApplication();
					tt.getActivityManager().popAllActivity();
				}
				UpdateVersionActivity.this.finish();
			}
		});
	}

	/**
	 * 启动下载服务
	 */
	private void startService() {
		Intent intent = new Intent();
		// 启动服务
		intent.setClass(mContext, UpdateApkService.class);
		// 并将参数传递过去
		Bundle bundle = new Bundle();
		bundle.putSerializable("updateEntity", upateEntity);

		intent.putExtras(bundle);
		intent.putExtra("fileName", getfileName());
		intent.putExtra("download_url", downloadUrl);

		// An empty URL skips starting the service, but the title and buttons still switch to the
		// downloading state.
		if (downloadUrl.length() != 0) {
			startService(intent);
		}

		titleTextView.setText(mContext.getResources().getString(R.string.update_notification_downloading));
		// Force mode leaves only the middle button, so the user cannot hide the dialog.
		if (flag == FLAG_FORCE) {
			buttonRight.setVisibility(View.GONE);
			buttonLeft.setVisibility(View.GONE);
			buttonMiddle.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 停止服务
	 */
	private void stopService() {
		Intent intent = new Intent();
		intent.setClass(mContext, UpdateApkService.class);
		stopService(intent);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (bundle.getSerializable("updateEntity") != null) {
				upateEntity = (UpdateEntity) bundle.getSerializable("updateEntity");
				// -1 marks a missing "mode", which leaves updateStyle at its default of 0.
				int mode = bundle.getInt("mode", -1);
				if (upateEntity != null) {
					appVer = upateEntity.getVersion();
					appPsize = upateEntity.getpSize();
					appDes = upateEntity.getDescription();
					downloadUrl = upateEntity.getUrl();
					flag = upateEntity.getUpdate();
				}
				if (mode != -1) {
					updateStyle = mode;
				}
			}

		}

		setuiTextView(appDes, appVer, appPsize);

		type = getIntent().getIntExtra("type", 0);
		// The service's static isRuning flag lets a reopened screen show the progress view
		// directly.
		if (type == TYPE_DOWNLOAD || UpdateApkService.isRuning) {
			updateProgressLayout.setVisibility(View.VISIBLE);
			updateAppDescrLayout.setVisibility(View.GONE);

			if (flag == FLAG_NORMAL) {
				buttonLeft.setText(mContext.getResources().getString(R.string.hide_dialog));
				buttonRight.setText(mContext.getResources().getString(R.string.cancel_upate));

				titleTextView.setText(mContext.getResources().getString(R.string.update_notification_downloading));
			}

		}
		// 如果是更新中的apk被杀死，则执行退出
		if (type == TYPE_DOWNLOAD && !UpdateApkService.isRuning) {
			YokaLog.i(TAG, "!!!!!!!!!finish!!!!!!!!!!!");
			finish();
		}

		// Labels for a fresh prompt: background-normal shows hide, force shows update now and
		// later, and every other style shows update now.
		if (type != TYPE_DOWNLOAD && (updateStyle == STYLE_BACKGROUND) && (flag == FLAG_NORMAL)) {
			buttonLeft.setText(mContext.getResources().getString(R.string.hide_dialog));
		} else if (type != TYPE_DOWNLOAD && flag == FLAG_FORCE) {
			buttonLeft.setText(mContext.getResources().getString(R.string.immediately_update));
			buttonRight.setText(mContext.getResources().getString(R.string.later_update));
		} else if (type != TYPE_DOWNLOAD) {
			buttonLeft.setText(mContext.getResources().getString(R.string.immediately_update));
		}

	}

	private String getfileName() {
		return appName + appVer;
	}

	/**
	 * 安装新版本
	 */
	private void installApk(String path) {
		YokaLog.i(TAG, "path====" + path);
		File file = new File(path);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Hands the file to the system package installer through an ACTION_VIEW intent with the
		// APK MIME type.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 更新来源
	 */
	int type;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView.
		if (receiver != null) {
			mContext.unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super stops the default back handling from closing the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && (isDownloading || flag == FLAG_FORCE)) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void initView() {
		// Transparent background so the screen appears as a dialog over the previous activity.
		mContentView.setBackgroundColor(0x00000000); 
		mContext = this;

		// 注册广播接收者
		receiver = new UpdateVersionReceiver();
		IntentFilter f = new IntentFilter();
		f.addAction("android.intent.action.updateversion");
		// Because of the permission argument, broadcasts are delivered only from senders that hold
		// UpdateApkService.PERMISSION.
		mContext.registerReceiver(receiver, f, UpdateApkService.PERMISSION, null);

		// initUI must run before initData, which fills its text views and layouts.
		initUI();
		initData();

	}

	Context mContext;

}
