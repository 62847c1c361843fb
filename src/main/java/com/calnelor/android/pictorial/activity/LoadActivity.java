/*
 * Splash screen that shows a scaled launch image and then opens either the pictorial detail page
 * or a launch ad page. Navigation runs through a Handler on the main thread. instantiate posts a
 * delayed go-to-app message. If a fetched ad is inside its time window and its image is already on
 * disk, onSuccess cancels that message and posts the ad message instead. handleMessage finishes
 * this screen before starting either page, and isFinished records that the app page was chosen so
 * a late ad result is ignored.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import ann9sdk.statistics.SDKManager;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.EntranceAd;
import com.calnelor.android.pictorial.constant.Config;
import com.calnelor.android.pictorial.constant.Directory;
import com.calnelor.android.pictorial.util.FetchEntranceAd;
import com.calnelor.android.pictorial.util.UIUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 应用程序启动类
 * 
 */
public class LoadActivity extends BaseActivity implements Handler.Callback,
		FetchEntranceAd.OnFetchAdListener {
	private static final String TAG = "LoadActivity";

	/** 显示应用程序,销毁本Activity */
	private static final int TO_YOKA_ACTIVITY = -1;

	/** 显示EntranceAdActivity */
	private static final int TO_ENTRANCE_AD_ACTIVITY = 1;

	private Context context;

	private Handler handler;

	/**
	 * Parses the ad's btime and etime strings; both must match this pattern exactly or parsing
	 * fails.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	/** 应用主页面是否已经显示 */
	private boolean isFinished;
	
	/**
	 * Ad accepted by onSuccess, kept here so handleMessage can pass it to the ad page as the
	 * "entranceAd" extra.
	 */
	private EntranceAd entranceAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 去掉Activity上面的状态栏 */
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_load_activity);
		
		SDKManager.Init(context, "YOUR_SDK_KEY");

		ImageView img = (ImageView) this.findViewById(R.id.img_1);
		BitmapDrawable bd = (BitmapDrawable) img.getDrawable();
		Bitmap bmp = bd.getBitmap();
		int h = bmp.getHeight();
		int w = bmp.getWidth();
		// Both ratios are height over width, with wh[0] used as the screen width. Example: a
		// 720x1280 screen gives 1.778 and a 640x1200 image gives 1.875, so the image is taller; it
		// is scaled by 720/640 = 1.125 from the top-left corner, filling the width with its bottom
		// 70 pixels off screen. A relatively wider image falls to CENTER_CROP instead.
		float displayRatio = (float) DisplayUtil.wh[1] / DisplayUtil.wh[0];
		float bitmapRatio = (float) h / w;
		if (bitmapRatio > displayRatio) {
			/** 根据屏幕的宽度进行缩放 */
			int screenWidth = DisplayUtil.wh[0];
			float scalew = (float) screenWidth / w;
			Matrix matrix = new Matrix();
			matrix.postScale(scalew, scalew, 0, 0);
			img.setScaleType(ImageView.ScaleType.MATRIX);
			img.setImageMatrix(matrix);
		} else {
			/** 用高度出来的图片的宽度会超出屏幕的宽度 */
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		// Error reporting to the analytics SDK is switched on only when Config.LOG_SWITCH is off.
		if(!Config.LOG_SWITCH)
			MobclickAgent.onError(context);
	}

	/**
	 * Handles both the delayed fallback message and the immediate ad message on the main thread.
	 * finish() runs before either page is started, so the splash leaves the back stack in both
	 * cases. Returning false lets the Handler fall through to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		/** 销毁LoadActivity */
		finish();

		Intent intent = null;
		switch (msg.what) {
		case TO_YOKA_ACTIVITY:
			// Once set, onSuccess ignores any ad result that arrives after this point.
			isFinished = true;
			intent = new Intent(context, PictorialDetailActivity.class);
			UIUtil.startActivity(context, intent);
			break;
		case TO_ENTRANCE_AD_ACTIVITY:
			intent = new Intent(context, EntranceAdActivity.class);
			Bundle bundle = new Bundle();
			// Reads the field set in onSuccess just before this message was sent; putSerializable
			// needs the ad object to be Serializable.
			bundle.putSerializable("entranceAd", entranceAd);
			intent.putExtras(bundle);
			UIUtil.startActivity(context, intent);
			break;
		}
		return false;
	}

	/**
	 * Returning false without calling super skips the Activity's default key handling, so keys
	 * such as back do not leave the splash screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * context and handler must be set before instantiate, which posts on the handler; onSuccess
	 * and handleMessage use both as well.
	 */
	@Override
	public void initView() {
		setTitleBarVisialbe(View.GONE);

		context = this;

		handler = new Handler(this);

		instantiate();
	}

	/**
	 * 实例化
	 */
	private void instantiate() {
		// On the first launch the call126 flag is false, so no ad is fetched, the app page opens
		// after 1500 ms and the flag is stored; every later launch takes the else branch. There
		// the ad fetch runs in the background while the same 1500 ms fallback is posted, and the
		// ad is shown only if onSuccess accepts it before that message fires.
		SharedPreferences sp = getSharedPreferences("YokaSP", MODE_PRIVATE);
		/** 这个条件表示未调用过开机广告接口 */
		if (sp.getBoolean("call126", false) == false) {
			YokaLog.d(TAG, "未调用过开机广告");
			handler.sendEmptyMessageDelayed(TO_YOKA_ACTIVITY, 1500);
			sp.edit().putBoolean("call126", true).commit();
		} else {
			YokaLog.d(TAG, "调用开机广告接口");
			FetchEntranceAd entranceAd = new FetchEntranceAd(context);
			entranceAd.setOnFetchAdListener(this);
			entranceAd.execute();
			handler.sendEmptyMessageDelayed(TO_YOKA_ACTIVITY, 1500);
		}
	}

	/**
	 * Does nothing once the app page has been chosen or when the result is null.
	 */
	@Override
	public void onSuccess(EntranceAd entranceAd) {
		YokaLog.d(TAG, "!isFinished------>" + !isFinished);
		if(!isFinished) {
			YokaLog.d(TAG, "entranceAd------>" + entranceAd);
			if (entranceAd != null) {
				String btime = entranceAd.getBtime();
				String etime = entranceAd.getEtime();

				// If parsing fails, a time left at 0 makes the window check fail; for example,
				// with endTime still 0, currentTime <= endTime is false and the ad is skipped.
				long beginTime = 0, endTime = 0;
				try {
					beginTime = sdf.parse(btime).getTime();
					endTime = sdf.parse(etime).getTime();
				} catch (ParseException e) {
					YokaLog.d(TAG, "解析广告时间出错");
				}
				long currentTime = System.currentTimeMillis();

				// The local file name is the part of phourl after its last slash, so a/b/ad.jpg
				// gives ad.jpg under Directory.ENTRANCE_AD; a phourl with no slash is used whole.
				// The ad shows only if that file already exists.
				String phourl = entranceAd.getPhourl();
				String adImg = Directory.ENTRANCE_AD
						+ phourl.substring(phourl.lastIndexOf("/") + 1,
								phourl.length());
				File adImgFile = new File(adImg);
				if (currentTime >= beginTime && currentTime <= endTime
						&& adImgFile.exists()) {
					// Stored before the message is sent because handleMessage reads the field;
					// removing the pending fallback keeps the app page from also being opened.
					this.entranceAd = entranceAd;
					/** 启动开机广告展示页面 */
					handler.removeMessages(TO_YOKA_ACTIVITY);
					handler.sendEmptyMessage(TO_ENTRANCE_AD_ACTIVITY);
					YokaLog.d(TAG, "广告符合展现条件");
				} else {
					YokaLog.d(TAG, "广告不符合展现条件");
				}
			}
		}
	}

	/**
	 * A failed fetch leaves the 1500 ms fallback in place, so the app page still opens.
	 */
	@Override
	public void onFail() {
		/** do nothing */
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A recreated screen posts its own; this one's pending start must not open the page again.
		handler.removeCallbacksAndMessages(null);
	}
}
