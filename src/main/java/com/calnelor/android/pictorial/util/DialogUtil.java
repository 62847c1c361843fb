/*
 * Keeps one app-wide spinner progress dialog in a static field. showProgressDialog shows it, and
 * it closes through dismissDialog or through a handler message 60 seconds later.
 */
package com.calnelor.android.pictorial.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class DialogUtil
{
	private static final int CLOSE_DIALOG = 1;
	static ProgressDialog progressDialog = null;

	private static Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == CLOSE_DIALOG)
			{
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
	};

	/**
	 * 模态对话框，用于提交表单等
	 * @param context
	 * @return
	 */
	public static ProgressDialog showProgressDialog(Context context, String message)
	{
		// If a dialog is already showing, it is returned as it is: its message is not changed and
		// its 60-second timer is not restarted.
		if (progressDialog == null || !progressDialog.isShowing())
		{
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("发送中...");
			if (message != null)
				progressDialog.setMessage(message);

			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			Message msg = new Message();
			msg.what = CLOSE_DIALOG;
			// 60秒后自动关闭
			mHandler.removeMessages(CLOSE_DIALOG);
			// Pending close messages are removed first, so a timer left over from an earlier
			// dialog cannot dismiss this new one early.
			mHandler.sendEmptyMessageDelayed(CLOSE_DIALOG, 60000);
		}

		return progressDialog;
	}

	public static ProgressDialog showProgressDialog(Context context)
	{
		return showProgressDialog(context, null);
	}

	/**
	 * Returns true only when a showing dialog was dismissed here; exceptions are printed and give
	 * false.
	 */
	public static boolean dismissDialog()
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

}
