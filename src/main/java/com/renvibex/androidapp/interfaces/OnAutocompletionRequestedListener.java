package com.renvibex.androidapp.interfaces;

import com.renvibex.androidapp.util.Universe;

/**
 * Listen to the autocompletion requested
 */
public interface OnAutocompletionRequestedListener {
	/**
	 * Called when an autocompletion is requested
	 * 
	 * @param universe			Universe between departure and arrival
	 * @param isDeparture		boolean if it is departure or arrival
	 * @param isTypeTrain		if it is train type, else it is bus type
	 */
	public void onAutoCompletionRequested(Universe universe, boolean isDeparture, boolean isTypeTrain);
}
