package com.solsafen.bkdroid.data;

/**
 * A web service result that knows how to store itself, e.g. in the database.
 */
public interface InterfaceDataEnvelope {

	void save();

	/**
	 * Called once the web service returned this object.
	 */
	void saveByWS();

	/**
	 * @return true to have {@link #saveByWS()} called on the request thread, false to have it called
	 *         on the UI thread before the listeners
	 */
	boolean shouldSaveInBackground();
}
