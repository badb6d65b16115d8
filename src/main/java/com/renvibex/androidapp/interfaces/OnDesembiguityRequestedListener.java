package com.renvibex.androidapp.interfaces;

import com.renvibex.androidapp.util.Universe;

/**
 * Listen to the desambiguity requested
 */
public interface OnDesembiguityRequestedListener {
	/**
	 * Called when a desambiguity is requested
	 * 
	 * @param inseeSelected		insee code selected
	 * @param startDate			start day of the search
	 * @param countPremier		count of the first request
	 * @param countDernier		count of the last request
	 * @param isDeparture		if the request is about departure or arrival
	 * @param universe			Universe request is about
	 */
	public void onDesembiguityRequested(String inseeSelected, String startDate, String countPremier, String countDernier, boolean isDeparture, Universe universe);
}
