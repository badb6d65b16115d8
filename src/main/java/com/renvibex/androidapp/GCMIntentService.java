/*
 * Turns incoming GCM push messages into system notifications and keeps the push registration state
 * in default shared preferences. onMessage splits each message on whether it carries an id_surv
 * extra. Surveillance alerts are shown only for a registered surveillance id. Other alerts are
 * shown only when their area matches one of three saved regions, mapped through
 * getRegionAreaByPosition. Each shown alert gets a random notification id and is followed by an
 * UPDATE_MESSAGES broadcast, while onRegistered and onUnregistered write and clear the token and
 * GUID pair that later registrations check.
 */
package com.renvibex.androidapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.google.android.gcm.GCMBaseIntentService;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.urbanairship.UAirship;

import java.net.URLDecoder;
import java.util.UUID;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Preference key for the GUID made by generateGuid, written on first registration and cleared
     * on unregistration.
     */
    public final static String BKPNS_GUID_KEY = "com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY";
    /**
     * Preference key for the channel id from getToken, stored on every registration.
     */
    public final static String GCM_REGISTRATION_TOKEN_KEY = "com.renvibex.androidapp.GCMIntentService.GCM_REGISTRATION_TOKEN_KEY";
    /**
     * Broadcast action sent after an alert is shown; TERNotificationFactory declares the same
     * string and PushReceiver sends this constant.
     */
    public static final String UPDATE_MESSAGES = "com.renvibex.androidapp.broadcast.UPDATE_MESSAGES";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onError(Context arg0, String id) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.icon_small);
        notificationBuilder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap());

        String idSurv = intent.getStringExtra("id_surv");
        if (idSurv != null) {
            String message = intent.getStringExtra("message");
            String type = intent.getStringExtra("type");
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setAutoCancel(true);

            // preparing intent
            Intent openAppIntent = new Intent(context.getApplicationContext(), RootActivity.class);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_aler_surv_id", idSurv);
            openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_type", type);
            openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_message", message);

            // The request code is the low 32 bits of a random UUID half; distinct codes keep
            // FLAG_UPDATE_CURRENT from overwriting the extras of a PendingIntent still held by an
            // earlier notification.
            PendingIntent detailsAlertActivityIntent = PendingIntent.getActivity(context, (int) UUID.randomUUID().getMostSignificantBits(), openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(detailsAlertActivityIntent);

            try {
                // A non-numeric id_surv throws here and is only logged, so nothing is posted or
                // broadcast. A numeric id for which the helper returns null is dropped silently.
                int surveillanceId = Integer.parseInt(idSurv);
                if (TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(surveillanceId) != null) {

                    // A random id posts each alert as a separate notification instead of replacing
                    // the previous one.
                    notificationManager.notify((int) UUID.randomUUID().getMostSignificantBits(), notificationBuilder.getNotification());
                    // send broadcast to update list of messages
                    Intent updateMessagesBroadcastIntent = new Intent(UPDATE_MESSAGES);
                    sendBroadcast(updateMessagesBroadcastIntent);
                }
            } catch (NumberFormatException e) {
                BkLog.e("GCMBaseIntentService", "notification id cannot be parsed : " + idSurv);
            }
        } else {
            String alert = intent.getStringExtra("alert");
            if (alert != null) {
                // The alert text arrives URL-encoded and, once decoded, fills both the title and
                // the ticker; with no alert extra the notification has no title.
                alert = URLDecoder.decode(alert);
                notificationBuilder.setContentTitle(alert);
                notificationBuilder.setTicker(alert);
            }
            notificationBuilder.setAutoCancel(true);
            // preparing intent
            Intent openAppIntent = new Intent(context.getApplicationContext(), RootActivity.class);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // service, area and type are copied as ints only when present and numeric, and a bad
            // value just leaves its extra out; link is copied as is, null included.
            String service = intent.getStringExtra("service");
            try {
                if (service != null)
                    openAppIntent.putExtra("com.renvibex.androidapp.tag_alert_service", Integer.parseInt(service));
            } catch (NumberFormatException e) {
            }
            String area = intent.getStringExtra("area");
            try {
                if (area != null)
                    openAppIntent.putExtra("com.renvibex.androidapp.tag_alert_area", Integer.parseInt(area));
            } catch (NumberFormatException e) {
            }
            String type = intent.getStringExtra("type");
            try {
                if (type != null)
                    openAppIntent.putExtra("com.renvibex.androidapp.tag_alert_type", Integer.parseInt(type));
            } catch (NumberFormatException e) {
            }
            String link = intent.getStringExtra("link");
            openAppIntent.putExtra("com.renvibex.androidapp.tag_alert_link", link);

            PendingIntent detailsAlertActivityIntent = PendingIntent.getActivity(context, (int) UUID.randomUUID().getMostSignificantBits(), openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(detailsAlertActivityIntent);

            // Each saved region position defaults to -1 when unset, and getRegionAreaByPosition
            // passes -1 through, so an unset slot compares as -1.
            int ter_region_1_position = SharedPreferenceManager.getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
            int ter_region_2_position = SharedPreferenceManager.getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
            int ter_region_3_position = SharedPreferenceManager.getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_3", -1);
            int ter_region_1_area_code = getRegionAreaByPosition(ter_region_1_position);
            int ter_region_2_area_code = getRegionAreaByPosition(ter_region_2_position);
            int ter_region_3_area_code = getRegionAreaByPosition(ter_region_3_position);


            // Integer.parseInt(null) also throws NumberFormatException, so a missing or
            // non-numeric area becomes 0. Such an alert is shown only if some saved region maps to
            // code 0.
            int areaInt = 0;
            try {
                areaInt = Integer.parseInt(area);
            } catch (NumberFormatException e) {

            }

            // The notification is posted only when the area equals at least one saved region code;
            // otherwise it is discarded and no broadcast goes out.
            if (ter_region_1_area_code == areaInt || ter_region_2_area_code == areaInt || ter_region_3_area_code == areaInt) {
                notificationManager.notify((int) UUID.randomUUID().getMostSignificantBits(), notificationBuilder.getNotification());
                // send broadcast to update list of messages
                Intent updateMessagesBroadcastIntent = new Intent(UPDATE_MESSAGES);
                sendBroadcast(updateMessagesBroadcastIntent);
            }
        }

    }

    /**
     * Maps a saved list position to its region code by indexing the regionsCodes integer array. A
     * negative position is returned unchanged, so -1 stays -1, and a non-negative one must be
     * below the array length.
     */
    private int getRegionAreaByPosition(int position) {
        if (position >= 0) {
            int[] arrayRegionCodes = getResources().getIntArray(R.array.regionsCodes);
            position = arrayRegionCodes[position];
        }
        return position;
    }

    @Override
    protected String[] getSenderIds(Context context) {
        String[] ret = {context.getString(R.string.gcmProjectId)};
        return ret;
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The stored token is the Urban Airship channel id from getToken, not the registrationId
        // passed in.
        String registrationToken = getToken();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String lastRegistrationToken = sharedPrefs.getString(GCM_REGISTRATION_TOKEN_KEY, null);
        String lastGUID = sharedPrefs.getString(BKPNS_GUID_KEY, null);
        // If a token and a GUID were already saved, the push registration is updated through
        // Caller and the GUID is kept; otherwise a new GUID is generated. The new token is not yet
        // stored when callUpdatePush runs, because the edit is applied only at the end.
        if (lastRegistrationToken != null && lastGUID != null)
            Caller.getInstance().callUpdatePush();
        else
            editor.putString(BKPNS_GUID_KEY, generateGuid());
        editor.putString(GCM_REGISTRATION_TOKEN_KEY, registrationToken);

        // apply writes asynchronously and exists from API 9; older versions fall back to the
        // blocking commit.
        if (Build.VERSION.SDK_INT >= 9)
            editor.apply();
        else
            editor.commit();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Putting null removes the key, so the next onRegistered finds no saved pair and creates a
        // fresh GUID.
        editor.putString(GCM_REGISTRATION_TOKEN_KEY, null);
        editor.putString(BKPNS_GUID_KEY, null);

        if (Build.VERSION.SDK_INT >= 9)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Gets the Urban Airship channel id.
     *
     * @return The current channel id for push notifications.
     */
    public static String getToken() {
        String appAPID = UAirship.shared().getPushManager().getChannelId();
        BkLog.d("GCMBaseIntentService", "urban getToken() - App APID: " + appAPID);
        return appAPID;
    }

    /**
     * Builds a decimal id from the high 64 bits of a random UUID, negating negative values so the
     * text normally has no minus sign; for example, bits of -42 give "42".
     */
    public static String generateGuid() {
        String temp;
        UUID uuid = UUID.randomUUID();
        long l = uuid.getMostSignificantBits();
        if (l < 0)
            temp = String.valueOf(-l);
        else
            temp = String.valueOf(l);
        BkLog.d("GCMBaseIntentService", "APID generateGuid() = " + temp);
        return temp;
    }


}
