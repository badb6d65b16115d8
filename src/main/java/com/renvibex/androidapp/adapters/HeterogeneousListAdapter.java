package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;

import java.util.List;

/**
 * An adapter for a {@link android.widget.ListView}.
 *
 * <p>Same as {@link EfficientListAdapter} but with multiple types of viewHolders
 *
 * @param <TBOItem>
 *          The data for the list element.
 */
public class HeterogeneousListAdapter<TBOItem> extends EfficientListAdapter<TBOItem>
{
	public interface ElementFactory<TBOItem>
	{
		/** @return layout ressource id to use for this object */
		int getLayoutId(Context context, int position, TBOItem item);
		/** @return layout type */
		int getLayoutType(int resId);
		/** @return viewHolder associated with this object */
		Class<? extends AbstractViewHolder<TBOItem>> getViewHolderClass(Context context, int position, TBOItem item);
	}


	private static final String TAG = "HeterogeneousListAdapter";


	protected ElementFactory<TBOItem> mElementFactory;



	public HeterogeneousListAdapter(Context context,
							  ElementFactory<TBOItem> elementFactory,
							  List<TBOItem> l)
	{
		// Layout id 0 and a null holder class are passed up because the factory picks both for
		// each position in getView.
		super(context, 0, null, l);
		this.mElementFactory = elementFactory;
	}



	@Override
	public View getView(int position, View cv, ViewGroup parent)
	{
		// Item Data
		TBOItem item = getItem(position);

		// Ask factory which layout resource to use for this object
		int elementResLayoutId = mElementFactory.getLayoutId(
				getContext(), position, item);
		// Layout and holder are requested from the factory on every call, so they can differ from
		// one position to the next.
		Class<? extends AbstractViewHolder<TBOItem>>  viewHolderClass = mElementFactory.getViewHolderClass(
				getContext(), position, item);

		// Build view
		View view = computeView(position, cv, parent, elementResLayoutId, viewHolderClass);
		onRequestView(position, view, parent);

		// Return view
		return (view);
	}


	/**
	 * ListView expects getItemViewType to return 0 or 1 here, so getLayoutType must map every
	 * layout id the factory produces into that range.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}


	@Override
	public int getItemViewType(int position)
	{
		TBOItem item = getItem(position);
		// Must yield the same layout id as getView for this position, or ListView may hand back a
		// recycled view of the wrong type.
		int resId = mElementFactory.getLayoutId(getContext(), position, item);
		return mElementFactory.getLayoutType(resId);
	}
}
