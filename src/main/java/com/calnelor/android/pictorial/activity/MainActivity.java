/*
 * Shows pictorial covers in a horizontally scrolling gallery that loads pages of JSON items from
 * the server. initView builds the views, shows the cached first page if it parses, then clicks the
 * bottom refresh button, which runs GetDataTask for page 1 with a forced refresh. Pulling from the
 * end, or the gallery's loadNext hook, fetches the following page. GetDataTask sends the adapter's
 * last item ID with each request and, back on the main thread, replaces or appends the adapter
 * content, updates page and hasNextPage, and stops the refresh animation. Clicking the centered
 * item opens its detail page, and on a few screen sizes the selected item's recommendations fill
 * four text lines.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.bean.ViewHolder;
import com.calnelor.android.pictorial.constant.Url;
import com.calnelor.android.pictorial.data.YokaParser;
import com.calnelor.android.pictorial.network.Network;
import com.calnelor.android.pictorial.util.AsyncTask;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.UIUtil;
import com.calnelor.android.pictorial.view.GalleryFlow;
import com.calnelor.android.pictorial.view.PullToRefreshGallery;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends BaseActivity implements android.view.View.OnClickListener  {

	static final int MENU_SET_MODE = 0;

	/**
	 * The four text views in l_layout_1 that show the selected item's Recommend entries.
	 */
	View[] txtLine;

	 public  TextView empty_txt;
	private GalleryFlow mGallery;
	private PullToRefreshGallery mPullRefreshGallery;
	private PullToRefreshBase.OnRefreshListener2 mRefreshListener;
	 public View empty;
	private ImageAdapter mAdapter;
	private ImageView refreshBtn;
	private Animation mAnimation_refresh;
	 public  View loading_layout;
	 /**
	  * Page counter: a pull-up requests page + 1, each appended page adds one, and a refresh
	  * resets it to 1.
	  */
	 int page = 1;
	 /**
	  * Item ID passed in by the launching Intent; when it is above 0, the gallery selects the item
	  * after it once data arrives.
	  */
	 int latest_id;
	 public  SharedPreferences sp;
	 /**
	  * Pending recommendation update, kept so that a newer selection can cancel it.
	  */
	 private Runnable onselect;



	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the per-item url_2021 flags that the adapter reads to hide img_3.
		sp = getSharedPreferences("YokaSP_Flag", Context.MODE_PRIVATE);
		setContentView(R.layout.activity_main);
	}
	
	@Override
	public void initView(){
		mContentView.setBackgroundResource(R.drawable.bg_black);
		mContentView.setPadding(0,0,0, getBottomHeight());
		
		final LinearLayout linetxtlayout = (LinearLayout) findViewById(R.id.l_layout_1);
		txtLine = new View[]{linetxtlayout.findViewById(R.id.txt_1), 
				linetxtlayout.findViewById(R.id.txt_2),
				linetxtlayout.findViewById(R.id.txt_3),
				linetxtlayout.findViewById(R.id.txt_4)};
		
		mPullRefreshGallery = (PullToRefreshGallery) findViewById(R.id.pull_refresh_gallery);
		mPullRefreshGallery.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullRefreshGallery.setOnRefreshListener(mRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
			// Called on a pull from the end and by loadNext. When there are no more pages,
			// onRefreshComplete is posted rather than called directly, so it runs after the
			// current pull-to-refresh call returns.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if (mAdapter.hasNextPage) {
					task = (GetDataTask) new GetDataTask().execute(page + 1);
				} else {
					ShowTools.toast("已无更多数据");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mPullRefreshGallery.onRefreshComplete();
						}
					});
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			}
		});

		mGallery = mPullRefreshGallery.getRefreshableView();

		mGallery.setEmptyView(empty = findViewById(android.R.id.empty));
		empty_txt = (TextView) empty.findViewById(R.id.empty_txt);
		empty_txt.setTextColor(Color.WHITE);
		((TextView)empty.findViewById(R.id.loading_txt)).setTextColor(Color.WHITE);
		((ImageView)empty.findViewById(R.id.progressbar)).setImageResource(R.drawable.ic_progress_white);

		
		loading_layout = empty.findViewById(R.id.loading_layout);

		 
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Only the currently selected (centered) item opens a page; a tap on a side item
				// starts nothing here.
				if (arg2 == mGallery.getSelectedItemPosition()) {
					JSONObject o = mAdapter.getItem(arg2);
					Intent intent = new Intent(MainActivity.this, PictorialDetailActivity.class);
					intent.putExtra("id", o.optInt("ID"));
					UIUtil.startActivity(mActivity, intent);
				}
			}
		});

		// The recommendation lines appear only on the screen sizes accepted by checkScreen; on
		// other screens no selection listener is set and the lines stay hidden.
		if (!checkScreen()) {
			linetxtlayout.setVisibility(View.GONE);
		} else {
			mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Each selection cancels the pending update and schedules a new one 250 ms
					// later, so fast scrolling updates the lines only for the item it stops on.
					// The runnable reads the selection again when it runs.
					if (onselect != null) {
						mHandler.removeCallbacks(onselect);
					}
					mHandler.postDelayed(onselect = new Runnable() {
						@Override
						public void run() {
							JSONObject o = mAdapter.getItem(mGallery.getSelectedItemPosition());
							JSONArray recommendArray = o.optJSONArray("Recommend");
							// Items without a Recommend array make the lines invisible while
							// keeping their layout space.
							if (recommendArray != null) {
								linetxtlayout.setVisibility(View.VISIBLE);
								// One line is filled per entry of txtLine; a line without an
								// entry in Recommend is left empty.
								for (int i = 0; i < txtLine.length; i++) {
									JSONObject recommendObject = recommendArray.optJSONObject(i);
									((TextView) txtLine[i]).setText(recommendObject == null ? "" : recommendObject.optString("ChannelName") + " : "
											+ recommendObject.optString("Title"));
								}
							} else {
								linetxtlayout.setVisibility(View.INVISIBLE);
							}
						}
					}, 250);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
		}

		int w = getResources().getDimensionPixelSize(R.dimen.main_grid_imagewidth);
		// Cover height is derived from the dimension width by a fixed width-to-height ratio, and
		// both values are passed to the ImageFetcher.
		int h = (int) (w / 0.7514792899408284);

		// The fetcher must exist before ImageAdapter is created, because the adapter's field
		// initializers read mImageFetcher.mLoadingBitmap.
		mImageFetcher = new ImageFetcher(mMyAppContext, w, h);
		mImageFetcher.setLoadingImage(R.drawable.icon_load);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		mAdapter = new ImageAdapter(new JSONArray(), this);
		super.mAdapter = mAdapter;
		mGallery.setAdapter(mAdapter);

		// Makes the text block as wide as one gallery item.
		linetxtlayout.getLayoutParams().width = mAdapter.mImageViewLayoutParams.width;
		initBottomBar();
		
		//请求第一页，如果缓存有的话用缓存
		String jsonStr = Network.getCache(Url.REQUEST_URL, constructParams("1", 0), "2020");
		YokaParser parser = YokaParser.getInstance(jsonStr);
		latest_id = getIntent().getIntExtra("latest_id", 0);
		if (parser.code == 0) {
			JSONArray jsonArray = parser.parseCommonList();
			page++;
			mAdapter.add(jsonArray);
			mAdapter.notifyDataSetChanged();
			findViewById(R.id.loading_layout).setVisibility(View.GONE);
			
			setGallerySelection(jsonArray);
		}
		
		// Always starts a forced network refresh of page 1, so cached content is replaced when a
		// non-empty response arrives.
		mBottomLayout3.performClick();

		mGallery.loadNext = new GalleryFlow.LoadNext() {
			@Override
			public void loadNext() {
				// PullToRefresh calls the listener only on a pull, not on setRefreshing.
				mPullRefreshGallery.setRefreshing(true);
				mRefreshListener.onPullUpToRefresh(mPullRefreshGallery);
			}
		};
	}



	/**
	 * Builds "widthxheight" from DisplayUtil.wh and returns true only for an exact match with one
	 * of the four listed sizes; 720x1280 matches, but 1280x720 and 768x1280 do not.
	 */
	private boolean checkScreen() {
		String wh = DisplayUtil.wh[0] + "x" + DisplayUtil.wh[1];

		String[] whs = new String[] { "720x1280", "480x854", "540x960", "1080x1920" };
		for (String item : whs) {
			if (wh.equals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 自动滚动到指定gallery item
	 * 
	 * @param jsonArray
	 */
	public void setGallerySelection(JSONArray jsonArray) {
		// Selects the item after the one whose ID equals latest_id, or the match itself when it is
		// the last item. With 10 items, a match at index 3 selects 4 and a match at index 9
		// selects 9. Nothing happens when latest_id is 0 or no ID matches.
		if (latest_id > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.optJSONObject(i);
				int id = o.optInt("ID");
				if (id == latest_id) {
					mGallery.setSelection(i + 1>jsonArray.length()-1?i:i+1);
					break;
				}
			}
		}
	}

	/**
	 * 底部功能区域
	 */
	@Override
	public void initBottomBar() {
		super.initBottomBar();
		refreshBtn = (ImageView) mBottomLayout3.findViewById(R.id.img_3);
		setImageResource(refreshBtn, R.drawable.icon_refresh);
		mBottomLayout3.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// A running animation marks a refresh in progress; onPostExecute clears it, which
				// lets the button work again.
				if (refreshBtn.getAnimation() == null) {
					if (mAnimation_refresh == null) {
						mAnimation_refresh = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, (float) 0.5,
								Animation.RELATIVE_TO_SELF, (float) 0.5);
						mAnimation_refresh.setDuration(1000);
						mAnimation_refresh.setInterpolator(new LinearInterpolator());
						mAnimation_refresh.setRepeatCount(Animation.INFINITE);
						mAnimation_refresh.setRepeatMode(Animation.RESTART);
					}
					
					refreshBtn.startAnimation(mAnimation_refresh);
					// Resets paging so that pull-up works again after an earlier empty page.
					mAdapter.hasNextPage = true;
					task = (GetDataTask) new GetDataTask().setForceRefresh(true)
							.execute(page = 1);
				} else {
					ShowTools.toast("刷新中，请先休息一下哈");
				}
			}
		});
	}

	private class ImageAdapter extends JsonAdapter {

		/**
		 * Item size from adapterWh; wh[0] is the image width used for the layout and for the
		 * compressed cover URL.
		 */
		int[] wh = adapterWh(416.0f, 626.0f);

		/**
		 * Loading bitmap size, used to size the placeholder before the cover downloads; it is read
		 * at construction, so mImageFetcher and its loading image must already be set.
		 */
		int w = mImageFetcher.mLoadingBitmap.getWidth();
		int h = mImageFetcher.mLoadingBitmap.getHeight();

		/**
		 * One LayoutParams object is shared by every item view, so each getAmazingView call sets
		 * the height for all of them.
		 */
		private Gallery.LayoutParams mImageViewLayoutParams = new Gallery.LayoutParams((int) (wh[0] + DisplayUtil.dipToPixel(5.32f)), 0);

		public ImageAdapter(JSONArray jsonArray, Context mContext) {
			super(jsonArray, mContext);
		}

		@Override
		public int getCount() {
			return mJsonArray.length();
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			JSONObject item = getItem(position);
			// A new view is inflated for every position; convertView is not reused.
			convertView = mInflater.inflate(R.layout.main_grid_item, null);

			ViewHolder vh = new ViewHolder();

			vh.img_1 = (ImageView) convertView.findViewById(R.id.img_1);
			vh.img_2 = (ImageView) convertView.findViewById(R.id.img_2);
			vh.img_3 = (ImageView) convertView.findViewById(R.id.img_3);

			// The placeholder height scales the loading bitmap to the item width and adds 5.32 dp.
			// With wh[0] = 400 and a 200x300 loading bitmap, scalew is 2 and the height is 600
			// pixels plus that margin.
			float scalew = (float) wh[0] / w;
			vh.img_1.getLayoutParams().width = this.mImageViewLayoutParams.width;
			vh.img_1.getLayoutParams().height = (int) (h*scalew + DisplayUtil.dipToPixel(5.32f));
			this.mImageViewLayoutParams.height = vh.img_1.getLayoutParams().height;
			convertView.setLayoutParams(mImageViewLayoutParams);
			
			// A stored true flag for this item's ID hides img_3; the default of false keeps it
			// visible.
			boolean showQR = sp.getBoolean("url_2021"+item.optString("ID"), false);
			vh.img_3.setVisibility(showQR?View.INVISIBLE:View.VISIBLE);

			mImageFetcher.loadImage(Url.getComressUrl(item.optString("Cover"), wh[0]), vh.img_1, new ImageWorker.ImageDownloadListener() {
				@Override
				public void downloadSuccess(Bitmap bitmap,ImageView imageview) {
					// After the download, the height is recomputed from the real bitmap with the
					// same formula.
					float scalew = (float) wh[0] / bitmap.getWidth();
					imageview.getLayoutParams().height = (int) (bitmap.getHeight()*scalew + DisplayUtil.dipToPixel(5.32f));
				}

				@Override
				public void downloadFailed() {
				}
			});

			return convertView;
		}
	}

	/**
	 * Page size is fixed at 10; for example, ("2", 57) gives pageindex "2", pagesize "10" and
	 * last_id "57". The same map is used for the cache lookup and for the POST request.
	 */
	public static Map<String, String> constructParams(String pageIndex, int last_id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("pageindex", pageIndex + "");
		map.put("pagesize", "10");
		map.put("last_id", last_id + "");
		return map;
	}
	
	/**
	 * Holds the most recently started request task.
	 */
	GetDataTask task;

	private class GetDataTask extends AsyncTask<Integer, Void, JSONArray> {
		
		JSONArray mresult;
		int nextpage;
		public YokaParser parser;
		Network nw;



		public boolean isForceRefresh;

		/**
		 * Returns this so it can be chained before execute.
		 */
		public GetDataTask setForceRefresh(boolean isForceRefresh) {
			this.isForceRefresh = isForceRefresh;
			return this;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While loading, a tap on the empty-view text triggers the refresh button, which gives
			// the retry that the error message offers.
			empty_txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBottomLayout3.performClick();
				}
			});
			loading_layout.setVisibility(View.VISIBLE);
			empty_txt.setVisibility(View.GONE);
		}

		@Override
		protected JSONArray doInBackground(Integer... params) {
			// Caching and the force-refresh flag are set on the Network instance before each
			// request; onPostExecute later reads isForceRefresh and msg from it.
			nw = Network.getInstance();
			nw.isNeedCache = true;
			nw.isForceRefresh = isForceRefresh;
			nextpage = params[0];
			int last_id = 0;
			JSONArray array = mAdapter.getContent();
			// last_id is the ID of the last item already in the adapter, or 0 when the adapter is
			// empty, and it is sent with the page number.
			JSONObject lastitem = array != null && array.length() > 0 ? array.optJSONObject(array.length() - 1) : null;
			if (lastitem != null) {
				last_id = lastitem.optInt("ID");
			}
			String jsonString = nw.requestByPostMethod(mMyAppContext, constructParams(nextpage + "",  last_id), "2020");

			parser = YokaParser.getInstance(jsonString);

			if (parser.code == 0) {
				mresult = parser.parseCommonList();
			}
			// Null when the response code is not 0, because mresult is set only on success.
			return mresult;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			refreshBtn.clearAnimation();
			findViewById(R.id.loading_layout).setVisibility(View.GONE);
			empty_txt.setVisibility(View.VISIBLE);
			// Page 1 replaces the content, and any other page is appended and advances page. An
			// empty or null list on success ends paging.
			if (parser.code == 0) {
				if (result != null && result.length() > 0) {
					if (nextpage == 1) {
						mAdapter.setContent(result);
					} else {
						page++;
						mAdapter.add(result);
					}

					mAdapter.notifyDataSetChanged();
					// Only a forced refresh jumps to latest_id; appended pages keep the current
					// position.
					if (nw.isForceRefresh) {
						setGallerySelection(result);
					}
				} else {
					mAdapter.hasNextPage = false;
				}
			} else {
				// While the empty view is showing (no items yet), the error goes into its text
				// with a retry prompt; otherwise it appears as a toast over the existing items.
				if(empty.getVisibility() == View.VISIBLE){
					loading_layout.setVisibility(View.GONE);
					empty_txt.setText(StringUtils.isBlank(nw.msg) ? "数据载入失败，点击重试" : nw.msg + "，点击重试");
				} else  {
					ShowTools.toast(nw.msg);
				}
			}
			mPullRefreshGallery.onRefreshComplete();
			// Shown after every completed request while hasNextPage is false, not only when this
			// page was empty.
			if (!mAdapter.hasNextPage) {
				ShowTools.toast("已无更多数据");
			}
			super.onPostExecute(result);
		}
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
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
}
