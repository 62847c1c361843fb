/*
 * Shows an entrance ad passed in the "entranceAd" intent extra. The image is read from a local
 * file under Directory.ENTRANCE_AD, named after the last path segment of the ad's photo URL, and
 * cut to the screen size. All setup runs in initView, which BaseActivity.setContentView calls. A
 * show event goes to the tracers, and a delayed CLOSE message, timed from preferences, leads to
 * exit, which opens PictorialDetailActivity. A tap instead reports a click, opens a target chosen
 * by ptype and finishes. When the intent, ad or local image is missing, exit runs at once.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.DeviceInfo;
import com.calnelor.android.pictorial.bean.EntranceAd;
import com.calnelor.android.pictorial.bean.EntranceAdTracerParam;
import com.calnelor.android.pictorial.constant.Directory;
import com.calnelor.android.pictorial.util.AdPicCutter;
import com.calnelor.android.pictorial.util.BitmapUtil;
import com.calnelor.android.pictorial.util.DeviceInfoUtil;
import com.calnelor.android.pictorial.util.EntranceAdTracer;
import com.calnelor.android.pictorial.util.EntranceAdYokaTracer;
import com.calnelor.android.pictorial.util.YokaLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 入口处广告页展示
 * */
public class EntranceAdActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback {
	
