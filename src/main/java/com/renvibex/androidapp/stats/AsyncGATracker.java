package com.renvibex.androidapp.stats;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands page views and events to the analytics tracker on one background thread, in the order
 * they were tracked, so that the screens never wait for it.
 */
public class AsyncGATracker {

    private static final AsyncGATracker INSTANCE = new AsyncGATracker();

    /** A daemon thread, so pending hits never keep the process alive. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncGATracker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private AsyncGATracker() {
    }

    public static AsyncGATracker getInstance() {
        return INSTANCE;
    }

    public void trackPageView(final String page) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GoogleAnalyticsTracker.getInstance().trackPageView(page);
            }
        });
    }

    public void trackEvent(final String category, final String action, final String label, final int value) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, value);
            }
        });
    }
}
