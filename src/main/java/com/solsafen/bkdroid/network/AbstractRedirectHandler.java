/*
 * Base for redirect handlers that report a detected redirect to a listener; subclasses decide
 * through isRedirectRequested, and the listener is held weakly.
 */
package com.solsafen.bkdroid.network;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public abstract class AbstractRedirectHandler extends DefaultRedirectHandler {

	/**
	 * Null until setHotSpotListener runs, and get() returns null once the listener is collected,
	 * so readers must check both.
	 */
	protected WeakReference<HotSpotListener> mWeakListener;

	public void setHotSpotListener(HotSpotListener listener) {
		mWeakListener = new WeakReference<HotSpotListener>(listener);
	}

	public abstract boolean isRedirectRequested(
			HttpResponse response, HttpContext context);

	public interface HotSpotListener {
		void onHotSpotRedirectDetected(String redirectUrl);
	}
}
