/*
 * Builds a share screen that pre-fills editable text and a preview image from the intent's Data
 * JSON, then sends both to Sina or QQ Weibo. initView reads the extras "source", "ui", "data" and
 * "url", fills the text box and starts an ImageFetcher load into imageView. The title-bar button
 * checks the network and pulls the bitmap currently shown in imageView through checkPic, so
 * sharing only works once the load has finished. Each text change refreshes a remaining-characters
 * counter against a 140 limit.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.Data;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.ShareUtil;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.WeixinUtil;
import com.calnelor.android.pictorial.util.YokaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements TextWatcher {

	/**
	 * Right-hand title-bar button, reused here as the send button.
	 */
	private Button shareBtn;
	String url;

	ImageView imageView;
	/**
	 * 0 selects Sina Weibo and any other value selects QQ Weibo; it comes from the "source" extra,
	 * which defaults to 0.
	 */
	int sharePlatform = 0;
	String content;
	/**
	 * Used only for the counter display; the text itself is never cut to this length.
	 */
	private static final int WEIBO_MAX_LENGTH = 140;

	public int ui;
	public Data data;
	public JSONObject jsonObject;

	public EditText shareInputContent;
	private TextView mTextNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_page);
	}

	@Override
	public void initView() {
		// mImageFetcher and cacheParams are fields from the base class, set up here rather than in
		// onCreate.
		mImageFetcher = new ImageFetcher(mMyAppContext, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		shareBtn = (Button) mTitleView.findViewById(R.id.fav_right_editer);
		shareBtn.setVisibility(View.VISIBLE);
		setBackgroundResource(shareBtn, R.drawable.complete);

		Button btn = (Button) mTitleView.findViewById(R.id.back);
		btn.setOnClickListener(getBackButtonClickListener());
		setBackgroundResource(btn, R.drawable.back);
		btn.setVisibility(View.VISIBLE);

		imageView = (ImageView) findViewById(R.id.img_1);

		shareBtn.setOnClickListener(new ShareBtnOnClickListener());
		shareInputContent = (EditText) findViewById(R.id.edt_1);
		shareInputContent.addTextChangedListener(this);
		mTextNum = (TextView) findViewById(R.id.txt_2);

		Intent intent = getIntent();
		sharePlatform = intent.getIntExtra("source", 0);
		// A missing "ui" extra defaults to 1, which takes the WeChat-style branch below.
		ui = intent.getIntExtra("ui", 1);
		data = (Data) getIntent().getSerializableExtra("data");

		// A parse failure is only logged and the code carries on.
		try {
			jsonObject = new JSONObject(data.getJson());
		} catch (JSONException e) {
			YokaLog.e(e);
		}

		// In this branch WeixinUtil supplies both the inserted text (index 0) and the image URL
		// (index 1).
		if (ui == 1) {
			// 微信
			String[] content_url = WeixinUtil.getContentAndUrl(jsonObject);

			shareInputContent.setText(jsonObject.optString("title") + "  " + content_url[0] + "  "
					+ jsonObject.optString("url") + " ");

			// The target width is the screen width less 10dp on each side less 1px; e.g. 1080px
			// wide with dipToPixel(10) = 30 gives 1080 - 60 - 1 = 1019.
			url = Url.getComressUrl(content_url[1], DisplayUtil.getDeviceWidthHeight()[0] - DisplayUtil.dipToPixel(10.0F)
					* 2 - 1);

		} else {
			// 微博
			url = intent.getStringExtra("url");
			// In this branch the image URL comes straight from the "url" extra instead.
			shareInputContent.setText(jsonObject.optString("title") + "  " + jsonObject.optString("url") + " ");
		}

		// Puts the cursor after the pre-filled text.
		shareInputContent.setSelection(shareInputContent.getText().length());

		mImageFetcher.loadImage(url, imageView);
		// Tapping the content area outside the input hides the soft keyboard.
		mContentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class ShareBtnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!NetworkUtil.checkNetInUI(mActivity)) {
				return;
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// checkPic shows its own toast on failure, so a null result just skips sending.
			Bitmap bitmap = checkPic();

			if (bitmap != null) {

				String content = shareInputContent.getText().toString();
				if (sharePlatform == 0)
					ShareUtil.sendSinaWeibo(mActivity, bitmap, content);
				else
					ShareUtil.sendQQweibo(mActivity, bitmap, content);

			}
		}
	}

	/**
	 * When the image has faded in, the drawable is a TransitionDrawable and layer 1 holds the
	 * loaded bitmap. Both casts assume the drawable is a BitmapDrawable.
	 */
	public Bitmap checkPic() {
		Bitmap bitmap = null;

		if (imageView.getDrawable() != null) {
			if (imageView.getDrawable() instanceof TransitionDrawable) {
				bitmap = ((BitmapDrawable) ((TransitionDrawable) imageView.getDrawable()).getDrawable(1)).getBitmap();
			} else {
				bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
			}
			if (bitmap == null) {
				ShowTools.toast(R.string.share_no_pic);
			}
		} else {
			ShowTools.toast(R.string.share_no_pic);
		}
		return bitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void afterTextChanged(Editable message) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence message, int start, int before, int count) {
		// Counts the whole current text rather than using the change arguments, and clamps at
		// zero; e.g. 150 characters shows 0, not -10.
		String ss = shareInputContent.getText().toString();
		int length = ss.length();
		mTextNum.setText("剩余" + (WEIBO_MAX_LENGTH - length >= 0 ? WEIBO_MAX_LENGTH - length : 0) + "个字");
	}

}
