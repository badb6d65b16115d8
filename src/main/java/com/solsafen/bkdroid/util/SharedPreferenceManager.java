package com.solsafen.bkdroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the application's default preferences.
 */
public final class SharedPreferenceManager {

	private SharedPreferenceManager() {
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Saves the editor's changes in the background.
	 */
	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
