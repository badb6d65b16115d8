package com.renvibex.androidapp.interfaces;

import com.renvibex.androidapp.util.Universe;

/**
 * Listen if the localisation is requested
 */
public interface OnGeolocRequestedListener {
	/**
	 * Called when the localisation is requested
	 * 
	 * @param universe			Universe between departure and arrival
	 * @param buttonClickedId	id of the button clicked
	 */
	public void onGeolocRequested(final Universe universe, final int buttonClickedId);
}
