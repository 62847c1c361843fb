/*
 * Shows a swipeable gallery of the image URLs passed in the launching intent under "urls", opening
 * at the page given by "position". initView sizes a shared ImageFetcher, builds a pager of
 * ImageDetailFragment pages that take that fetcher from the activity, and wires two bottom-bar
 * buttons. The download button writes the current page's cached bitmap to the download directory
 * and asks the media scanner to index it. The share button opens a popup whose buttons send the
 * current URL to a Weibo share screen or to WeixinUtil. Taps on a photo, on the activity's views
 * or on the menu toggle full screen. On finish, the current page's URL goes back to the caller as
 * the result.
 */
package com.calnelor.android.pictorial.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;
import com.calnelor.android.pictorial.MyApplication;
import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.constant.Directory;
import com.calnelor.android.pictorial.network.ResultCallback;
import com.calnelor.android.pictorial.util.BitmapUtil2;
import com.calnelor.android.pictorial.util.NetworkUtil;
import com.calnelor.android.pictorial.util.ShareUtil;
import com.calnelor.android.pictorial.util.ShowTools;
import com.calnelor.android.pictorial.util.ToastUtil;
import com.calnelor.android.pictorial.util.WeixinUtil;
import com.calnelor.android.pictorial.view.SelectPicPopupWindow;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.sample.HackyViewPager;

