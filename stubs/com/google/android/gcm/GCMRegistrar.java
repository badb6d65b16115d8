// Stand-in for the legacy GCM client's GCMRegistrar: with no GCM server, unregistering is answered at once to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	public static void unregister(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("unregistered", context.getPackageName());
		context.startService(intent);
	}
}
