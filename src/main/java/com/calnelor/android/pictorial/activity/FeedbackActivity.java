/*
 * Shows a feedback form with a content field, an optional contact field, and a submit button taken
 * from the title bar. On submit, it checks the connection and that the content is not blank, then
 * shows a progress dialog and starts `FeedbackTask`. `FeedbackTask` URL-encodes both fields into
 * the shared `parameters` map and posts them through `Network` with "12". A JSON reply whose
 * State.Code is 0 counts as success: the keyboard is hidden and the screen closes 350 ms later.
 * Every other reply shows a failure toast. A text watcher on the content shows how many characters
 * are left.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.network.Network;
import com.calnelor.android.pictorial.util.AsyncTask;
import com.calnelor.android.pictorial.util.DialogUtil;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.StringUtils;
import com.calnelor.android.pictorial.util.YokaLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener,TextWatcher {
    private Context context ;
    private static final String TAG="FeedbackActivity" ;
    /**
     * The limit only drives the counter text and the toast; the shown code does not stop input
     * past it.
     */
    private static final int CONTENT_MAX_LENGTH=500;//默认最大支持500字符长度

    /**
     * Keys under which the encoded contact and content are posted.
     */
    private static final String ACONTACT="acontact" ;
    private static final String ACONTENTS="acontents" ;

	private EditText feedback_content ;
	private EditText feedback_contact_content ;
	private Button feedback_submit_button;
	private HashMap<String, String> parameters ;
	private LinearLayout mainLayout ;

	private String content ;
	private String contactContent ;
	
	private Toast toast;
    /**
     * Latest text from `onTextChanged`, read by `afterTextChanged`.
     */
    private CharSequence temp ;// 监听前的文本

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_feedback_activity);
	}
	
	@Override
	public void initView() {
		// `initView` sets up `context` and the parameter map before `initializeView` uses them.
		context=this ;

		parameters=new HashMap<String, String>();

		initializeView();
	}

	public void initializeView() {
		mainLayout=(LinearLayout) findViewById(R.id.feedback_main_layout) ;
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		feedback_contact_content = (EditText) findViewById(R.id.feedback_contact_content);

		//初始化标题view
		feedback_submit_button = (Button) mTitleView.findViewById(R.id.fav_right_editer);
		// The title bar's right button is reused as the submit button.
		feedback_submit_button.setVisibility(View.VISIBLE); 

		View back=mTitleView.findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
				// 得到InputMethodManager的实例 
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0); 
				// Closing waits 350 ms after hiding the keyboard.
				mHandler.postDelayed(new Runnable() {
					public void run() { 
						finish(); 
					} 
				}, 350); 
			}
		});
		
		setBackgroundResource(feedback_submit_button,
				R.drawable.complete);
		feedback_submit_button.setOnClickListener(this);

		feedback_content.addTextChangedListener(this);
		
		feedback_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
			
		});
		feedback_contact_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
			
		});
		
		/**
		 * 触摸其他区域隐藏键盘
		 */
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
				// 得到InputMethodManager的实例 
				imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0); 
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus goes to `mContentView` on every window focus change, whether focus was gained or
		// lost.
		mContentView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fav_right_editer://提交按钮
			content=feedback_content.getText().toString() ;
			contactContent=feedback_contact_content.getText().toString() ;
			//联系方式不是必填
			if(StringUtils.isBlank(contactContent)){
				contactContent="";
			}
			// Connectivity is checked before content, so when offline with empty content the
			// network message shows.
			if (!NetworkUtil.isConnected(context)) {
				ShowTools.toast(R.string.network_is_ungelivable) ;
				return;
			}
			if(StringUtils.isBlank(content)){
				ShowTools.toast(R.string.content_can_not_be_empty);
				return ;
			}
			DialogUtil.showProgressDialog(mActivity) ;
			//执行异步任务，发送反馈信息
			new FeedbackTask().execute() ;
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送反馈信息任务
	 */
	private class FeedbackTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void ... params) {
			//进行编码
			try {
				// The map is a field, so each submit overwrites the same two keys.
				parameters.put(ACONTACT, URLEncoder.encode(contactContent,"UTF-8"));
				parameters.put(ACONTENTS, URLEncoder.encode(content,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				YokaLog.d(TAG,"编码反馈信息内容时抛异常");
			}
			// 访问网络
			String responseStr = Network.getInstance().requestByPostMethod(mMyAppContext, parameters, "12");
			YokaLog.d(TAG, "发送反馈信息返回------>" + responseStr);
			// A blank response is turned into null so that `onPostExecute` treats it as a failure.
			if(StringUtils.isBlank(responseStr))
				responseStr=null;
			return responseStr;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			DialogUtil.dismissDialog() ;
			if(result==null){
				ShowTools.toast(R.string.send_failed) ;
			}else{
				try {
					// Expects {"State":{"Code":...}}; a missing key or an unparsable reply throws
					// `JSONException` and shows the failure toast.
					int code=new JSONObject(result).getJSONObject("State").getInt("Code") ;
					if(code==0){
						ShowTools.toast(R.string.send_success) ;
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
						// 得到InputMethodManager的实例 
						imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0); 
						mHandler.postDelayed(new Runnable() {
							public void run() { 
								finish(); 
							} 
						}, 350); 
					}else{
						ShowTools.toast(getString(R.string.send_failed)) ;
					}
				} catch (JSONException e) {
					ShowTools.toast(R.string.send_failed) ;
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		temp = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For example, 480 characters shows "剩余20字". 510 characters shows 0 and toasts.
		int number = CONTENT_MAX_LENGTH - temp.length();
		TextView tv = (TextView) findViewById(R.id.feedback_num);
		tv.setText("剩余" + (number < 0 ? 0 : number) + "字");
		// The toast repeats on every edit while the length is at or above 500.
		if (temp.length() >= CONTENT_MAX_LENGTH) {
			ShowTools.toast("内容已满");
		}

	}

}
