package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.ViewHolder;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.data.YokaParser;
import com.calnelor.android.pictorial.network.Network;
import com.calnelor.android.pictorial.util.AsyncTask;
import com.calnelor.android.pictorial.util.BitmapUtil2;
import com.calnelor.android.pictorial.util.CheckUpdateUtil;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.PushCallbackTracer;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.StringUtil;
import com.calnelor.android.pictorial.util.UIUtil;
import com.calnelor.android.pictorial.util.WeixinUtil;
import com.calnelor.android.pictorial.util.YokaLog;
import com.calnelor.android.pulltorefresh.AmazingAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictorialDetailActivity extends BaseActivity implements View.OnClickListener{
	private PullToRefreshListView mPullRefreshListView;
	private PullToRefreshBase.OnRefreshListener<ListView> mRefreshListener;
	private SectionComposerAdapter mAdapter;
	private ListView mRefreshListView;
	private View header;
	private TextView empty_view;
	private ImageView focusView;
	private String focusurl;
	private int currentChannel;
	private boolean isExit;

	int id; 
	
	public JSONObject feed;   //时装 列表中顶部 
	int latest_id; //最新ID 
	
	List<Integer> drawables;  // 与4个color对应
	
	private List<Integer> colors;
	
	private AsyncTask<Void, JSONObject, List<Pair<Integer, JSONArray>>> task;
	private int[] wh=DisplayUtil.wh;
	 
	private String pushId=null;
	 
	public boolean isfirstUi=true;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pictorialdetail);
		// The empty listener makes the loading layout consume clicks, so views under it do not
		// receive them.
		findViewById(R.id.loading_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			currentChannel = intent.getIntExtra("channelID", -1);
			pushId = intent.getStringExtra("push_id");
			// A push id means the screen was opened from a push. It is traced, and an update check
			// runs, as in initView.
			if(pushId != null){
				PushCallbackTracer tracer = new PushCallbackTracer(this);
				tracer.tracePush(pushId);
				CheckUpdateUtil updateUtil = new CheckUpdateUtil(this);
				updateUtil.automaticCheckUpdate();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isfirstUi){  // 是主页面
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// A second back press within 2500 ms clears the image task queue and closes all
				// activities. The first press only sets the flag and shows a toast. The timer
				// resets the flag on its own thread.
				if(isExit){
					// 移除所有任务队列
					com.example.android.bitmapfun.util.AsyncTask.clearQueue();
					mMyAppContext.getActivityManager().popAllActivity();
					return super.onKeyDown(keyCode, event);
				}else{
					isExit=true;
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							isExit=false;
							timer.cancel();
						}
					}, 2500);
					ShowTools.toast("再按一次退出时尚画报");
				} 
				return true;
			case KeyEvent.KEYCODE_MENU:
				UIUtil.startActivity(mActivity, new Intent(mActivity,SettingActivity.class));
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void startActivity(JSONObject json) {
		Intent i = new Intent(this, PictorialArticleActivity.class);
        // feed must already be set by a load before an item can be opened.
        i.putExtra("phase", feed.optString("phase"));
        i.putExtra("jsonobject", json.toString());
        UIUtil.startActivity(mActivity, i); 
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_view:
			mPullRefreshListView.setRefreshing(false);
			mRefreshListener.onRefresh(mPullRefreshListView);
			break;
		default:
			View tag_txt=v.findViewById(R.id.txt_1);
			if(tag_txt!=null&&tag_txt.getTag()!=null){
				int position=(Integer)tag_txt.getTag();
				// Jumps to the first item of the tapped category, the section with its icon. The +2
				// skips the rows placed before adapter items, including the header added in initView.
				int section = Arrays.asList(mAdapter.getSections()).indexOf(drawables.get(position));
				mPullRefreshListView.getRefreshableView().setSelection(mAdapter.getPositionForSection(section)+2);
			}else{
				startActivity((JSONObject)v.getTag());  // 文章列表点击事件
			}
			break;
		}
	}
 
	@Override
	public void initView() {
		 
		initBottomBar();
		Intent intent=getIntent();
		id=intent.getIntExtra("id", 0);
		// A positive id opens a given issue: the first bottom button goes back and double-back
		// exit is off. Otherwise this is the top-level screen, with settings and history buttons.
		if(id>0){
			ImageView img1=(ImageView)mBottomLayout1.findViewById(R.id.img_1);
			setImageResource(img1, R.drawable.back);
			mBottomLayout1.setOnClickListener(getBackButtonClickListener());
			isfirstUi=false;
			mBottomLayout3.setVisibility(View.GONE);
		}else{
			ImageView img3=(ImageView)mBottomLayout3.findViewById(R.id.img_3);
			setImageResource(img3, R.drawable.icon_setting);
			mBottomLayout3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtil.startActivity(mActivity, new Intent(mActivity,SettingActivity.class));
				}
			});
			mBottomLayout2.setVisibility(View.INVISIBLE);
			ImageView img1=(ImageView)mBottomLayout1.findViewById(R.id.img_1);
			setImageResource(img1, R.drawable.icon_history);
			mBottomLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!prevetRepeatClick()) 
					UIUtil.startActivity(mActivity,new Intent(mActivity, MainActivity.class).putExtra("latest_id", latest_id));
				}
			});
			CheckUpdateUtil updateUtil = new CheckUpdateUtil(mActivity);
			updateUtil.automaticCheckUpdate();
			currentChannel = intent.getIntExtra("channelID", -1);
			pushId = intent.getStringExtra("push_id");
			if(pushId != null){
				PushCallbackTracer tracer = new PushCallbackTracer(this);
				tracer.tracePush(pushId);
			}
		}
		setTitleBarVisialbe(View.GONE);
		
		// 4个color GET
		Resources rs=getResources();
		int zise=rs.getColor(R.color.zise1);
		int pink=rs.getColor(R.color.pink1);
		int green=rs.getColor(R.color.green1);
		int blue=rs.getColor(R.color.blue1);
		// The order is fashion, beauty, star, men. It must match drawables, the tag arrays in
		// doInBackground and bgs in onPostExecute.
		colors=Arrays.asList(zise, pink, green,blue);
		drawables=Arrays.asList(R.drawable.icon_fashion,R.drawable.icon_beauty,R.drawable.icon_star,R.drawable.icon_men);
		 
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(mRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				task=new GetDataTask().setForceRefresh(true).execute();
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(mBottomView.getVisibility()==View.GONE){
					viewInAnimation(mBottomView);
				}
			}
		});
		mRefreshListView = mPullRefreshListView.getRefreshableView();
		mRefreshListView.setOnScrollListener(this);
		mRefreshListView.setHeaderDividersEnabled(false);
		header = View.inflate(this, R.layout.pictorialdetail_list_header, null);
		ImageView weather_img=(ImageView)header.findViewById(R.id.weather_img);
		weather_img.setImageResource(StringUtil.getWeatherImgFromType(0));
		adapterUI(weather_img);
		mRefreshListView.addHeaderView(header);
		View view = new View(mActivity);
		// The footer is as tall as the bottom bar, so the last item can scroll clear of it.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getBottomHeight()));
		mRefreshListView.addFooterView(view);
		empty_view = (TextView) this.findViewById(R.id.empty_view);
		mPullRefreshListView.setAdapter(mAdapter = new SectionComposerAdapter());
		mImageFetcher = new ImageFetcher(mMyAppContext, Integer.MAX_VALUE,Integer.MAX_VALUE);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mPullRefreshListView.setVisibility(View.GONE);
		 mHandler.postDelayed(new Runnable() {
			public void run() {  
				  task=new GetDataTask().setForceRefresh(false).execute();
			}
		}, id==0?550:0);
	}
	private class GetDataTask extends AsyncTask<Void, JSONObject, List<Pair<Integer, JSONArray>>> {  

		public boolean isForceRefresh;
		public JSONObject focus;
		public JSONArray recommends;
		public YokaParser parser;
		Network nw=null;
		Map<String, String> map;
		@Override
		public void cancel(){
			super.cancel();
			// Also ends the pull-to-refresh animation, which onPostExecute would otherwise do.
			mPullRefreshListView.onRefreshComplete();
		}
		public GetDataTask setForceRefresh(boolean isForceRefresh) {
			this.isForceRefresh = isForceRefresh;
			// mAdapter中没有数据时才显示正在加载
			if (mAdapter.getCount() == 0) {
				findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
				empty_view.setVisibility(View.GONE);
				empty_view.setOnClickListener(PictorialDetailActivity.this);
				mPullRefreshListView.setVisibility(View.GONE);
			}
			return this;
		}

		@Override
		protected List<Pair<Integer, JSONArray>> doInBackground(Void... params) {
			nw =Network.getInstance();
			nw.isNeedCache=true;
			nw.isForceRefresh=isForceRefresh;
			map=new HashMap<String, String>();
			map.put("id",id+"");
			String json=nw.requestByPostMethod(mMyAppContext, map, "2021");
			parser= YokaParser.getInstance(json);
			// Code 0 is success. Otherwise null is returned, and onPostExecute checks parser.code
			// again.
			if(parser.code==0){
				JSONObject data=parser.parseGetPictorialDetail();
				JSONObject comment=data.optJSONObject("comment");
				List<Pair<Integer, JSONArray>> list=new ArrayList<Pair<Integer,JSONArray>>();
				JSONArray[] contents={comment.optJSONArray("fashion"), // 四个tag型
						comment.optJSONArray("beauty"),
						comment.optJSONArray("star"), 
						comment.optJSONArray("men")};
				for (int i = 0; i < contents.length; i++) {
					// Categories with no array are skipped, so section indices follow only the
					// categories that are present. The icon is still picked by the original index.
					if(contents[i]!=null){ 
						list.add(new Pair<Integer, JSONArray>(drawables.get(i),contents[i]));
					}
					// createPreviewContent returns at once on null.
					createPreviewContent(contents[i]);
				}  
				recommends=data.optJSONArray("recommends");
				createPreviewContent(recommends);
				focus=data.optJSONObject("focus");
				feed=data.optJSONObject("feed");
				return list;
			}
			return null;
		}
		
		/**
		 * Stores the item's text, stripped of line breaks and whitespace, under "previewContent",
		 * which list rows show.
		 */
		public void createPreviewContent(JSONArray array) {
			if(array==null){
				return;
			}
			try {
				for (int i = 0; i < array.length(); i++) {
					JSONObject item=array.optJSONObject(i);
					String content=WeixinUtil.getContentAndUrl(item, 90, false)[0];
					content =StringUtils.replaceEach(content, new String[]{"\r","\n"}, new String[]{"",""});
					content=StringUtils.deleteWhitespace(content);
					item.put("previewContent", content);
				}
			} catch (JSONException e) {
				YokaLog.e(e);
			}
		}

		@Override
		protected void onPostExecute(List<Pair<Integer, JSONArray>> r) {
			if (!this.isCancelled()) {
				findViewById(R.id.loading_layout).setVisibility(View.GONE);
				if (parser.code == 0) {
					adapterUI(header.findViewById(R.id.baotou_1));
					Date date=null;
					String time=null;
					if(feed!=null){
						View l_layout_3=header.findViewById(R.id.l_layout_3);
						adapterUI(l_layout_3);
						TextView t1=(TextView)l_layout_3.findViewById(R.id.txt_1);
						TextView t2=(TextView)l_layout_3.findViewById(R.id.txt_2);
						TextView t3=(TextView)l_layout_3.findViewById(R.id.txt_3);
						TextView t4=(TextView)l_layout_3.findViewById(R.id.txt_4);
						time=feed.optString("time");
						YokaLog.p("time");
						date=com.calnelor.android.pictorial.util.DateUtils.parseStringByFormat("yyyy年MM月dd日E", time);
						t1.setText("MOBILE.PICTORIAL.EXAMPLE 时装·美容·明星·男人");
						t2.setText("一报四册");
						int price=feed.optInt("price");
						t3.setText("第"+feed.optString("phase")+"期"+" · "+"定价￥"+price);
						int current_id=feed.optInt("ID");
						// Only for the latest issue. The request was sent with id 0, so the same
						// response is also cached under the key built with its real ID, letting a
						// later request for that ID reuse it. The map from doInBackground is
						// reused to build the key.
						if(id==0){
							latest_id=current_id;
							map.put("id",latest_id+"");
							String key=Network.getMd5KeyPub(Url.REQUEST_URL, map, "2021");
							Network.saveCache(key, parser.json.toString());
						}
						// Records that this ID has been loaded.
						getSharedPreferences("YokaSP_Flag", Context.MODE_PRIVATE).edit().putBoolean("url_2021"+(current_id), true).commit();
						if(price>0){
							t4.setText("欢迎订阅");
						}else{
							t4.setText("免费订阅");
						}
					}
					if(focus!=null){
						View focuslayout=header.findViewById(R.id.l_layout_2);
			            TextView txt=(TextView)focuslayout.findViewById(R.id.txt_1);
			            ImageView imgv=(ImageView)focuslayout.findViewById(R.id.focus_id);
		            	// Height follows the screen width at a fixed ratio; a wh[0] of 1080 gives
		            	// a height of 612.
		            	int vh=(int)((wh[0])/1.7647059f);
			            FrameLayout.LayoutParams mImageViewLayoutParams = (FrameLayout.LayoutParams)imgv.getLayoutParams();
			            mImageViewLayoutParams.width=wh[0];
			            mImageViewLayoutParams.height=vh;
			            focuslayout.findViewById(R.id.focus_bg).setLayoutParams(mImageViewLayoutParams);
			            focusurl=Url.getComressUrl(focus.optString("focusimg"), wh[0]);
			            focusView=imgv;
			            loadFocusImage();
			            txt.setText(focus.optString("title"));
						adapterUI(txt);
						txt.setGravity(Gravity.CENTER);
						((View)txt.getParent()).setTag(focus);
						((View)txt.getParent()).setOnClickListener(PictorialDetailActivity.this);
					}
					if(recommends!=null){
						int bgs[][]={{R.drawable.fashion_font1,R.drawable.fashion_icon1},
								{R.drawable.beauty_font1,R.drawable.beauty_icon1},
								{R.drawable.star_font1,R.drawable.star_icon1},
								{R.drawable.men_font1,R.drawable.men_icon1}};
						int ids[]={R.id.p_layout1,R.id.p_layout2,R.id.p_layout3,R.id.p_layout4,R.id.p_layout5};
						final View convertView5 = findViewById(ids[4]);
						int day_layout_h=0;
						if(date!=null){
							ImageView day=(ImageView)convertView5.findViewById(R.id.day);
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(date);
							day.setImageDrawable(new BitmapDrawable(getResources(),createDayBitmap(calendar.get(Calendar.DATE)+"")));
							day_layout_h=adapterUI(day);
							
							TextView month=(TextView)convertView5.findViewById(R.id.month);
							// Calendar months start at 0.
							month.setText((calendar.get(Calendar.MONTH)+1)+"月");
							
							TextView week=(TextView)convertView5.findViewById(R.id.week);
							// The last three characters are taken as the weekday, which comes from
							// the E field of the format used to parse time above.
							week.setText(time.substring(time.length()-3));
						}
						// Fills the four tiles; a tile without an object in recommends is hidden.
						for (int i = 0; i < 4; i++) {
							View convertView = findViewById(ids[i]);
							// Every tile takes the day image's height; this stays 0 when the date
							// could not be parsed.
							convertView.getLayoutParams().height=day_layout_h;
							JSONObject item=recommends.optJSONObject(i);
							convertView.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
							if (item == null) {
								continue;
							}
			    			convertView.setOnClickListener(PictorialDetailActivity.this);
			    			convertView.setTag(item);
			        		TextView txt_1=(TextView)convertView.findViewById(R.id.txt_1);
			        		ImageView img_1=(ImageView)convertView.findViewById(R.id.img_1);
			        		ImageView img_2=(ImageView)convertView.findViewById(R.id.img_2);
			        		txt_1.setText(item.optString("title"));
			        		// type must be non-empty, since charAt(0) throws on an empty string.
			        		char type=item.optString("type").charAt(0);
			        		// Maps the first letter of type to a category index: 'A' gives 0, 'B'
			        		// 1, 'C' 2, 'D' 3. The index selects from bgs and colors, which hold
			        		// four entries each, so type must start with one of those letters. It
			        		// is also stored as the tile's tag, whose icon onClick looks up
			        		// among the sections.
			        		int p=Math.abs(65-type);
			        		img_1.setImageResource(bgs[p][0]);
			        		adapterUI(img_1);
			        		img_2.setImageResource(bgs[p][1]);
			        		int color=colors.get(p);
			        		txt_1.setTag(p);
			        		convertView.setBackgroundColor(color);
						}
						
						new AsyncTask<Void, Void, JSONArray>(){
							public Network nw;
							public YokaParser parser;
							@Override
							protected JSONArray doInBackground(Void[] params) {
								JSONArray array=null;
								nw =Network.getInstance();
								// Follows the force-refresh setting of the task that loaded the
								// issue.
								nw.isForceRefresh=GetDataTask.this.nw.isForceRefresh;
								nw.isNeedCache=true;
								nw.createMd5(Url.REQUEST_URL+"?phase_id="+id, null, "2015");
								LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
                				// The last known GPS fix may be null; lat and lon are then left
                				// out.
                				Location location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								Map<String,String> map=new HashMap<String, String>();
								if(location!=null){
									map.put("lon", location.getLongitude()+"");
									map.put("lat", location.getLatitude()+"");
								}
								map.put("ip", NetworkUtil.getNetworkIp(mMyAppContext));
								String json=nw.requestByPostMethod(mMyAppContext, map, "2015");
								parser= YokaParser.getInstance(json);
								if(parser.code==0){
									array=parser.parseGetWeather();
								}else{
									YokaLog.p("获取天气失败");
								}
								return array;
							}
							@Override
							protected void onPostExecute(JSONArray result) {  
								if(result!=null&&result.length()>0){
									JSONObject object=result.optJSONObject(0);
									// Weather views are filled only when isopen is non-zero.
									if(object.optInt("isopen")!=0){
										String city=object.optString("city");
										YokaLog.p("我所在的城市:"+city);
										int minT=object.optInt("mintemperature");
										int maxT=object.optInt("maxtemperature");
										int weatherType=object.optInt("weatherType");
										
										((TextView)convertView5.findViewById(R.id.minT)).setText("/"+minT+"°");
										((TextView)convertView5.findViewById(R.id.maxT)).setText(maxT+"°");
										((TextView)convertView5.findViewById(R.id.weather_des)).setText(StringUtil.getWeatherDecFromType(weatherType));
										ImageView weather_img=(ImageView)convertView5.findViewById(R.id.weather_img);
										weather_img.setImageResource(StringUtil.getWeatherImgFromType(weatherType));
										adapterUI(weather_img);
									}else{
										YokaLog.p("天气平台已关闭");
										nw.clearCache();
									}
								} 
							}
						}.execute();
					}
					mAdapter.setContent(r);
					mAdapter.notifyDataSetChanged();
					mPullRefreshListView.setVisibility(View.VISIBLE);
				} else {
					// A failure is reported only on a forced refresh: as text with a retry tap
					// when the list is empty, otherwise as a toast.
					if (nw.isForceRefresh) {
						if (mAdapter.getCount() == 0) {
							String txt="，点击重试";
							empty_view.setText(StringUtils.isBlank(nw.msg)?"数据载入失败"+txt:nw.msg+txt);
							empty_view.setVisibility(View.VISIBLE);
						}else{
							ShowTools.toast(nw.msg);
						}
					}
				}
				mPullRefreshListView.onRefreshComplete();
				// When the latest issue was served from cache, this shows a refresh without
				// scrolling and runs the listener set in initView, which reloads with force
				// refresh; PullToRefresh itself calls the listener only on a pull.
				if(parser.code==0&&nw.dataiscache&&id==0){
					mPullRefreshListView.setRefreshing(false);
					mRefreshListener.onRefresh(mPullRefreshListView);
				}
				super.onPostExecute(r);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus); 
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(task!=null){
			task.cancel();
		}
	}
	class SectionComposerAdapter extends AmazingAdapter implements View.OnClickListener{
		List<Pair<Integer, JSONArray>> all=new ArrayList<Pair<Integer,JSONArray>>();
		View.OnClickListener clickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
		public void setContent(List<Pair<Integer, JSONArray>> all){
			// A null result keeps the previous content.
			if(all!=null){
				this.all=all;
			}
			DisplayUtil.dipToPixel(213);
			int dpToPixel90 = DisplayUtil.dipToPixel(90);
			
			bigWh=adapterWh(322,191);
			smallWh=new int[]{dpToPixel90,DisplayUtil.dipToPixel(52)};
		}
		int[] bigWh;
		int[] smallWh;  
		/**
		 * Total items across all sections. With no content this is 0, which setForceRefresh reads
		 * to decide whether to show the loading layout.
		 */
		@Override
		public int getCount() {
			int res = 0; 
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.length();
			}
			return res;
		}

		@Override
		public JSONObject getItem(int position) {
			int c=0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.length()) {
					try {
						int temp=position - c;
						// Writes "first" into the shared JSON object on each call: "0" for the
						// first item of its section, "" otherwise. getAmazingView reads it to pick
						// the large or small layout. Example: with section lengths 3 and 5,
						// position 4 falls in section 1 at index 1, so "first" is "".
						return all.get(i).second.optJSONObject(temp).put("first", temp==0?"0":"");
					} catch (JSONException e) {
						YokaLog.e(e);
					}
				}
				c += all.get(i).second.length();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		/**
		 * 把section填充到指定view
		 */
		@Override
		protected void bindSectionHeader(View view, int position,boolean displaySectionHeader) {
			if (displaySectionHeader) {
				View header= view.findViewById(R.id.header);
				header.setOnClickListener(clickListener);
				header.setVisibility(View.VISIBLE);
				int icon1=getSections()[getSectionForPosition(position)];
				header.setBackgroundResource(icon1); 
	    		adapterUI(header);
				view.findViewById(R.id.line).setVisibility(View.VISIBLE);
			} else { 
				// Hides the divider on the last item of a section when another section follows.
				// Past the end, getSectionForPosition returns -1 and the divider stays.
				int icon1 = getSectionForPosition(position);
				int icon2= getSectionForPosition(position + 1);
				if (icon2 != -1&&icon1 != icon2) { 
					view.findViewById(R.id.line).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.line).setVisibility(View.VISIBLE);
				}
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			// The first row reloads the focus image.
			if(position==0){ // 表示是第一项，去加载滚屏图片 高清 要从新请求一次
				 loadFocusImage();
			}
			ViewHolder viewHolder;
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.item_composer, null);
		    	viewHolder=new ViewHolder();
	    		viewHolder.txt_1=(TextView)convertView.findViewById(R.id.txt_1);
	    		viewHolder.txt_2=(TextView)convertView.findViewById(R.id.txt_2);
	    		viewHolder.txt_3=(TextView)convertView.findViewById(R.id.txt_3);
	    		viewHolder.img_1=(ImageView)convertView.findViewById(R.id.img_1);
	    		viewHolder.img_2=(ImageView)convertView.findViewById(R.id.img_2);
	    		viewHolder.txt_1.setTag(viewHolder);
		    }else{
		    	// The holder sits on txt_1's tag because the row's own tag carries the JSON item,
		    	// set below.
		    	viewHolder=(ViewHolder) convertView.findViewById(R.id.txt_1).getTag();
		    }
			JSONObject o=getItem(position);
			String title = o.optString("title");
			if(TextUtils.isEmpty(title)){
				title=" ";
			}
			String type = o.optString("first");
			RelativeLayout.LayoutParams img1L = (RelativeLayout.LayoutParams) viewHolder.img_1.getLayoutParams();
			if("".equals(type)){
				viewHolder.txt_2.setVisibility(View.GONE);
				final TextView previewView = viewHolder.txt_3;
				previewView.setVisibility(View.VISIBLE);
				viewHolder.img_2.setVisibility(View.VISIBLE);
				img1L.height=smallWh[1];
				img1L.width=smallWh[0];
				viewHolder.txt_1.setText(title);
				adapterUI(viewHolder.img_2);
				previewView.setText(o.optString("previewContent"));
			}else{
				viewHolder.txt_2.setVisibility(View.VISIBLE);
				viewHolder.txt_3.setVisibility(View.GONE);
				viewHolder.img_2.setVisibility(View.GONE);
				final TextView previewView = viewHolder.txt_2;
				previewView.setText(o.optString("previewContent"));
				// Below API 11 the preview is cut to four lines by hand after layout; newer
				// versions ellipsize at the end.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					final TextView t = previewView;
					ViewTreeObserver vto = t.getViewTreeObserver(); 
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener is removed first so the truncation runs only once; the
							// removal method was renamed in API 16.
							ViewTreeObserver obs = t.getViewTreeObserver(); 
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
								obs.removeOnGlobalLayoutListener(this);
							}else{
								obs.removeGlobalOnLayoutListener(this);
							}
							if (t.getLineCount() > 4) {
								// This is the end of the fourth line; one character is dropped to
								// make room for the ellipsis.
								int lineEndIndex = t.getLayout().getLineEnd(3);
								String text = t.getText().subSequence(0, lineEndIndex - 1) + "…";
								t.setText(text);
							}
						}
					});
				}else{
					previewView.setEllipsize(TextUtils.TruncateAt.END);
				}
				img1L.height=bigWh[1];
				img1L.width=bigWh[0]; 
				// The first item's title is cut to at most 9 characters.
				viewHolder.txt_1.setText(title.subSequence(0, title.length()>9?9:title.length()));
			}
			String url=Url.getComressUrl(o.optString("image"), img1L.width);
			mImageFetcher. loadImage(url, viewHolder.img_1);
			convertView.setTag(o);  
			convertView.setOnClickListener(this); 
			return convertView;
		}
		/**
		 * 填充分组头上面的view
		 */
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			ImageView imageView = (ImageView) header.findViewById(R.id.img_1);
			imageView.setImageResource(getSections()[getSectionForPosition(position)]);
		}

		/**
		 * 根据分组，获取分组对应所在列表中的位置
		 */
		@Override
		public int getPositionForSection(int section) {
			// Clamps section into range. With no sections it becomes -1, the loop never runs and 0
			// is returned.
			if (section < 0) {
				section = 0;
			}
			if (section >= all.size()) {
				section = all.size() - 1;
			}
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (section == i) { 
					return c;
				}
				c += all.get(i).second.length();
			}
			return 0;
		}

		/**
		 * 获取指定位置所在的分组序号
		 */
		@Override
		public int getSectionForPosition(int position) {
			int c=0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c&&position < c+all.get(i).second.length()) {
					return i;
				}
				c+=all.get(i).second.length();
			}
			return -1;
		}

		/**
		 * 获取所有的分组
		 */
		@Override
		public Integer[] getSections() {
			Integer[] res=new Integer[all.size()];
			for (int i = 0; i < all.size(); i++) {
				res[i]=all.get(i).first;
			}
			return res;
		}

		@Override
		public void onClick(View v) {
			PictorialDetailActivity.this.startActivity((JSONObject)v.getTag()); 
		}
	}
	
	 /**
	  * Builds the day-of-month image from two digit drawables named icon_day_0 to icon_day_9, with
	  * 3 px between them. A single digit is padded: "7" becomes "07", drawn as icon_day_0 then
	  * icon_day_7. The result is as wide as both digits plus 3 and as high as the second digit.
	  * Both characters must be 0-9 so that the drawables exist.
	  */
	 public Bitmap createDayBitmap(String day){
		if(day.length()==1){
			day="0"+day;
		}
		char c1 = day.charAt(0);
		char c2 = day.charAt(1);
		Context context = MyApplication.getContext();
		Resources res = context.getResources();
		String pkgname = context.getPackageName();
		int res_c1 = res.getIdentifier("icon_day_"+c1, "drawable", pkgname);
		int res_c2 = res.getIdentifier("icon_day_"+c2, "drawable", pkgname);
		
		Bitmap img_c1 = BitmapFactory.decodeResource(res, res_c1);
		int width = img_c1.getWidth();
		
		Bitmap img_c2 = BitmapFactory.decodeResource(res, res_c2);
		int width1 = img_c2.getWidth();
		int height1 = img_c2.getHeight();
		
		int space = 3;
		Bitmap merge = Bitmap.createBitmap(width+space+width1, height1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merge);
		canvas.drawBitmap(img_c1, 0, 0, null);
		
		canvas.drawBitmap(img_c2, width+space, 0, null);
		// The source bitmaps are no longer needed once they are drawn into merge.
		img_c1.recycle();
		img_c2.recycle();
		BitmapUtil2.saveImageToPath(merge, "/sdcard", "test.png");
		return merge;
	 }
	 public void loadFocusImage(){
		 mImageFetcher.loadImage(focusurl, focusView, new ImageWorker.ImageDownloadListener() {
				@Override
				public void downloadSuccess(Bitmap bitmap, ImageView imageView) {
					int h=bitmap.getHeight();
					int w=bitmap.getWidth();
					float initSacle = ((float)focusView.getHeight() / wh[0]);
					float bitmapSacle = (float)h/w;
					// A bitmap that is proportionally taller than the view is scaled to the view
					// width from the top-left corner, so its top part shows. Example: a view 612
					// high with wh[0] of 1080 gives 0.567; an 800x600 bitmap gives 0.75, so it is
					// scaled by 1080/800 = 1.35.
					if(bitmapSacle>initSacle){ // 实际图片 的比例 高一些
						float scalew=((float)wh[0])/w;
						Matrix matrix = new Matrix();
						matrix.postScale(scalew, scalew, 0, 0);
						focusView.setScaleType(ImageView.ScaleType.MATRIX);
			            focusView.setImageMatrix(matrix);
					}else{
						focusView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				}
				@Override
				public void downloadFailed() {
				}
			});
	 }
}
