/*
 * Exercises the train-by-number screens under Robolectric, from the Trains tab to the train panel
 * and the screens it opens. searchForm gets the root activity, grants the storage permission and
 * taps the tab; search fills and submits the form, and panel chains both and waits for the train
 * panel. Tests then read views through text() and row(), the latter shifting positions past list
 * headers, and dump flattens a view tree into text for contains checks. Two tests keep the
 * ReplacementServer from Host.start() to look at its received requests: the periodic refresh and
 * the crowdsourced position sent from the map.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.LastMinuteFragment;
import com.renvibex.androidapp.fragments.stations.StationPopupFragment;
import com.renvibex.androidapp.fragments.trains.OnBoardServicesFragment;
import com.renvibex.androidapp.fragments.trains.RouteMapFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import backend.ReplacementServer;

/**
 * J8 train by number (tab "Trains"): search, train panel, stop → station, on-board services, last
 * minute; J9: the train map sends the first location fix as crowdsourced position.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainJobsTest {

    private RootActivity root;

    /** The program started, tab "Trains" tapped: the search form. */
    private View searchForm() throws Exception {
        // Each call replaces root, so helpers that read root afterwards look at the activity from
        // the latest search form.
        root = Host.root();
        // trainsTabClicked reads WRITE_EXTERNAL_STORAGE when the buy section is shown
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Tapping the tab header, followed by a settle, shows the search form fragment read below.
        root.findViewById(R.id.trainsTabHeader).performClick();
        Host.settle();
        return Host.fragment(root, TrainSearchFragment.class).getView();
    }

    private void search(View form, String number) {
        ((EditText) form.findViewById(R.id.textViewTrainNumber)).setText(number);
        // The number goes into the EditText before the button is pressed; the button is disabled
        // for invalid input, as numberErrors shows.
        form.findViewById(R.id.searchTrainButton).performClick();
    }

    /** Searches the number and waits for the train panel. */
    private View panel(String number) throws Exception {
        search(searchForm(), number);
        // waitFor returns whether the condition was met, so a panel that never appears fails here.
        assertTrue(Host.waitFor(() -> Host.fragment(root, TrainPanelForTrainsFragment.class) != null));
        // Lets the panel finish loading its stops before the view is returned.
        Host.settle();
        return Host.fragment(root, TrainPanelForTrainsFragment.class).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Row i of a list (after its headers). */
    private static View row(ListView list, int i) {
        // Adapter positions count the header views first, so row i is at i + headers; the view is
        // built fresh with no convertView.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void trainNumberOpensPanelWithDelayedAndCancelledStops() throws Exception {
        ReplacementServer server = Host.start();
        View panel = panel("830103");
        assertEquals("Strasbourg - Mulhouse", text(panel, R.id.textViewTitleTrajet));
        assertEquals("TER n°830103", text(panel, R.id.textViewTrainNumber));
        ListView stops = (ListView) panel.findViewById(R.id.stopsListView);
        // Three stops not counting headers: Strasbourg, Colmar and Mulhouse.
        assertEquals(3, stops.getAdapter().getCount() - stops.getHeaderViewsCount());
        // The first stop has no disruption, so its message view is hidden.
        assertEquals(View.GONE, row(stops, 0).findViewById(R.id.disruptionMessage).getVisibility());
        assertEquals("Colmar", text(row(stops, 1), R.id.textViewStop));
        assertEquals("Retard 15 min", text(row(stops, 1), R.id.disruptionMessage));
        assertEquals("Mulhouse", text(row(stops, 2), R.id.textViewStop));
        assertEquals("Supprimé", text(row(stops, 2), R.id.disruptionMessage));

        // a quarter of an hour later the panel asks the server again by itself
        int asked = server.received.size();
        // Advancing the main looper by fifteen minutes runs the panel's scheduled refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The first request recorded after asked must have the path "train".
        assertTrue(Host.waitFor(() -> server.received.size() > asked && "train".equals(server.received.get(asked).get("_path"))));

        // pull to refresh asks the server again and stamps the update time
        Host.fragment(root, TrainPanelForTrainsFragment.class).onRefresh(true);
        // The pull-to-refresh header sits inside the stops list, so its text is read through the
        // list.
        assertTrue(Host.waitFor(() -> text(stops, R.id.pullToRefreshLastUpdateTextView).startsWith("Mis à jour à")));
        // The refresh keeps the same three stops.
        assertEquals(3, stops.getAdapter().getCount() - stops.getHeaderViewsCount());
    }

    @Test
    public void panelOpensStationServicesAndLastMinute() throws Exception {
        View panel = panel("830103");

        // The practical button opens the on-board services screen; going back returns to the
        // panel.
        panel.findViewById(R.id.practicalButton).performClick();
        Host.settle();
        View services = Host.fragment(root, OnBoardServicesFragment.class).getView();
        assertEquals("vélos admis", text(services, R.id.serviceTextView));
        String all = dump(services);
        assertTrue(all, all.contains("Réservations") && all.contains("réservation vélo en classe 2"));
        root.onBackPressed();
        Host.settle();

        // The last-minute section is visible for this train, and clicking it opens its messages.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.lastMinuteLayout).getVisibility());
        panel.findViewById(R.id.lastMinuteLayout).performClick();
        Host.settle();
        View lastMinute = Host.fragment(root, LastMinuteFragment.class).getView();
        assertEquals("Informations de dernière minute sur ce train", text(lastMinute, R.id.lastMinuteLabel));
        all = dump(lastMinute);
        assertTrue(all, all.contains("Retard de 15 min à Colmar."));
        root.onBackPressed();
        Host.settle();

        // tap the stop Colmar: its station board opens
        ListView stops = (ListView) panel.findViewById(R.id.stopsListView);
        // Position 1 after the headers is the second stop, Colmar.
        stops.performItemClick(null, 1 + stops.getHeaderViewsCount(), 0);
        assertTrue(Host.waitFor(() -> Host.fragment(root, StationPopupFragment.class) != null));
        assertTrue(dump(Host.fragment(root, StationPopupFragment.class).getView()).contains("Colmar"));
    }

    @Test
    public void numberErrors() throws Exception {
        View form = searchForm();
        View button = form.findViewById(R.id.searchTrainButton);
        // The button stays disabled while the number is empty or holds a non-digit such as "12a".
        assertFalse("an empty number can't be searched", button.isEnabled());
        ((EditText) form.findViewById(R.id.textViewTrainNumber)).setText("12a");
        assertFalse(button.isEnabled());

        // An unknown number leaves the form in place with an error message and opens no panel.
        search(form, "999999");
        assertTrue(Host.waitFor(() -> form.findViewById(R.id.textViewWrongNumber).getVisibility() == View.VISIBLE));
        assertEquals("Aucun train trouvé pour le numéro 999999.", text(form, R.id.textViewWrongNumber));
        assertNull(Host.fragment(root, TrainPanelForTrainsFragment.class));
    }

    @Test
    public void numberInTwoRegionsAsksWhichTrain() throws Exception {
        View form = searchForm();
        // "3100" matches two trains, so a selection list appears instead of a panel.
        search(form, "3100");
        ListView choice = (ListView) form.findViewById(R.id.selectionListView);
        assertTrue(Host.waitFor(() -> choice.getVisibility() == View.VISIBLE));
        assertEquals(2, choice.getAdapter().getCount());
        assertEquals("SAINT-BRIEUC > RENNES", text(row(choice, 0), R.id.textViewTraject));
        assertEquals("ROUEN RIVE DROITE > CAEN", text(row(choice, 1), R.id.textViewTraject));

        // Choosing the second entry opens the panel of the Rouen to Caen train.
        choice.performItemClick(row(choice, 1), 1, 0);
        assertTrue(Host.waitFor(() -> Host.fragment(root, TrainPanelForTrainsFragment.class) != null));
        Host.settle();
        assertEquals("Rouen Rive Droite - Caen",
                text(Host.fragment(root, TrainPanelForTrainsFragment.class).getView(), R.id.textViewTitleTrajet));
    }

    @Test
    public void trainMapSendsFirstLocationFix() throws Exception {
        ReplacementServer server = Host.start();
        // The fine location permission and an enabled GPS provider let the map receive simulated
        // fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View panel = panel("830103");

        panel.findViewById(R.id.imageView_map).performClick();
        assertTrue(Host.waitFor(() -> Host.fragment(root, RouteMapFragment.class) != null));
        assertEquals("TER n°830103", text(Host.fragment(root, RouteMapFragment.class).getView(), R.id.trainNumberTextView));

        // A fix timed now, handed to the shadow LocationManager, reaches the map's location
        // listener.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(7.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The map sends the fix with the coordinates as strings, the device name and a version.
        assertTrue(Host.waitFor(() -> crowdsourcing(server) != null));
        Map<String, String> sent = crowdsourcing(server);
        assertEquals("48.1", sent.get("lat"));
        assertEquals("7.35", sent.get("lgt"));
        assertEquals("android", sent.get("device"));
        assertNotNull(sent.get("version"));
    }

    /**
     * Returns the first crowdsourcing request for train 830103, or null until one has been
     * received; the lock is held while the list is walked.
     */
    private static Map<String, String> crowdsourcing(ReplacementServer server) {
        synchronized (server) {
            for (Map<String, String> q : server.received) {
                if ("crowdsourcingdata".equals(q.get("_path")) && "830103".equals(q.get("train"))) return q;
            }
        }
        return null;
    }

    /** All texts under a view, one a line. */
    private static String dump(View v) {
        // Appends each TextView's text followed by a newline, then recurses into children in
        // order, so the output follows the layout's depth-first order.
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                s.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
