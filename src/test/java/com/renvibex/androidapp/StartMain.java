/*
 * Runs the program's start once, for a person to look at rather than as a suite: a single
 * assertion checks that the splash moved on. The server is started, SplashActivity is run until it
 * starts an activity, and RootActivity is built from that intent. The visible texts are then
 * printed depth-first and the decor view is drawn into a PNG. The NATIVE graphics mode lets Canvas
 * drawing produce real pixels.
 */
package com.renvibex.androidapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start (see README): launches SplashActivity against the replacement server, lets it
 * reach RootActivity, prints the texts of the visible views and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        Host.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The result is ignored here; the assertNotNull below is what reports a splash that never
        // moved on.
        Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("SplashActivity did not reach RootActivity", next);
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        // The condition never becomes true, so the call waits for as long as Host.waitFor keeps
        // waiting, giving RootActivity time to load before the screen is read.
        Host.waitFor(() -> false);
        View screen = root.getWindow().getDecorView();
        print(screen, "");
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that was never
        // measured still yields a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist. try-with-resources
        // closes the file even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * A view that is not VISIBLE cuts off its whole subtree. The indent is passed down unchanged,
     * so every printed line has the same prefix.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
