package com.solsafen.bkdroid.network;

import android.os.Build;

/**
 * Get the most suitable implementation of {@link AbstractHttp} for the current device. 
 */
public abstract class HttpMostSuitable extends AbstractHttp {

	public static AbstractHttp getInstance() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 ? Http.getInstance() : HttpUrlConnectionEngine.getInstance();
	}
}
