package com.solsafen.bkdroid.core.weak;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask holding its target (an activity, a view, a listener...) weakly, so a running task does
 * not keep it alive. On the UI thread, the result goes to {@link #onCompleted(Object, Object)}, or to
 * {@link #onError(Error, String, Object)} if {@link #raiseError(Error)} was called, and only while
 * the target still exists.
 * 
 * @param <Ref> the target type
 */
public abstract class AsyncTaskWeak<Ref, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Kinds of failure.
	 */
	public enum Error {
		CONNECTION_ERROR, PARSING_ERROR, OTHER
	}

	private final WeakReference<Ref> mWeakReference;

	private volatile Error mError;

	public AsyncTaskWeak(Ref reference) {
		mWeakReference = new WeakReference<Ref>(reference);
	}

	protected WeakReference<Ref> getWeakReference() {
		return mWeakReference;
	}

	/**
	 * Marks the task as failed; call it from doInBackground.
	 */
	protected void raiseError(Error error) {
		mError = error;
	}

	@Override
	protected void onPostExecute(Result result) {
		Ref reference = mWeakReference.get();
		if (reference != null) {
			if (mError != null) {
				onError(mError, null, reference);
			} else {
				onCompleted(result, reference);
			}
		}
	}

	protected void onCompleted(Result result, Ref reference) {
	}

	protected void onError(Error error, String errorDetails, Ref reference) {
	}
}
