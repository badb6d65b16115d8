package com.solsafen.bkdroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Application information helpers.
 */
public final class ApplicationUtils {

	private ApplicationUtils() {
	}

	/**
	 * @return true if the application is built debuggable (android:debuggable)
	 */
	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
