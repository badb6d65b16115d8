/*
 * Pairs each train mode filter with a French label, used by toString and fromString, and a
 * web-service parameter that getWSParam URL-encodes.
 */
package com.renvibex.androidlib.model;

import java.net.URLEncoder;

public enum RouteMode {

	ALL("Tous modes", ""),
	TER("TER", "TER"),
	INTERCITES("Intercités", "Inter"),
	OTHERS("Autres trains", "Others");

	private String mRouteMode;
	private String mWsParam;

	private RouteMode(String mode, String param) {
		mRouteMode = mode;
		mWsParam = param;
	}

	public String getText() {
		return this.mRouteMode;
	}

	public String getWSParam() {
		return URLEncoder.encode(this.mWsParam);
	}

	public String toString() {
		return this.getText();
	}

	/**
	 * Matching ignores case but not accents, so "intercites" without the accent returns null.
	 */
	public static RouteMode fromString(String text) {
		if (text != null) {
			for (RouteMode mode : RouteMode.values()) {
				if (text.equalsIgnoreCase(mode.mRouteMode)) {
					return mode;
				}
			}
		}
		return null;
	}
}
