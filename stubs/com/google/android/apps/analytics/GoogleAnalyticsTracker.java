// Stand-in for the Google Analytics v1 SDK's GoogleAnalyticsTracker: hits are kept in memory and dispatch() drops them (no network).
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private final List<String> mHits = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public synchronized void trackPageView(String pageUrl) {
		mHits.add(pageUrl);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mHits.add(category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Returns whether there were hits to send.
	 */
	public synchronized boolean dispatch() {
		boolean any = !mHits.isEmpty();
		mHits.clear();
		return any;
	}
}
