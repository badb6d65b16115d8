// Stand-in for Google Maps v2's UiSettings: keeps the on/off state of the map controls.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean mCompassEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
