/*
 * Base for managed data objects whose identifier is a String.
 */
package com.solsafen.bkdroid.data;

public abstract class ManagedData extends AbstractManagedData<String> {
	private static final String TAG = ManagedData.class.getSimpleName();
}
