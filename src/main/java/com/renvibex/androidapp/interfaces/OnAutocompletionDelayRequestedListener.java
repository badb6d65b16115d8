package com.renvibex.androidapp.interfaces;

import com.renvibex.androidapp.util.Universe;

/**
 * Listen to the autocompletion delay requested
 */
public interface OnAutocompletionDelayRequestedListener {
	/**
	 * Called when an autocompletion delay is requested
	 * 
	 * @param universe
	 */
	public void onAutoCompletionDelayRequested(Universe universe);
}
