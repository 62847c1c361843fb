/*
 * loadImage first looks up the data's string form in the shared memory cache and shows a hit at
 * once. On a miss it puts into the view an AsyncDrawable that holds the loading bitmap and a weak
 * link to a new BitmapWorkerTask. The task waits out any pause, calls the subclass's
 * processBitmap, caches the result and shows it, fading in by default. The view's current drawable
 * is the only record of which task owns the view, so every check of ownership or cancellation goes
 * through it. Disk-cache init, flush and close are sent as message codes to CacheAsyncTask, whose
 * empty hooks subclasses override.
 */
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the main thread: memory cache first, else processBitmap in a
 * background task, with a placeholder while it works and a listener told of progress and outcome.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	public Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	/**
	 * Volatile because callers set it and doInBackground reads it; while true, tasks skip
	 * processBitmap and onPostExecute leaves the view alone.
	 */
	private volatile boolean mExitTasksEarly = false;
	/**
	 * Read and written only under mPauseWorkLock; change it through setPauseWork so that waiting
	 * tasks are woken when it clears.
	 */
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected Resources mResources;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/** What the caller hears of one load; isCancel is set when the load is cancelled. */
	public abstract static class ImageDownloadListener {
		public volatile boolean isCancel;

		public abstract void downloadSuccess(Bitmap bitmap, ImageView imageView);

		public abstract void downloadFailed();

		public void downloadPercent(int percent) {
		}
	}

	/**
	 * Used when the caller gives no listener, so the rest of the code can always call the listener
	 * without a null check.
	 */
	private static class SilentListener extends ImageDownloadListener {
		@Override
		public void downloadSuccess(Bitmap bitmap, ImageView imageView) {
		}

		@Override
		public void downloadFailed() {
		}
	}

	public void loadImage(Object data, ImageView imageView) {
		loadImage(data, imageView, new SilentListener());
	}

	public void loadImage(Object data, ImageView imageView, ImageDownloadListener listener) {
		if (data == null) {
			return;
		}
		// The key is String.valueOf(data), the same form doInBackground stores under, so a bitmap
		// loaded once for a URL string is found on the next call with that string.
		BitmapDrawable value = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (value != null) {
			// The result is ignored: this only cancels a load still running for the view, so that
			// its later result cannot replace the cached image set below.
			cancelPotentialWork(data, imageView);
			imageView.setImageDrawable(value);
			listener.downloadSuccess(value.getBitmap(), imageView);
		} else if (cancelPotentialWork(data, imageView)) {
			// Reached only when no load of the same data is already running for the view;
			// otherwise the call does nothing and leaves that load to finish.
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, listener);
			// The placeholder must be in the view before execute, because the task decides whether
			// it still owns the view by comparing itself with the task this drawable points to.
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.execute(data);
		}
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
		// The memory cache is ready when this returns; the disk-cache hook runs later through
		// CacheAsyncTask.
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing wakes tasks blocked in doInBackground, which then see the exit flag and skip
		// processBitmap.
		setPauseWork(false);
	}

	protected abstract Bitmap processBitmap(Object data, ImageDownloadListener downloadListener);

	protected ImageCache getImageCache() {
		return mImageCache;
	}

	/** Cancels the load running for imageView, if any. */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			task.cancelLoad();
		}
	}

	/**
	 * true when no load of the same data is running for imageView, so a finished or failed load
	 * may be tried again; a load of other data is cancelled.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			// task.data is set only once doInBackground starts, and done only in onPostExecute. So
			// a running load of equal data, such as the same URL loaded twice into one view, is
			// kept, while a finished task or one for other data is cancelled.
			if (!task.done && task.data != null && task.data.equals(data)) {
				return false;
			}
			task.cancelLoad();
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
		private Object data;
		private boolean done;
		private final WeakReference<ImageView> imageViewReference;
		private final ImageDownloadListener listener;

		public BitmapWorkerTask(ImageView imageView, ImageDownloadListener listener) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.listener = listener;
		}

		void cancelLoad() {
			// Set before cancel so that processBitmap, which receives the same listener, can see
			// the cancellation while it works.
			listener.isCancel = true;
			cancel();
		}

		@Override
		protected BitmapDrawable doInBackground(Object... params) {
			data = params[0];
			// Waits while work is paused; a cancel ends the wait early, and an interrupt is
			// swallowed and the condition checked again.
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap bitmap = null;
			// getAttachedImageView returns null when the view was collected and also when the view
			// now shows another task's placeholder, as when a list row is reused for other data;
			// in either case processBitmap is skipped.
			if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
				bitmap = processBitmap(data, listener);
			}
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
			// Cached even if the view has moved on, so a later request for this data hits memory.
			if (mImageCache != null) {
				mImageCache.addBitmapToCache(String.valueOf(data), drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			// Set first so that cancelPotentialWork treats this task as finished even when the
			// result is dropped below.
			done = true;
			// On early exit or a lost view, the listener hears neither success nor failure.
			if (mExitTasksEarly) {
				return;
			}
			final ImageView imageView = getAttachedImageView();
			if (imageView == null) {
				return;
			}
			if (value != null) {
				setImageDrawable(imageView, value);
				listener.downloadSuccess(value.getBitmap(), imageView);
			} else {
				listener.downloadFailed();
			}
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			// The task owns the view only while the view's drawable is the AsyncDrawable made for
			// this task; a newer load replaces that drawable.
			return this == getBitmapWorkerTask(imageView) ? imageView : null;
		}
	}

	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so that the drawable, which the view holds, does not keep a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}

	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), drawable });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Only clearing the flag needs a wake-up; waiters check mPauseWork again in their
				// loop.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Message codes that CacheAsyncTask's switch maps to the matching protected hook; any other
	 * code does nothing.
	 */
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_CLOSE = 3;

	private class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			switch (params[0]) {
			case MESSAGE_INIT_DISK_CACHE:
				initDiskCacheInternal();
				break;
			case MESSAGE_FLUSH:
				flushCacheInternal();
				break;
			case MESSAGE_CLOSE:
				closeCacheInternal();
				break;
			}
			return null;
		}
	}

	protected void initDiskCacheInternal() {
	}

	protected void clearCacheInternal() {
		ImageCache.clearMemCache();
	}

	protected void flushCacheInternal() {
	}

	protected void closeCacheInternal() {
	}

	public void flushCache() {
		new CacheAsyncTask().execute(MESSAGE_FLUSH);
	}

	public void closeCache() {
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}
}
