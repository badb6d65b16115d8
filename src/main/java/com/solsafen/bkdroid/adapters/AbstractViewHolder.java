package com.solsafen.bkdroid.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.solsafen.bkdroid.views.util.ViewHelper;
import com.solsafen.bkdroid.views.util.ViewWrapper;

/**
 * Holds the views of one list row and fills them with an item. Adapters create it from its class
 * (so it needs a public no-argument constructor), give it the row with {@link #setRootView(View)}
 * and then call {@link #setContent(Resources, int, Object)} for each item shown in that row.
 * 
 * @param <T> the item type
 */
public abstract class AbstractViewHolder<T> {

	private View mRootView;
	private ViewHelper mViewHelper;

	/**
	 * Fills the row with item, shown at position.
	 */
	public abstract void setContent(Resources res, int position, T item);

	public void setRootView(View rootView) {
		mRootView = rootView;
		if (mViewHelper == null) {
			mViewHelper = new ViewHelper(rootView);
		} else {
			mViewHelper.setRootView(rootView);
		}
	}

	protected View getRootView() {
		return mRootView;
	}

	protected ViewHelper getViewHelper() {
		if (mViewHelper == null) {
			mViewHelper = new ViewHelper(mRootView);
		}
		return mViewHelper;
	}

	/**
	 * @return a wrapper of the row's view with this id
	 */
	protected ViewWrapper get(int id) {
		return getViewHelper().get(id);
	}

	protected View findViewById(int id) {
		return getViewHelper().findViewById(id);
	}

	/**
	 * @return the row's context, null before {@link #setRootView(View)}
	 */
	protected Context getContext() {
		return mRootView != null ? mRootView.getContext() : null;
	}

	/**
	 * @return the size of the list; 0 here, holders that need it keep it themselves
	 */
	protected int getSizeList() {
		return 0;
	}

	/**
	 * @return the row's layout id; 0 here, holders that need it keep it themselves
	 */
	public int getRootLayoutInflate() {
		return 0;
	}
}
