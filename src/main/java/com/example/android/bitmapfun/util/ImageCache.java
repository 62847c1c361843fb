package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.calnelor.android.pictorial.util.MD5Calculator;

import java.io.File;

/**
 * The image caches: one process-wide memory cache of decoded bitmaps, sized by the first
 * ImageCacheParams it is made with, and the downloaded files that ImageFetcher keeps on disk.
 */
public class ImageCache {
	private static LruCache<String, BitmapDrawable> sMemoryCache;

	private ImageCache(ImageCacheParams params) {
		synchronized (ImageCache.class) {
			if (sMemoryCache == null) {
				sMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
					@Override
					protected int sizeOf(String key, BitmapDrawable value) {
						Bitmap bitmap = value.getBitmap();
						return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
					}
				};
			}
		}
	}

	/**
	 * The memory cache is static, so nothing needs keeping in the fragment manager across
	 * configuration changes.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		return new ImageCache(cacheParams);
	}

	public void addBitmapToCache(String data, BitmapDrawable value) {
		if (data != null && value != null) {
			sMemoryCache.put(data, value);
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String data) {
		return data == null ? null : sMemoryCache.get(data);
	}

	/** Decodes the file downloaded for data, or null when it was never downloaded. */
	public Bitmap getBitmapFromDiskCacheTemp(String data) {
		File file = ImageFetcher.getCacheFile(data);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public static void clearMemCache() {
		synchronized (ImageCache.class) {
			if (sMemoryCache != null) {
				sMemoryCache.evictAll();
			}
		}
	}

	/** Usable cache folder of the app: the external one when mounted, else the internal one. */
	public static String getAppCacheDir(Context context) {
		File external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? getExternalCacheDir(context) : null;
		return (external != null ? external : context.getCacheDir()).getPath();
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(getAppCacheDir(context) + File.separator + uniqueName);
	}

	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	public static String hashKeyForDisk(String key) {
		return MD5Calculator.calculateMD5(key);
	}

	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/** The memory cache's size; uniqueName needs no keeping, as all callers share the one cache. */
	public static class ImageCacheParams {
		public int memCacheSize = 5 * 1024; // KB

		public ImageCacheParams(Context context, String uniqueName) {
		}

		/** The memory cache takes this share (0.05 to 0.8) of the VM's memory. */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