	private static final String TAG = "EntranceAdActivity";
	private EntranceAd entranceAd;
	private ImageView imageView;
	private Context context;
	private Bitmap adBitmap;
	private SharedPreferences sp;
	private String showTime;
	/**
	 * Set by a tap, so a CLOSE message that fires afterwards only finishes and does not open the
	 * detail page a second time.
	 */
	private boolean closeOrNot;
	private Handler handler;
	/**
	 * Message id for the timed close.
	 */
	private static final int CLOSE = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Through BaseActivity this calls initView, which runs instantiate.
		setContentView(R.layout.layout_entrance_ad);
	}
	
	/**
	 * 实例化各种变量
	 */
	private void instantiate() {
		context = this;
		handler = new Handler(this);
		sp = getSharedPreferences("YokaSP", Context.MODE_PRIVATE);
		// Delay in milliseconds, stored as a string with "3000" as default; it is parsed with
		// Long.valueOf when the close message is scheduled.
		showTime = sp.getString("entrance_ad_show_time", "3000");
		Intent intent = getIntent();
		if (intent != null) {
			entranceAd = (EntranceAd) intent.getSerializableExtra("entranceAd");
			if (entranceAd != null) {
				imageView = (ImageView) findViewById(R.id.entrance_ad_bg);
				// 加载图片展示本地图片
				String phourl = entranceAd.getPhourl();
				// Example: a photo URL ending in "/b.jpg" maps to Directory.ENTRANCE_AD + "b.jpg".
				String localFilePath = Directory.ENTRANCE_AD+phourl.substring(phourl.lastIndexOf("/")+1, phourl.length());
				Bitmap bitmap = BitmapUtil.loadLocalBitmap(context, localFilePath);
				// Without the local file no ad is shown, and exit goes on to the detail page.
				if (bitmap != null) {
					// 按屏幕分辨率适配图片
					DeviceInfo deviceInfo = DeviceInfoUtil.getDeviceInfo(context);
					adBitmap = AdPicCutter.getAdPic4bm(bitmap, deviceInfo.getScreenWidth(), deviceInfo.getScreenHeight());
					imageView.setImageBitmap(adBitmap);
					// 请求广告展示地址
					String showUrl = entranceAd.getAdurl().getShowUrl();
					// The first tracer runs only for a non-blank show URL; the second always
					// records code 7 with the ad id, passing an empty string when there is no URL.
					if (StringUtils.isNotBlank(showUrl)) {
						new EntranceAdTracer(context).execute(showUrl);
						YokaLog.d(TAG, "请求ID为--->" + entranceAd.getId() + "<---的showurl--->" + showUrl);
						new EntranceAdYokaTracer(context).execute(new EntranceAdTracerParam(Integer.parseInt(entranceAd.getId()), showUrl, 7));
					} else {
						new EntranceAdYokaTracer(context).execute(new EntranceAdTracerParam(Integer.parseInt(entranceAd.getId()), "", 7));
					}
					// 设置点击事件监听器
					String linkUrl = entranceAd.getLinkurl();
					int ptype = Integer.parseInt(entranceAd.getPtype());
					// ptype 2 never gets a click listener; other types get one only when the link
					// URL is not blank.
					switch (ptype) {
						case 2:
							// ptype为2
							break;
						default:
							if (StringUtils.isNotBlank(linkUrl)) {
								imageView.setOnClickListener(this);
							}
							break;
					}
					// 发消息延时关闭广告页
					handler.sendEmptyMessageDelayed(CLOSE, Long.valueOf(showTime));
				} else {
					YokaLog.d(TAG, "本地没有入口广告的图片");
					exit();
				}
			} else {
				exit();
			}
		} else {
			exit();
		}
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Set before anything else, so a timed close arriving before this activity is destroyed
		// only finishes it.
		closeOrNot = true;
		Intent intent = null;
		String linkurl = entranceAd.getLinkurl();
		// ptype 1 opens the in-app web view with the "url" extra, 3 names the stock browser
		// component explicitly, and any other value opens the detail page.
		switch ( Integer.parseInt(entranceAd.getPtype())) {
		case 1:
			// 跳转到广告页打开链接网页
			intent = new Intent(this, EntranceAdWebViewActivity.class);
			intent.putExtra("url", entranceAd.getLinkurl());
			break;
		case 3:
			// 跳转到系统浏览器打开链接网页
			intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(linkurl));
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			break;
		default:
			// Other types open the latest issue, as when the ad times out.
			intent = new Intent(this, PictorialDetailActivity.class);
			break;
		}
		String clickUrl = entranceAd.getAdurl().getClickUrl();
		// Mirrors the show report, using code 8 for the click.
		if(StringUtils.isNotBlank(clickUrl)){
			new EntranceAdTracer(context).execute(clickUrl);
			YokaLog.d(TAG, "请求ID为--->"+entranceAd.getId()+"<---的clickurl--->"+clickUrl);
			new EntranceAdYokaTracer(context).execute(new EntranceAdTracerParam(Integer.parseInt(entranceAd.getId()), clickUrl, 8));
		}else{
			new EntranceAdYokaTracer(context).execute(new EntranceAdTracerParam(Integer.parseInt(entranceAd.getId()), "", 8));
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 响应消息，退出广告展示页
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == CLOSE) {
			exit();
		}
		return false;
	}
	
	/***
	 * 不响应返回键事件
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing, so the page ends only by timeout, a tap or missing data.
		YokaLog.d(TAG, "广告页面点击返回键");
	}
	
	/**
	 * 退出广告页展示，进入详情页或者结束页面
	 */
	private void exit() {
		// After a tap only finish is needed; otherwise the detail page is opened first.
		if (closeOrNot) {
			finish();
		} else {
			Intent intent = new Intent(this, PictorialDetailActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 销毁 handler  回收位图
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		YokaLog.d(TAG, "销毁广告展示页");
		// A pending CLOSE is removed so that a destroyed page cannot later open the detail page.
		if(handler.hasMessages(CLOSE)){
			handler.removeMessages(CLOSE);
			handler = null;
		}else{
			handler = null;
		}
		if (adBitmap != null && !adBitmap.isRecycled()) {
			// The ImageView is cleared first so it never draws the recycled bitmap.
			imageView.setImageBitmap(null);
			adBitmap.recycle();
			YokaLog.d(TAG, "回收广告图片");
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

	/**
	 * All setup happens here rather than in onCreate, because views can be found only after the
	 * content layout is attached.
	 */
	@Override
	public void initView() {
		instantiate();
	}
}
