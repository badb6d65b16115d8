package com.renvibex.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solsafen.bkdroid.webservices.request.RequestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.ReplacementServer;

/**
 * What the host does for the app under Robolectric: the replacement server on this machine, the
 * binding of the app's request service, and the main looper run while other threads work.
 */
public final class Host {
    private static ReplacementServer sServer;

    private Host() {
    }

    public static ReplacementServer start() throws IOException {
        if (sServer == null) {
            sServer = new ReplacementServer(ReplacementServer.PORT);
        }
        Application app = RuntimeEnvironment.getApplication();
        RequestService service = Robolectric.setupService(RequestService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RequestService.class),
                service.onBind(new Intent(app, RequestService.class)));
        return sServer;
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
