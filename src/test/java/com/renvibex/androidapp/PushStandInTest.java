/*
 * Robolectric test that feeds two GCM receive intents to GCMIntentService and checks the
 * notification and broadcast that result. The region position is stored first, and then both
 * pushes are started with distinct start ids. The test then waits for an UPDATE_MESSAGES broadcast
 * before it reads the shadow notification manager. The helpers build each push with fixed service,
 * type and link extras, and count the update broadcasts recorded so far.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renvibex.androidapp.activities.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushStandInTest {

    /**
     * GCM pushes delivered to the app's service: an info alert for the user's region (Alsace, code 1)
     * is notified with its decoded text and opens RootActivity on it; one for another region is dropped.
     */
    @Test
    public void infoAlertNotifiedOnlyForUserRegion() {
        Application app = RuntimeEnvironment.getApplication();
        // Committed before the service is created, so the region setting is in place when the
        // pushes arrive.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("com.renvibex.androidapp.ter_region_position_1", 0).commit();
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);

        service.onStartCommand(push("3", "Travaux+en+Centre"), 0, 1);
        // The alert text arrives URL-encoded; the title assertion below expects it decoded, with
        // "+" as a space and "%C3%A0" as "à".
        service.onStartCommand(push("1", "Travaux+%C3%A0+Colmar"), 0, 2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes are handled in order; the broadcast follows the notification.
        assertTrue(Host.waitFor(() -> updates(app) > 0));

        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Only the area "1" push yields a notification; the area "3" push leaves none.
        assertEquals(1, notifications.size());
        assertEquals("Travaux à Colmar", shadowOf(notifications.get(0)).getContentTitle().toString());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(RootActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("com.renvibex.androidapp.tag_alert_area", 0));
        assertEquals(2, open.getIntExtra("com.renvibex.androidapp.tag_alert_service", 0));
        assertEquals(4, open.getIntExtra("com.renvibex.androidapp.tag_alert_type", 0));
        assertEquals("http://info/42", open.getStringExtra("com.renvibex.androidapp.tag_alert_link"));
        // A single update broadcast in total means the dropped push sent none.
        assertEquals(1, updates(app));
    }

    private static long updates(Application app) {
        // Counts every broadcast the application shadow has recorded since the test began whose
        // action is UPDATE_MESSAGES.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> GCMIntentService.UPDATE_MESSAGES.equals(i.getAction())).count();
    }

    private static Intent push(String area, String alert) {
        // All extras are strings, numeric ones included, yet the intent opened from the
        // notification carries them back as ints (2 and 4).
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("area", area).putExtra("alert", alert)
                .putExtra("service", "2").putExtra("type", "4").putExtra("link", "http://info/42");
    }
}
