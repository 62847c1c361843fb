/*
 * Runs doInBackground on a new background-priority thread for each execute call and delivers the
 * result to onPostExecute through a Handler. onPreExecute runs on the calling thread before that
 * thread starts. The handler is created with the task object, so onPostExecute runs on the
 * creating thread's looper, and the task must be built on a thread that has one. cancel only
 * suppresses onPostExecute while the background work still runs to its end, and isFinished becomes
 * true only after the handler has processed the result.
 */
package com.calnelor.android.pictorial.util;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

public abstract class AsyncTask<Params, Progress, Result> {
	private static final int MESSAGE_POST_RESULT = 0x1;
	public boolean isCancel = false;
	public Status status = Status.PENDING;
	/*
	 * 默认等待0ms
	 */
	public boolean isNeedDelay = true;

	public enum Status {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that {@link AsyncTask#onPostExecute} has finished.
		 */
		FINISHED,
	}

	protected abstract Result doInBackground(final Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onPreExecute() {
	}
	
	public void cancel(){
		isCancel = true;
	}

	public final boolean isCancelled() {
		return isCancel;
	}
	
	/*
	 * 利用handler来进行线程间的传递
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			Result result = (Result) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT: {

				// A cancelled task still reaches FINISHED, just without onPostExecute.
				if (!isCancel)
					onPostExecute(result);
				status = Status.FINISHED;
				break;
			}
			default:
				break;
			}
		}
	};

	public final AsyncTask<Params, Progress, Result> execute(
			final Params... params) {
		status = Status.PENDING;
		onPreExecute();
		Thread thread = new Thread() {
			public void run() {
				// 设置为后台,效率不是很高
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				status = Status.RUNNING;
				Message msg = handler.obtainMessage();

				msg.obj = doInBackground(params);

				msg.what = MESSAGE_POST_RESULT;
				handler.sendMessageDelayed(msg, 0);
			}
		};
		thread.start();
		return this;
	}
	
	public boolean isFinished(){
		if(Status.FINISHED == status){
			return true;
		} 
		else{
			return false;
		}
			
	}
}
