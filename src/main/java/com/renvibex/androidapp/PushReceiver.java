/*
 * Reacts to Urban Airship push broadcasts by their action. A received push only re-sends
 * UPDATE_MESSAGES so message lists can refresh. An opened push is recorded as an analytics event
 * and its extras are logged. RootActivity is then started with the alert's fields copied into
 * extras. The opened path splits on id_surv the same way GCMIntentService.onMessage does, but it
 * launches the activity directly instead of building a notification.
 */
package com.renvibex.androidapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.urbanairship.UAirship;

public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = "PushReceiver";
    public static final String ACTIVITY_NAME_KEY = "activity";
    public static final String EXTRA_MESSAGE_ID_KEY = "_uamid";
    private static final long WIDGET_REFRESH_DELAY_MS = 5000;

    @Override
    public void onReceive(Context aContext, Intent intent) {
        BkLog.d(TAG, "onReceive = " + intent.getAction());

        // Calling equals on the constant keeps this check from failing on an intent with no
        // action.
        if ("com.urbanairship.push.RECEIVED".equals(intent.getAction())) {
            BkLog.d(TAG, "mBroadcastReceiver ACTION_PUSH_RECEIVED");
            aContext.sendBroadcast(new Intent(GCMIntentService.UPDATE_MESSAGES));
        }
        
        if (intent.getAction().equals("com.urbanairship.push.OPENED")) {    
        	AsyncGATracker asyncGATracker = AsyncGATracker.getInstance();
			// Every opened push is tracked with the tft_category and tft_open_alert strings, a
			// null label and value 0, before its kind is checked.
			String trackerString = UAirship.shared().getApplicationContext().getString(R.string.tft_category);
			String actionString = UAirship.shared().getApplicationContext().getString(R.string.tft_open_alert);
			asyncGATracker.trackEvent(trackerString, actionString, null, 0);
            intent.getExtras().keySet();
            Bundle bundle = intent.getExtras();
            // Logs each extra whose value is not null.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    BkLog.d(TAG, String.format("bundle[%s]= %s", key, value.toString()));
                }
            }
            
            
			// For a surveillance alert the text is read from the Urban Airship ALERT extra. train
			// and date are forwarded in addition to the fields GCMIntentService passes.
			String idSurv = intent.getStringExtra("id_surv");
            if (idSurv != null) {
    			String message = intent.getStringExtra("com.urbanairship.push.ALERT");
            	String type = intent.getStringExtra("type");
				String train = intent.getStringExtra("train");
				String date = intent.getStringExtra("date");
				Intent openAppIntent = new Intent(Intent.ACTION_MAIN);
                openAppIntent.setClass(UAirship.shared().getApplicationContext(), RootActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
                // application context rather than from an activity.
                openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_aler_surv_id", idSurv);
    			openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_type", type);
                openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_message", message);
				openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_train", train);
				openAppIntent.putExtra("com.renvibex.androidapp.tag_tft_alert_date", date);
                UAirship.shared().getApplicationContext().startActivity(openAppIntent);
            } else {
	        	
	            Intent openAppIntent = new Intent(Intent.ACTION_MAIN);
	            openAppIntent.setClass(UAirship.shared().getApplicationContext(), RootActivity.class);
	            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            String service = intent.getStringExtra("service");
	            // service, area and type are forwarded as ints only when present and numeric, and
	            // a bad value leaves its extra out; link is passed as is.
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
	            UAirship.shared().getApplicationContext().startActivity(openAppIntent);
	            
	            
	            // Reads the three saved region positions with -1 as the unset default and maps
	            // each to an area code; area is parsed with 0 for a missing or bad value.
	            int ter_region_1_position = SharedPreferenceManager.getDefaultSharedPreferences(aContext).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
	            int ter_region_2_position = SharedPreferenceManager.getDefaultSharedPreferences(aContext).getInt("com.renvibex.androidapp.ter_region_position_2",-1);
	            int ter_region_3_position = SharedPreferenceManager.getDefaultSharedPreferences(aContext).getInt("com.renvibex.androidapp.ter_region_position_3",-1);
	            int ter_region_1_area_code = getRegionAreaByPosition(aContext, ter_region_1_position);
	            int ter_region_2_area_code = getRegionAreaByPosition(aContext, ter_region_2_position);
	            int ter_region_3_area_code = getRegionAreaByPosition(aContext, ter_region_3_position);
	            
	            
	            
	            int areaInt = 0;
	            try {
	            	areaInt = Integer.parseInt(area);
	            } catch (NumberFormatException e) {
	            }
            }
        }
    }

	/**
	 * Same lookup as in GCMIntentService: a negative position is returned unchanged, otherwise the
	 * code at that index of regionsCodes, which must exist.
	 */
	private int getRegionAreaByPosition(Context aContext, int position) {
		if (position >= 0) {
			int[] arrayRegionCodes = aContext.getResources().getIntArray(R.array.regionsCodes);
			position = arrayRegionCodes[position];
		}
		return position;
	}
}
