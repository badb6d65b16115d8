package com.solsafen.bkdroid.views.util;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds the views under a root view once, then gives them back from its cache.
 */
public class ViewHelper {

	private View mRootView;
	private final SparseArray<ViewWrapper> mWrappers = new SparseArray<ViewWrapper>();

	public ViewHelper(View rootView) {
		mRootView = rootView;
	}

	/**
	 * Points the helper at another root; views found under the previous one are forgotten.
	 */
	public void setRootView(View rootView) {
		mRootView = rootView;
		mWrappers.clear();
	}

	/**
	 * @return the view with this id under the root, or null
	 */
	public View findViewById(int id) {
		return get(id).getView();
	}

	/**
	 * @return a wrapper of the view with this id under the root
	 */
	public ViewWrapper get(int id) {
		ViewWrapper wrapper = mWrappers.get(id);
		if (wrapper == null) {
			wrapper = new ViewWrapper(mRootView.findViewById(id));
			mWrappers.put(id, wrapper);
		}
		return wrapper;
	}
}
