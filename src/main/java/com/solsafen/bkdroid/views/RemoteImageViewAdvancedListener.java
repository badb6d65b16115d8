package com.solsafen.bkdroid.views;

/**
 * A {@link RemoteImageViewListener} also told each time the view is measured.
 */
public interface RemoteImageViewAdvancedListener extends RemoteImageViewListener {

	void onImageMeasured();
}
