// Stand-in for Google Maps v2's PolylineOptions: the points and look of a line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	/**
	 * Color and width default to 0 here; Google Maps defaults to black, 10 pixels wide.
	 */
	private int mColor;
	private float mWidth;
	private boolean mVisible = true;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public float getWidth() {
		return mWidth;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
