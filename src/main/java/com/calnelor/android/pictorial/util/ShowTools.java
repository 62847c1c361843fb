/*
 * Shows toasts from any thread through one static Toast and builds a confirm/cancel dialog. Every
 * toast overload funnels into toast(Context, String, int), which ignores null or empty text. On a
 * thread with a Looper, once the static Toast exists, it is cancelled and reused with the new
 * text. Otherwise a new Toast is created on the UI thread through MyApplication and stored in the
 * field.
 */
package com.calnelor.android.pictorial.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.calnelor.android.pictorial.MyApplication;

public class ShowTools {
	/** Toast */
	public static Toast toast;
	public static int NOTIFICATION_ID = 8633170;

	/**
	 * 以toast形式来显示消息
	 * 
	 * @param noticeRid
	 *            资源文件的ID
	 */
	public static void toast(int noticeRid) {
		Context context = MyApplication.getContext();
		// getString throws Resources.NotFoundException for an unknown id.
		String notice = context.getResources().getString(noticeRid);
		toast(context, notice, Toast.LENGTH_SHORT);
	}

	/**
	 * 以toast形式来显示消息
	 * 
	 * @param notice
	 */
	public static void toast(final String notice) {
		final Context context = MyApplication.getContext();
		toast(context, notice, Toast.LENGTH_SHORT);
	}

	public static void toast(Context context, String notice) {
		toast(context, notice, Toast.LENGTH_SHORT);
	}

	public static void toastLong(Context context, String notice) {
		toast(context, notice, Toast.LENGTH_LONG);
	}

	/**
	 * 不用关心线程是哪个，通用<br>
	 * 若在非UI线程，则不容易统一管理 <br>
	 * 故就让其抛到UI线程执行吧
	 * 
	 * @param context
	 * @param notice
	 * @param duration
	 */
	public static void toast(final Context context, final String notice,
			final int duration) {
		if (notice == null || notice.length() <= 0) {// 容错处理
			return;
		}
		// Because the field starts null, the first call always takes the UI-thread branch below,
		// even on the main thread.
		if (toast != null && Looper.myLooper() != null) {
			if (toast == null) {
				toast = Toast.makeText(context, notice + "", duration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				try {
					// Cancelling first hides the text still showing before the same Toast is
					// refilled and shown again.
					toast.cancel();
				} catch (Throwable e) {
					YokaLog.e(e);
				}
				toast.setDuration(duration);
				toast.setText(notice);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} else {
			// The context's application context must be MyApplication, or this cast throws
			// ClassCastException.
			final MyApplication application = (MyApplication) context
					.getApplicationContext();
			application.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Kept in the static field, so later calls on a Looper thread reuse and cancel it.
					toast = Toast.makeText(context, notice + "", duration);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}
	}

	public static AlertDialog getDialogShow(Context mContext, String title,
			String message, final Runnable runnable) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(" 确 认 ",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// runnable must not be null; it runs when the confirm button is
								// clicked.
								runnable.run();
							}
						})

				.setNegativeButton(" 取 消  ",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})

				.setCancelable(true).create();
		// The returned dialog is not shown yet; the caller must call show().
		return alertDialog.create();
	}
}
