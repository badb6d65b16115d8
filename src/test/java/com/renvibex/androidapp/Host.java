package com.renvibex.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.SplashActivity;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidlib.model.EntryPoint;
import com.solsafen.bkdroid.webservices.request.RequestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

import backend.ReplacementServer;

/**
 * What the host does for the app under Robolectric: the replacement server on this machine, the
 * binding of the app's request service, and the main looper run while other threads work.
 */
public final class Host {
    private static ReplacementServer sServer;
    /** The host keeps the bound service alive, as Android does. */
    private static RequestService sRequestService;
    private static ActivityController<RootActivity> sRoot;

    private Host() {
    }

    public static ReplacementServer start() throws IOException {
        if (sServer == null) {
            sServer = new ReplacementServer(ReplacementServer.PORT);
        }
        Application app = RuntimeEnvironment.getApplication();
        sRequestService = Robolectric.setupService(RequestService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RequestService.class),
                sRequestService.onBind(new Intent(app, RequestService.class)));
        // The system runs the app's GCM service for the registration asked at its start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.setupService(GCMIntentService.class).onStartCommand(i, 0, 1);
        }
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getString(GCMIntentService.BKPNS_GUID_KEY, null) != null);
        return sServer;
    }

    /** Stops the replacement server, as when the backend can't be reached; startServer() brings it back. */
    public static void stopServer() {
        sServer.stop();
    }

    public static void startServer() throws IOException {
        sServer = new ReplacementServer(ReplacementServer.PORT);
    }

    /**
     * Starts the program as a returning user sees it: the tutorial seen, the first region
     * (position 0 of R.array.regionsNames) chosen; SplashActivity then reaches RootActivity.
     */
    public static RootActivity root() throws IOException {
        if (sRoot != null && sRoot.get().isResumed()) {
            // The app's singletons outlive a test: the previous screen must not take this one's results.
            try {
                sRoot.pause();
            } catch (IllegalArgumentException e) {
                // Robolectric forgot its receivers between tests; onPause has already left the Caller.
            }
        }
        start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.renvibex.androidapp.ter_first_visit", false)
                .putInt("com.renvibex.androidapp.tutorial.version", 1)
                .putInt("com.renvibex.androidapp.ter_region_position_1", 0)
                .putInt("com.renvibex.androidapp.ter_nb_region_selected", 1)
                .commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        sRoot = Robolectric.buildActivity(RootActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        settle();
        return sRoot.get();
    }

    /** Runs the main looper for a second, while the app's requests to the server come back. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The fragment of this type shown last, its view created; null if none. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        activity.getSupportFragmentManager().executePendingTransactions();
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) found = type.cast(f);
        }
        return found;
    }

    /** Once a station field has opened the autocompletion, picks the station of this UIC there. */
    public static void pickStation(FragmentActivity activity, String uic) throws SQLException {
        settle();
        ((AutoCompletionFragment) activity.getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.autocompletionfragment"))
                .onItemClick(DatabaseHelper.get(EntryPoint.class, "uic", uic));
        settle();
    }

    /** Clicks a list row the way the list does, the row counted in the adapter (headers included). */
    public static void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /** The texts of a list's rows as the adapter draws them, one row a line. */
    public static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), s);
            s.append('\n');
        }
        return s.toString();
    }

    /** The texts of the visible text views in a view, each followed by a space. */
    public static String text(View v) {
        StringBuilder s = new StringBuilder();
        texts(v, s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) s.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
