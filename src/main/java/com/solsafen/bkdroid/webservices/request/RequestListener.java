package com.solsafen.bkdroid.webservices.request;

/**
 * Told by the {@link RequestManager}, on the UI thread, of every request that ends.
 */
public interface RequestListener {

	void onCompleted(Request request, Object result);

	void onFailed(Request request, RequestError error);

	/**
	 * Told after all the listeners of a request have been.
	 */
	interface OnPostFinished {

		void onPostFinished(Request request);
	}
}
