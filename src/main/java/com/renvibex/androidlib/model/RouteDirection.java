/*
 * Pairs each search direction with its French display label, which toString returns and fromString
 * matches, giving null for null or unknown text.
 */
package com.renvibex.androidlib.model;

public enum RouteDirection {

	A_PARTIR_DE("à partir de"),
	ARRIVER_AVANT("arriver avant");

	private String mRouteDirection;

	private RouteDirection(String direction) {
		mRouteDirection = direction;
	}

	public String getText() {
		return this.mRouteDirection;
	}

	public String toString() {
		return this.getText();
	}

	/**
	 * Example: "ARRIVER AVANT" returns ARRIVER_AVANT because case is ignored.
	 */
	public static RouteDirection fromString(String text) {
		if (text != null) {
			for (RouteDirection direction : RouteDirection.values()) {
				if (text.equalsIgnoreCase(direction.mRouteDirection)) {
					return direction;
				}
			}
		}
		return null;
	}
}
