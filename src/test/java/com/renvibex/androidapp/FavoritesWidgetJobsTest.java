/*
 * Drives the app's favorites screens and home-screen widgets end to end under Robolectric, against
 * a replacement server that records each request it gets in server.received. Before each test,
 * start() clears Caller's listener set and the favorite and widget tables, then builds a
 * RootActivity through Host.root(). Each test acts on views, dialogs or services directly, then
 * polls with Host.waitFor until the database, a fragment found by tag, or a widget's current views
 * reach the expected state. Request checks note server.received.size() before an action and scan
 * only the entries added after it. Private helpers open screens, flatten views to text, find rows
 * by their text and replay widget taps the way the host would.
 */
package com.renvibex.androidapp;

import static com.renvibex.androidapp.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvibex.androidapp.activities.AutoCompleteActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.WidgetConfigurationActivity;
import com.renvibex.androidapp.fragments.favorites.FavoritesFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.fragments.stations.StationsSearchFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.widget.CompatTerWidgetProvider;
import com.renvibex.androidapp.widget.CompatTerWidgetService;
import com.renvibex.androidapp.widget.TerWidgetProvider;
import com.renvibex.androidapp.widget.TerWidgetService;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Widget;
import com.renvibex.androidlib.model.favorites.FavoriteEmpty;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import backend.ReplacementServer;

