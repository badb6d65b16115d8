// Stand-in for the legacy GCM client's GCMRegistrar: with no GCM server, registering and unregistering are answered at once to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	/**
	 * Answers with a new registration id for the senders.
	 */
	public static void register(Context context, String... senderIds) {
		answer(context, "registration_id", UUID.randomUUID().toString());
	}

	public static void unregister(Context context) {
		answer(context, "unregistered", context.getPackageName());
	}

	/**
	 * Delivers a registration intent with this extra to the app's GCMIntentService.
	 */
	private static void answer(Context context, String key, String value) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(key, value);
		context.startService(intent);
	}
}
