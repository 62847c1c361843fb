/*
 * Base for the app's activities: it registers each one with the application's ActivityManager and
 * builds one shared root layout with a title bar, a content area and a bottom bar. Subclass
 * layouts are put into the content area, and findViewById searches only there. setContentView
 * places that root in the window, then calls the initView and initData hooks in that order. Start
 * and stop are forwarded to the application's background counter. Pause, resume and destroy drive
 * analytics and the optional ImageFetcher. Helpers cover bar animations, a 500 ms repeat-click
 * guard, sizing against a 640-wide reference, pressed-state selectors and a full-screen toggle.
 */
package com.calnelor.android.pictorial.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.android.bitmapfun.util.DisplayUtil;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.umeng.analytics.MobclickAgent;
import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.constant.Config;
import com.calnelor.android.pictorial.util.BitmapUtil2;
import com.calnelor.android.pictorial.util.UIUtil;
import com.calnelor.android.pictorial.util.YokaLog;

public abstract class BaseActivity extends FragmentActivity implements AbsListView.OnScrollListener{
	public MyApplication mMyAppContext;
	public Activity mActivity;
	public ViewGroup mRootView;
	public ViewGroup mContentView;
	
	public View mTitleView;
	
	public View mBottomView;
	public View mBottomLayout1;
	public View mBottomLayout2;
	public View mBottomLayout3;

	/**
	 * Prepared for subclasses; mImageFetcher stays null here, and the lifecycle hooks act only
	 * once a subclass assigns it.
	 */
	public ImageCache.ImageCacheParams cacheParams;
	public ImageFetcher mImageFetcher;
	
	/**
	 * Refreshed in onResume only when an image fetcher is also set.
	 */
	public BaseAdapter mAdapter;
	
	public Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyAppContext = MyApplication.getContext();
		// Registering here lets the application's 30-minute timer close this activity through
		// popAllActivity.
		mMyAppContext.getActivityManager().pushActivity(this);
		mActivity = this;

