/*
 * Static helpers that decode images from files, resize or crop them to a target box, write them to
 * disk or the system gallery, and turn drawables into bitmaps. The methods share no state and none
 * calls another, so a caller chains them itself, for example decoding with
 * getBitmapAutoFitByPathForNormal and then fitting the result with scaleBitmap. Most failures come
 * back as a null return or as the unchanged source bitmap rather than as an exception. The
 * exception is the sampled file decoder, which rethrows OutOfMemoryError. scaleBitmapCutBottom
 * recycles its input, so callers must not use that bitmap afterwards.
 */
package com.calnelor.android.pictorial.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calnelor.android.pictorial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil2
{
	private static final String TAG = "BitmapUtil";

	/**
	 * 读取本地图片
	 * @param mImagePath
	 *            文件路径
	 * @return Bitmap 根据路径获取到的图片
	 */
	public static Bitmap loadLocalBitmap(Context mContext, String mImagePath)
	{
		// A null or empty path gives null, and any exception while opening or decoding is
		// swallowed, so a missing or unreadable file also yields null, as does data BitmapFactory
		// cannot decode.
		Bitmap bg = null;
		FileInputStream is = null;
		if (mImagePath == null || "".equals(mImagePath))
			return bg;
		try
		{
			is = new FileInputStream(mImagePath);
			Bitmap decoded = BitmapFactory.decodeStream(is);
			is.close();
			bg = decoded;
		}
		catch (Exception e)
		{
		}
		return bg;
	}

	/**
	 * 根据View(主要是ImageView)的宽和高来获取合适的比例压缩的Bitmap
	 * @param srcBitmap
	 * @param decideWidth
	 * @param decideHeight
	 * @return
	 */
	public synchronized static Bitmap scaleBitmap(Bitmap srcBitmap,
			int decideWidth, int decideHeight)
	{
		// Bad input returns null, but a failed createBitmap further down returns the unscaled
		// source, so null signals only bad input.
		if (null == srcBitmap || srcBitmap.isRecycled()
				|| decideWidth == 0 || decideHeight == 0)
		{
			return null;
		}
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		float scaleh = decideHeight * 1.0f / h;
		float scalew = decideWidth * 1.0f / w;
		// The smaller ratio fits the whole image inside the box: 400x200 into 200x200 gives scalew
		// 0.5 and scaleh 1.0, so the scale is 0.5 and the result is 200x100.
		float sacle = Math.min(scaleh, scalew);
		// When the image is smaller than the box on both sides, it is enlarged by the larger ratio
		// instead, which fills the box and overflows one side: 100x200 into 300x300 gives ratios 3
		// and 1.5, so the scale is 3 and the result is 300x600.
		if (scaleh > 1 && scalew > 1)
		{
			sacle = Math.max(scaleh, scalew);
		}
		Matrix m = new Matrix();
		m.postScale(sacle, sacle);

		try
		{
			Bitmap destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, m,
					true);
			return destBitmap;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		// Reached only after createBitmap threw, including OutOfMemoryError.
		return srcBitmap;
	}

	/**
	 * 将Bitmap保存到指定路径
	 * @param bitmap  需要保存的bitmap
	 * @param path    保存到路径
	 * @param name    保存到名字
	 * @return        返回保存后的路径
	 */
	public static String saveImageToPath(Bitmap bitmap, String path,
			String name)
	{
		// Returns the absolute path only once compress and flush have finished; a null or recycled
		// bitmap, or any exception such as an unwritable directory, gives null.
		if (bitmap == null || bitmap.isRecycled())
		{
			return null;
		}
		FileOutputStream fos = null;
		String tmpFileName = null;
		String fileName = null;
		try
		{
			File dir = new File(path);
			if (!dir.isDirectory())
			{
				dir.mkdirs();
			}
			File file = new File(dir, name);
			tmpFileName = file.getAbsolutePath();
			fos = new FileOutputStream(file);
			// 按文件扩展名选择压缩格式
			String format = name.substring(name.lastIndexOf(".") + 1, name.length());
			if (bitmap != null && !bitmap.isRecycled())
			{
				// Only an extension of exactly "png" (case-sensitive) selects PNG. Everything else
				// is written as JPEG at quality 100, including a name without a dot, where
				// lastIndexOf gives -1 and the whole name is taken.
				if (format != null && format.trim().equals("png"))
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				else
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}

			fos.flush();
			fileName = tmpFileName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the file handle even when compressing or flushing
			// failed.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return fileName;
	}

	public static Bitmap scaleBitmapCutBottom(Bitmap srcBitmap,
			int decideWidth, int decideHeight)
	{
		// Unlike scaleBitmap, bad input hands back the source unchanged, while a createBitmap
		// exception returns null.
		if (null == srcBitmap || decideWidth == 0 || decideHeight == 0
				|| srcBitmap.isRecycled())
		{
			return srcBitmap;
		}
		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		float scalew = decideWidth * 1.0f / w;
		Matrix m = new Matrix();
		m.postScale(scalew, scalew);
		float aH = h * scalew;
		float HSacle = decideHeight / aH;
		// The image is scaled to the target width, and only as many top source rows are kept as
		// fit the target height after scaling, so the bottom is cut. For 200x400 into 100x150,
		// scalew is 0.5, aH is 200 and HSacle is 0.75, so 300 rows are kept and scale to 150. A
		// shorter image such as 200x100 gives HSacle 3, which min caps to all 100 rows, so the
		// result is 100x50, shorter than asked.
		int finalHeight = Math.min(h, (int) (h * HSacle));
		Bitmap destBitmap = null;
		try
		{
			destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, w, finalHeight,
					m, true);

			// createBitmap can return the source itself, so identity is checked before the source
			// is recycled.
			if (null != srcBitmap && srcBitmap != destBitmap
					&& !srcBitmap.isRecycled())
			{
				srcBitmap.recycle();
				srcBitmap = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return destBitmap;
	}

	public static Bitmap getBitmapAutoFitByPathForNormal(File file,
                                                         int maxWidth, int maxHeight) throws OutOfMemoryError
	{
		Bitmap bitmap;
		// A nonpositive limit means no size limit: the whole file is decoded in RGB_565, at two
		// bytes per pixel.
		if (maxWidth <= 0 || maxHeight <= 0)
		{
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			}
			catch (OutOfMemoryError e)
			{
				// The error is rethrown as declared so callers can catch it; the new error carries
				// no message.
				throw new OutOfMemoryError();
			}
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeFile(file.getPath(), options); // 解码文件，但是不把文件加载到内存中，只是得到相关信息，方便计算缩放比例
			float imageWidth = options.outWidth;
			float imageHeight = options.outHeight;

			// The sample size is the ceiling of the larger overshoot ratio, or 1 when the image
			// already fits: 3000x2000 with limits 1080x1920 gives ratios of about 2.78 and 1.04,
			// so inSampleSize is 3.
			float wSacle = imageWidth / maxWidth;
			float hSacle = imageHeight / maxHeight;

			int sample;

			float maxSacle = 1.0f;

			if (wSacle > 1 || hSacle > 1)
			{
				maxSacle = Math.max(wSacle, hSacle);
			}

			sample = (int) Math.ceil(maxSacle);
			options.inSampleSize = sample;
			// The flag must be cleared, or the second decode would again read only the bounds and
			// return no pixels.
			options.inJustDecodeBounds = false;

			try
			{
				bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			}
			catch (OutOfMemoryError e)
			{
				throw new OutOfMemoryError();
			}
		}
		return bitmap;
	}

    /**
     * 保存bitmap到手机相册
     * @param context
     * @param bitmap
     */
    public static void saveBitmapToPhoto(final Context context, final Bitmap bitmap)
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The context must be an Activity, because it is cast to post this work on the UI
                // thread. The image is inserted with a timestamped title and an empty description
                // before the scan broadcast and the toast.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        "myPhoto" + System.currentTimeMillis(), "");
                // Asks the media scanner to scan external storage so the new image shows in the
                // gallery.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                ShowTools.toast(R.string.save_success);
            }
        });
    }

	/**
	 * A stream wrapper whose skip keeps going until n bytes are skipped or the end is reached, for
	 * inner streams whose skip can return 0 before the end.
	 */
	public static class FlushedInputStream extends FilterInputStream
	{
		public FlushedInputStream(InputStream inputStream)
		{
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException
		{
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n)
			{
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// A zero skip is ambiguous, so one byte is read: -1 means end of stream and stops
				// the loop, and any other value counts as one skipped byte. For n of 10 where the
				// inner stream skips 4 and then 0, the read byte brings the total to 5, and the
				// loop asks for the remaining 5.
				if (bytesSkipped == 0L)
				{
					int b = read();
					if (b < 0)
					{
						break;
					}
					else
					{
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			// The total is less than n only when the end of the stream was reached.
			return totalBytesSkipped;
		}
	}

	public static Bitmap drawable2Bitmap(Drawable drawable)
	{
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size, such as plain colors that report -1, give null.
		if (drawableWidth > 0 && drawableHeight > 0)
		{
			// Non-opaque drawables get ARGB_8888 to keep their transparency; opaque ones use the
			// smaller RGB_565.
			Bitmap bitmap = Bitmap
					.createBitmap(drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(),
							drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			// setBounds changes the drawable that was passed in, so its bounds stay at the
			// intrinsic size after this call.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			drawable.draw(canvas);

			return bitmap;
		}
		else
		{
			return null;
		}
    }

	public static Bitmap setAlpha(Drawable mIcon, int number)
	{
		// Only a BitmapDrawable works here; any other Drawable fails the cast with
		// ClassCastException. number is the Paint alpha, from 0 (transparent) to 255 (opaque), and
		// the source bitmap is left untouched.
		Bitmap mIconBitmap = ((BitmapDrawable) mIcon).getBitmap();
		Bitmap selectBitmap = Bitmap.createBitmap(mIcon.getIntrinsicWidth(),
				mIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(selectBitmap); // 创建一个相同大小的画布
		Paint mPaint = new Paint();
		mPaint.setAlpha(number);
		canvas.drawBitmap(mIconBitmap, 0, 0, mPaint); // 将源图片花到画布上，并且使用透明属性
		return selectBitmap;

	}


}
