/*
 * Runs one web service retrieval off the calling thread. The constructor stores the proxy, url,
 * parameters and mode, and doInBackground passes them to the proxy's retrieveBusinessObject. The
 * two callbacks forward either the result or an error to the listener handed to the base class.
 * Retrieval exceptions are turned into error codes through the inherited raiseError rather than
 * thrown.
 */
package com.solsafen.bkdroid.webservices.proxy;

import android.util.Log;

import com.solsafen.bkdroid.core.weak.AsyncTaskWeak;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.UnableToRetrieveDataException;

import java.util.Map;

/**
 *         AsyncTaskWebServiceProxy Asynchronously retrieve the data
 * 
 */
class AsyncTaskWebServiceProxy<TListener extends WebServiceProxyListener<TResult>, TResult> extends AsyncTaskWeak<TListener, Void, Void, TResult> {

	private static final String TAG = "AsyncTaskWebServiceProxy";
	private WebServiceProxy<TResult> mProxy;
	private String mUrl;
	private Map<String, Object> mParameters;
	private WebServiceProxy.Mode mMode;

	/**
	 * Class constructor.
	 * 
	 * @param listener the listener notified of the result.
	 * @param proxy the webservice proxy.
	 * @param url the webservice url.
	 * @param parameters webservice parameters.
	 * @param mode the retrieve mode.
	 */
	public AsyncTaskWebServiceProxy(TListener listener, WebServiceProxy<TResult> proxy, String url, Map<String, Object> parameters, WebServiceProxy.Mode mode) {
		super(listener);
		mProxy = proxy;
		mUrl = url;
		mParameters = parameters;
		mMode = mode;
	}

	@Override
	protected TResult doInBackground(Void... params) {

		TResult result = null;
		try {
			// The mode is passed unchanged, so with DEFAULT this call may still answer from the
			// caches before going to the network.
			result = mProxy.retrieveBusinessObject(mUrl, mParameters, mMode);
		} catch (ParsingException e) {
			raiseError(Error.PARSING_ERROR);
			Log.w(TAG, e);
		} catch (UnableToRetrieveDataException e) {
			// Only the message is logged here, not the stack trace.
			raiseError(Error.CONNECTION_ERROR);
			BkLog.d(TAG, String.format("UnableToRetrieveDataException : %s", e.getMessage()));
		}
		// Stays null when either exception was caught.
		return result;
	}

	@Override
	protected void onError(Error error, String errorDetails, TListener listener) {
	    listener.onError(error, errorDetails);
	}

	@Override
	protected void onCompleted(TResult result, TListener listener) {
		listener.onCompleted(result);
		
	}
}
