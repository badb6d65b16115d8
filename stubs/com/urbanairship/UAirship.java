// Stand-in for Urban Airship's UAirship: the application context, and a push manager with a channel id made once per installation and the app's notification factory.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

public class UAirship {

	private static final UAirship sShared = new UAirship();

	private Context mContext;
	private final PushManager mPushManager = new PushManager();

	public static UAirship shared() {
		return sShared;
	}

	/**
	 * Called by the application when it starts.
	 */
	public static void takeOff(Application application) {
		sShared.mContext = application;
	}

	/**
	 * Null until takeOff.
	 */
	public Context getApplicationContext() {
		return mContext;
	}

	public PushManager getPushManager() {
		return mPushManager;
	}

	public class PushManager {

		private String mChannelId;
		private NotificationFactory mNotificationFactory;

		public void setNotificationFactory(NotificationFactory factory) {
			mNotificationFactory = factory;
		}

		public NotificationFactory getNotificationFactory() {
			return mNotificationFactory;
		}

		/**
		 * Made once and kept in preferences.
		 */
		public synchronized String getChannelId() {
			if (mChannelId == null) {
				SharedPreferences prefs = mContext.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE);
				mChannelId = prefs.getString("channel_id", null);
				if (mChannelId == null) {
					mChannelId = UUID.randomUUID().toString();
					prefs.edit().putString("channel_id", mChannelId).apply();
				}
			}
			return mChannelId;
		}
	}
}
