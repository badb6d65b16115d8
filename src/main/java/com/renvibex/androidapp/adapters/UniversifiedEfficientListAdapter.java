package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.AbstractTrainViewHolder;

import java.util.List;

/**
 * A generic efficient list adapter, that makes use of the
 * {@link AbstractViewHolder}. Configure it with the layout for the items and
 * the viewholder class for managing the views within an item. You just have to
 * fill the viewholders by implementing
 * {@link AbstractViewHolder#setContent(android.content.res.Resources, int, Object)} .
 *
 * @param <TBOItem> business object
 *
 */
public class UniversifiedEfficientListAdapter<TBOItem> extends EfficientListAdapter<TBOItem> {
	private static final String TAG = "UniversifiedEfficientListAdapter";
	/**
	 * Applied to every row this adapter binds.
	 */
	private Universe mUniverse;
	/**
	 * Constructor.
	 *
	 * @param context the UI context
	 * @param elementResLayoutId the res ID of the item views
	 * @param viewHolderClass the class of the viewholder
	 * @param list the data to display
	 * @param world the universe
	 */
	@SuppressWarnings("unchecked")
	public UniversifiedEfficientListAdapter(final Context context,
			final int elementResLayoutId,
			final Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass,
			final List<TBOItem> list, Universe world) {
		super(context,elementResLayoutId,viewHolderClass,list);

		this.mUniverse = world;
	}


	@Override
	protected View computeView(final int position, final View convertView,
			final ViewGroup parent, final int resId,
			final Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass, final TBOItem item) {
		AbstractTrainViewHolder<TBOItem> viewHolder;

		View view = null;
		if (convertView != null) {
			view = convertView;
		}

		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resId, null, false);

			try {
				// The holder class must extend AbstractTrainViewHolder. Otherwise this cast throws
				// ClassCastException the first time a row is inflated.
				viewHolder = (AbstractTrainViewHolder<TBOItem>) viewHolderClass.newInstance();
			} catch (final IllegalAccessException e) {
				Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
				throw new RuntimeException(e);
			} catch (final InstantiationException e) {
				Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
				throw new RuntimeException(e);
			}

			viewHolder.setRootView(view);

			view.setTag(viewHolder);
		} else {
			viewHolder = (AbstractTrainViewHolder<TBOItem>) view.getTag();
		}

		// Set on every bind, before setContent, so recycled rows use the current universe too.
		viewHolder.setUniverse(this.mUniverse);
		viewHolder.setContent(this.getContext().getResources(), position, item);

		return view;
	}


}
