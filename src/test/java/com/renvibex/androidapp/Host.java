package com.renvibex.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.SplashActivity;
import com.solsafen.bkdroid.webservices.request.RequestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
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
}
