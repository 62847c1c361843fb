/*
 * Maps remote image URLs to local cache file paths and loads local images as bitmaps, falling back
 * to a bundled default picture when reading throws.
 */
package com.calnelor.android.pictorial.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.calnelor.android.pictorial.R;
import com.calnelor.android.pictorial.constant.Directory;

import java.io.FileInputStream;

import org.apache.commons.lang3.StringUtils;

public class BitmapUtil {

	/**
	 * 根据文件的url获取其在本地的路径
	 * @param url
	 * @return
	 */
	public static String getLocalImagePath(String url) {
		String result = null;
		// A null or empty URL gives null. The substring keeps the last slash, so a/b/c.jpg yields
		// /c.jpg, which is appended to the image directory.
		if (url != null && !"".equals(url)) {
			String fileName = url
					.substring(url.lastIndexOf("/"), url.length());
			StringBuilder stringBuilder = new StringBuilder(
					Directory.DIRECTORY_IMAGE);
			stringBuilder.append(fileName);
			result = stringBuilder.toString();
		}

		return result;
	}
	public static String getLocalImagePathWithUrl(String url){
		String result = null;
		// isNotBlank also rejects URLs that are only whitespace.
		if (StringUtils.isNotBlank(url)) {
			String fileName = url
					.substring(url.lastIndexOf("/"), url.length());
			// Keeps only the text before the first &, so /c.jpg&k=1 becomes /c.jpg, which is then
			// placed in the channel image directory.
			String[] fileNameSplit = fileName.split("&");
			String reallyName="error.jpg";
			if(fileNameSplit.length>0){
				reallyName = fileNameSplit[0]; //去掉mUUID
			}
			result = new StringBuilder(
					Directory.DIRECTORY_CHANNEL_IMAGE).append(reallyName).toString();
		}
		return result;
	}
	

	/**
	 * 
	 * 从本地加载一个bitmap对象
	 * @param context
	 * @param path
	 * @return
	 */
	public static Bitmap loadLocalBitmap(Context context, String path) {
		Bitmap bitmap = null;
		if (path != null) {
			try {
				FileInputStream fileInputStream = new FileInputStream(path);
				// decodeStream returns null for data it cannot decode, without throwing, so such a
				// file yields null rather than the default.
				bitmap = BitmapFactory.decodeStream(fileInputStream);
				fileInputStream.close();
			} catch (Exception e) {
				// Any exception, such as a missing file, yields the default drawable's bitmap; a
				// null path skips both branches and returns null.
				Drawable defaultDrawable = context.getResources().getDrawable(
						R.drawable.item_background_default);
				BitmapDrawable bitmapDrawable = (BitmapDrawable) defaultDrawable;
				bitmap = bitmapDrawable.getBitmap();
			}
		}
		return bitmap;
	}

}