public class ImageDetailActivity extends BaseActivity implements View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener {
	private HackyViewPager mPager;
	private ImagePagerAdapter mAdapter;
	private ArrayList<String> urls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the connection of the HTTP client shared by OAuthV1Client when the gallery is
		// torn down.
		OAuthV1Client.getQHttpClient().shutdownConnection();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no option entries appear.
		return true;
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initView() {
		setTitleBarVisialbe(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Uses the longer screen edge and then takes 80% of it. For example, 1080x1920 gives 1920,
		// then 1536.
		int imageWidth = dm.heightPixels > dm.widthPixels ? dm.heightPixels : dm.widthPixels;
		imageWidth = (int) (imageWidth * 0.8f);
		mImageFetcher = new ImageFetcher(mMyAppContext, imageWidth);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);
		Intent intent = getIntent();
		// Precondition: the intent must carry "urls", because urls.size() below dereferences the
		// list.
		urls = (ArrayList<String>) intent.getSerializableExtra("urls");
		// -1 means no start page was given. The check further down then leaves the pager on its
		// default first page.
		int currpos = intent.getIntExtra("position", -1);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), urls.size());
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		final int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
		mPager.setPageMargin(pageMargin);
		// Keeps one page alive on each side of the visible page, so a neighbour is usually already
		// loading before it is swiped in.
		mPager.setOffscreenPageLimit(1);
		if (currpos != -1) {
			mPager.setCurrentItem(currpos);
		}
		initBottomBar();
	}

	@Override
	public void initBottomBar() {
		super.initBottomBar();
		ImageView img2 = ((ImageView) mBottomLayout2.findViewById(R.id.img_2));
		ImageView img3 = ((ImageView) mBottomLayout3.findViewById(R.id.img_3));

		setImageResource(img2, R.drawable.icon_download);
		setImageResource(img3, R.drawable.icon_share);
		
		
		
		// One listener serves all popup buttons. It dismisses and forgets the popup first, then
		// acts only if the network check passes. Each case reads the URL of the page showing at
		// click time.
		final View.OnClickListener click = new View.OnClickListener() {
			 
			public void onClick(View v) {
					if (menuWindow != null) {
						menuWindow.dismiss();
					}
					menuWindow = null;
					if (NetworkUtil.checkNetInUI(mActivity)) {
						switch (v.getId()) {
						case R.id.btn_1:// 腾讯微博
							Intent intent = new Intent(mActivity,
									ShareActivity.class);
							// Source 1 together with checkWeiboAuth(1, ...) selects the same
							// account path as the login result handled in onActivityResult.
							intent.putExtra("source",
									1).
									putExtra("ui", 2)
									.putExtra("data", getIntent().getSerializableExtra("data"))
									.putExtra("url", urls.get(mPager.getCurrentItem()));
							ShareUtil.checkWeiboAuth(1, intent, mActivity);
							break;
						case R.id.btn_2:
							WeixinUtil.sendToWeiXin(mActivity,
									urls.get(mPager.getCurrentItem()), null,
									true, 1);
							break;
						case R.id.btn_3:
							WeixinUtil.sendToWeiXin(mActivity,
									urls.get(mPager.getCurrentItem()), null, true,
									0);
							break;
						case R.id.btn_4:
							Intent intent3 = new Intent(mActivity,
									ShareActivity.class);
							intent3.putExtra("source",
									0).
									putExtra("ui", 2)
									.putExtra("data", getIntent().getSerializableExtra("data"))
									.putExtra("url", urls.get(mPager.getCurrentItem()));
							ShareUtil.checkWeiboAuth(0, intent3, mActivity);
							break;
						default:
							break;
						}
					}
				}
			}

		;
		
		mBottomLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FragmentStatePagerAdapter.instantiateItem returns the fragment already created
				// for that position, so this reads the live page's load state rather than building
				// a new one.
				ImageDetailFragment fragment = (ImageDetailFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
				// The fragment's failure callback sets state to 2. A click on a page that failed
				// to load does nothing.
				if (fragment.state != 2) {// 2表示加载失败
					String url = urls.get(mPager.getCurrentItem());
					BitmapAndSource bAndS = getCurrentBitmap();
					if (bAndS.bitmap != null) {
						// The file name is the disk-cache hash of the URL plus ".jpg", so saving
						// the same image twice targets the same file.
						final String save = BitmapUtil2.saveImageToPath(bAndS.bitmap,
								Directory.IMAGE_DOWNLOAD_DIR,
								ImageCache.hashKeyForDisk(url) + ".jpg");
						if (!TextUtils.isEmpty(save)) {
							Uri uri = Uri.parse("file://" + save);
							mActivity.sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
							File file = new File(save);
							ToastUtil.showToast(mActivity, mActivity
									.getString(R.string.save_success)
									+ "  " + file.getParent(), false);
						} else {
							// 如果保存图片失败
							ToastUtil.showToast(mActivity,mActivity.getString(R.string.save_fail_reason), false);
						}
						// Only a bitmap read from the disk cache is a private copy. The
						// memory-cache bitmap is still held by the cache and may be on screen, so
						// it must not be recycled.
						if ((!bAndS.fromMem)) {
							bAndS.bitmap.recycle();
						}
					} else {
						// A null bitmap means the image is in neither cache yet, so the user is
						// told to wait.
						ShowTools.toast("请稍候，图片正在加载");
					}
				}
			}
		});

		mBottomLayout3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageDetailFragment fragment = (ImageDetailFragment) mAdapter
						.instantiateItem(mPager, mPager.getCurrentItem());
				if (fragment.state != 2) {
					// The popup gets the shared listener, which dismisses it and clears menuWindow
					// on any button press.
					menuWindow = new SelectPicPopupWindow(ImageDetailActivity.this, click);
					menuWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
				}
			}
		});

	}

	/**
	 * Holds the open share popup, or null when none is showing.
	 */
	SelectPicPopupWindow menuWindow = null;

	@Override
	public void onClick(View v) {
		toggleFullScreenOrNot();
	}

	/**
	 * The page count is fixed from urls.size() when the adapter is built. Each page is a fragment
	 * created from the URL at its position.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		PhotoView photoView = null;
		/**
		 * Last position whose zoom was reset. Starting at -1 makes the first primary page reset.
		 */
		int position = -1;
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;			
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(urls.get(position));
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
			 Object object) {
			super.setPrimaryItem(container, position, object);
			
			// getImageView can be null before the page's view exists, hence the null check below.
			photoView = (PhotoView) ((ImageDetailFragment)object).getImageView();
			// setPrimaryItem runs many times for the same page during layout. Comparing positions
			// resets zoom once per change. For example, a swipe from page 2 to 3 resets page 3,
			// and later calls for page 3 skip.
			if(this.position!=position && photoView != null){
				this.position = position;
				photoView.resetScale();
			}
			
		}
	}
	/**
	 * Pairs a bitmap with whether it came from the memory cache. Callers use the flag to decide
	 * whether they may recycle it.
	 */
	public static final class BitmapAndSource {
		public Bitmap bitmap = null;
		public boolean fromMem = false;
		public BitmapAndSource(Bitmap bit, boolean isFromMem) {
			bitmap = bit;
			fromMem = isFromMem;
		}
	}

	public BitmapAndSource getCurrentBitmap() {
		String url = urls.get(mPager.getCurrentItem());
		return getBitmapCache(url, (FragmentActivity)mActivity, cacheParams);
	}

	public static String createShareToMycache(Bitmap bitmap) {
		File cache = MyApplication.getContext().getCacheDir();
		return createShareImgPath(bitmap, cache);
	}

	public static String createShareToSdcard(Bitmap bitmap) {
		File cache = ImageCache.getExternalCacheDir(MyApplication.getContext());
		return createShareImgPath(bitmap, cache);
	}

	/**
	 * Always deletes the previous ".share.jpg" in the given directory first. A null bitmap
	 * therefore leaves no file and returns null.
	 */
	public static String createShareImgPath(Bitmap bitmap, File cache) {
		File file = new File(cache, ".share.jpg");
		if (file.exists()) {
			file.delete();
		}
		if (bitmap != null) {
			return BitmapUtil2.saveImageToPath(bitmap, cache.toString(), ".share.jpg");
		}
		return null;
	}

	/**
	 * Looks in the memory cache first and falls back to the disk cache. fromMem is true only on a
	 * memory hit, and the bitmap is null when neither cache has the URL.
	 */
	public static BitmapAndSource getBitmapCache(String url, FragmentActivity activity, ImageCache.ImageCacheParams cacheParams) {
		ImageCache imageCache = ImageCache.getInstance(activity.getSupportFragmentManager(), cacheParams);
		boolean fromMem = false;
		// Try to get from memory cache first
		BitmapDrawable btm = imageCache.getBitmapFromMemCache(url);
		Bitmap bitmap;
		if (btm != null) {
			bitmap = btm.getBitmap();
			fromMem = true;
		} else {
			bitmap = imageCache.getBitmapFromDiskCacheTemp(url);
		}
		return new BitmapAndSource(bitmap, fromMem);
	}

	@Override
	public void finish() {
		// Result code 2 carries the URL of the page being viewed when the gallery closes.
		setResult(2,new Intent().putExtra("url",urls.get(mPager.getCurrentItem())));
		super.finish();
	}
	@Override
	public void clickMenu() {

		super.clickMenu();
		toggleFullScreenOrNot();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a result with request code 1 and result code 1 is handled. Its extras must hold the
		// OAuthV1 object under "oauth". Once the token callback fires, it opens the same share
		// screen as the first popup button.
		if (requestCode == 1 && resultCode == 1) {
			OAuthV1 oAuth = (OAuthV1) data.getExtras().getSerializable(
					"oauth");
			ShareUtil.accessToken(
					oAuth, mActivity,
					new ResultCallback() {

						@Override
						public void handlerResult(Object datas) {
							Intent intent2 = new Intent(mActivity, ShareActivity.class);
							intent2.putExtra("source",
									1)
									.putExtra("ui", 2)
									.putExtra("data", getIntent().getSerializableExtra("data"))
									.putExtra("url", urls.get(mPager.getCurrentItem()));
							startActivity(intent2);
						}

					});
		}

	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		toggleFullScreenOrNot();
	}

}
