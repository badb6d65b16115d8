/*
 * Robolectric tests that drive RootActivity against the ReplacementServer from Host, covering
 * traffic-info screens, alert subscriptions, the alert inbox and push notifications. Each
 * subscription is checked both in the app's registrations and in the server's pushSubscriptions,
 * which are keyed by the registration link. setUp resets the data helper, clears server state,
 * writes the followed regions and only then builds the activity. Tests navigate through summary,
 * tapRow, subscribeToStrike and backHome, and wait with Host.settle or Host.waitFor, because
 * screens load from the server asynchronously.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.androidapp.activities.DisplayPdfActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.alert.MyAlertsInfoTraficFragment;
import com.renvibex.androidapp.fragments.alert.MyLastAlertsFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficConstructionDetailFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficConstructionsListFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficIssueFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficStrikeDetailFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficSummaryFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.InfoNotificationMessageHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidlib.model.InfoType;
import com.solsafen.bkdroid.data.DataManager;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.NotificationRegistration.NotificationState;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.ReplacementServer;

/** Jobs J10, J11, J12 and J16: traffic info, info alerts, the alert inbox and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class InfoTraficJobsTest {

    /**
     * Server shared with Host; tests read its pushSubscriptions, tftAlerts and received requests,
     * and set refusePush to make subscriptions fail.
     */
    private ReplacementServer mServer;
    /**
     * Activity under test; pushOpenedOnColdStartShowsItsRegion replaces it with a new one, which
     * tearDown then pauses.
     */
    private RootActivity root;

    /** A returning user who follows Alsace (1), Bretagne (2) and Centre (3), with an empty database. */
    @Before
    public void setUp() throws Exception {
        // Done before the server starts and the activity is built, so the activity works with a
        // freshly reset data helper.
        DataManager.getInstance().resetHelper();
        mServer = Host.start();
        // Server state is cleared here as well as in tearDown, so a test never starts with
        // subscriptions, TFT alerts or refusals left by an earlier one, however that one ended.
        mServer.pushSubscriptions.clear();
        mServer.tftAlerts.clear();
        mServer.refusePush = false;
        // Slots 2 and 3 get region indexes 1 and 2 and the count is 3; slot 1 is not written here.
        // commit is synchronous, so the values are stored before Host.root builds the activity
        // that reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("com.renvibex.androidapp.ter_region_position_2", 1)
                .putInt("com.renvibex.androidapp.ter_region_position_3", 2)
                .putInt("com.renvibex.androidapp.ter_nb_region_selected", 3).commit();
        // Built after the preferences, so the region list it shows contains the three followed
        // regions.
        root = Host.root();
    }

    /** The screens register with the app's singletons (Caller); a paused one no longer answers. */
    @After
    public void tearDown() {
        new Instrumentation().callActivityOnPause(root);
        // Cleared again so a refusing or half-filled server does not reach the next test class.
        mServer.pushSubscriptions.clear();
        mServer.refusePush = false;
    }

    /**
     * Re-read after every navigation, because each transaction replaces the fragment in the left
     * panel.
     */
    private static Fragment left(RootActivity root) {
        return root.getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
    }

    /** Waits for the app's latest dialog to show this message. */
    private static void assertDialog(String message) {
        // getMessage returns a CharSequence, so String.valueOf is used to compare it with equals;
        // a null message becomes "null" and never matches.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // waitFor's result is not checked above, so this assertion is what fails, showing the text
        // that was actually displayed.
        assertEquals(message, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Header "Info trafic" button, then the region at this position of the user's list. */
    private static InfoTraficSummaryFragment summary(RootActivity root, int position) {
        // Starts from the header button, so the caller must be back on a screen where that button
        // exists (see backHome).
        root.infoTraficClicked(root.findViewById(R.id.infoTraficButton));
        Host.settle();
        ((ListView) left(root).getView().findViewById(R.id.contactsListView)).performItemClick(null, position, 0);
        // The summary arrives after a server call, so a plain settle is not enough.
        assertTrue(Host.waitFor(() -> left(root) instanceof InfoTraficSummaryFragment));
        return (InfoTraficSummaryFragment) left(root);
    }

    /** Taps the summary row of this type (the list has a pull-to-refresh header first). */
    private static void tapRow(InfoTraficSummaryFragment summary, InfoType type) {
        // Adapter index i is at list position i plus the header count; with one header, adapter
        // row 1 is clicked at position 2.
        ListView list = summary.getListView();
        for (int i = 0; i < summary.getAdapter().getCount(); i++) {
            if (summary.getAdapter().getItem(i).getType() == type) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                Host.settle();
                return;
            }
        }
        // Fails with the missing type instead of a later ClassCastException on left(root).
        throw new AssertionError("no row " + type);
    }

    /** Alert button of the strike detail of Bretagne, answered by this dialog. */
    private static void subscribeToStrike(RootActivity root, int dialog) {
        // Position 1 of the region list is Bretagne, the second region the user follows.
        tapRow(summary(root, 1), InfoType.STRIKE);
        // In the strike detail, modifyBtn is the alert button; the resulting dialog tells whether
        // the server accepted.
        left(root).getView().findViewById(R.id.modifyBtn).performClick();
        assertDialog(root.getString(dialog));
    }

    private static void backHome(RootActivity root) {
        // Pops the entries one by one and immediately, so the left panel is back at the root
        // screen before the next navigation.
        while (root.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            root.getSupportFragmentManager().popBackStackImmediate();
        }
        Host.settle();
    }

    /** J10: region list → summary → alert toggle subscribes the trafic message → works list and detail. */
    @Test
    public void regionSummarySubscribesAlertsAndOpensWorks() throws Exception {
        // Position 0 is Alsace.
        InfoTraficSummaryFragment summary = summary(root, 0);
        assertEquals("Région ALSACE",
                ((TextView) summary.getView().findViewById(R.id.infoTraficTitleTextView)).getText().toString());
        // The count comes from the server's data for Alsace.
        assertEquals(2, summary.getAdapter().getCount());

        // Clicking modify once enters edit mode, the toggle then marks the row, and a second
        // modify click saves and sends the subscription.
        View modify = summary.getView().findViewById(R.id.modifyBtn);
        modify.performClick();
        // getView with a null convertView builds a fresh row bound to adapter item 0; clicking its
        // toggle changes that item's alert choice.
        summary.getAdapter().getView(0, null, summary.getListView()).findViewById(R.id.toggleAlert).performClick();
        modify.performClick();
        assertDialog(root.getString(R.string.notif_subscribe_ok));
        // The registration is stored only after the server answers, hence the wait.
        assertTrue(Host.waitFor(() -> NotificationRegistrationHelper.getAllRegistrations(1, InfoType.TRAFIC).size() == 1));
        NotificationRegistration stored = NotificationRegistrationHelper.getAllRegistrations(1, InfoType.TRAFIC).get(0);
        assertEquals(NotificationState.REGISTERED, stored.getState());
        // The server stores each subscription's request body under the registration link; area 1
        // is Alsace, and type 1 is the value sent for the trafic alert.
        assertEquals(1, mServer.pushSubscriptions.get(stored.getLink()).get("area").getAsInt());
        assertEquals(1, mServer.pushSubscriptions.get(stored.getLink()).get("type").getAsInt());

        // the same toggle switched off unsubscribes
        modify.performClick();
        // The same three steps with the toggle flipped back send an unsubscribe.
        summary.getAdapter().getView(0, null, summary.getListView()).findViewById(R.id.toggleAlert).performClick();
        modify.performClick();
        assertDialog(root.getString(R.string.notif_unsubscribe_ok));
        // The registration is gone both locally and on the server.
        assertTrue(NotificationRegistrationHelper.getAllRegistrations().isEmpty());
        assertTrue(mServer.pushSubscriptions.isEmpty());

        // The construction row opens the works list, whose first entry opens its detail.
        tapRow(summary, InfoType.CONSTRUCTION);
        InfoTraficConstructionsListFragment works = (InfoTraficConstructionsListFragment) left(root);
        ((ListView) works.getView().findViewById(R.id.constructionsListView)).performItemClick(null, 0, 0);
        // The detail screen is shown after the item click settles.
        Host.settle();
        assertTrue(left(root) instanceof InfoTraficConstructionDetailFragment);
        assertEquals("Chantier gare de Sélestat", ((TextView) left(root).getView()
                .findViewById(R.id.constructionTitletextView)).getText().toString());
    }

    /** J10: strike detail and its PDF link, shown in DisplayPdfActivity; issue detail of another region. */
    @Test
    public void strikeDetailOpensItsPdfAndIssueDetailShows() throws Exception {
        // Bretagne's strike detail shows HTML with a link to a PDF.
        tapRow(summary(root, 1), InfoType.STRIKE);
        InfoTraficStrikeDetailFragment strike = (InfoTraficStrikeDetailFragment) left(root);
        WebView web = (WebView) strike.getView().findViewById(R.id.strikeDetailsWebView);
        // Extracts the first double-quoted href ending in .pdf from the HTML last loaded into the
        // WebView.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.pdf)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        // Calls the app's WebViewClient as a tap on the link would, which enqueues a download with
        // the system DownloadManager.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));

        // the system's download: the file fetched from the server, then the completion broadcast
        DownloadManager dm = (DownloadManager) root.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the last enqueued request's id as the request count minus one.
        long id = shadowOf(dm).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(link.group(1), shadowOf(request).getUri().toString());
        // Robolectric's DownloadManager fetches nothing, so the test downloads the file itself and
        // writes it where the request points; REPLACE_EXISTING avoids a failure when the file
        // already exists.
        try (InputStream in = new URL(link.group(1)).openStream()) {
            Files.createDirectories(Paths.get(shadowOf(request).getDestination().getPath()).getParent());
            Files.copy(in, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The completion broadcast carries the same id, so the app's receiver recognises its
        // download and starts the viewer.
        root.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.settle();
        Intent pdf = shadowOf(root).getNextStartedActivity();
        assertEquals(DisplayPdfActivity.class.getName(), pdf.getComponent().getClassName());
        // The viewer is built with the exact intent the app started; not finishing shows it
        // accepted the downloaded file.
        Activity viewer = Robolectric.buildActivity(DisplayPdfActivity.class, pdf).setup().get();
        assertFalse(viewer.isFinishing());

        // Back to the root screen, because summary() starts from the header button.
        backHome(root);
        // Position 2 is Centre.
        tapRow(summary(root, 2), InfoType.ISSUE);
        assertTrue(left(root) instanceof InfoTraficIssueFragment);
        assertTrue(shadowOf((WebView) left(root).getView().findViewById(R.id.issueDetailtextView))
                .getLastLoadDataWithBaseURL().data.contains("Retards possibles."));
    }

    /** J10 error paths: a subscription the server refuses is reported and nothing is stored; an unreachable server's error closes the progress dialog. */
    @Test
    public void refusedSubscriptionIsReportedAndNotStored() throws Exception {
        // The server now rejects subscriptions, so the refusal dialog is expected.
        mServer.refusePush = true;
        subscribeToStrike(root, R.string.notif_subscribe_nok);
        // A refused subscription leaves nothing behind on either side.
        assertTrue(NotificationRegistrationHelper.getAllRegistrations().isEmpty());
        assertTrue(mServer.pushSubscriptions.isEmpty());

        // an unreachable server: the network error takes the place of the progress dialog
        Host.stopServer();
        // The finally block restarts the server even when the assertion fails, so the next tests
        // find it running.
        try {
            // A second tap on the alert button retries the subscription with the server down.
            left(root).getView().findViewById(R.id.modifyBtn).performClick();
            assertTrue(Host.waitFor(() -> root.getString(R.string.general_network_error_title)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        } finally {
            Host.startServer();
        }
        // Once the network error has replaced it, no progress dialog is left showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    /** J11: my info alerts per region; master switch off disables them and unregisters; trash + save unsubscribes. */
    @Test
    public void myInfoAlertsMasterSwitchAndDelete() throws Exception {
        // Sets up one registration for Bretagne (area 2) before opening the alert list.
        subscribeToStrike(root, R.string.notif_subscribe_ok);
        assertTrue(Host.waitFor(() -> NotificationRegistrationHelper.getAllRegistrations(2).size() == 1));
        backHome(root);

        // The view argument is unused by this entry point, so null is passed.
        root.displayMyAlertsInfoTrafic(null);
        Host.settle();
        MyAlertsInfoTraficFragment alerts = (MyAlertsInfoTraficFragment) left(root);
        // Alsace header+footer, Bretagne header+alert+footer, Centre header+footer
        assertEquals(7, alerts.getAdapter().getCount());
        // Only the Bretagne strike alert is listed among the seven rows.
        assertEquals(1, alerts.getNotificationRegistrationsList().size());

        ((android.widget.CompoundButton) alerts.getView().findViewById(R.id.masterSwitch)).setChecked(false);
        // Saving with the master switch off marks the registration DISABLED and starts
        // GCMIntentService with an "unregistered" extra.
        alerts.getView().findViewById(R.id.saveButton).performClick();
        assertEquals(NotificationState.DISABLED, NotificationRegistrationHelper.getAllRegistrations(2).get(0).getState());
        Intent unregister = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), unregister.getComponent().getClassName());
        assertNotNull(unregister.getStringExtra("unregistered"));

        ListView list = (ListView) alerts.getView().findViewById(R.id.alertsListView);
        // Finds the first row that is a registration; the row before it is Bretagne's header. If
        // no registration existed, getItem would go past the end.
        int position = 0;
        while (!(alerts.getAdapter().getItem(position) instanceof NotificationRegistration)) position++;
        // The header's modify text puts the region in edit mode, showing the delete button on its
        // alert rows.
        alerts.getAdapter().getView(position - 1, null, list).findViewById(R.id.modifiBtnTextView).performClick();
        View row = alerts.getAdapter().getView(position, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.deleteButton).getVisibility());
        row.findViewById(R.id.deleteButton).performClick();
        // Saving after delete unsubscribes on the server and removes the local registration.
        alerts.getView().findViewById(R.id.saveButton).performClick();
        assertTrue(Host.waitFor(() -> NotificationRegistrationHelper.getAllRegistrations().isEmpty()));
        assertTrue(mServer.pushSubscriptions.isEmpty());
        // Seven rows minus the deleted alert row.
        assertEquals(6, alerts.getAdapter().getCount());

        // a region's footer opens its traffic info
        list.performItemClick(null, 3, 0);
        // After the deletion, position 3 is Bretagne's footer (0 Alsace header, 1 Alsace footer, 2
        // Bretagne header), which opens Bretagne's summary.
        assertTrue(Host.waitFor(() -> left(root) instanceof InfoTraficSummaryFragment));
        assertEquals("Région BRETAGNE", ((TextView) left(root).getView()
                .findViewById(R.id.infoTraficTitleTextView)).getText().toString());
    }

    /** J12: pushData on resume fills the inbox and the header badge; the inbox opens the alert's detail. */
    @Test
    public void alertInboxBadgeAndDetail() throws Exception {
        // The subscription makes the server hold an info message for this user.
        subscribeToStrike(root, R.string.notif_subscribe_ok);
        backHome(root);
        // Pausing and then resuming triggers the pushData fetch that fills the inbox and the
        // badge.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(root);
        instrumentation.callActivityOnResume(root);
        TextView badge = (TextView) root.findViewById(R.id.alertCountTextView);
        assertTrue(Host.waitFor(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1", badge.getText().toString());
        // The stored message text is the one the server sent for the strike.
        assertEquals("Mouvement social", InfoNotificationMessageHelper.getAllRegistrations().get(0).getMessage());

        // Opening the inbox from the header resets the stored count; the default of -1 tells a
        // missing key apart from a stored 0.
        root.findViewById(R.id.alertsLayout).performClick();
        Host.settle();
        MyLastAlertsFragment inbox = (MyLastAlertsFragment) left(root);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(root)
                .getInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY", -1));
        android.view.ViewGroup messages = (android.view.ViewGroup) inbox.getView().findViewById(R.id.infoAlertsLayout);
        assertEquals(1, messages.getChildCount());
        // Tapping the only message opens its strike detail.
        messages.getChildAt(0).performClick();
        assertTrue(Host.waitFor(() -> left(root) instanceof InfoTraficStrikeDetailFragment));
    }

    /**
     * J16: a push for a followed region becomes a notification whose tap opens the detail, another
     * region's is dropped; an opened TFT push of a known alert leads to its train.
     */
    @Test
    public void pushNotificationTapOpensDetail() throws Exception {
        // The factory installed in Urban Airship must be the app's TERNotificationFactory for the
        // checks below to mean anything.
        NotificationFactory factory = UAirship.shared().getPushManager().getNotificationFactory();
        assertTrue(factory instanceof TERNotificationFactory);
        // Area 4 is not followed, so the factory returns no notification.
        assertNull(factory.createNotification(new PushMessage(push("4", "1")), 0));
        // A service value of "infotrafic" instead of "1" is accepted as well for a followed area.
        Bundle named = push("2", "3");
        named.putString("service", "infotrafic");
        assertNotNull(factory.createNotification(new PushMessage(named), 0));

        // Area 2 with type 3 leads to Bretagne's strike detail, as the assertions below show.
        Notification notification = factory.createNotification(new PushMessage(push("2", "3")), 0);
        // The PendingIntent's saved intent is delivered through onNewIntent, as when the activity
        // is already running.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RootActivity.class.getName(), tap.getComponent().getClassName());
        root.onNewIntent(tap);
        assertTrue(Host.waitFor(() -> left(root) instanceof InfoTraficStrikeDetailFragment));
        assertTrue(shadowOf((WebView) left(root).getView().findViewById(R.id.strikeDetailsWebView))
                .getLastLoadDataWithBaseURL().data.contains("Trafic perturbé mardi."));
        backHome(root);

        // the TFT alert created earlier (J13) is stored with its surveillance id
        TFTNotificationRegistration alert = new TFTNotificationRegistration();
        // The factory looks up TFT pushes by surveillance id, so an alert with id 7 is stored
        // first.
        alert.setSurveillanceId(7);
        alert.setTrainNumber("830100");
        DatabaseHelper.save(alert);
        Bundle tft = new Bundle();
        tft.putString("id_surv", "7");
        tft.putString("com.urbanairship.push.ALERT", "Train 830100 : retard");
        // The known id 7 gives a notification; the unknown 99 gives none.
        assertNotNull(factory.createNotification(new PushMessage(tft), 0));
        tft.putString("id_surv", "99");
        assertNull(factory.createNotification(new PushMessage(tft), 0));
        // Formatted as yyyy-MM-dd; the same value must come back in the train request checked at
        // the end.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(new Date());
        // An OPENED broadcast makes PushReceiver start an activity, whose intent is then handed to
        // the running root.
        new PushReceiver().onReceive(root, new Intent("com.urbanairship.push.OPENED").putExtra("id_surv", "7")
                .putExtra("type", "COC").putExtra("com.urbanairship.push.ALERT", "Train 830100 : retard")
                .putExtra("train", "830100").putExtra("date", today));
        root.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.settle();
        // Keeps the last shown dialog whose message is the push text; if none matches, question
        // stays null and the click below throws.
        AlertDialog question = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && "Train 830100 : retard".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                question = (AlertDialog) d;
            }
        }
        // The positive answer requests the train and opens its panel.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> left(root) instanceof TrainPanelForTrainsFragment));
        // The last request the server received is the train lookup, with the number and the date
        // from the push.
        Map<String, String> train = mServer.received.get(mServer.received.size() - 1);
        assertEquals("830100", train.get("number"));
        assertEquals(today, train.get("date"));
    }

    /** J16: the first start (setUp) registered for push and kept a GUID; the next start updates the push server. */
    @Test
    public void startRegistersThenUpdatesPushServer() throws Exception {
        // The GUID and the token were stored by the registration done when setUp started the app.
        String guid = PreferenceManager.getDefaultSharedPreferences(root).getString(GCMIntentService.BKPNS_GUID_KEY, null);
        assertNotNull(guid);
        assertEquals(GCMIntentService.getToken(), PreferenceManager.getDefaultSharedPreferences(root)
                .getString(GCMIntentService.GCM_REGISTRATION_TOKEN_KEY, null));
        // Running the application's onCreate again and restarting Host act as the next start of
        // the program.
        RuntimeEnvironment.getApplication().onCreate();
        Host.start();
        // The next start sends push/update with the same GUID and token.
        assertTrue(Host.waitFor(() -> mServer.received.stream().anyMatch(q -> "push/update".equals(q.get("_path"))
                && guid.equals(q.get("guid")) && GCMIntentService.getToken().equals(q.get("token")))));
    }

    /** J16: an issue push for Centre (3), opened while the app is not running, shows Centre's issue. */
    @Test
    public void pushOpenedOnColdStartShowsItsRegion() throws Exception {
        // Area 3 with type 2 leads to Centre's issue detail.
        Notification notification = UAirship.shared().getPushManager().getNotificationFactory()
                .createNotification(new PushMessage(push("3", "2")), 0);
        // The old root is paused so that only the new activity answers the app's singletons.
        new Instrumentation().callActivityOnPause(root);
        // Building a new activity from the notification's intent acts as opening the push while
        // the app is not running.
        root = Robolectric.buildActivity(RootActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertTrue(Host.waitFor(() -> left(root) instanceof InfoTraficIssueFragment));
        assertEquals("Région CENTRE", ((TextView) left(root).getView().findViewById(R.id.infoTraficRegionTextView)).getText().toString());
        assertTrue(shadowOf((WebView) left(root).getView().findViewById(R.id.issueDetailtextView))
                .getLastLoadDataWithBaseURL().data.contains("Retards possibles."));
    }

    /**
     * The bundle has the shape of an info push, with area and type as strings: the alert text,
     * service "1", the area number and the info type.
     */
    private static Bundle push(String area, String type) {
        Bundle b = new Bundle();
        b.putString("com.urbanairship.push.ALERT", "Nouvelle information trafic");
        b.putString("service", "1");
        b.putString("area", area);
        b.putString("type", type);
        return b;
    }
}
