package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solsafen.bkdroid.adapters.AbstractActivableViewHolder;
import com.renvibex.androidapp.fragments.alert.model.StepSurveillanceTimeRange;
import com.renvibex.androidapp.viewholders.TFTRouteStepsViewHolder;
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
 * {@link TFTRouteStepsViewHolder}. Configure it with the layout for the items and
 * the viewholder class for managing the views within an item. You just have to
 * fill the viewholders by implementing
 * {@link TFTRouteStepsViewHolder#setContent(android.content.res.Resources, int, Object)} .
 */
public class TFTRouteDetailsAdapter extends ArrayAdapter<Step> {

   private static final String TAG = "EfficientListAdapter";

	protected Class<TFTRouteStepsViewHolder> mViewHolderClass;

	private TFTRouteStepsViewHolder.OnTrainDetailViewHolderListener mListener;

	private List<StepSurveillanceTimeRange> mStepsTimeRangeList;
	private SparseBooleanArray mEnabledElementList = new SparseBooleanArray();
	protected int mElementResLayoutId;

	private SparseBooleanArray mCheckedElementList = new SparseBooleanArray();

	/**
	 * Constructor.
	 *
	 * @param context the UI context
	 * @param elementResLayoutId the res ID of the item views
	 * @param viewHolder the class of the viewholder
	 * @param list the data to display
	 * @param stepsTimeRangeList the list of time range objects
	 * @param listener the OnTrainDetailViewHolderListener listener of the viewholder
	 */
	@SuppressWarnings("unchecked")
	public TFTRouteDetailsAdapter(final Context context,
			final int elementResLayoutId,
			final Class<TFTRouteStepsViewHolder> viewHolder,
			final List<Step> list,
			List<StepSurveillanceTimeRange> stepsTimeRangeList,
			TFTRouteStepsViewHolder.OnTrainDetailViewHolderListener listener) {
		// Resource ids are 0 because getView is overridden and inflates mElementResLayoutId
		// itself. ArrayAdapter's own row creation is never reached.
		super(context, 0, 0, list);
		this.mElementResLayoutId = elementResLayoutId;
		this.mViewHolderClass = viewHolder;
		this.mListener = listener;
		
		this.mStepsTimeRangeList = stepsTimeRangeList;
	}

	/**
	 * True when no holder class is set. Otherwise true only for holders extending
	 * AbstractActivableViewHolder.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return this.mViewHolderClass != null ? AbstractActivableViewHolder.class
				.isAssignableFrom(this.mViewHolderClass) : true;
	}

	/**
	 * Positions never bound default to true. computeView only ever stores true, so every position
	 * reports enabled.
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
	public Class<? extends TFTRouteStepsViewHolder> getViewHolderClass() {
		return this.mViewHolderClass;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// The row is bound first, then the hook runs, so onRequestView always sees the filled
		// view.
		final View view = this.computeView(position, convertView, parent,
				this.mElementResLayoutId, this.mViewHolderClass);
		this.onRequestView(position, view, parent);
		return view;
	}

	protected View computeView(final int position, final View convertView,
			final ViewGroup parent, final int resId,
			final Class<? extends TFTRouteStepsViewHolder> viewHolderClass) {
		return computeView(position, convertView, parent, resId,
				viewHolderClass, this.getItem(position));
	}

	/**
	 * To be overriden if the view computing is complex. The default behaviour
	 * is:
	 * <ul>
	 * <li>recycle the <code>convertView</code> if not <code>null</code></li>
	 * <li>if <code>convertView</code> is <code>null</code>, then instanciate
	 * the layout using the given resource, and instanciate the view holder</li>
	 * <li>initialize the view holder</li>
	 * </ul>
	 *
	 * @param position the position of the current received object
	 * @param convertView the old view to reuse, if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @param resId the resource ID for the layout file
	 * @param viewHolderClass the class of the viewholder
	 * @param item the item to compute the view
	 */
	protected View computeView(final int position, final View convertView,
			final ViewGroup parent, final int resId,
			final Class<? extends TFTRouteStepsViewHolder> viewHolderClass, final Step item) {
		// The listener is set only when a row is first inflated. The time range, position, list
		// size and content are refreshed on every bind.
		TFTRouteStepsViewHolder viewHolder;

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
			
			if(this.mListener != null){
				viewHolder.setListener(this.mListener);
			}
			view.setTag(viewHolder);
		} else {
			viewHolder = (TFTRouteStepsViewHolder) view.getTag();
		}
		// The time range list may be null or shorter than the steps. Positions past its end
		// get no range.
		if(this.mStepsTimeRangeList != null && (this.mStepsTimeRangeList.size() > position)){
			viewHolder.setSurveillanceTimeRange(this.mStepsTimeRangeList.get(position));
		}
		viewHolder.setPosition(position);
		// Set on every bind, since the count can change between binds.
		viewHolder.setSizeList(getCount());
		viewHolder.setContent(this.getContext().getResources(), position, item);

		// Records the row as enabled once it has been bound.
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
			final Class<? extends TFTRouteStepsViewHolder> viewHolderClass) {
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// With a null root and attachToRoot false, the layout's root layout_ attributes get no
		// parent params at inflation time.
		final View view = inflater.inflate(resId, null, false);
		return view;
	}

	/**
	 * Called when a new view is required (before
	 * {@link TFTRouteStepsViewHolder#setContent(android.content.res.Resources, int, Object)}
	 * is called).
	 * <p>
	 * It is always called, even when the view is recycled. You can make
	 * additional updates based on the position of the element (the data object
	 * is anyway given to the
	 * {@link TFTRouteStepsViewHolder#setContent(android.content.res.Resources, int, Object)}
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
