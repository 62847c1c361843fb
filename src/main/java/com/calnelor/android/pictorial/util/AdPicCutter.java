/*
 * Scales a bitmap so it covers the target size, crops the top-left area of that size and recycles
 * the input and the intermediate bitmap.
 */
package com.calnelor.android.pictorial.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

/**
 * 文件名: AdPicCutter.java 描 述: 把启动页的广告图片按照特定的大小裁减
 */
public class AdPicCutter {
	private static String TAG = "AdPicCutter";
	private static boolean DEBUG = false;

	/**
	 * 把启动页的广告图片按照特定的大小裁减
	 * @param bm 图片
	 * @param targetW 目标宽度
	 * @param targetH 目标高度
	 * @return Bitmap
	 */
	public static Bitmap getAdPic4bm(Bitmap bm,float targetW,float targetH){
		int oldw = bm.getWidth();
		int oldh = bm.getHeight();
		if(DEBUG)
			Log.d(TAG,TAG);
		// 计算压缩的比率
		float sW = targetW / oldw;
		float sH = targetH / oldh;
		float s;
		// 取较大的比例进行缩放图片
		if (sW > sH) {
			s = sW;
			YokaLog.d(TAG, "按照宽的比例缩放");
		} else {
			s = sH;
			YokaLog.d(TAG, "按照高的比例缩放");
		}
		// 缩放图片
		Matrix matrix = new Matrix();
		matrix.postScale(s, s);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, oldw, oldh, matrix,
				true);
		// 把缩放后的图片进行裁剪，留取屏幕区域
		Bitmap adPic = Bitmap.createBitmap(resizedBitmap, 0, 0,
				(int) targetW, (int) targetH);
		// The identity checks keep the returned bitmap alive when createBitmap hands back its
		// source; callers must not use bm afterwards.
		if (bm != null && bm != adPic && !bm.isRecycled())
			bm.recycle();
		if (resizedBitmap != null && resizedBitmap != adPic && !resizedBitmap.isRecycled())
			resizedBitmap.recycle();
		return adPic;
	}
}
