/*
 * Drives the app's start-up in Robolectric against the replacement server that Host.start()
 * returns. SplashActivity runs until it asks for the next activity, and that intent is used to
 * build RootActivity. Each test then checks what the start-up leaves behind: rows in the station
 * table, preference keys, the fragment in R.id.popupLayout, and alert dialogs found by their
 * message. Screens built by firstRun() and root() go into mRoots so pauseRoots() can pause them,
 * both after each test and in the middle of j24. The update test swaps the server's "update"
 * object and puts the original back in a finally block.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.SplashActivity;
import com.renvibex.androidapp.activities.TutorialActivity;
import com.renvibex.androidapp.fragments.region.RegionFindGeolocFragment;
import com.renvibex.androidapp.fragments.region.RegionListFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidlib.model.EntryPoint;

import com.solsafen.bkdroid.webservices.request.RequestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.ReplacementServer;

/** J1 start-up station sync, J2 first run (tutorial, home region), J24 version check. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** The test's screens; paused after it, as they register with the app's singletons (Caller). */
    private final List<RootActivity> mRoots = new ArrayList<RootActivity>();

    /** The requests left running are cancelled too: RequestManager would drop the next test's equal ones. */
    @After
    public void pauseRoots() {
        // Instrumentation.callActivityOnPause drives onPause directly. The list is then cleared,
        // so a mid-test call, as in j24, keeps @After from pausing the same screen a second time.
        for (RootActivity root : mRoots) {
            new Instrumentation().callActivityOnPause(root);
        }
        mRoots.clear();
        RequestManager.getInstance().cancelAllRequests(false);
    }

    private static SharedPreferences prefs() {
        // Reads the application's default SharedPreferences, where the tests look up the ETag,
        // region position, first-visit and selection-count keys.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs SplashActivity until it starts the next activity, which it returns. */
    private static Intent splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The assertion fails the test when Host.waitFor reports that the splash never started
        // anything. peekNextStartedActivity leaves the intent queued, so getNextStartedActivity
        // below can still take it.
        assertTrue(Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The program started on a fresh install: no preferences. */
    private RootActivity firstRun() throws Exception {
        // The server is started before the splash so the splash's requests have something to
        // answer them.
        Host.start();
        // Building RootActivity from the splash's own intent gives it the same extras a real
        // launch would.
        RootActivity root = Robolectric.buildActivity(RootActivity.class, splash()).setup().get();
        mRoots.add(root);
        // Lets the new screen's queued work run before callers inspect the popup or the
        // preferences.
        Host.settle();
        return root;
    }

    private RootActivity root() throws Exception {
        // Unlike firstRun(), this starts no server itself: callers such as j24 call Host.start()
        // first. The screen is still recorded so that pauseRoots() reaches it.
        RootActivity root = Host.root();
        mRoots.add(root);
        return root;
    }

    /** The shown dialog with this message, or null. */
    private static AlertDialog shown(String message) {
        // Only dialogs still showing count, so a dismissed dialog gives null, as j24 expects.
        // String.valueOf turns a null message into "null" instead of throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static Fragment popup(RootActivity root) {
        // Tests use instanceof on this fragment to tell which step of the region choice is on
        // screen.
        return root.getSupportFragmentManager().findFragmentById(R.id.popupLayout);
    }

    @Test
    public void j1StartSeedsThenSyncsStations() throws Exception {
        Host.start();
        splash();
        // the server's list (21 stations) replaced the table, and its ETag is kept
        assertEquals(21, DatabaseHelper.getList(EntryPoint.class).size());
        // The "" default makes a missing ETag fail the assertNotEquals below.
        String etag = prefs().getString("stations_list_etag", "");
        assertNotEquals("", etag);

        // an empty table is seeded from the asset (20 stations); the server answers 304 to the
        // stored ETag, so the seeded table stays
        DatabaseHelper.deleteAll(EntryPoint.class);
        splash();
        assertEquals(20, DatabaseHelper.getList(EntryPoint.class).size());
        assertEquals(etag, prefs().getString("stations_list_etag", ""));
    }

    @Test
    public void j2FirstRunTutorialAndRegionFromList() throws Exception {
        RootActivity root = firstRun();
        // A first visit shows the tutorial and the region popup together.
        assertEquals(TutorialActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup(root) instanceof RegionPopupFragment);

        popup(root).getView().findViewById(R.id.chooseRegionButton).performClick();
        assertTrue(Host.waitFor(() -> popup(root) instanceof RegionListFragment));
        ListView list = (ListView) popup(root).getView().findViewById(R.id.regionListView);
        // Clicks position 1 with id 1, the second row. The assertions below then expect 1 under
        // ter_region_position_1 and a confirmation naming Bretagne.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // Each default (-1, true, 0) differs from the expected value, so a key that was never
        // written fails its assertion.
        assertEquals(1, prefs().getInt("com.renvibex.androidapp.ter_region_position_1", -1));
        assertFalse(prefs().getBoolean("com.renvibex.androidapp.ter_first_visit", true));
        assertEquals(1, prefs().getInt("com.renvibex.androidapp.ter_nb_region_selected", 0));
        assertNotNull(shown("Bretagne est votre région."));
    }

    @Test
    public void j2FirstRunRegionFromGeoloc() throws Exception {
        ReplacementServer server = Host.start();
        // Fine location is granted before firstRun() so the geolocate button can reach
        // RegionFindGeolocFragment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = firstRun();
        popup(root).getView().findViewById(R.id.geolocateButton).performClick();
        assertTrue(Host.waitFor(() -> popup(root) instanceof RegionFindGeolocFragment));

        // a fix near Rennes: the server's arealocation names the region
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.11);
        fix.setLongitude(-1.68);
        shadowOf((LocationManager) root.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TextView region = (TextView) popup(root).getView().findViewById(R.id.textViewRegion);
        // region.getText() is a CharSequence, so contentEquals compares the text whatever its
        // concrete type.
        assertTrue(Host.waitFor(() -> "Bretagne".contentEquals(region.getText())));

        // the shop sells in Bretagne (2): the third tab becomes "Acheter"
        server.vadRegions.add(2);
        // Tapping the located region confirms it and stores the same three preference values as a
        // choice from the list.
        popup(root).getView().findViewById(R.id.layoutRegion).performClick();
        assertEquals(1, prefs().getInt("com.renvibex.androidapp.ter_region_position_1", -1));
        assertFalse(prefs().getBoolean("com.renvibex.androidapp.ter_first_visit", true));
        assertEquals(1, prefs().getInt("com.renvibex.androidapp.ter_nb_region_selected", 0));
        TextView tab = (TextView) root.findViewById(R.id.trainsTabHeader);
        assertTrue(Host.waitFor(() -> "Acheter".contentEquals(tab.getText())));
        // Emptying vadRegions keeps the sales region from carrying over into other tests on the
        // same server.
        server.vadRegions.clear();
    }

    @Test
    public void j24MandatoryUpdateBlocks() throws Exception {
        ReplacementServer server = Host.start();
        JsonObject current = server.data.getAsJsonObject("update");
        // The deep copy lets the mandatory flag and version change without touching current, which
        // the finally block restores.
        JsonObject update = current.deepCopy();
        update.addProperty("mandatory", true);
        server.data.add("update", update);
        try {
            // a newer mandatory version: the dialog can't be cancelled
            update.addProperty("version", "1.1");
            root();
            AlertDialog dialog = shown("Une nouvelle version est nécessaire pour continuer.");
            assertNotNull(dialog);
            assertFalse(shadowOf(dialog).isCancelable());

            // the app's own version (1.0): no dialog
            dialog.dismiss();
            // Pauses the first screen and cancels its requests before a second one is built.
            // Because mRoots is cleared, @After does not pause it again.
            pauseRoots();
            update.addProperty("version", "1.0");
            root();
            // With the server's version equal to the app's 1.0, no blocking dialog appears.
            assertNull(shown("Une nouvelle version est nécessaire pour continuer."));
        } finally {
            server.data.add("update", current);
        }
    }
}