		cacheParams = new ImageCache.ImageCacheParams(this, "images");
		cacheParams.setMemCacheSizePercent(0.16f); // 设置图片内存缓存
		
		
		// Message 100 slides the bottom bar in and 101 slides it out.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					viewInAnimation(mBottomView);
					break;
				case 101:
					viewOutAnimation(mBottomView);
					break;
				default:
					break;
				}
			};
		};
		
		// Inflated without a parent; it becomes the window content only in setContentView.
		mRootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_base_layout, null);
		
		
		mTitleView = mRootView.findViewById(R.id.title_layout);
		
		// Resizes the title bar from its background bitmap before the back button's selector is
		// applied.
		adapterUI(mTitleView);
		setBackgroundResource(mTitleView.findViewById(R.id.back), R.drawable.back);

		mBottomView = mRootView.findViewById(R.id.bottom_layout);
		
		mContentView = (ViewGroup) mRootView.findViewById(R.id.content_layout);
	}
	
	public void recordLatestClick(){
		mMyAppContext.latestclicktime = System.currentTimeMillis();
	}
	
	/**
	 * 防止用户重复点击
	 * @return true：重复点击
	 */
	public boolean prevetRepeatClick(){
		boolean isrepeat;
		long nowtime = System.currentTimeMillis();
		// Example: last accepted click at 1000 ms and now 1300 ms gives a gap of 300, which counts
		// as a repeat, and the stamp is not moved; at 1600 the gap is 600, so the click is
		// accepted and recorded.
		if (nowtime - mMyAppContext.latestclicktime > 500) {
			//点击的时间与上次点击的时间差距大于500ms时，认为操作不重复
			recordLatestClick();			
			isrepeat = false;
		}else{
			//重复点击
			isrepeat = true;
		}
		return isrepeat;
	}

	@Override
	public void setContentView(View view) {
		// When the layout was inflated by setContentView(int), the view passed in is mContentView
		// itself, which already has a parent, so this check keeps it from being added into itself.
		if(view.getParent() == null){
			mContentView.addView(view);
		}
		// The window always gets the shared root; initView then initData run only after that, so
		// both can look up views.
		super.setContentView(mRootView);
		initView();
		initData();
	}

	@Override
	public void setContentView(int viewRid) {
		// With attachToRoot true, inflate returns mContentView rather than the inflated layout.
		View view = LayoutInflater.from(this).inflate(viewRid, mContentView, true);
		setContentView(view);
	}
	
	public void initData(){}
	
	@Override
	public View findViewById(int id) {
		// Title and bottom-bar children cannot be found this way; they are reached through
		// mTitleView and mBottomView.
		return mContentView.findViewById(id);
	}
	
	public void setTitleBarVisialbe(int visiable){
		mTitleView.setVisibility(visiable);
		// Only GONE clears the content margins, so content can use the title's space; INVISIBLE
		// keeps the layout gap. Assumes the content area sits in a RelativeLayout.
		if(visiable == View.GONE){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mContentView.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
		}
	}
	
	public abstract void initView();
	
	public void initBottomBar(){
		mBottomView.setVisibility(View.VISIBLE);
		// The empty listener makes the bar clickable, so taps on it are consumed rather than
		// reaching views behind it.
		mBottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mBottomLayout1 = mBottomView.findViewById(R.id.l_layout_1);
		mBottomLayout2 = mBottomView.findViewById(R.id.l_layout_2);
		mBottomLayout3 = mBottomView.findViewById(R.id.l_layout_3);
		// PictorialDetailActivity keeps its own first button; every other subclass turns it into a
		// back button.
		if (!(this instanceof PictorialDetailActivity)) {
			ImageView img = (ImageView) mBottomLayout1.findViewById(R.id.img_1);
			setImageResource(img, R.drawable.back);		
			mBottomLayout1.setOnClickListener(getBackButtonClickListener());
		}
		mBottomView.getLayoutParams().height = getBottomHeight();
		// 0xCC is 204 of 255, about 80% opaque.
		mBottomView.getBackground().setAlpha(0xCC);
	}

	public void toggleBottomBarVisialbeAnimation(){
		if (mBottomView.getVisibility() == View.VISIBLE) {
			viewOutAnimation(mBottomView);
		}else {
			viewInAnimation(mBottomView);
		}		
	}
	
	public void toggleTitleBarVisialbeAnimation(){
		if (mTitleView.getVisibility() == View.VISIBLE) {
			viewTopOutAnimation(mTitleView);
		}else {
			viewTopInAnimation(mTitleView);
		}		
	}
	
	// 显示view动画
	public void viewInAnimation(View view) {
		Animation want = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
		// Visibility is set before the animation starts so the view is shown for the slide-in.
		view.setVisibility(View.VISIBLE);
		view.clearAnimation();
		view.startAnimation(want);
	}

	public void viewTopInAnimation(View view) {
		Animation want = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
		view.setVisibility(View.VISIBLE);
		view.clearAnimation();
		view.startAnimation(want);
	}
	
	// 隐藏view动画
	public void viewOutAnimation(View view) {
		// Does nothing unless the view is visible, so repeated hide requests do not replay the
		// animation.
		if (view.getVisibility() == View.VISIBLE) {
			Animation want = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
			view.setVisibility(View.GONE);
			view.clearAnimation();
			view.startAnimation(want);
		}
	}

	public void viewTopOutAnimation(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			Animation want = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
			view.setVisibility(View.GONE);
			view.clearAnimation();
			view.startAnimation(want);
		}
	}
	
	
	int previousfirstitem;
	/**
	 * Set on every scroll callback and read when scrolling stops, to show the bar near the list
	 * end.
	 */
	boolean mLastItemVisible;
	
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		int first = absListView.getFirstVisiblePosition();
		// Only PictorialDetailActivity reacts, and only once scrolling stops. Example: previous
		// first item 5, now 3, so the bar shows; now 8, so it hides. previousfirstitem is then
		// updated to the current value.
		if ((this instanceof PictorialDetailActivity) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int currentfirstitem = absListView.getFirstVisiblePosition();
			if (currentfirstitem < previousfirstitem || mLastItemVisible) {
				// 显示
				if (mBottomView.getVisibility() == View.GONE) {
					viewInAnimation(mBottomView);
				}
			} else if (currentfirstitem > previousfirstitem) {
				// 隐藏
				if (mBottomView.getVisibility() == View.VISIBLE) {
					viewOutAnimation(mBottomView);
				}
			}
			previousfirstitem = currentfirstitem;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: 20 items, first 16, 3 visible gives 19 >= 19, so true; it is true once the
		// second-to-last item is on screen.
		mLastItemVisible = (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1));
	}
	
	public View.OnClickListener getBackButtonClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap within 500 ms does not finish the activity again.
				if(!prevetRepeatClick()){
					finish();
				}
			}
		};
	}


	@Override
	public void onResume() {
		super.onResume();
		// Analytics sessions are reported only while Config.LOG_SWITCH is false.
		if(!Config.LOG_SWITCH){
			MobclickAgent.onResume(this);
		}
		if (mImageFetcher != null) {
			// Loading is enabled again, and the adapter is notified so visible rows bind again.
			mImageFetcher.setExitTasksEarly(false);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(!Config.LOG_SWITCH){
			MobclickAgent.onPause(this);
		}
		if (mImageFetcher != null) {
			// Pending image work is told to exit, and the cache is flushed before the activity
			// leaves the foreground.
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop so the application can tell when no activity is started.
		mMyAppContext.setBackgroundFlagCounter(1);//增加计数器
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMyAppContext.setBackgroundFlagCounter(-1);//减少计数器
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageFetcher != null) {
			// The shared memory cache is cleared only when a PictorialDetailActivity with
			// isfirstUi set is destroyed.
			if(this instanceof PictorialDetailActivity  && ((PictorialDetailActivity)this).isfirstUi){
				YokaLog.p("调用释放内存task");
				ImageCache.clearMemCache();
		        System.gc();
			}
			mImageFetcher.closeCache();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while full screen leaves full screen instead of leaving the activity; result
			// stays true, so the key is consumed.
			if(isFulllScreen){
				toggleFullScreenOrNot();
			}else{
				result = super.onKeyDown(keyCode, event);
			}
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A long-press of menu is consumed without calling clickMenu.
			if (event.isLongPress())
				return result;
			clickMenu();
			result = super.onKeyDown(keyCode, event);
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	
	/**
	 * Hook for subclasses; empty by default.
	 */
	public void clickMenu() {
	}
	
	public void finish() {
		super.finish();
		// Runs after the platform finish has been requested.
		UIUtil.finish(mActivity);
	}
	
	
	// 资源相关

	/**
	 * 根据图宽度调整图宽高
	 * @param view
	 */
	public int adapterUI(View view) {
		// Uses the view's background bitmap, or else an ImageView's own drawable, and returns 0
		// when neither is a BitmapDrawable. Example: a 320×80 bitmap with DisplayUtil.wh[0] = 1080
		// gives scalew 0.5, width 540, height 540 / 4 = 135.
		int wh = 0;
		Drawable drawable = view.getBackground();
		if(drawable == null || !(drawable instanceof BitmapDrawable)){
			if(view instanceof ImageView){
				drawable = ((ImageView) view).getDrawable();
			}
		}
		
		if(drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bp = ((BitmapDrawable) drawable).getBitmap();
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			final int referW = 640;
			float scalew = bp.getWidth() * 1f / referW;
			float bw = DisplayUtil.wh[0] * scalew;
			lp.width = (int) bw;
			lp.height = (int) (bw / (bp.getWidth() * 1f / bp.getHeight()));
			wh = lp.height;
		}
		return wh;
	}
	
	/**
	 * Same scaling for explicit sizes with the aspect ratio kept. Example: 640×320 with
	 * DisplayUtil.wh[0] = 720 gives {720, 360}.
	 */
	public int[] adapterWh(float bw, float bh) {
		final int referW = 640;
		float scalew = bw * 1f / referW;
		float ratio = bw * 1f / bh;
		bw = DisplayUtil.wh[0] * scalew;
		bh = bw / ratio;
		return new int[]{(int)bw, (int) bh};
	}

	public void setImageResource(ImageView view, int resId) {
		view.setImageDrawable(createSelector(resId));
	}
	public void setBackgroundResource(View view, int resId) {
		view.setBackgroundDrawable(createSelector(resId));
	}

	/**
	 * Pressed, selected and focused states show a copy at alpha 127; the empty state set is added
	 * last because it matches everything and would hide later states.
	 */
	public StateListDrawable createSelector(int resId) {
		Drawable mIcon = getResources().getDrawable(resId);
		StateListDrawable states = new StateListDrawable();
		Drawable d = new BitmapDrawable(getResources(), BitmapUtil2.setAlpha(mIcon, 127));
		states.addState(new int[] { android.R.attr.state_pressed }, d);
		states.addState(new int[] { android.R.attr.state_selected }, d);
		states.addState(new int[] { android.R.attr.state_focused }, d);
		states.addState(new int[] {}, mIcon);
		return states;
	}
	
	public int getBottomHeight(){
		// Example: DisplayUtil.wh[0] = 640 gives 70, and 1080 gives 118 after truncation.
		float ada = 0.109375f;
		return (int)(ada * DisplayUtil.wh[0]);
	}
	
	boolean isFulllScreen;
	long latestFullScreen;
	
	public void toggleFullScreenOrNot(){
		// The stamp is updated even for ignored calls. Example: calls at 0, 200 and 400 ms after
		// one accepted toggle are all dropped, because each gap is under 250.
		long s = System.currentTimeMillis();
		long gap = s - latestFullScreen;
		latestFullScreen = s;

		int minTime = 250;
		if(gap < minTime){
			return;
		}
		
		isFulllScreen = !isFulllScreen;
		
		mBottomView.setVisibility(isFulllScreen ? View.GONE : View.VISIBLE );
		
		// Only PictorialArticleActivity hides its title bar together with the bottom bar.
		if(this instanceof PictorialArticleActivity){
			mTitleView.setVisibility(isFulllScreen ? View.GONE : View.VISIBLE );
		}	
	}
}
