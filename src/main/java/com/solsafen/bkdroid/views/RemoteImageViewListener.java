package com.solsafen.bkdroid.views;

/**
 * Told when a {@link RemoteImageView} has shown its remote image or failed to.
 */
public interface RemoteImageViewListener {

	void onImageLoaded();

	void onImageLoadingFailed();
}
