/*
 * Robolectric tests that drive RootActivity's route screens against a ReplacementServer started by
 * Host, checking both what the screens show and which parameters the server received. Each test
 * clears the RouteManager singleton, starts the server and takes a fresh root activity. It then
 * clicks through fragments found by tag or id, calling Host.settle or Host.waitFor after each step
 * that posts work. The helpers build on each other: pick and when fill the form, searchAt submits
 * it and waits for the result panel, search and detail chain these, and share collects what each
 * share choice starts.
 */
package com.renvibex.androidapp;

import static com.renvibex.androidapp.Host.click;
import static com.renvibex.androidapp.Host.rows;
import static com.renvibex.androidapp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.routes.RouteDetailPopupFragment;
import com.renvibex.androidapp.fragments.routes.RoutePanelFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidlib.util.RouteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.ReplacementServer;

/**
 * Route jobs from the program's start: route search (J7), the route map (J9), share and calendar
 * (J25), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

    /**
     * Station codes handed to Host.pickStation; the server's received maps show them back under
     * keys such as arrivalUic and viaUic.
     */
    private static final String STRASBOURG = "87212027", MULHOUSE = "87182063", COLMAR = "87182014",
            SAVERNE = "87212100", SELESTAT = "87214577", RENNES = "87471003", ORLEANS = "87543009";

    /**
     * Replaced in start before every test; server.received holds the parameters of each request in
     * arrival order, so its last entry is the latest search.
     */
    private RootActivity root;
    private ReplacementServer server;

    @Before
    public void start() throws Exception {
        // Cleared first so that state held by the RouteManager singleton from an earlier test does
        // not carry into this one.
        RouteManager.getInstance().clear();
        server = Host.start();
        root = Host.root();
    }

    /** J7: results for tomorrow from 6:00, the next ones, the way back, the sims rows and last minute. */
    @Test
    public void searchBetweenStations() throws Exception {
        RoutePanelFragment panel = search(STRASBOURG, MULHOUSE, 6);
        ListView routes = list(panel, R.id.listViewRoutes);
        String rows = rows(routes);
        assertTrue(rows, rows.contains("07h00 - 08h00 Train TER 1h00") && rows.contains("17h00 - 17h55"));
        // Each route row holds one " - " between its times, so a count of 3 means three routes
        // before the footer is used.
        assertEquals(3, count(rows, " - "));
        // "see the next routes" (the footer): asked from the last departure, appended
        click(routes, 4);
        Host.waitFor(() -> count(rows(routes), " - ") == 6);
        // forNext=1 on the latest request marks it as the follow-up search started from the last
        // departure.
        assertEquals("1", server.received.get(server.received.size() - 1).get("forNext"));
        // sims row opens its link
        View sim = withText(routes.getAdapter().getView(routes.getAdapter().getCount() - 1, null, routes), "Mobilité Alsace");
        while (!sim.hasOnClickListeners()) sim = (View) sim.getParent();
        sim.performClick();
        assertTrue(shadowOf(root).getNextStartedActivity().getDataString().endsWith("/site/sim/1"));
        // last minute per station: Strasbourg has a message
        panel.getView().findViewById(R.id.disclaimer).performClick();
        Host.settle();
        ListView stations = list(popup(), R.id.listViewSteps);
        assertTrue(rows(stations).contains("Strasbourg"));
        click(stations, 0);
        Host.settle();
        assertTrue(text(popup().getView()).contains("Trafic réduit le week-end."));
        // the way back
        panel.getView().findViewById(R.id.wayBackTitle).performClick();
        // The way back swaps departure and arrival, as the title check shows; the wait is on a row
        // that only the return search has.
        Host.waitFor(() -> rows(routes).contains("09h00 - 10h05"));
        assertEquals("Mulhouse - Strasbourg", ((TextView) panel.getView().findViewById(R.id.routeTitle)).getText().toString());
    }

    /** J7: a route with a change, its steps, the services of its stations, and a train step opens the train. */
    @Test
    public void routeDetail() throws Exception {
        RoutePanelFragment panel = search(SAVERNE, COLMAR, 6);
        // Row 1 is the route with a change; the map test shows the same search going Saverne,
        // Strasbourg, Strasbourg, Colmar.
        click(list(panel, R.id.listViewRoutes), 1);
        Host.settle();
        RouteDetailPopupFragment detail = (RouteDetailPopupFragment) find("train_detail_tag");
        ListView steps = list(detail, R.id.stopsListView);
        String rows = rows(steps);
        // One train number per leg of the change.
        assertTrue(rows, rows.contains("830102") && rows.contains("830100"));
        // The practical button lists the route's stations; the first station's services include
        // its opening hours.
        detail.getView().findViewById(R.id.practicalButton).performClick();
        Host.settle();
        click(list(popup(), R.id.listViewSteps), 0);
        Host.settle();
        assertTrue(text(popup().getView()).contains("5h00 - 23h00"));
        // Row 2 of the steps is a train step; the train panel is added later, so the test waits
        // for its tag before reading its train.
        click(steps, 2);
        Host.waitFor(() -> find("com.renvibex.androidapp.TrainPanelFragment") != null);
        assertEquals("830100", ((TrainPanelForTrainsFragment) find("com.renvibex.androidapp.TrainPanelFragment"))
                .getCurrentTrain().getNumber());
    }

    /** J7: departure at the address found from the location fix, disambiguated, to a station. */
    @Test
    public void searchFromAddress() throws Exception {
        RouteSearchFragment search = openSearch();
        // With the city radio chosen, the fix at 48.58, 7.74 fills the city field and the address
        // field, both checked below.
        search.getView().findViewById(R.id.departureCityRadioButton).performClick();
        LocationManager lm = locate();
        search.getView().findViewById(R.id.departureGeolocButton).performClick();
        shadowOf(lm).simulateLocation(fix(48.58, 7.74));
        Host.waitFor(() -> "Strasbourg".equals(field(search, R.id.departureCityEditText)));
        assertEquals("Place de la Gare", field(search, R.id.departureEditText));
        pick(search, R.id.arrivalStationRadioButton, MULHOUSE);
        searchAt(search, 6);
        RoutePanelFragment panel = (RoutePanelFragment) find("com.renvibex.androidapp.RoutePanelFragment");
        // The title joins the address and the city of the departure with the arrival station.
        assertEquals("Place de la Gare, Strasbourg - Mulhouse", ((TextView) panel.getView().findViewById(R.id.routeTitle)).getText().toString());
        assertTrue(rows(list(panel, R.id.listViewRoutes)).contains("07h00 - 08h00"));
    }

    /** J7: an arrival city matching several places is chosen from the list. */
    @Test
    public void ambiguousCity() throws Exception {
        RouteSearchFragment search = openSearch();
        // the departure from the stations near the location fix
        LocationManager lm = locate();
        // The departure radio is left at its default here, and the geolocation button opens a list
        // of nearby stations instead.
        search.getView().findViewById(R.id.departureGeolocButton).performClick();
        Host.settle();
        shadowOf(lm).simulateLocation(fix(48.10, -1.67));
        // Fragment, view, adapter and a first row may arrive at different times, so the wait
        // checks each in turn.
        Host.waitFor(() -> find("com.renvibex.androidapp.geolocfragment").getView() != null
                && list(find("com.renvibex.androidapp.geolocfragment"), R.id.listViewResult).getAdapter() != null
                && list(find("com.renvibex.androidapp.geolocfragment"), R.id.listViewResult).getAdapter().getCount() > 0);
        click(list(find("com.renvibex.androidapp.geolocfragment"), R.id.listViewResult), 0);
        Host.settle();
        assertEquals("Rennes", field(search, R.id.departureEditText));
        search.getView().findViewById(R.id.arrivalCityRadioButton).performClick();
        ((TextView) search.getView().findViewById(R.id.arrivalCityEditText)).setText("Saint");
        when(search, 6);
        search.getView().findViewById(R.id.searchButton).performClick();
        ListView places = desembiguity();
        String rows = rows(places);
        assertTrue(rows, rows.contains("Saint-Malo") && rows.contains("Saint-Brieuc"));
        click(places, rows.substring(0, rows.indexOf("Saint-Malo")).split("\n").length - 1);
        Host.waitFor(() -> find("com.renvibex.androidapp.RoutePanelFragment") != null);
        Host.settle();
        RoutePanelFragment panel = (RoutePanelFragment) find("com.renvibex.androidapp.RoutePanelFragment");
        assertTrue(rows(list(panel, R.id.listViewRoutes)).contains("08h00 - 09h00"));
    }

    /** J7: a city typed in the autocompletion, then a station near it. */
    @Test
    public void stationNearCity() throws Exception {
        RouteSearchFragment search = openSearch();
        search.getView().findViewById(R.id.departureStationRadioButton).performClick();
        Host.settle();
        // Ticking the station radio opens the autocompletion fragment; after a city name, its
        // no_station_found link lists the city followed by stations near it with their distances.
        View completion = find("com.renvibex.androidapp.autocompletionfragment").getView();
        ((TextView) completion.findViewById(R.id.autocompletionTextView)).setText("Tours");
        completion.findViewById(R.id.no_station_found).performClick();
        ListView near = desembiguity();
        String rows = rows(near);
        assertTrue(rows, rows.startsWith("Tours") && rows.contains("\nSaint-Pierre-des-Corps 2.3km"));
        // Row 1 follows the city row; the field check below confirms that it was
        // Saint-Pierre-des-Corps.
        click(near, 1);
        Host.settle();
        assertEquals("Saint-Pierre-des-Corps", field(search, R.id.departureEditText));
        pick(search, R.id.arrivalStationRadioButton, ORLEANS);
        searchAt(search, 6);
        assertTrue(rows(list(find("com.renvibex.androidapp.RoutePanelFragment"), R.id.listViewRoutes)).contains("17h17 - 18h30"));
    }

    /** J7: more criteria: via Sélestat and direct only, only the train through Sélestat; no TER train, no route. */
    @Test
    public void moreCriteria() throws Exception {
        RouteSearchFragment search = openSearch();
        pick(search, R.id.departureStationRadioButton, STRASBOURG);
        pick(search, R.id.arrivalStationRadioButton, MULHOUSE);
        // More criteria must be expanded before the via field and the direct-only box can be
        // reached; the via field uses the same station picker as the main fields.
        search.getView().findViewById(R.id.more_criteria_collapsed).performClick();
        search.getView().findViewById(R.id.edit_text_via).performClick();
        Host.pickStation(root, SELESTAT);
        assertEquals("Sélestat", field(search, R.id.edit_text_via));
        search.getView().findViewById(R.id.chk_direct_only).performClick();
        searchAt(search, 6);
        // The latest request carries the via code and directpath=true.
        Map<String, String> sent = server.received.get(server.received.size() - 1);
        assertEquals(SELESTAT, sent.get("viaUic"));
        assertEquals("true", sent.get("directpath"));
        String rows = rows(list(find("com.renvibex.androidapp.RoutePanelFragment"), R.id.listViewRoutes));
        assertTrue(rows, rows.contains("07h00 - 08h00") && !rows.contains("17h00"));
        // without TER trains, no route for the modes chosen
        root.onBackPressed();
        Host.settle();
        search.getView().findViewById(R.id.chk_ter_train).performClick();
        searchAt(search, 6);
        // With the TER box cleared, the mode list sent lacks TER, and the app answers with the
        // noRoutesforTransports alert.
        assertEquals("Inter;TERCar;OtherTrain;", server.received.get(server.received.size() - 1).get("mode"));
        assertTrue(Host.waitFor(() -> root.getString(R.string.noRoutesforTransports).equals(dialog())));
        // the via erased stays erased when the form is rebuilt on a new pick
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        root.onBackPressed();
        Host.settle();
        // After the via is erased, a new arrival pick rebuilds the form; the via must stay empty
        // and no viaUic is sent.
        search.getView().findViewById(R.id.eraseViaImageView).performClick();
        pick(search, R.id.arrivalStationRadioButton, COLMAR);
        assertEquals("", field(search, R.id.edit_text_via));
        // The TER box is ticked back on so that this search uses the default modes again.
        search.getView().findViewById(R.id.chk_ter_train).performClick();
        searchAt(search, 6);
        assertEquals(COLMAR, server.received.get(server.received.size() - 1).get("arrivalUic"));
        assertNull(server.received.get(server.received.size() - 1).get("viaUic"));
    }

    /** J7 errors: a field left empty, departure equal to arrival, no route found. */
    @Test
    public void searchErrors() throws Exception {
        RouteSearchFragment search = openSearch();
        pick(search, R.id.departureStationRadioButton, STRASBOURG);
        // With only a departure set, the button is disabled and clicking it opens no result panel.
        assertFalse(search.getView().findViewById(R.id.searchButton).isEnabled());
        search.getView().findViewById(R.id.searchButton).performClick();
        Host.settle();
        assertNull(find("com.renvibex.androidapp.RoutePanelFragment"));

        pick(search, R.id.arrivalStationRadioButton, STRASBOURG);
        searchAt(search, 6);
        // The same station at both ends gives an alert, which is matched by its message text.
        assertTrue(Host.waitFor(() -> "Départ et arrivée identiques.".equals(dialog())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        root.onBackPressed();
        Host.settle();
        pick(search, R.id.arrivalStationRadioButton, RENNES);
        searchAt(search, 6);
        RoutePanelFragment panel = (RoutePanelFragment) find("com.renvibex.androidapp.RoutePanelFragment");
        // Strasbourg to Rennes is still sent to the server, but the panel shows its empty text
        // instead of rows.
        assertEquals(RENNES, server.received.get(server.received.size() - 1).get("arrivalUic"));
        Host.settle();
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.noRoutesTextView).getVisibility());
        assertEquals("Aucun trajet trouvé.", ((TextView) panel.getView().findViewById(R.id.noRoutesTextView)).getText().toString());
    }

    /** J9: the route's map shows a marker per stop and the line through them. */
    @Test
    public void routeMap() throws Exception {
        // Location permission is granted before the map fragment opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RouteDetailPopupFragment detail = detail(SAVERNE, COLMAR);
        detail.getView().findViewById(R.id.imageView_map).performClick();
        Host.settle();
        assertNotNull(find("com.renvibex.androidapp.RouteMapFragment"));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) root.getSupportFragmentManager().findFragmentById(R.id.mapview_geolo)).getMapAsync(m -> map[0] = m);
        Host.settle();
        List<String> titles = new ArrayList<String>();
        for (Marker m : map[0].getMarkers()) titles.add(m.getTitle());
        // One marker per stop of the two legs, with Strasbourg twice as the end of one and the
        // start of the next; the polyline has one point for each marker.
        assertEquals(Arrays.asList("Saverne", "Strasbourg", "Strasbourg", "Colmar"), titles);
        assertEquals(4, map[0].getPolylines().get(0).getPoints().size());
    }

    /** J25: a route to the calendar, as text, on Facebook, by SMS; its train shared; the app shared from the menu. */
    @Test
    public void shareAndCalendar() throws Exception {
        RouteDetailPopupFragment detail = detail(STRASBOURG, MULHOUSE);
        // false: the route's share menu is a popup list, not a dialog.
        List<Intent> sent = share(detail.getView().findViewById(R.id.shareButton),
                root.getResources().getStringArray(R.array.route_share).length, false);
        // one start for each choice
        assertEquals(root.getResources().getStringArray(R.array.route_share).length, sent.size());
        // Starts follow the order of R.array.route_share: calendar edit, text chooser, Facebook
        // feed, SMS.
        Intent calendar = sent.get(0);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Trajet Strasbourg - Mulhouse\n", calendar.getStringExtra("title"));
        assertEquals(detail.getCurrentRoute().getDepartureDate().getTime(), calendar.getLongExtra("beginTime", 0));
        // The text choice starts a chooser, so the text intent itself is its EXTRA_INTENT.
        Intent text = sent.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Arrêt : Strasbourg à 07h00"));
        assertTrue(sent.get(2).getDataString().startsWith("https://www.facebook.com/dialog/feed"));
        assertEquals("smsto:", sent.get(3).getDataString());
        assertTrue(sent.get(3).getStringExtra("sms_body").startsWith("Trajet Strasbourg - Mulhouse"));

        // Row 1 of the steps opens the train panel; each of its share choices must carry the train
        // number 830100.
        click(list(detail, R.id.stopsListView), 1);
        Host.waitFor(() -> find("com.renvibex.androidapp.TrainPanelFragment") != null);
        Host.settle();
        sent = share(find("com.renvibex.androidapp.TrainPanelFragment").getView().findViewById(R.id.shareButton),
                root.getResources().getStringArray(R.array.train_share).length, false);
        text = sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("830100"));
        assertTrue(sent.get(1).getDataString().contains("830100"));
        assertTrue(sent.get(2).getStringExtra("sms_body").contains("830100"));

        // The app share is a menu item found by its text, and it opens a dialog; two of its
        // choices are checked.
        sent = share(withText(root.getWindow().getDecorView(), root.getString(R.string.menu_static_share)), 2, true);
        text = sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(root.getString(R.string.share_application_message), text.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sent.get(1).getDataString().contains("facebook.com"));
    }

    // ---- helpers

    /**
     * Opens the share menu (a popup list, or a dialog) with the button and picks each choice in
     * turn; what was started, in order.
     */
    private List<Intent> share(View button, int choices, boolean dialog) {
        List<Intent> started = new ArrayList<Intent>();
        for (int i = 0; i < choices; i++) {
            // The menu is reopened for every choice, since picking one closes it.
            button.performClick();
            Host.settle();
            if (dialog) {
                ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
            } else {
                click((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), i);
            }
            List<Intent> now = new ArrayList<Intent>();
            // Drains every activity started by this pick; inserting each at index 0 reverses the
            // order in which getNextStartedActivity hands them out.
            for (Intent it; (it = shadowOf(root).getNextStartedActivity()) != null; ) now.add(0, it);
            started.addAll(now);
        }
        return started;
    }

    private static Calendar tomorrow() {
        // Today plus one day; Calendar.add rolls the month and year over, so the last day of a
        // month becomes the first of the next.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        return day;
    }

    /** Tomorrow at the given hour, set with the date and time pickers. */
    private static void when(RouteSearchFragment search, int hour) {
        Calendar day = tomorrow();
        search.getView().findViewById(R.id.datePicker).performClick();
        Host.settle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based in both Calendar and updateDate, so it is passed as is.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        search.getView().findViewById(R.id.timePicker).performClick();
        Host.settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Minutes are always 0, so hour 6 must show as "06h00" through %02d.
        assertEquals(String.format("%02dh00", hour), field(search, R.id.timePicker));
    }

    /** Searches tomorrow from the given hour. */
    private void searchAt(RouteSearchFragment search, int hour) {
        when(search, hour);
        search.getView().findViewById(R.id.searchButton).performClick();
        // The result panel is added later, so the test waits for its tag and then settles its
        // views.
        Host.waitFor(() -> find("com.renvibex.androidapp.RoutePanelFragment") != null);
        Host.settle();
    }

    private RouteDetailPopupFragment detail(String from, String to) throws Exception {
        click(list(search(from, to, 6), R.id.listViewRoutes), 1);
        Host.settle();
        // The route detail popup is registered under this tag, which the routeDetail test also
        // uses.
        return (RouteDetailPopupFragment) find("train_detail_tag");
    }


    /** The tab "Itinéraires". */
    private RouteSearchFragment openSearch() {
        // Switches to the routes tab; no view is passed as the clicked one.
        root.routesTabClicked(null);
        Host.settle();
        return (RouteSearchFragment) find("routesSearchFragment");
    }

    private RoutePanelFragment search(String from, String to, int hour) throws Exception {
        RouteSearchFragment search = openSearch();
        pick(search, R.id.departureStationRadioButton, from);
        pick(search, R.id.arrivalStationRadioButton, to);
        searchAt(search, hour);
        return (RoutePanelFragment) find("com.renvibex.androidapp.RoutePanelFragment");
    }

    /** Ticks the station radio, which opens the autocompletion, and picks the station there. */
    private void pick(RouteSearchFragment search, int radio, String uic) throws Exception {
        search.getView().findViewById(radio).performClick();
        // Host.pickStation completes the autocompletion opened by the radio click, using the
        // station code.
        Host.pickStation(root, uic);
    }

    private Fragment find(String tag) {
        return root.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list of places or stations to choose from, once it has come. */
    private ListView desembiguity() {
        // The same fragment serves both the list of places for a typed city and the stations near
        // a city.
        String tag = "com.renvibex.androidapp.CityDesembiguityFragment";
        Host.waitFor(() -> find(tag) != null && find(tag).getView() != null
                && list(find(tag), R.id.listView_desembiguity).getAdapter() != null);
        return list(find(tag), R.id.listView_desembiguity);
    }

    /** Location granted and the GPS on. */
    private LocationManager locate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) root.getSystemService(Context.LOCATION_SERVICE);
        // fix() builds locations for the GPS provider, so that provider is enabled here.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    /** The message of the alert dialog shown last, if any. */
    private static String dialog() {
        // null while no alert has been shown, so a waitFor on an equals check stays false until
        // one appears.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private Fragment popup() {
        // The fragment currently shown in the popup layout, whose content changes as the popup is
        // navigated.
        return root.getSupportFragmentManager().findFragmentById(R.id.popupLayout);
    }

    private static String field(RouteSearchFragment search, int id) {
        return ((TextView) search.getView().findViewById(id)).getText().toString();
    }

    private static int count(String s, String part) {
        // split with limit -1 keeps trailing empty pieces, so "a - b - " gives 3 pieces and a
        // count of 2; part is a regex, which " - " matches literally.
        return s.split(part, -1).length - 1;
    }

    private static View withText(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals the string exactly,
        // or null when none does.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static ListView list(Fragment f, int id) {
        // The cast requires the id to name a ListView inside the fragment's view.
        return (ListView) f.getView().findViewById(id);
    }
}
