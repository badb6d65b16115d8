package com.solsafen.bkdroid.core.weak;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handing a local service to the clients bound to it. The service is held weakly, so a
 * binder kept by a client does not keep a destroyed service alive.
 */
public class LocalServiceBinderWeak<S extends Service> extends Binder {

	private final WeakReference<S> mService;

	public LocalServiceBinderWeak(S service) {
		mService = new WeakReference<S>(service);
	}

	/**
	 * @return the service, or null once it has been collected
	 */
	public S getService() {
		return mService.get();
	}
}