/**
 * Favorites (J18) and the home-screen widget (J26) from the program's start, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesWidgetJobsTest {

    /**
     * Station UICs shared by the tests, passed to searches or looked up in the EntryPoint table;
     * the boards for them are expected to list trains such as 830100 and 830103.
     */
    private static final String STRASBOURG = "87212027", COLMAR = "87182014", MULHOUSE = "87182063";

    private final Application app = RuntimeEnvironment.getApplication();
    private RootActivity root;
    /**
     * Set by start() for each test; its received list holds one map per request, with the path
     * under "_path" and each parameter under its name, which askedFor reads.
     */
    private ReplacementServer server;

    @Before
    public void start() throws Exception {
        // Host.start() keeps one server across tests, binds the request service again and waits
        // until the GCM registration has stored its key.
        server = Host.start();
        // Caller, the database and the favorites cache outlive a test: drop the listeners left by
        // earlier tests' screens (a board of the same station would take this test's answers) and
        // start from no favorite and no widget
        Field listeners = Caller.class.getDeclaredField("mListeners");
        // The field is private, so reflection is needed; getDeclaredField throws
        // NoSuchFieldException if Caller has no such field, which fails every test in setup.
        listeners.setAccessible(true);
        ((Set<?>) listeners.get(Caller.getInstance())).clear();
        // The tables are emptied before root() builds its screens, so no favorite or widget from
        // an earlier test is loaded.
        DatabaseHelper.deleteAll(FavoriteStation.class);
        DatabaseHelper.deleteAll(FavoriteRoute.class);
        DatabaseHelper.deleteAll(FavoriteTrain.class);
        DatabaseHelper.deleteAll(Widget.class);
        root = Host.root();
    }

    /** J18: the heart of the station board names the favorite; the favorites screen lists it and opens its board. */
    @Test
    public void stationFavorite() throws Exception {
        // board() only returns once the train list shows a "TER" row, so this is the favorite
        // button of a loaded board.
        View heart = board(STRASBOURG, "Strasbourg");
        heart.performClick();
        // getLatestAlertDialog returns the last dialog shown, so this relies on the click having
        // shown one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gare Strasbourg ajoutée aux favoris.", text(dialog.findViewById(R.id.dialogTextView)));
        ((EditText) dialog.findViewById(R.id.favoriteNameEditText)).setText("Maison");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor returns false when it runs out of polls instead of throwing, so the assertion
        // after it is what fails the test.
        Host.waitFor(() -> stations().size() == 1 && "Maison".equals(stations().get(0).getCustomName()));
        assertEquals("Maison", stations().get(0).getCustomName());

        ListView list = favorites();
        String rows = rows(list);
        // The whole list text is the failure message, so a failed check prints every row.
        assertTrue(rows, rows.contains("Gares favorites (1)") && rows.contains("Strasbourg") && rows.contains("Maison"));
        // Requests made so far, including the board's own request, are excluded from the check
        // below.
        int asked = server.received.size();
        // Host.click hands the list the adapter's view, position and item id, as a real tap would.
        click(list, 0);
        Host.waitFor(() -> find("com.renvibex.androidapp.StationPanelFragment") != null
                && rows((ListView) find("com.renvibex.androidapp.StationPanelFragment").getView().findViewById(R.id.trainsListView)).contains("830100"));
        assertTrue(askedFor(asked, "station", "uic", STRASBOURG));
    }

    /** J18 error path: the heart of a station that is already a favorite removes it instead of adding it twice. */
    @Test
    public void sameFavoriteTwice() throws Exception {
        View heart = board(COLMAR, "Colmar");
        heart.performClick();
        // The add dialog is accepted without typing a name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> stations().size() == 1);
        // Runs the main looper for about a second (20 idles, 50 ms apart) so pending main-thread
        // work from the add is done before the heart is pressed again.
        Host.settle();
        heart.performClick();
        // The removal dialog is only read, never confirmed, and the favorite is still expected to
        // disappear.
        assertEquals("Gare Colmar retirée des favoris.", text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogTextView)));
        Host.waitFor(() -> stations().isEmpty());
        assertTrue(stations().isEmpty());
    }

    /** J18: the heart of the train panel; the favorite train reruns its search. */
    @Test
    public void trainFavorite() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root.trainsTabClicked(null);
        Host.settle();
        // The search form is found by its fragment tag, not by type.
        TrainSearchFragment search = (TrainSearchFragment) find("trainsSearchFragment");
        ((EditText) search.getView().findViewById(R.id.textViewTrainNumber)).setText("830103");
        search.getView().findViewById(R.id.searchTrainButton).performClick();
        Host.waitFor(() -> find("com.renvibex.androidapp.TrainPanelFragment") != null);
        Host.settle();
        find("com.renvibex.androidapp.TrainPanelFragment").getView().findViewById(R.id.favoriteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> DatabaseHelper.getList(FavoriteTrain.class).size() == 1);
        assertEquals("830103", DatabaseHelper.getList(FavoriteTrain.class).get(0).getNumber());

        ListView list = favorites();
        int asked = server.received.size();
        // The row is located by its text; row() gives -1 when no row holds it.
        click(list, row(list, "830103"));
        // Both conditions are polled together: a train request for 830103 after the count, and the
        // train panel being present.
        Host.waitFor(() -> askedFor(asked, "train", "number", "830103") && find("com.renvibex.androidapp.TrainPanelFragment") != null);
        assertEquals("830103", ((TrainPanelForTrainsFragment) find("com.renvibex.androidapp.TrainPanelFragment")).getCurrentTrain().getNumber());
    }

    /** J18: the heart of the route list; the favorite route fills the route form again. */
    @Test
    public void routeFavorite() throws Exception {
        root.routesTabClicked(null);
        Host.settle();
        RouteSearchFragment search = (RouteSearchFragment) find("routesSearchFragment");
        // Each pick clicks a radio, which opens the autocompletion, and then chooses the station
        // there through Host.pickStation.
        pick(search, R.id.departureStationRadioButton, STRASBOURG);
        pick(search, R.id.arrivalStationRadioButton, MULHOUSE);
        search.getView().findViewById(R.id.searchButton).performClick();
        Host.waitFor(() -> find("com.renvibex.androidapp.RoutePanelFragment") != null);
        Host.settle();
        find("com.renvibex.androidapp.RoutePanelFragment").getView().findViewById(R.id.favoriteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> DatabaseHelper.getList(FavoriteRoute.class).size() == 1);
        FavoriteRoute route = DatabaseHelper.getList(FavoriteRoute.class).get(0);
        // One assertion covers both ends: "87212027" + "87182063" gives "8721202787182063".
        assertEquals(STRASBOURG + MULHOUSE, route.getDepartureUic() + route.getArrivalUic());

        ListView list = favorites();
        click(list, row(list, "Strasbourg > Mulhouse"));
        Host.settle();
        // Opening a route favorite is expected to refill the routes search form, read back here by
        // tag.
        View form = find("routesSearchFragment").getView();
        assertEquals("Strasbourg", text(form.findViewById(R.id.departureEditText)));
        assertEquals("Mulhouse", text(form.findViewById(R.id.arrivalEditText)));
    }

    /** J18: edit mode of the favorites screen renames, moves and deletes, and saving rewrites the table. */
    @Test
    public void editFavorites() throws Exception {
        // Three station favorites are saved directly, in the order Strasbourg, Colmar, Mulhouse,
        // each named after its EntryPoint.
        for (String uic : new String[] {STRASBOURG, COLMAR, MULHOUSE}) {
            DatabaseHelper.save(new FavoriteStation(uic, DatabaseHelper.get(EntryPoint.class, "uic", uic).getName()));
        }
        ListView list = favorites();
        FavoritesFragment fragment = (FavoritesFragment) find("com.renvibex.androidapp.FavoritesFragment");
        Button modify = fragment.getView().findViewById(R.id.modifyBtn);
        // The first click enters edit mode; clicking the same button again below saves the edits.
        modify.performClick();
        Host.settle();
        // rename Strasbourg
        EditText name = list.getAdapter().getView(0, null, list).findViewById(R.id.favoriteBottomName);
        // Focus is taken before the text changes, as when a user types in the field.
        name.requestFocus();
        name.setText("Travail");
        // Strasbourg moves below Colmar, Mulhouse is deleted
        fragment.dropFavorite(0, 1);
        list.getAdapter().getView(2, null, list).findViewById(R.id.deleteButton).performClick();
        modify.performClick();
        // Waits for the saved table to show the new order, Colmar first, with Mulhouse gone.
        Host.waitFor(() -> stations().size() == 2 && stations().get(0).getUic().equals(COLMAR));
        List<FavoriteStation> saved = stations();
        assertEquals(COLMAR, saved.get(0).getUic());
        assertEquals(STRASBOURG, saved.get(1).getUic());
        assertEquals("Travail", saved.get(1).getCustomName());
        // Ids are expected to follow the saved order, so Strasbourg, now second, has id 2.
        assertEquals(2, (int) saved.get(1).getId());

        // the section's last favourites deleted: the list is reloaded at once (on this thread), and stays empty
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        modify.performClick();
        Host.settle();
        // Position 1 is deleted before position 0 so that position 0 still points at the remaining
        // row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.deleteButton).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteButton).performClick();
        Host.settle();
        assertTrue(stations().isEmpty());
        // An empty section is shown as a FavoriteEmpty placeholder item, not as an empty adapter.
        assertEquals(FavoriteEmpty.class, list.getAdapter().getItem(0).getClass());
    }

    /**
     * J26: the widget set up on a station shows its departures, then arrivals, refreshes, and a
     * tap on the station or on a train opens the app on that station.
     */
    @Test
    public void widget() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow manager registers a widget for TerWidgetProvider with the widget layout and
        // returns its id.
        int id = shadowOf(manager).createWidget(TerWidgetProvider.class, R.layout.widget);
        // The widget id is passed in EXTRA_APPWIDGET_ID, as the system passes it to a
        // configuration activity.
        WidgetConfigurationActivity conf = Robolectric.buildActivity(WidgetConfigurationActivity.class,
                new Intent(app, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        conf.findViewById(R.id.textViewSearch).performClick();
        // The search field starts an activity for a result; its intent is taken from the shadow to
        // build the AutoCompleteActivity.
        ShadowActivity.IntentForResult pick = shadowOf(conf).getNextStartedActivityForResult();
        AutoCompleteActivity auto = Robolectric.buildActivity(AutoCompleteActivity.class, pick.intent).setup().get();
        ((AutoCompletionFragment) auto.getSupportFragmentManager().getFragments().get(0))
                .onItemClick(DatabaseHelper.get(EntryPoint.class, "uic", STRASBOURG));
        // Hands the autocompletion's result code and data back to the configuration activity, as
        // onActivityResult would receive them.
        shadowOf(conf).receiveResult(pick.intent, shadowOf(auto).getResultCode(), shadowOf(auto).getResultIntent());
        // the interval dragged near 15 min snaps to it
        SeekBar interval = conf.findViewById(R.id.widgetSeekBar);
        interval.setProgress(120);
        // setProgress does not call onStopTrackingTouch, so the end of the drag is called directly
        // to trigger the snapping.
        conf.onStopTrackingTouch(interval);
        conf.findViewById(R.id.searchButton).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(conf).getResultCode());
        // The stored widget row is looked up by its id as a string.
        Widget stored = DatabaseHelper.get(Widget.class, "widgetId", String.valueOf(id));
        assertEquals(STRASBOURG, stored.getUic());
        assertEquals(Widget.WidgetUpdateInterval.QUARTER, stored.getUpdateInterval());
        // The station name is read from the views the shadow manager last applied, in upper case.
        assertEquals("STRASBOURG", text(shadowOf(manager).getViewFor(id).findViewById(R.id.widgetStationTextView)));

        // the host runs the service and binds the list to its factory
        TerWidgetService service = Robolectric.setupService(TerWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(app, TerWidgetService.class).setData(Uri.fromParts("content", String.valueOf(id), null)));
        // A count above zero means the factory has loaded the departures.
        Host.waitFor(() -> factory.getCount() > 0);
        assertTrue(text(row(factory, 0)), text(row(factory, 0)).contains("Destination : Mulhouse"));
        // tap() replays the arrival button's intent into the service; the rows then show arrivals
        // with "Provenance : ".
        tap(manager, id, R.id.widgetArrivalButton, service);
        assertTrue(text(row(factory, 0)), text(row(factory, 0)).contains("Provenance : "));
        int asked = server.received.size();
        tap(manager, id, R.id.widgetUpdateButton, service);
        // The refresh is checked both by a new station request and by the list becoming visible
        // again.
        Host.waitFor(() -> askedFor(asked, "station", "uic", STRASBOURG)
                && shadowOf(manager).getViewFor(id).findViewById(R.id.widgetListView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetListView).getVisibility());

        // tap on the station
        drainActivities();
        shadowOf(manager).getViewFor(id).findViewById(R.id.widgetStationTextView).performClick();
        RootActivity fromStation = Robolectric.buildActivity(RootActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> board(fromStation).contains("830100"));
        assertTrue(board(fromStation).contains("830100"));

        // tap on a train: the row's fill-in intent completes the list's template
        RemoteViews rowViews = factory.getViewAt(0);
        // Marked as a collection child, apply stores the row's click response as a tag on the item
        // view instead of a click listener; the next lines read that tag.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View rowView = rowViews.apply(app, new FrameLayout(app));
        View item = rowView.findViewById(R.id.widgetItemLayout);
        Intent fillIn = ((RemoteViews.RemoteResponse) item.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(item).first;
        ((PendingIntent) shadowOf(manager).getViewFor(id).findViewById(R.id.widgetListView).getTag()).send(app, 0, fillIn);
        // Counted before the activity is built, so the train request it makes is found after this
        // index.
        int askedTrain = server.received.size();
        RootActivity fromTrain = Robolectric.buildActivity(RootActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> fromTrain.getSupportFragmentManager().findFragmentByTag("train_detail_tag") != null);
        assertNotNull(fromTrain.getSupportFragmentManager().findFragmentByTag("train_detail_tag"));
        // The train number is parsed from the row's text, so the request must be for the train
        // that row shows.
        assertTrue(askedFor(askedTrain, "train", "number", number(text(rowView))));
    }

    /** J26 error path: a widget whose station call fails says so and hides its list. */
    @Test
    public void widgetStationFails() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(TerWidgetProvider.class, R.layout.widget);
        // Stored with a manual interval for a station whose call this test expects to fail.
        DatabaseHelper.save(new Widget("Nulle part", "87000000", id, Widget.WidgetUpdateInterval.MANUAL));
        TerWidgetService service = Robolectric.setupService(TerWidgetService.class);
        // The factory is not kept; asking for it is enough to start the load.
        service.onGetViewFactory(new Intent(app, TerWidgetService.class).setData(Uri.fromParts("content", String.valueOf(id), null)));
        Host.waitFor(() -> "Aucune connexion réseau.".equals(text(shadowOf(manager).getViewFor(id).findViewById(R.id.emptyView))));
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Aucune connexion réseau.", text(widget.findViewById(R.id.emptyView)));
        // The list is expected to be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widgetListView).getVisibility());
    }

    /** J26, older systems: the compat widget shows one train at a time and its arrows move through them. */
    @Test
    public void compatWidget() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(CompatTerWidgetProvider.class, R.layout.widget);
        DatabaseHelper.save(new Widget("Strasbourg", STRASBOURG, id, Widget.WidgetUpdateInterval.MANUAL));
        CompatTerWidgetService service = Robolectric.setupService(CompatTerWidgetService.class);
        // The service is started directly with the widget's data URI, start id 1; taps use start
        // id 2.
        service.onStartCommand(new Intent(app, CompatTerWidgetService.class).setData(Uri.fromParts("content", String.valueOf(id), null)), 0, 1);
        Host.waitFor(() -> text(shadowOf(manager).getViewFor(id)).contains("Destination : Mulhouse"));
        String first = number(text(shadowOf(manager).getViewFor(id)));
        tap(manager, id, R.id.rightArrow, service);
        String second = number(text(shadowOf(manager).getViewFor(id)));
        // Whichever number sorts first goes first, so first "830103" and second "830100" both give
        // "830100830103".
        assertEquals("830100830103", first.compareTo(second) < 0 ? first + second : second + first);
        tap(manager, id, R.id.leftArrow, service);
        // The left arrow goes back to the train shown first.
        assertEquals(first, number(text(shadowOf(manager).getViewFor(id))));
    }

    /** J26 on failure: the last views the host keeps, and builds again from, carry the no-network message. */
    @Test
    public void compatWidgetStationFails() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow then rebuilds the widget from each update's RemoteViews, so the message must
        // be in the last views sent, not only on views already on screen.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(CompatTerWidgetProvider.class, R.layout.widget);
        DatabaseHelper.save(new Widget("Nulle part", "87000000", id, Widget.WidgetUpdateInterval.MANUAL));
        CompatTerWidgetService service = Robolectric.setupService(CompatTerWidgetService.class);
        service.onStartCommand(new Intent(app, CompatTerWidgetService.class).setData(Uri.fromParts("content", String.valueOf(id), null)), 0, 1);
        Host.waitFor(() -> "Aucune connexion réseau.".equals(text(shadowOf(manager).getViewFor(id).findViewById(R.id.emptyView))));
        // Lets any later update arrive before the final check.
        Host.settle();
        assertEquals("Aucune connexion réseau.", text(shadowOf(manager).getViewFor(id).findViewById(R.id.emptyView)));
    }

    // ---------------------------------------------------------------------------------------

    /** Opens the station board from the stations tab; returns its heart. */
    private View board(String uic, String name) {
        ((StationsSearchFragment) find("com.renvibex.androidapp.stationfragment")).startSearch(uic, name);
        // "TER" in the rows means the board has loaded its trains.
        Host.waitFor(() -> board(root).contains("TER"));
        return find("com.renvibex.androidapp.StationPanelFragment").getView().findViewById(R.id.favoriteButton);
    }

    private static String board(RootActivity activity) {
        Fragment panel = activity.getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.StationPanelFragment");
        // Returns "" while the panel or its view is missing, so waitFor conditions can call this
        // before the board opens.
        return panel == null || panel.getView() == null ? "" : rows((ListView) panel.getView().findViewById(R.id.trainsListView));
    }

    /** Ticks a station radio of the route form, which opens the autocompletion, and picks the station there. */
    private void pick(RouteSearchFragment search, int radio, String uic) throws Exception {
        search.getView().findViewById(radio).performClick();
        Host.pickStation(root, uic);
    }

    /** Opens the favorites screen from the header and returns its list once filled. */
    private ListView favorites() {
        root.displayFavorites(null);
        Host.settle();
        ListView list = find("com.renvibex.androidapp.FavoritesFragment").getView().findViewById(R.id.menuListView);
        // Returns the list even if the wait ran out; the callers' checks then fail.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** A widget button clicked as the host does: its PendingIntent starts the service with the intent. */
    private void tap(AppWidgetManager manager, int id, int button, android.app.Service service) {
        // Empties the queue of started services, so the one taken after the click comes from the
        // button's PendingIntent.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        shadowOf(manager).getViewFor(id).findViewById(button).performClick();
        // The service receives that intent with start id 2, then the main looper runs for about a
        // second.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Host.settle();
    }

    private void drainActivities() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Applied into a new FrameLayout to get real views whose text can be read.
        return factory.getViewAt(position).apply(app, new FrameLayout(app));
    }

    /** Whether the server was asked for path with param = value since request number from. */
    private boolean askedFor(int from, String path, String param, String value) {
        for (int i = from; i < server.received.size(); i++) {
            // Only requests from index from onward are scanned; a request matches on path and on
            // one parameter's value.
            if (path.equals(server.received.get(i).get("_path")) && value.equals(server.received.get(i).get(param))) {
                return true;
            }
        }
        return false;
    }

    /** The train number a widget row or item shows. */
    private static String number(String text) {
        // Takes the first "TER " followed by digits; returns "" when none is found.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("TER (\\d+)").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private List<FavoriteStation> stations() {
        return DatabaseHelper.getList(FavoriteStation.class);
    }

    private Fragment find(String tag) {
        return root.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The first row whose text holds part wins; -1 when none does.
     */
    private static int row(ListView list, String part) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    private static String rows(ListView list) {
        StringBuilder all = new StringBuilder();
        // A null list or adapter gives "", checked on each pass of the loop.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            all.append(text(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return all.toString();
    }

    /**
     * These private text and rows helpers are the ones used here, since only Host.click is
     * imported statically. A hidden TextView gives "", but hidden groups are still walked. Any
     * TextView, Buttons included, is read without visiting children, and every child adds a space,
     * so nested groups give repeated spaces.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return all.toString();
    }
}
