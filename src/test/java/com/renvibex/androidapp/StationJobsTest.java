/*
 * Checks station search, nearby stations, the station board and the partner banner by acting as a
 * user on a RootActivity from Host.root(). The activity is kept in the root field for the helpers.
 * A step opens a screen (type, pick, tap or a button click), answers dialogs with choose(), feeds
 * GPS fixes through located() and fix(), and then usually calls Host.settle() so the views are up
 * to date. Results are read back as plain names through rows(), which maps adapter items of four
 * model types to strings, or as markers from the shared GoogleMap through map(). Tests that stop
 * the server or change its data restore it in finally blocks.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.LastMinuteFragment;
import com.renvibex.androidapp.fragments.geoloc.GeolocFragment;
import com.renvibex.androidapp.fragments.geoloc.GeolocMapFragment;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.fragments.stations.FiltersFragment;
import com.renvibex.androidapp.fragments.stations.GoToStationMapFragment;
import com.renvibex.androidapp.fragments.stations.ServicesFragment;
import com.renvibex.androidapp.fragments.stations.StationPanelFragment;
import com.renvibex.androidapp.fragments.stations.StationPopupFragment;
import com.renvibex.androidapp.fragments.stations.StationsMapFragment;
import com.renvibex.androidapp.fragments.stations.TrainPopupFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.view.AutoCompleteTextView;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.MultiModalTrain;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.SuggestedEntryPoint;
import com.renvibex.androidlib.model.Train;
import com.solsafen.bkdroid.views.RemoteImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.ReplacementServer;

/**
 * J4 station search, J5 nearby stations, J6 station board (trains, other modes, services, messages,
 * maps), J23 partner applications, from the program's start against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * Assigned at the start of each test. type(), pick(), map() and located() all read it, so it
     * must be set before any of them runs.
     */
    private RootActivity root;

    /** The names of a list's rows (stations, train numbers or lines), its headers left out. */
    private static List<String> rows(ListAdapter a) {
        List<String> names = new ArrayList<String>();
        // A null adapter stops the loop at once, so a list with no adapter yet reads as no rows.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // suggestion section headers ("Commençant par :") have negative ids
            if (o instanceof EntryPoint && ((EntryPoint) o).getId() >= 0) names.add(((EntryPoint) o).getName());
            // Trains give their number, stops their name and multimodal trains their line. That is
            // why assertions compare with values such as "830100" or "A".
            if (o instanceof Train) names.add(((Train) o).getNumber());
            if (o instanceof Stop) names.add(((Stop) o).getName());
            if (o instanceof MultiModalTrain) names.add(((MultiModalTrain) o).getLine());
        }
        return names;
    }

    private static List<String> sorted(List<String> l) {
        // Sorts in place and returns the same list. It is used where the test checks which rows
        // appear but not their order.
        Collections.sort(l);
        return l;
    }

    /** Taps the row whose name is given, as the user does. */
    private static void tap(ListView list, String name) {
        // rows() has no entries for header views, but ListView positions count them. With one
        // header view, the name at index 2 is clicked at position 3.
        int i = rows(list.getAdapter()).indexOf(name) + list.getHeaderViewsCount();
        // The fresh row view from getView is passed along with the same index as both position and
        // id, as a real tap would supply.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.settle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Ticks item i of the dialog's single-choice list and presses OK. */
    private static void choose(int i) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the item first lets the positive button's handler read the choice from the
        // list.
        d.getListView().setItemChecked(i, true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Tab "Gares": taps the station field and types; the autocompletion screen. */
    private AutoCompleteTextView type(String typed) {
        // Tapping the search field replaces the tab with AutoCompletionFragment, whose text field
        // is then filled.
        root.findViewById(R.id.textViewSearch).performClick();
        AutoCompleteTextView field = (AutoCompleteTextView) Host.fragment(root, AutoCompletionFragment.class).getView()
                .findViewById(R.id.autocompletionTextView);
        field.setText(typed);
        Host.settle();
        return field;
    }

    /** Taps the suggestion named. */
    private void pick(AutoCompleteTextView field, String name) {
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (name.equals(((EntryPoint) field.getAdapter().getItem(i)).getName())) {
                // Each row view is made with a throwaway FrameLayout parent, and a click on it
                // selects the suggestion. The loop does not stop at a match, so every suggestion
                // with that name is clicked.
                field.getAdapter().getView(i, null, new FrameLayout(root)).performClick();
            }
        }
    }

    /** Types, taps the suggestion named; the station board that opens, once loaded. */
    private StationPanelFragment board(String typed, String name) {
        pick(type(typed), name);
        StationPanelFragment board = Host.fragment(root, StationPanelFragment.class);
        // The board fragment exists before its station has loaded, so this waits until
        // getCurrentStation() is set.
        assertTrue(Host.waitFor(() -> board.getCurrentStation() != null));
        Host.settle();
        return board;
    }

    /** The shared map, read without the clearing that RootActivity.getMapView() does. */
    private GoogleMap map() {
        // The one-element array lets the lambda hand the map out. Idling the main looper runs the
        // getMapAsync callback before map[0] is read; without it the result would be null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) root.getSupportFragmentManager().findFragmentById(R.id.mapview_geolo)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Location allowed and the GPS on; fixes then come from fix(). */
    private LocationManager located() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled because fix() reports every location as coming from
        // GPS_PROVIDER.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static void fix(LocationManager lm, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Each fix carries the current time instead of the default 0.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        Host.settle();
    }

    @Test
    public void searchMatchesWithoutAccentsOrSaintAndKeepsHistory() throws Exception {
        root = Host.root();
        AutoCompleteTextView field = type("st malo");
        // "st malo" finds "Saint-Malo", so the search accepts "st" for "saint" and ignores the
        // hyphen.
        assertEquals(Collections.singletonList("Saint-Malo"), rows(field.getAdapter()));
        field.setText("saint pierre");
        Host.settle();
        assertEquals(Collections.singletonList("Saint-Pierre-des-Corps"), rows(field.getAdapter()));
        // The same view is checked after each new text: "xyzw" shows the no-match message and
        // "colmar" hides it again.
        View noMatch = Host.fragment(root, AutoCompletionFragment.class).getView().findViewById(R.id.no_station_found);
        field.setText("xyzw");
        Host.settle();
        assertEquals(View.VISIBLE, noMatch.getVisibility());
        field.setText("colmar");
        Host.settle();
        assertEquals(View.GONE, noMatch.getVisibility());
        // Leaves the autocompletion screen so that board() can open it afresh through the search
        // field.
        root.onBackPressed();

        StationPanelFragment board = board("selestat", "Sélestat");
        assertEquals("Sélestat", text(board.getView(), R.id.stationTitle));
        List<String> history = new ArrayList<String>();
        // Opening a board adds the station to the SuggestedEntryPoint table, which feeds the
        // history asserted below.
        for (SuggestedEntryPoint e : DatabaseHelper.getList(SuggestedEntryPoint.class)) history.add(e.getName());
        assertTrue(history.contains("Sélestat"));
        root.onBackPressed();
        // the history shows before anything is typed
        root.findViewById(R.id.textViewSearch).performClick();
        AutoCompleteTextView again = (AutoCompleteTextView) Host.fragment(root, AutoCompletionFragment.class).getView()
                .findViewById(R.id.autocompletionTextView);
        assertTrue(rows(again.getAdapter()).contains("Sélestat"));
        root.onBackPressed();
    }

    @Test
    public void nearbyStationsByRadiusInListAndOnMap() throws Exception {
        root = Host.root();
        // about 8 km north of Strasbourg
        LocationManager lm = located();
        root.findViewById(R.id.buttonGeoloc).performClick();
        View geoloc = Host.fragment(root, GeolocFragment.class).getView();
        // With the starting radius, a fix about 8 km from Strasbourg finds no station.
        fix(lm, 48.655, 7.735);
        assertEquals(View.VISIBLE, geoloc.findViewById(R.id.noStationFoundTextView).getVisibility());

        geoloc.findViewById(R.id.textView_radius).performClick();
        // choose(1) picks the radius dialog's second option, which the label then shows as "10
        // km".
        choose(1);
        // The same fix is sent again so the search runs with the new radius and now includes
        // Strasbourg.
        fix(lm, 48.655, 7.735);
        assertEquals("10 km", text(geoloc, R.id.textView_radius));
        assertEquals(Collections.singletonList("Strasbourg"), rows(((ListView) geoloc.findViewById(R.id.listViewResult)).getAdapter()));
        // refreshed at a new place, by Colmar
        geoloc.findViewById(R.id.imageView_refresh).performClick();
        fix(lm, 48.08, 7.35);
        assertEquals(Collections.singletonList("Colmar"), rows(((ListView) geoloc.findViewById(R.id.listViewResult)).getAdapter()));

        // The map view shows one marker for each listed station, here just Colmar.
        geoloc.findViewById(R.id.imageView_map).performClick();
        assertNotNull(Host.fragment(root, GeolocMapFragment.class));
        List<Marker> markers = map().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Colmar", markers.get(0).getTitle());
        root.onBackPressed();
        Host.settle();

        // Tapping a row in the result list makes it the current station search and opens its
        // board.
        tap((ListView) Host.fragment(root, GeolocFragment.class).getView().findViewById(R.id.listViewResult), "Colmar");
        assertEquals("Colmar", root.getCurrentStationSearch().getName());
        StationPanelFragment board = Host.fragment(root, StationPanelFragment.class);
        assertTrue(Host.waitFor(() -> board.getCurrentStation() != null));
        assertEquals("Colmar", text(board.getView(), R.id.stationTitle));
    }

    @Test
    public void boardListsDeparturesArrivalsAndOpensTrainAndStop() throws Exception {
        ReplacementServer server = Host.start();
        root = Host.root();
        StationPanelFragment board = board("strasb", "Strasbourg");
        ListView trains = (ListView) board.getView().findViewById(R.id.trainsListView);
        // Strasbourg in the timetable: 830100 and 830103 leave, 830101 and 830102 arrive
        assertEquals(Arrays.asList("830100", "830103"), sorted(rows(trains.getAdapter())));
        // a quarter of an hour later the board asks the server again by itself
        int asked = server.received.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(Host.waitFor(() -> server.received.size() > asked && "station".equals(server.received.get(asked).get("_path"))));
        // The arrivals title switches the same ListView to arrivals, so trains is still the list
        // to read.
        board.getView().findViewById(R.id.arrivalsTitle).performClick();
        Host.settle();
        assertEquals(Arrays.asList("830101", "830102"), sorted(rows(trains.getAdapter())));

        board.getView().findViewById(R.id.departuresTitle).performClick();
        Host.settle();
        // Switches back to departures first, because 830100 only leaves Strasbourg.
        tap(trains, "830100");
        TrainPopupFragment train = Host.fragment(root, TrainPopupFragment.class);
        ListView stops = (ListView) train.getView().findViewById(R.id.stopsListView);
        // Stops come in adapter order, so this also checks their sequence along the route.
        assertEquals(Arrays.asList("Strasbourg", "Sélestat", "Colmar", "Mulhouse"), rows(stops.getAdapter()));

        tap(stops, "Colmar");
        // Tapping a stop opens a popup for that station with its own train list.
        StationPopupFragment colmar = Host.fragment(root, StationPopupFragment.class);
        assertEquals("Colmar", colmar.getName());
        assertEquals(Arrays.asList("830100", "830101", "830103"),
                sorted(rows(((ListView) colmar.getView().findViewById(R.id.trainsListView)).getAdapter())));
    }

    @Test
    public void boardOtherModesFilterAndStopMap() throws Exception {
        root = Host.root();
        StationPanelFragment board = board("strasb", "Strasbourg");
        View v = board.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.multimodalTitle).getVisibility());
        v.findViewById(R.id.multimodalTitle).performClick();
        Host.settle();
        ListView lines = (ListView) v.findViewById(R.id.multiModaltrainsListView);
        // Not sorted: the adapter's own order is asserted.
        assertEquals(Arrays.asList("10", "A", "C", "230"), rows(lines.getAdapter()));

        // filter by network: untick "Réseau 67"
        v.findViewById(R.id.filterButton).performClick();
        // Answers the dialog opened by the filter button, which leads to FiltersFragment.
        choose(1);
        View filters = Host.fragment(root, FiltersFragment.class).getView();
        ViewGroup pages = (ViewGroup) filters.findViewById(R.id.filtersViewPager);
        ListView networks = null;
        // Each pager page is searched for the list whose first filter is named "CTS". If none
        // matches, networks stays null and the next statement throws.
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView page = (ListView) pages.getChildAt(i).findViewById(R.id.filtersList);
            if (text(page.getAdapter().getView(0, null, page), R.id.filterName).equals("CTS")) networks = page;
        }
        assertEquals(Arrays.asList("CTS", "Réseau 67"), Arrays.asList(
                text(networks.getAdapter().getView(0, null, networks), R.id.filterName),
                text(networks.getAdapter().getView(1, null, networks), R.id.filterName)));
        networks.getAdapter().getView(1, null, networks).findViewById(R.id.filterCheckbox).performClick();
        filters.findViewById(R.id.validButton).performClick();
        Host.settle();
        assertEquals(Arrays.asList("10", "A", "C"), rows(lines.getAdapter()));

        // Tapping line A opens StationsMapFragment, which shows its destination and stop and puts
        // a marker on the stop.
        tap(lines, "A");
        View map = Host.fragment(root, StationsMapFragment.class).getView();
        assertEquals("Illkirch Graffenstaden", text(map, R.id.destination));
        assertEquals("Gare Centrale", text(map, R.id.stop));
        Marker stop = map().getMarkers().get(0);
        // The tolerance of 1e-9 requires the marker's latitude to match the stop's to about nine
        // decimal places.
        assertEquals(48.5846, stop.getPosition().latitude, 1e-9);
    }

    @Test
    public void boardMessagesServicesAndWayToStation() throws Exception {
        root = Host.root();
        StationPanelFragment board = board("strasb", "Strasbourg");
        View v = board.getView();
        v.findViewById(R.id.lastMinuteLayout).performClick();
        Host.settle();
        View messages = Host.fragment(root, LastMinuteFragment.class).getView();
        assertEquals("Trafic réduit le week-end.",
                text(((ViewGroup) messages.findViewById(R.id.lastMinuteViewPager)).getChildAt(0), R.id.messageItemTextView));
        root.onBackPressed();

        v.findViewById(R.id.practicalButton).performClick();
        Host.settle();
        View services = Host.fragment(root, ServicesFragment.class).getView();
        assertEquals("STRASBOURG", text(services, R.id.nameTextView));
        assertEquals("5h00 - 23h00", text(services, R.id.gareInfo));
        // Compared with the string resource, so the test does not depend on its wording.
        assertEquals(root.getString(R.string.hasTramway), text(services, R.id.hasTramway));
        root.onBackPressed();

        // Location is enabled only now, after the board loaded, and only the way-to-station screen
        // uses it.
        LocationManager lm = located();
        v.findViewById(R.id.goToButton).performClick();
        Host.settle();
        View go = Host.fragment(root, GoToStationMapFragment.class).getView();
        fix(lm, 48.58, 7.75);
        assertEquals("Strasbourg", map().getMarkers().get(0).getTitle());
        // Swapping ',' for '.' makes the comparison work whatever decimal separator the locale
        // uses.
        assertEquals("1.2km", text(go, R.id.distance).replace(',', '.'));
        go.findViewById(R.id.button_go).performClick();
        // button_go starts a chooser. Its EXTRA_INTENT holds the maps URL, with saddr set to the
        // fix and daddr to the station's coordinates.
        Intent chooser = shadowOf(root).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?saddr=48.58,7.75&daddr=48.585,7.735",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void emptyBoardSaysNoMoreTrains() throws Exception {
        root = Host.root();
        // no train leaves Aix-en-Provence: 876000 ends there
        StationPanelFragment board = board("aix", "Aix-en-Provence");
        // An empty adapter and the "no more departures" text show together when nothing leaves the
        // station.
        assertEquals(Collections.emptyList(), rows(((ListView) board.getView().findViewById(R.id.trainsListView)).getAdapter()));
        TextView none = (TextView) board.getView().findViewById(R.id.noMoreTrainsTodayTextView);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(root.getString(R.string.no_more_departures_today), none.getText().toString());
    }

    @Test
    public void unreachableServerOffersRetry() throws Exception {
        root = Host.root();
        // The finally block restarts the server even if the wait fails, so later tests can still
        // reach it.
        Host.stopServer();
        try {
            pick(type("colmar"), "Colmar");
            // three attempts fail, then the error dialog offers to retry
            assertTrue(Host.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                    .equals(root.getString(R.string.general_network_error_title))));
        } finally {
            Host.startServer();
        }
        // The dialog stays up after the restart. Pressing retry repeats the request, which the
        // server now answers.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(root.getString(R.string.general_dialog_retry), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StationPanelFragment board = Host.fragment(root, StationPanelFragment.class);
        assertTrue(Host.waitFor(() -> board.getCurrentStation() != null));
        Host.settle();
        // These are the trains for Colmar, the station that was picked before the failure.
        assertEquals(Arrays.asList("830100", "830101", "830103"),
                sorted(rows(((ListView) board.getView().findViewById(R.id.trainsListView)).getAdapter())));
    }

    @Test
    public void partnerBannerLoadsIconsFromServer() throws Exception {
        root = Host.root();
        ViewGroup partners = (ViewGroup) root.findViewById(R.id.partnerApllicationList);
        assertEquals(1, partners.getChildCount());
        RemoteImageView icon = (RemoteImageView) partners.getChildAt(0);
        assertEquals("http://127.0.0.1:" + backend.ReplacementServer.PORT + "/icons/velo.png", icon.getUrl());
        // A bitmap width of 48 shows the image has been downloaded and decoded, not just
        // requested.
        assertTrue(Host.waitFor(() -> icon.getBitmapWidth() == 48));
        // the "more applications" button shows and opens the list; a tap on an icon opens the store
        View more = root.findViewById(R.id.buttonShowMorePartner);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(View.VISIBLE, partners.getVisibility());
        icon.performClick();
        // A tap on a partner icon opens the store through a market: URI with the partner's package
        // id.
        assertEquals("market://details?id=com.example.velo", shadowOf(root).getNextStartedActivity().getDataString());
    }
}
