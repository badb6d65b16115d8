package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.util.BkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of PagerAdapter that represents each page as a {@link View} that is persisted in the cache at destroyItem.
 * 
 */
public class EfficientPagerAdapter<TBOItem> extends PagerAdapter {

	/** DEBUG Tag value **/
	private static final String TAG = "EfficientPagerAdapter";

	/**
	 * Destroyed views counter, only logged
	 */
	private static int destroyedViews = 0;

	private LayoutInflater mLayoutInflater;

	/**
	 * Attach all unused pages
	 */
	private ArrayList<View> mCacheViews = new ArrayList<View>();

	private Context mContext;

	/**
	 * Correspondance position/View
	 */
	private SparseArray<View> mCurrentlyDisplayedViews = new SparseArray<View>();

	/**
	 * recyclable resource id
	 */
	private int mElementResLayoutId;

	private List<TBOItem> mList;

	/**
	 * view holder class
	 */
	private Class<? extends AbstractViewHolder<TBOItem>> mViewHolderClass;

	public EfficientPagerAdapter(Context context, int elementResId, Class<? extends AbstractViewHolder<TBOItem>> holderClass, List<TBOItem> list) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mElementResLayoutId = elementResId;
		mViewHolderClass = holderClass;
		mList = list;
		if (mList == null) {
			mList = new ArrayList<TBOItem>();
		}

	}

	@Override
	public void destroyItem(View collection, int position, Object oldView) {
		// The position is dropped first so getViewAt stops returning a page the pager is
		// discarding. The view itself goes to the cache for the next instantiateItem.
		mCurrentlyDisplayedViews.remove(position);
		BkLog.d(TAG, "destroyedViews : " + EfficientPagerAdapter.destroyedViews);
		BkLog.d(TAG, "Removing a view");
		((ViewPager) collection).removeView((ViewGroup) oldView);
		mCacheViews.add((View) oldView);
		BkLog.d(TAG, "Added a page in cache");
		BkLog.d(TAG, "Cache size : " + mCacheViews.size());
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		BkLog.d(TAG, "about to instantiate a new item");
		View newView = null;
		AbstractViewHolder<TBOItem> viewHolder = null;
		if (!mCacheViews.isEmpty()) {
			BkLog.d(TAG, "Getting page from cache");
			// Cached views always came through the inflate branch below, so their tag already
			// holds a view holder bound to that view.
			newView = mCacheViews.remove(0);
			viewHolder = (AbstractViewHolder<TBOItem>) newView.getTag();
		} else {
			BkLog.d(TAG, "##############INFLATING A NEW PAGE ## SLOW ###########");
			// The view is inflated without a parent, so layout params declared on the layout's
			// root are not applied.
			newView = mLayoutInflater.inflate(mElementResLayoutId, null);
			try {
				// The holder class needs an accessible no-argument constructor. Otherwise the
				// failure is rethrown as an unchecked exception.
				viewHolder = mViewHolderClass.newInstance();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			}
			// initialize the view holder
			viewHolder.setRootView(newView);
			newView.setTag(viewHolder);
		}
		// put the right content in the item
		viewHolder.setContent(mContext.getResources(), position, mList.get(position));
		// refresh parent-child relationships if the view is already attached to ViewPager
		if (newView.getParent() != null) {
			((ViewGroup) newView.getParent()).removeView(newView);
		}
		// make it as the first view
		((ViewPager) collection).addView(newView, 0);
		// This entry is kept until destroyItem removes it. The position must be below getCount, or
		// mList.get above throws first.
		mCurrentlyDisplayedViews.put(position, newView);
		return newView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself as returned by instantiateItem, so an identity check
		// is enough.
		return (view == (ViewGroup) object);
	}

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, so the pager has nothing to hand back to restoreState.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	/**
	 * get the current view at given position<br>
	 * If the view has not been created yet, then it is null
	 * 
	 * @param position
	 * @return
	 */
	public View getViewAt(int position) {
		return mCurrentlyDisplayedViews.get(position);
	}

	public int getChildViewsCount() {
		return mCurrentlyDisplayedViews.size();
	}

	/**
	 * reset view caches
	 */
	public void flushCaches() {
		mCurrentlyDisplayedViews.clear();
		// Only references are dropped here. Views still added to the pager stay there.
		mCacheViews.clear();
	}

	/**
	 * Static {@link POSITION_NONE} value to notify {@link ViewPager} of the data has changed
	 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager destroy and recreate every page after
		// notifyDataSetChanged. The cache then refills and each page is rebound to the current
		// list.
		return POSITION_NONE;
	}
}
