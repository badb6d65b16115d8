// Stand-in for Urban Airship's NotificationFactory: the base the app extends to build the notification of each push.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {

	private final Context mContext;

	public NotificationFactory(Context context) {
		mContext = context.getApplicationContext();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns null to show nothing for this push.
	 */
	public abstract Notification createNotification(PushMessage message, int notificationId);

	public abstract int getNextId(PushMessage pushMessage);
}
