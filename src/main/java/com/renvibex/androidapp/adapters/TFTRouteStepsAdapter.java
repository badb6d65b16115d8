package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solsafen.bkdroid.adapters.AbstractActivableViewHolder;
import com.renvibex.androidapp.viewholders.RouteStepsViewHolder;
import com.renvibex.androidlib.model.Step;

import java.util.List;

/**
 * The list used to display the details of the multi-modal journey: 
 *<ul>
 * <li>list of segmentation Steps</li>
 * <li>list of slide line between the steps</li>
 * </ul>
 */
/**
 * A generic efficient list adapter, that makes use of the
 * {@link RouteStepsViewHolder}. Configure it with the layout for the items and
 * the viewholder class for managing the views within an item. You just have to
 * fill the viewholders by implementing
 * {@link RouteStepsViewHolder#setContent(android.content.res.Resources, int, Object)} .
 */
public class TFTRouteStepsAdapter extends ArrayAdapter<Step> {

    private static final String TAG = "EfficientListAdapter";
	protected Class<RouteStepsViewHolder> mViewHolderClass;
	private SparseBooleanArray mEnabledElementList = new SparseBooleanArray();
	protected int mElementResLayoutId;
	/**
	 * Fixed for the adapter's life. It is handed to each holder when that holder is created.
	 */
	private boolean mRouteEligible;
	
	/**
	 * Constructor.
	 *
	 * @param context the UI context
	 * @param elementResLayoutId the res ID of the item views
	 * @param viewHolderClass the class of the viewholder
	 * @param list the data to display
	 * @param isRemEligible true if remEligible, else false
	 */
	@SuppressWarnings("unchecked")
	public TFTRouteStepsAdapter(final Context context,
			final int elementResLayoutId,
			final Class<RouteStepsViewHolder> viewHolderClass,
			final List<Step> list, boolean isRemEligible) {
		// Ids are 0 because getView is overridden and inflates mElementResLayoutId directly.
		super(context, 0, 0, list);
		this.mElementResLayoutId = elementResLayoutId;
		this.mViewHolderClass = viewHolderClass;
		this.mRouteEligible = isRemEligible;
	}

	/**
	 * True without a holder class. Otherwise true only if the holder class extends
	 * AbstractActivableViewHolder.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return this.mViewHolderClass != null ? AbstractActivableViewHolder.class
				.isAssignableFrom(this.mViewHolderClass) : true;
	}

	/**
	 * Unbound positions default to enabled, and binding only ever stores true.
	 */
	@Override
	public boolean isEnabled(final int position) {
		return this.mEnabledElementList.get(position, true);
	}

	/**
	 * @return the mElementResLayoutId
	 */
	public int getElementResLayoutId() {
		return this.mElementResLayoutId;
	}

	/**
	 * @return the mViewHolderClass
	 */
	public Class<? extends RouteStepsViewHolder> getViewHolderClass() {
		return this.mViewHolderClass;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		final View view = this.computeView(position, convertView, parent,
				this.mElementResLayoutId, this.mViewHolderClass);
		this.onRequestView(position, view, parent);
		return view;
	}

	/**
	 * Looks up the item with getItem, so position must be within the list.
	 */
	protected View computeView(final int position, final View convertView,
			final ViewGroup parent, final int resId,
			final Class<? extends RouteStepsViewHolder> viewHolderClass) {

		return computeView(position, convertView, parent, resId,
				viewHolderClass, this.getItem(position));
	}

	/**
	 * A holder is created only for newly inflated rows and stored in the view tag. Recycled rows
	 * reuse it. Route eligibility never changes, so setting it once per holder is enough.
	 */
	protected View computeView(final int position, final View convertView,
			final ViewGroup parent, final int resId,
			final Class<? extends RouteStepsViewHolder> viewHolderClass, final Step item) {
		RouteStepsViewHolder viewHolder;

		View view = null;
		if (convertView != null) {
			view = convertView;
		}

		if (view == null) {
			view = this.inflateView(parent, resId, viewHolderClass);
			try {
				viewHolder = viewHolderClass.newInstance();
			} catch (final IllegalAccessException e) {
				Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
				throw new RuntimeException(e);
			} catch (final InstantiationException e) {
				Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
				throw new RuntimeException(e);
			}
			viewHolder.setRootView(view);
			viewHolder.setRootLayoutInflate(resId);
			viewHolder.setRouteEligible(this.mRouteEligible);
			view.setTag(viewHolder);
		} else {
			viewHolder = (RouteStepsViewHolder) view.getTag();
		}
		// Refreshed on every bind because the count may differ from when the holder was created.
		viewHolder.setSizeList(getCount());
		viewHolder.setContent(this.getContext().getResources(), position, item);
		
		this.mEnabledElementList.put(position, true);

		return view;
	}

	/**
	 * Inflate the view of the item.
	 *
	 * @param parent the parent view group
	 * @param resId the resource ID of the layout
	 * @param viewHolderClass the class of the viewholder
	 * @return the inflated view
	 */
	protected View inflateView(final ViewGroup parent, final int resId,
			final Class<? extends RouteStepsViewHolder> viewHolderClass) {
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(resId, null, false);
		return view;
	}

	/**
	 * Called when a new view is required (before
	 * {@link RouteStepsViewHolder#setContent(android.content.res.Resources, int, Object)}
	 * is called).
	 * <p>
	 * It is always called, even when the view is recycled. You can make
	 * additional updates based on the position of the element (the data object
	 * is anyway given to the
	 * {@link RouteStepsViewHolder#setContent(android.content.res.Resources, int, Object)}
	 * .
	 * </p>
	 * <p>
	 * Do nothing by default.
	 * </p>
	 *
	 * @param position the position of the current received object
	 * @param view the view received by the viewholder
	 * @param parent the parent that this view is attached to
	 */
	protected void onRequestView(final int position, final View view,
			final ViewGroup parent) {

	}
}
