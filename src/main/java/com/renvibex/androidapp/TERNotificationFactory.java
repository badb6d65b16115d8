/*
 * Builds Urban Airship notifications for incoming pushes and decides for each message whether
 * anything is shown at all. createNotification follows the same two paths as
 * GCMIntentService.onMessage: surveillance alerts keyed by id_surv, and area alerts filtered by
 * the three saved regions. Where that service skips posting, this returns null, and it sends the
 * UPDATE_MESSAGES broadcast before returning the built notification. getToken and generateGuid
 * repeat the service's helpers with a different log tag.
 */
package com.renvibex.androidapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

public class TERNotificationFactory extends NotificationFactory{

	/**
	 * Same action string as GCMIntentService.UPDATE_MESSAGES.
	 */
	public static final String UPDATE_MESSAGES = "com.renvibex.androidapp.broadcast.UPDATE_MESSAGES";

    public TERNotificationFactory(Context context) {
        super(context);
    }
	/**
	 * Returns the notification to post, or null to have Urban Airship show nothing for this
	 * message.
	 */
	@Override
    public Notification createNotification(PushMessage message, int notificationId) {

        Log.d("TERNotificationFactory", "createNotification");
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext());

        notificationBuilder.setSmallIcon(R.drawable.ter_small_icon);
        notificationBuilder.setLargeIcon(((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.icon)).getBitmap());

        // All fields come from the push bundle, and the alert text sits under Urban Airship's
        // ALERT key rather than a message extra.
        Bundle bundle = message.getPushBundle();
        
