// Stand-in for Urban Airship's UAirship: the application context and a push manager with a channel id made once per installation.
package com.urbanairship;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UAirship {

	private static final UAirship sShared = new UAirship();

	private Context mContext;
	private final PushManager mPushManager = new PushManager();

	public static UAirship shared() {
		return sShared;
	}

	/**
	 * Called by the NotificationFactory and GCMBaseIntentService stand-ins, the places that are
	 * handed a context.
	 */
	public static void setApplicationContext(Context context) {
		sShared.mContext = context.getApplicationContext();
	}

	/**
	 * Null until a context has been handed over.
	 */
	public Context getApplicationContext() {
		return mContext;
	}

	public PushManager getPushManager() {
		return mPushManager;
	}

	public class PushManager {

		private String mChannelId;

		/**
		 * Made once and kept in preferences when the context is known; made before that, it
		 * lasts only as long as the process.
		 */
		public synchronized String getChannelId() {
			if (mChannelId == null) {
				SharedPreferences prefs = mContext == null ? null
						: mContext.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE);
				mChannelId = prefs == null ? null : prefs.getString("channel_id", null);
				if (mChannelId == null) {
					mChannelId = UUID.randomUUID().toString();
					if (prefs != null)
						prefs.edit().putString("channel_id", mChannelId).apply();
				}
			}
			return mChannelId;
		}
	}
}
