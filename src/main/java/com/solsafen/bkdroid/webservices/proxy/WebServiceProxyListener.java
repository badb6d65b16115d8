package com.solsafen.bkdroid.webservices.proxy;

import com.solsafen.bkdroid.core.weak.AsyncTaskWeak;

/**
 * Receives the outcome of a {@link WebServiceProxy} asynchronous retrieval, on the UI thread.
 */
public interface WebServiceProxyListener<T> {

	void onCompleted(T result);

	/**
	 * @param errorDetails may be null
	 */
	void onError(AsyncTaskWeak.Error error, String errorDetails);
}
