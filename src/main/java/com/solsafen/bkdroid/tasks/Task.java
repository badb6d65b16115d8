package com.solsafen.bkdroid.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;

/**
 * Unit of work for a {@link TaskExecutor}: {@link #doWork(Object)} runs on the executor's thread,
 * then exactly one of onTaskCompleted, onTaskFailed (doWork threw) or onTaskCancelled (cancelled
 * before it started) runs on the UI thread.
 */
public abstract class Task<Params, Progress, Result> implements Runnable, Prioritizable {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mCancelled;
	private volatile Thread mThread;
	private int mPriority;

	/**
	 * @param params always null when run by an executor
	 */
	protected abstract Result doWork(Params params);

	protected void onTaskCompleted(Result result) {
	}

	protected void onTaskCancelled(Exception e) {
	}

	protected void onTaskFailed(Exception e) {
	}

	@Override
	public final void run() {
		if (mCancelled) {
			sMainHandler.post(() -> onTaskCancelled(new CancellationException("Task cancelled before it started.")));
			return;
		}
		mThread = Thread.currentThread();
		try {
			final Result result = doWork(null);
			sMainHandler.post(() -> onTaskCompleted(result));
		} catch (final Exception e) {
			sMainHandler.post(() -> onTaskFailed(e));
		} finally {
			synchronized (this) {
				mThread = null;
			}
		}
	}

	/**
	 * A task not started yet will not run doWork. A running one goes on (doWork may check
	 * {@link #isCancelled()}) and is interrupted if mayInterruptIfRunning.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		synchronized (this) {
			Thread thread = mThread;
			if (mayInterruptIfRunning && thread != null) {
				thread.interrupt();
			}
		}
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	@Override
	public int getPriority() {
		return mPriority;
	}
}
