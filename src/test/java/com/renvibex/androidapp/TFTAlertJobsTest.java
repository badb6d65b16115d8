/*
 * Drives the TFT alert screens end to end under Robolectric against a ReplacementServer, checking
 * both the local registration table and what the server received. Before each test, start clears
 * the server's stored alerts, turns off its failure flag and empties the local registration table,
 * so row and alert counts start at zero. Helpers move through the left panel: openMyAlerts opens
 * the alerts list, pick and searchAndOpenDirectRoute fill the creation form, and openRouteDetail
 * chains them in that order. Assertions then read rows(), dialogMessage() and server.tftAlerts
 * keyed by surveillance id, and requests() counts calls per path to show when nothing was sent.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.DatePickerDialogFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.CreateTrainTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.ModifyTFTDatePickerDialogFragment;
import com.renvibex.androidapp.fragments.alert.ModifyTFTOccasionalAlertFragment;
import com.renvibex.androidapp.fragments.alert.ModifyTFTRecurringAlertFragment;
import com.renvibex.androidapp.fragments.alert.MyAlertsTFTFragment;
import com.renvibex.androidapp.fragments.alert.SuspendSMSAlertFragment;
import com.renvibex.androidapp.fragments.alert.TFTRouteDetailFragment;
import com.renvibex.androidapp.fragments.alert.TFTRoutePanelFragment;
import com.renvibex.androidapp.fragments.contacts.ContactDetailFragment;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.TFTNotificationMessageHelper;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.TFTNotificationRegistration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.ReplacementServer;

/** J13 create a TFT alert, J14 manage TFT alerts, J15 stop SMS alerts; from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class TFTAlertJobsTest {

    /**
     * Station codes, used both as the uic picked in the creation form and as the values expected
     * in the payloads the server stores.
     */
    private static final String STRASBOURG = "87212027", COLMAR = "87182014", MULHOUSE = "87182063";
    private ReplacementServer server;
    private RootActivity root;

    @Before
    public void start() throws Exception {
        server = Host.start();
        // Emptied so that assertions on server.tftAlerts.size() and isEmpty() count only this
        // test's alerts.
        server.tftAlerts.clear();
        // Tests set tftKO to true to get failing answers, so it is reset here and one test's
        // failure mode can't carry into the next.
        server.tftKO = false;
        // Deletes every local registration row, so waits such as rows().size() == 1 can't be met
        // by rows left by another test.
        TFTNotificationRegistrationHelper.getDao().deleteBuilder().delete();
        // Taken after the cleanup, so the activity starts with no stored alerts.
        root = Host.root();
    }

    /**
     * Every navigation step is checked by polling the type of this fragment, because the screens
     * replace one another in the same container.
     */
    private Fragment left() {
        return root.getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
    }

    private View view(int id) {
        // The lookup goes through whichever fragment is in the left panel at call time, so the
        // same id can resolve on different screens.
        return left().getView().findViewById(id);
    }

    /** Menu "Mes alertes" → "Alertes TER Flash Trafic". */
    private void openMyAlerts() {
        View menu = root.getWindow().getDecorView();
        // The sub menu is opened first so that its entries are in the view hierarchy when find
        // searches it by label.
        root.showOrHideAlertSubMenu(menu.findViewById(R.id.myalertsmenu));
        find(menu, root.getString(R.string.menu_static_alertes_ter_flash_trafic)).performClick();
        // Waits until the fragment is resumed as well as present, so its view exists before view()
        // is called.
        Host.waitFor(() -> left() instanceof MyAlertsTFTFragment && left().isResumed());
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null if none does; the loop condition runs no iterations for views that are not
     * ViewGroups.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a station field of the creation form and picks the station in the completion screen. */
    private void pick(int field, String uic) throws Exception {
        // Focusing the field, not clicking it, is what brings up the completion screen that the
        // next wait expects.
        view(field).requestFocus();
        Host.waitFor(() -> left() instanceof AutoCompletionFragment);
        ((AutoCompletionFragment) left()).onItemClick(DatabaseHelper.get(EntryPoint.class, "uic", uic));
        // The form comes back after the choice, so the next field can be picked on it.
        Host.waitFor(() -> left() instanceof CreateTFTAlertFragment);
    }

    /** Searches the routes of the creation form and opens the first direct one. */
    private void searchAndOpenDirectRoute() {
        view(R.id.searchButton).performClick();
        // Waits for at least one route, so the index loop below has an item at position 0.
        Host.waitFor(() -> left() instanceof TFTRoutePanelFragment
                && ((ListView) view(R.id.listViewRoutes)).getCount() > 0);
        ListView routes = (ListView) view(R.id.listViewRoutes);
        // A direct route is one with a single step; the loop steps past multi-step routes and
        // needs the list to hold at least one direct route.
        int i = 0;
        while (((Route) routes.getItemAtPosition(i)).getSteps().size() > 1) i++;
        // Clicks the row at position i with no row view, which reaches the list's item click
        // handler.
        routes.performItemClick(null, i, 0);
        Host.waitFor(() -> left() instanceof TFTRouteDetailFragment);
    }

    /** From my alerts: "Créer une alerte", the two stations, the first direct route. */
    private void openRouteDetail(String from, String to) throws Exception {
        openMyAlerts();
        view(R.id.createAlertButton).performClick();
        Host.waitFor(() -> left() instanceof CreateTFTAlertFragment);
        // Both stations are set before searchAndOpenDirectRoute presses search.
        pick(R.id.departureEditText, from);
        pick(R.id.arrivalEditText, to);
        searchAndOpenDirectRoute();
    }

    private static List<TFTNotificationRegistration> rows() {
        return TFTNotificationRegistrationHelper.getAllRegistrations();
    }

    private static String dialogMessage() {
        // Robolectric's latest alert dialog; the method returns null when none has been shown, and
        // String.valueOf turns the message into plain text for equality checks.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void setTime(View field, int hour, int minute) {
        // The click opens a TimePickerDialog; settling lets it show before it is read as the
        // latest dialog.
        field.performClick();
        Host.settle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // updateTime followed by the positive button applies the time as a user choice would; the
        // second settle lets the form react.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private int requests(String path) {
        // Locks the server while the received list is walked, as crowdsourcing in the train tests
        // does, so the count is taken over a stable list.
        synchronized (server) {
            int n = 0;
            // Each recorded request is a map whose "_path" entry names the endpoint, e.g.
            // requests("subscribeTFT") counts subscriptions.
            for (Map<String, String> q : server.received) if (path.equals(q.get("_path"))) n++;
            return n;
        }
    }

    /** J13 (menu): weekly alert Strasbourg > Colmar, then its return trip Colmar > Strasbourg. */
    @Test
    public void createAlertFromMenuWithReturnTrip() throws Exception {
        openRouteDetail(STRASBOURG, COLMAR);
        // Turning on the return-way option is what makes the form come back afterwards with the
        // stations swapped.
        view(R.id.enableReturnWayLayout).performClick();
        view(R.id.saveButton).performClick();
        // Waits for both conditions: the creation form shown again and one stored row.
        Host.waitFor(() -> left() instanceof CreateTFTAlertFragment && rows().size() == 1);
        assertEquals(root.getString(R.string.tft_alert_created_ready_for_return_way), dialogMessage());
        TFTNotificationRegistration out = rows().get(0);
        // Type 1 is the weekly alert here; the one-day alert made from the train panel has type 2.
        assertEquals(1, out.getType());
        // Eight flags with the five weekdays set; manageAlerts turns on the last one with the
        // holiday option, giving "11111001".
        assertEquals("11111000", out.getValidityPatternDays());
        // Accepts either 830100 or 830103 as the train of the first direct route.
        assertTrue(out.getTrainNumber().matches("83010[03]"));
        // The server stores each alert under the surveillance id that the local row also holds.
        JsonObject sent = server.tftAlerts.get(out.getSurveillanceId());
        assertEquals(STRASBOURG, sent.get("uicOrigin").getAsString());
        assertEquals(COLMAR, sent.get("uicDestination").getAsString());

        // the form comes back with the stations swapped
        assertEquals("Colmar", ((TextView) view(R.id.departureEditText)).getText().toString());
        assertEquals("Strasbourg", ((TextView) view(R.id.arrivalEditText)).getText().toString());
        searchAndOpenDirectRoute();
        // The return form hides the return-way option.
        assertEquals(View.GONE, view(R.id.enableReturnWayLayout).getVisibility());
        view(R.id.saveButton).performClick();
        // Saving the return trip adds a second local row.
        Host.waitFor(() -> rows().size() == 2);
        assertEquals("Votre alerte est enregistrée.", dialogMessage());
        // The return alert is found through the outbound alert's surveillance id, passed as a
        // string.
        TFTNotificationRegistration back = TFTNotificationRegistrationHelper
                .getNotificationRegistrationStepReturnFromId(String.valueOf(out.getSurveillanceId()));
        assertEquals(COLMAR, back.getUicOrigin());
        // Both trips were also sent to the server as separate alerts.
        assertEquals(2, server.tftAlerts.size());

        openMyAlerts();
        ViewGroup recurring = (ViewGroup) view(R.id.alertsRecurringLayout);
        // Two alerts are stored but the recurring list has one row: the return trip appears inside
        // the outbound row, whose return-way time is shown.
        assertEquals(1, recurring.getChildCount());
        assertEquals("Strasbourg > Colmar",
                ((TextView) recurring.findViewById(R.id.textViewRouteSummary)).getText().toString());
        assertEquals(View.VISIBLE, recurring.findViewById(R.id.textViewReturnWayTime).getVisibility());
    }

    /** J13 (train panel): a one-day alert on train 830103, then the offer to stop SMS alerts. */
    @Test
    public void createAlertFromTrainPanel() {
        root.setCurrentTrainDateIndex(2); // tomorrow in the day list, so the train is still to come
        // Opens the trains tab, whose form reads the date index set on the line above.
        root.trainsTabClicked(null);
        Host.settle();
        ((TextView) view(R.id.textViewTrainNumber)).setText("830103");
        view(R.id.searchTrainButton).performClick();
        Host.waitFor(() -> left() instanceof TrainPanelForTrainsFragment);
        view(R.id.alertButton).performClick();
        Host.waitFor(() -> left() instanceof CreateTrainTFTAlertFragment);
        // The start time is filled in from the train, not typed.
        assertEquals("16h30", ((TextView) view(R.id.timePickerStart)).getText().toString());
        view(R.id.saveButton).performClick();
        // After saving from the train form the app goes to the alerts list, and one row is stored.
        Host.waitFor(() -> left() instanceof MyAlertsTFTFragment && rows().size() == 1);

        TFTNotificationRegistration alert = rows().get(0);
        // Tomorrow is computed here to match day index 2; a one-day alert has the same start and
        // end date.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        assertEquals(2, alert.getType());
        assertEquals("830103", alert.getTrainNumber());
        assertEquals(day, alert.getStartDate());
        assertEquals(day, alert.getEndDate());
        // The form's "16h30" is stored as "16:30:00Z".
        assertEquals("16:30:00Z", alert.getBeginTimeslot());
        // The destination comes from the train itself, as no arrival station was entered.
        assertEquals(MULHOUSE, server.tftAlerts.get(alert.getSurveillanceId()).get("uicDestination").getAsString());

        // first alert: "stop the SMS alerts?" yes leads to J15
        assertEquals(root.getString(R.string.tft_alert_created_unsubscribe_from_sms), dialogMessage());
        // Answering yes to the first-alert question opens the SMS suspension screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> left() instanceof SuspendSMSAlertFragment);

        // polled twice (J12), the alert's message is kept once
        for (int poll = 0; poll < 2; poll++) {
            // The count is taken before pausing so the wait below sees a request made by this
            // resume.
            int asked = requests("pushData");
            // A pause then a resume of the activity is what triggers a pushData request here.
            new Instrumentation().callActivityOnPause(root);
            new Instrumentation().callActivityOnResume(root);
            Host.waitFor(() -> requests("pushData") > asked);
            Host.settle();
        }
        // After two polls the message table holds one entry, so the second delivery of the same
        // message was not stored again.
        assertEquals(1, TFTNotificationMessageHelper.getAllRegistrations().size());
    }

    /** J14: modify, suspend and resume, change the date of a one-day alert, delete. */
    @Test
    public void manageAlerts() throws Exception {
        // First a weekly alert, then a one-day alert on another route, so both lists have a row.
        openRouteDetail(STRASBOURG, COLMAR);
        view(R.id.saveButton).performClick();
        Host.waitFor(() -> rows().size() == 1);
        openRouteDetail(COLMAR, MULHOUSE);
        // Turns the second alert into a one-day alert, giving it type 2.
        view(R.id.enableOneDayLayout).performClick();
        view(R.id.saveButton).performClick();
        Host.waitFor(() -> rows().size() == 2);
        // Ids are fetched by type because the order of rows() is not relied on.
        int weekly = TFTNotificationRegistrationHelper.getAllRegistrationsWithType(1).get(0).getSurveillanceId();
        int oneDay = TFTNotificationRegistrationHelper.getAllRegistrationsWithType(2).get(0).getSurveillanceId();

        // weekly alert: holidays too, ends at 08:00, suspended
        openMyAlerts();
        // The modify button of the weekly row opens the recurring edit screen.
        view(R.id.alertsRecurringLayout).findViewById(R.id.modifyBtn).performClick();
        Host.waitFor(() -> left() instanceof ModifyTFTRecurringAlertFragment);
        view(R.id.holydayLayout).performClick();
        setTime(view(R.id.timePickerEnd), 8, 0);
        ((CompoundButton) view(R.id.masterSwitch)).setChecked(false);
        view(R.id.saveButton).performClick();
        // Waits on the local row, updated only after the save completes.
        Host.waitFor(() -> TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(weekly).getState() == -1);
        assertEquals("Votre alerte est modifiée.", dialogMessage());
        JsonObject sent = server.tftAlerts.get(weekly);
        assertEquals(-1, sent.get("state").getAsInt());
        // The holiday option set the last flag: "11111000" became "11111001".
        assertEquals("11111001", sent.get("validityPatternDays").getAsString());
        // Only the start is compared, since the end time is sent with a suffix after "08:00".
        assertTrue(sent.get("endTimeslot").getAsString().startsWith("08:00"));

        // the master switch resumes every weekly alert
        openMyAlerts();
        // The days summary names the weekdays and adds the holidays.
        assertEquals("lundi, mardi, mercredi, jeudi, vendredi & jours fériés",
                ((TextView) view(R.id.alertsRecurringLayout).findViewById(R.id.textViewOneWayDays)).getText().toString());
        CompoundButton master = (CompoundButton) view(R.id.masterSwitch);
        assertFalse(master.isChecked());
        // With the server failing, turning the switch on shows the update error and the switch
        // goes back to unchecked.
        server.tftKO = true;
        master.setChecked(true);
        Host.waitFor(() -> root.getString(R.string.notif_update_nok).equals(dialogMessage()));
        assertFalse(master.isChecked());
        server.tftKO = false;
        // With the server answering again, the same action resumes the weekly alert: state 1
        // locally and on the server.
        master.setChecked(true);
        Host.waitFor(() -> TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(weekly).getState() == 1);
        assertEquals(root.getString(R.string.alert_tft_recurring_alerts_enabled), dialogMessage());
        assertEquals(1, server.tftAlerts.get(weekly).get("state").getAsInt());

        // one-day alert: three days later
        view(R.id.alertsOccasionalLayout).findViewById(R.id.modifyBtn).performClick();
        Host.waitFor(() -> left() instanceof ModifyTFTOccasionalAlertFragment);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        // The click opens a DatePickerDialog; updateDate and the positive button apply the day
        // three days ahead.
        view(R.id.datePicker).performClick();
        Host.settle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        view(R.id.saveButton).performClick();
        // Same pattern as the stored dates, e.g. "2024-05-17" for a Friday.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(later.getTime());
        // Waits until the local row's start date has become the chosen day.
        Host.waitFor(() -> day.equals(TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(oneDay).getStartDate()));
        assertEquals(day, server.tftAlerts.get(oneDay).get("startDate").getAsString());
        // Both dates become the chosen day; the check below maps Calendar.DAY_OF_WEEK (Sunday 1 to
        // Saturday 7) to a Monday-first index: Monday 2 gives (2+5)%7 = 0, Sunday 1 gives 6.
        assertEquals(day, server.tftAlerts.get(oneDay).get("endDate").getAsString());
        // the bit of that day, Monday first
        assertEquals('1', server.tftAlerts.get(oneDay).get("validityPatternDays").getAsString()
                .charAt((later.get(Calendar.DAY_OF_WEEK) + 5) % 7));

        // delete the weekly alert
        openMyAlerts();
        view(R.id.alertsRecurringLayout).findViewById(R.id.modifyBtn).performClick();
        Host.waitFor(() -> left() instanceof ModifyTFTRecurringAlertFragment);
        // Deleting from the edit screen removes the weekly alert locally and on the server, while
        // the one-day alert stays.
        view(R.id.deleteButton).performClick();
        Host.waitFor(() -> rows().size() == 1);
        assertEquals("Votre alerte est supprimée.", dialogMessage());
        assertNull(server.tftAlerts.get(weekly));
        assertTrue(server.tftAlerts.containsKey(oneDay));
    }

    /** J15: stop the SMS alerts of a phone number; a number the service refuses leads to the regional contact. */
    @Test
    public void stopSmsAlerts() {
        openMyAlerts();
        view(R.id.suspendAlertButton).performClick();
        Host.waitFor(() -> left() instanceof SuspendSMSAlertFragment);
        // Baseline count, so the check below proves the empty-number tap made no request.
        int sent = requests("suspendSMS");
        view(R.id.unsubscribeButton).performClick(); // no number: nothing is sent
        Host.settle();
        assertEquals(sent, requests("suspendSMS"));

        ((TextView) view(R.id.phoneEditText)).setText("12");
        // The number "12" is refused by the service, which shows the error message and the
        // regional contact button.
        view(R.id.unsubscribeButton).performClick();
        Host.waitFor(() -> view(R.id.errorMessage).getVisibility() == View.VISIBLE);
        view(R.id.contactCRCBtn).performClick();
        Host.waitFor(() -> left() instanceof ContactDetailFragment);
        // The contact screen is checked by searching its views for the region's label.
        assertTrue(find(left().getView(), "Contact TER Alsace") != null);

        openMyAlerts();
        view(R.id.suspendAlertButton).performClick();
        Host.waitFor(() -> left() instanceof SuspendSMSAlertFragment);
        ((TextView) view(R.id.phoneEditText)).setText("06 12 34 56 78");
        view(R.id.unsubscribeButton).performClick();
        // The spaces typed in the number are removed before it is sent: "06 12 34 56 78" arrives
        // as "0612345678".
        Host.waitFor(() -> server.smsStopped.contains("0612345678"));
        Host.settle();
        assertEquals("Vos alertes SMS sont suspendues.", dialogMessage());
        // The suspension is also kept in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(root)
                .getBoolean("com.renvibex.androidapp.tft_sms_suspended", false));
        openMyAlerts();
        // Once suspended, the button that leads to this screen is disabled.
        assertFalse(view(R.id.suspendAlertButton).isEnabled());
    }

    /** J13, J14: a date picker that the framework makes again, as after a rotation, closes instead of crashing. */
    @Test
    public void datePickersMadeAgainByTheFrameworkClose() {
        // Runs the same check on both date picker fragments.
        for (Class<?> picker : Arrays.asList(DatePickerDialogFragment.class, ModifyTFTDatePickerDialogFragment.class)) {
            // Fragment.instantiate builds the fragment with no arguments, as the framework does
            // when it makes a fragment again.
            DialogFragment again = (DialogFragment) Fragment.instantiate(root, picker.getName());
            root.getSupportFragmentManager().beginTransaction().add(again, "dialog").commit();
            // Executing the transaction at once runs the fragment's lifecycle, so its dialog and
            // its removal can be checked on the next lines.
            root.getSupportFragmentManager().executePendingTransactions();
            assertNull(again.getDialog());
            assertNull(root.getSupportFragmentManager().findFragmentByTag("dialog"));
        }
    }

    /** J13 errors: an end before the start moves the start, a too short range is refused, the service answers KO. */
    @Test
    public void createAlertErrors() throws Exception {
        openRouteDetail(STRASBOURG, COLMAR);
        // Setting the end to 06:00, before the start, moves the start to 05h00, an hour before the
        // new end.
        setTime(view(R.id.textViewStepTimeSlotEndValue), 6, 0);
        assertEquals(" 05h00 ", ((TextView) view(R.id.textViewStepTimeSlotStartValue)).getText().toString());

        // An end at 05:10 leaves ten minutes after the 05:00 start, which saving refuses.
        setTime(view(R.id.textViewStepTimeSlotEndValue), 5, 10);
        int sent = requests("subscribeTFT");
        view(R.id.saveButton).performClick();
        Host.settle();
        assertEquals(root.getString(R.string.alert_invalid_time), dialogMessage());
        // The refused save sent no subscribeTFT request.
        assertEquals(sent, requests("subscribeTFT"));

        setTime(view(R.id.textViewStepTimeSlotEndValue), 6, 0);
        // With the server failing, saving shows the unavailable message, stays on the detail
        // screen and stores nothing on either side.
        server.tftKO = true;
        view(R.id.saveButton).performClick();
        Host.waitFor(() -> "Service momentanément indisponible.".equals(dialogMessage()));
        assertTrue(left() instanceof TFTRouteDetailFragment);
        assertTrue(rows().isEmpty());
        assertTrue(server.tftAlerts.isEmpty());

        server.tftKO = false;
        // The retry with the server answering keeps the 05:00 to 06:00 range set above.
        view(R.id.saveButton).performClick();
        Host.waitFor(() -> rows().size() == 1);
        assertEquals("05:00", rows().get(0).getBeginTimeslot().substring(0, 5));
        assertEquals("06:00", rows().get(0).getEndTimeslot().substring(0, 5));
    }
}
