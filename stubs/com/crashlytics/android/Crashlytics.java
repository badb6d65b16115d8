// Stand-in for the Crashlytics 1.x SDK: there is no crash reporting here, so start does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
