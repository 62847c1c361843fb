package com.example.android.bitmapfun.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background task for image work: runs on a small shared pool, posts its result to the main
 * thread; clearQueue drops every task still waiting for a thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final LinkedBlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<Runnable>();
	private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, QUEUE);
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private volatile boolean mCancelled;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = mCancelled ? null : doInBackground(params);
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (!mCancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	public final void cancel() {
		mCancelled = true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	/** Removes every task not yet started. */
	public static void clearQueue() {
		QUEUE.clear();
	}
}
