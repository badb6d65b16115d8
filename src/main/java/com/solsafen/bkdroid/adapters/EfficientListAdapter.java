package com.solsafen.bkdroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter using the view holder pattern: each new row is inflated from one layout and given a
 * holder of one class, kept in the row's tag; recycled rows reuse theirs. The adapter works on the
 * given list itself, so changes to it show after notifyDataSetChanged.
 * 
 * @param <TBOItem> the item type
 */
public class EfficientListAdapter<TBOItem> extends BaseAdapter {

	private final Context mContext;
	private final int mElementResLayoutId;
	private final Class<? extends AbstractViewHolder<TBOItem>> mViewHolderClass;
	private final List<TBOItem> mList;

	/**
	 * @param viewHolderClass may be null for subclasses choosing the holder per row
	 * @param list the items, null for none
	 */
	public EfficientListAdapter(Context context, int elementResLayoutId,
			Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass, List<TBOItem> list) {
		mContext = context;
		mElementResLayoutId = elementResLayoutId;
		mViewHolderClass = viewHolderClass;
		mList = list != null ? list : new ArrayList<TBOItem>();
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public TBOItem getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void insert(TBOItem item, int index) {
		mList.add(index, item);
		notifyDataSetChanged();
	}

	public void remove(TBOItem item) {
		if (mList.remove(item)) {
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = computeView(position, convertView, parent, mElementResLayoutId, mViewHolderClass);
		onRequestView(position, view, parent);
		return view;
	}

	/**
	 * Builds or recycles the row for the item at position.
	 */
	protected View computeView(int position, View convertView, ViewGroup parent, int resId,
			Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass) {
		return computeView(position, convertView, parent, resId, viewHolderClass, getItem(position));
	}

	/**
	 * Inflates resId with a new holder of viewHolderClass when convertView is null, reuses
	 * convertView and its holder otherwise, then has the holder show item.
	 */
	@SuppressWarnings("unchecked")
	protected View computeView(int position, View convertView, ViewGroup parent, int resId,
			Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass, TBOItem item) {
		View view = convertView;
		AbstractViewHolder<TBOItem> viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(resId, parent, false);
			try {
				viewHolder = viewHolderClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException("Unable to instantiate the ViewHolder.", e);
			}
			viewHolder.setRootView(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (AbstractViewHolder<TBOItem>) view.getTag();
		}
		viewHolder.setContent(mContext.getResources(), position, item);
		return view;
	}

	/**
	 * Called by getView for every row returned, new or recycled, after its content is set. Does
	 * nothing by default.
	 */
	protected void onRequestView(int position, View view, ViewGroup parent) {
	}
}