        String idSurv = bundle.getString("id_surv");
        if (idSurv != null) {
	        String alert = bundle.getString("com.urbanairship.push.ALERT");
			String type = bundle.getString("type");
	        notificationBuilder.setContentText(alert);
	        notificationBuilder.setContentTitle(getContext().getString(R.string.app_name));
	        notificationBuilder.setAutoCancel(true);
	
	        // preparing intent
	        Intent mainActivityIntent = new Intent(getContext().getApplicationContext(), RootActivity.class);
	
	        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mainActivityIntent.putExtra("com.renvibex.androidapp.tag_tft_aler_surv_id", idSurv);
			mainActivityIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_type", type);
			mainActivityIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_message", alert);
	
	        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
	        // cannot overwrite an earlier notification's extras.
	        PendingIntent detailsAlertActivityIntent = PendingIntent.getActivity(getContext(), (int)UUID.randomUUID().getMostSignificantBits(),
	                mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(detailsAlertActivityIntent);
			try {
				// A non-numeric id is only logged; the notification is still returned, but without
				// the broadcast.
				int surveillanceId = Integer.parseInt(idSurv);
				// Only a known alert is shown and broadcast, as in GCMIntentService. A null lookup
				// suppresses both.
				if (TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(surveillanceId) == null) {
					return null;
				}
				// send broadcast to update list of messages
				Intent updateMessagesBroadcastIntent = new Intent(UPDATE_MESSAGES);
				getContext().sendBroadcast(updateMessagesBroadcastIntent);
			} catch (NumberFormatException e) {
				BkLog.e("TERNotificationFactory", "notification id cannot be parsed : " + idSurv);
			}
        } else {
			// Unlike GCMIntentService, the alert text goes into the body, the title is the app
			// name, and no URL decoding is done.
			String alert = bundle.getString("com.urbanairship.push.ALERT");
	        notificationBuilder.setContentText(alert);
	        notificationBuilder.setContentTitle(getContext().getString(R.string.app_name));
	        notificationBuilder.setAutoCancel(true);
	        // preparing intent
	        Intent mainActivityIntent = new Intent(getContext().getApplicationContext(), RootActivity.class);

	        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String service = bundle.getString("service");
			// Each numeric field is forwarded only when present and parseable. A bad value is
			// logged and its extra left out, while a null one is skipped without logging.
			try {
				if (service != null)
					mainActivityIntent.putExtra("com.renvibex.androidapp.tag_alert_service", Integer.parseInt(service));
			} catch (NumberFormatException e) {
				BkLog.e("TERNotificationFactory", "service cannot be parsed : " + service);
			}
			String area = bundle.getString("area");
			try {
				if (area != null)
					mainActivityIntent.putExtra("com.renvibex.androidapp.tag_alert_area", Integer.parseInt(area));
			} catch (NumberFormatException e) {
				BkLog.e("TERNotificationFactory", "area cannot be parsed : " + area);
			}
			String type = bundle.getString("type");
			try {
				if (type != null)
					mainActivityIntent.putExtra("com.renvibex.androidapp.tag_alert_type", Integer.parseInt(type));
			} catch (NumberFormatException e) {
				BkLog.e("TERNotificationFactory", "type cannot be parsed : " + type);
			}
			String link = bundle.getString("link");
			mainActivityIntent.putExtra("com.renvibex.androidapp.tag_alert_link", link);

			PendingIntent detailsAlertActivityIntent = PendingIntent.getActivity(getContext(), (int) UUID.randomUUID().getMostSignificantBits(),
					mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(detailsAlertActivityIntent);

			// Unset region slots default to -1 and stay -1 after the lookup below.
			int ter_region_1_position = SharedPreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
			int ter_region_2_position = SharedPreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.renvibex.androidapp.ter_region_position_2",-1);
			int ter_region_3_position = SharedPreferenceManager.getDefaultSharedPreferences(getContext()).getInt("com.renvibex.androidapp.ter_region_position_3",-1);
			int ter_region_1_area_code = getRegionAreaByPosition(ter_region_1_position);
			int ter_region_2_area_code = getRegionAreaByPosition(ter_region_2_position);
			int ter_region_3_area_code = getRegionAreaByPosition(ter_region_3_position);



			// A missing or non-numeric area becomes 0, because parseInt throws for null too; such
			// an alert passes only if a saved region maps to code 0.
			int areaInt = 0;
			try {
				areaInt = Integer.parseInt(area);
			} catch (NumberFormatException e) {
			}

			// Returns null unless at least one saved region code equals the alert's area; for
			// example, area "12" passes only if some saved position maps to 12.
			if (ter_region_1_area_code != areaInt && ter_region_2_area_code != areaInt && ter_region_3_area_code != areaInt) {
				return null;
			}
			// send broadcast to update list of messages
			Intent updateMessagesBroadcastIntent = new Intent(UPDATE_MESSAGES);
			// The broadcast goes out before the notification is built and returned.
			getContext().sendBroadcast(updateMessagesBroadcastIntent);
        }

        return notificationBuilder.build();
    }


	/**
	 * Negative positions pass through unchanged; any other position is replaced by the code at
	 * that index of regionsCodes, which must exist.
	 */
	private int getRegionAreaByPosition(int position) {
		if (position >= 0) {
			int[] arrayRegionCodes = getContext().getResources().getIntArray(R.array.regionsCodes);
			position = arrayRegionCodes[position];
		}
		return position;
	}

	/**
	 * Every message is handed the same notification id, 0.
	 */
	@Override
	public int getNextId(PushMessage pushMessage) {
		return 0;
	}

	/**
	 * Gets the Urban Airship channel id.
	 *
	 * @return The current channel id for push notifications.
	 */
	public static String getToken() {
		String appAPID = UAirship.shared().getPushManager().getChannelId();
		BkLog.d("TERNotificationFactory", "urban getToken() - App APID: " + (appAPID));
		return appAPID;
	}

	/**
	 * Returns the decimal text of the high 64 bits of a random UUID, negating a negative value;
	 * for example, bits of -42 give "42".
	 */
	public static String generateGuid() {
		String temp;

		UUID uuid = UUID.randomUUID();
		long l = uuid.getMostSignificantBits();
		if(l < 0)
			temp = String.valueOf(-l);
		else
			temp = String.valueOf(l);

		BkLog.d("TERNotificationFactory", "APID generateGuid() = " + temp);

		return temp;
	}
}
