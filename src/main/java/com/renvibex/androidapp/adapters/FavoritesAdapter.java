package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.FavoritesListView;
import com.renvibex.androidapp.view.PinnedHeaderListView;
import com.renvibex.androidapp.viewholders.favorites.FavoriteEditorViewHolder;
import com.renvibex.androidapp.viewholders.favorites.FavoriteViewHolder;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteAddBtnStub;
import com.renvibex.androidlib.model.favorites.FavoriteEmpty;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Every item must be a Favorite, since section lookups cast to it. A row's section is its
 * FavoriteType ordinal.
 */
public class FavoritesAdapter<TBOItem> extends EfficientListAdapter<TBOItem> implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter, View.OnClickListener {

	/**
	 * Class to deal with the favorites action
	 * 
	 * 
	 */
	public interface ExpandCollapseEditMoveListener {
		public void onEditModeRequested(View view, int position);

		public void onEditModeFinished(View view, int position, boolean isSaveAction);

		public void dragFavorite(int from, int to);

		public void dropFavorite(int from, int to);

		public void onDeleteFavorite(int position);
	}

	public interface ElementFactory<TBOItem> {

		/**
		 * gets the layout ID of the element that needs to be instantiated
		 * 
		 * @param position
		 * @param object
		 * @return
		 */
		public int getLayoutId(Context mContext, int position, TBOItem object);

		/**
		 * gets the layout type identifier for a layout id
		 * 
		 * @param layoutId
		 * @return
		 */
		public int getLayoutType(int layoutId);

		/**
		 * gets the ViewHolder class for recyclable management
		 * 
		 * @param position
		 * @param object
		 * @return
		 */
		public Class<? extends AbstractViewHolder<TBOItem>> getViewHolderClass(Context mContext, int position, TBOItem object);

	}

	/** DEBUGTAG value **/
	private static final String TAG = "HeterogeneousListAdapter";

	private int mPinnedHeaderBackgroundColor;
	private int mPinnedHeaderTextColor;

	/***********************
	 * SECTION INDEXER CODE
	 *************************/

	private int[] mSectionsStarts = new int[4];

	private List<Integer> mCurrentlyEditedSections = new ArrayList<Integer>();

	/**
	 * ElementFactory that serves the instantiated layouts
	 */
	protected ElementFactory<TBOItem> mElementFactory;

	/**
	 * this listener is used to interact with the corresponding fragment or activity
	 */
	private WeakReference<ExpandCollapseEditMoveListener> mListener;

	private List<Favorite> mFavoritesList;

	/**
	 * Contructor
	 * 
	 * @param context
	 * @param list
	 */
	public FavoritesAdapter(Context context, ElementFactory<TBOItem> elementFactory, List<TBOItem> list) {
		// Layout and holder class are chosen per item through the element factory, so none is
		// given to the superclass.
		super(context, 0, null, list);
		mElementFactory = elementFactory;
		// This is an unchecked cast of the caller's own list, and setupList edits that list in
		// place.
		mFavoritesList = (List<Favorite>) list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TBOItem item = getItem(position);
		int elementResLayoutId = mElementFactory.getLayoutId(getContext(), position, item);
		Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass = mElementFactory.getViewHolderClass(getContext(), position, item);
		View view = computeView(position, convertView, parent, elementResLayoutId, viewHolderClass);
		// section header binding
		// by default, assume the view has a section header
		bindSectionHeader(view, position);
		// event for custom layout
		onRequestView(position, view, parent);
		return view;
	}

	/**
	 * method in charge of creating the view : The view is recycled or new, according to the value in convertView. <br>
	 * In cause where the view is found in convertView, view recycling is made possible by using ViewHolder pattern.
	 * 
	 * @param position
	 *            : position in the List. It can be used for specific view types
	 * @param convertView
	 *            : default convertView, filled by Android OS
	 * @param resId
	 *            : resource layout id to inflate if necessary
	 * @param viewHolderClass
	 *            : class of the holder of this view
	 * @param item
	 *            : current adapter item
	 * @return the Android view to attach to the list
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected View computeView(int position, View convertView, ViewGroup parent, int resId, Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass, TBOItem item) {
		// create the view
		View view = null;
		AbstractViewHolder<TBOItem> viewHolder = null;
		if (convertView != null)
			view = convertView;
		if (view == null) {
			// if there is not view to recycle, create one with prepared layout
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// LayoutInflater accepts a factory only once, hence the check. The cast requires the
			// context to be ApplicationTER.
			if (inflater.getFactory() == null) {
				((ApplicationTER) getContext()).setLayoutFactory(inflater);
			}
			// Passing the parent with attachToRoot false applies its layout params without adding
			// the view.
			view = inflater.inflate(resId, parent, false);
			// instantiate the view holder
			try {
				viewHolder = viewHolderClass.newInstance();
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			}
			// initialize the view holder
			viewHolder.setRootView(view);
			view.setTag(viewHolder);
		} else {
			// A recycled view's tag holds the holder set when it was inflated. This only matches
			// if each layout type always uses the same holder class.
			viewHolder = (AbstractViewHolder<TBOItem>) view.getTag();
		}
		// put the right content in the item
		viewHolder.setContent(getContext().getResources(), position, item);

		if (viewHolderClass.equals(FavoriteViewHolder.class) || viewHolderClass.equals(FavoriteEditorViewHolder.class)) {
			// these view holders may contain a delete button bound to the item position
			View delete = view.findViewById(R.id.deleteButton);

			if (delete != null) {
				delete.setOnClickListener(this);
				// The position is stored again on every bind because recycled rows move. onClick
				// reads it back.
				delete.setTag(R.string.item_tag, position);
			}
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType must return values from 0 to 6 to stay within this count.
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		TBOItem item = getItem(position);
		return mElementFactory.getLayoutType(mElementFactory.getLayoutId(getContext(), position, item));
	}

	private void bindSectionHeader(View itemView,  int position) {

		View headerView = itemView.findViewById(R.id.headerView);
		if (headerView != null) {
			int section = getSectionForPosition(position);

			// The header shows only on the first row of its section.
			if (getPositionForSection(section) == position) {
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * INTERFACE PINNED HEADER ADAPTER CODE
	 * */

	@Override
	public int getPinnedHeaderState(int position) {
		// The return values mean 0 for header gone, 1 for visible, and 2 for pushed up by the next
		// section.
		if (getCount() == 0 || position < 0) {
			// header gone
			return 0;
		}

		int section = getSectionForPosition(position);
		int nextSectionPosition = getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			// this is the last item of the current section : the header is pushed up
			return 2;
		}

		// header visible
		return 1;
	}

	@Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		int section = getSectionForPosition(position);
		TextView title = (TextView) (v.findViewById(R.id.favoriteSectionTitleTextView));
		// Background and text colour are reset on every call because the same header view is
		// reused for every section.
		v.setBackgroundResource(R.color.white);
		title.setTextColor(getContext().getResources().getColor(R.color.black));
		// The cases follow section indices from getSectionForPosition.
		switch (section) {

			case 0:

				if (FavoriteStation.getFavoriteStationCount() == 0) {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_station_title)));
				} else {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_station_title)
							+ String.format(getContext().getString(R.string.favorite_number), FavoriteStation.getFavoriteStationCount())));
				}

				break;
			case 1:

				if (FavoriteRoute.getFavoriteRouteCount() == 0) {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_route_title)));
				} else {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_route_title)
							+ String.format(getContext().getString(R.string.favorite_number), FavoriteRoute.getFavoriteRouteCount())));
				}

				break;
			case 2:

				if (FavoriteTrain.getFavoriteTrainCount() == 0) {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_train_title)));
				} else {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_train_title)
							+ String.format(getContext().getString(R.string.favorite_number), FavoriteTrain.getFavoriteTrainCount())));
				}

				break;
			case 3:
				v.setVisibility(View.INVISIBLE);
				break;
			case 4:
				if (FavoriteRoute.getFavoriteRouteCount() == 0) {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_route_title)));
				} else {
					title.setText(Html.fromHtml(getContext().getString(R.string.favorite_route_title)
							+ String.format(getContext().getString(R.string.favorite_number), FavoriteRoute.getFavoriteRouteCount())));
				}

				v.setBackgroundResource(Universe.RETARD.getMainColorBackgound());
				title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_my_routes, 0, 0, 0);
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof FavoritesListView) {
			((FavoritesListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/***********************
	 * SECTION INDEXER CODE
	 *************************/
	@Override
	public int getPositionForSection(int section) {
		// A section outside the array maps to position 0.
		return (section < mSectionsStarts.length && section >= 0) ? mSectionsStarts[section] : 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// This ordinal is compared with the starts that findSections writes at 0, 1 and 2 for
		// STATION, ROUTE and TRAIN, so the two must agree. Out-of-range positions give section 0.
		return (position < getCount() && position >= 0) ? ((Favorite) getItem(position)).getType().ordinal() : 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * @return the pinnedHeaderBackgroundColor
	 */
	public int getPinnedHeaderBackgroundColor() {
		return mPinnedHeaderBackgroundColor;
	}

	/**
	 * @param pinnedHeaderBackgroundColor
	 *            the pinnedHeaderBackgroundColor to set
	 */
	public void setPinnedHeaderBackgroundColor(int pinnedHeaderBackgroundColor) {
		this.mPinnedHeaderBackgroundColor = pinnedHeaderBackgroundColor;
	}

	/**
	 * @return the pinnedHeaderTextColor
	 */
	public int getPinnedHeaderTextColor() {
		return mPinnedHeaderTextColor;
	}

	/**
	 * @param pinnedHeaderTextColor
	 *            the pinnedHeaderTextColor to set
	 */
	public void setPinnedHeaderTextColor(int pinnedHeaderTextColor) {
		this.mPinnedHeaderTextColor = pinnedHeaderTextColor;
	}

	public void setSectionStarts(int section, int startPosition) {
		// There is no bounds check, so a section outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		mSectionsStarts[section] = startPosition;
	}

	/**
	 * Puts the add section elements in the current favorite list
	 */
	protected void setupList() {
		/** List to be updated after removing deleted favorites **/
		List<Favorite> actualFavorites = new ArrayList<Favorite>();
		// keep only the actual favorites, the add buttons are put back below
		for (int i = 0; i < getCount(); i++) {
			Favorite fav = (Favorite) getItem(i);
			// Rows of any other type are dropped here, and the add-button stubs are inserted again
			// below.
			if (fav instanceof FavoriteTrain || fav instanceof FavoriteRoute || fav instanceof FavoriteStation || fav instanceof FavoriteEmpty) {
				actualFavorites.add(fav);
			}
		}
		// Filtered rows are collected first, then the same list is refilled in place.
		mFavoritesList.clear();
		mFavoritesList.addAll(actualFavorites);

		// Each insert shifts later rows, so sections are found again before every insert. For
		// example, with stations at 0-1, routes at 2-3 and a train at 4, the station stub goes to
		// 2. Routes move to 3-4, and the route stub then goes to 5.
		findSections();
		FavoriteAddBtnStub addStationBtn = new FavoriteAddBtnStub();
		addStationBtn.setType(Favorite.FavoriteType.STATION);
		mFavoritesList.add(mSectionsStarts[1], addStationBtn);

		findSections();
		FavoriteAddBtnStub addRouteBtn = new FavoriteAddBtnStub();
		addRouteBtn.setType(Favorite.FavoriteType.ROUTE);
		mFavoritesList.add(mSectionsStarts[2], addRouteBtn);

		findSections();
		FavoriteAddBtnStub addTrainBtn = new FavoriteAddBtnStub();
		addTrainBtn.setType(Favorite.FavoriteType.TRAIN);
		// The train section is last, so its stub is simply appended.
		mFavoritesList.add(addTrainBtn);
	}

	/**
	 * Rebuilds the list and its sections before notifying the change
	 */
	@Override
	public void notifyDataSetChanged() {
		/* this will reset the list for findSections() */
		resetList();
		// The starts are reset first so findSections begins from the defaults. Afterwards they are
		// reset and found again because the stubs shifted positions.
		setupList();
		/* resetting the sections again before finding them in the rebuilt list */
		resetList();
		findSections();
		// The superclass is notified only after the starts are final, so rebound rows see the new
		// section layout.
		super.notifyDataSetChanged();

	}

	/**
	 * Resets sections positions
	 */
	private void resetList() {
		// These defaults remain for any section with no rows, since findSections only overwrites
		// sections it finds. Index 3 is never written there.
		mSectionsStarts[0] = 0;
		mSectionsStarts[1] = 1;
		mSectionsStarts[2] = 2;
		mSectionsStarts[3] = 3;
	}

	/**
	 * Finds the different sections in the list
	 */
	private void findSections() {
		boolean trainsSectionFound = false;
		boolean routesSectionFound = false;
		boolean stationsSectionFound = false;

		// The first row of each type marks that section's start, which assumes rows of one type
		// are contiguous.
		for (int i = 0; i < getCount(); i++) {
			Favorite fav = (Favorite) getItem(i);
			switch (fav.getType()) {
				case STATION:
					if (!stationsSectionFound) {
						stationsSectionFound = true;
						mSectionsStarts[0] = i;
					}
					break;
				case ROUTE:
					if (!routesSectionFound) {
						routesSectionFound = true;
						mSectionsStarts[1] = i;
					}
					break;
				case TRAIN:
					if (!trainsSectionFound) {
						trainsSectionFound = true;
						mSectionsStarts[2] = i;
					}
					break;
			}
		}
	}

	/**
	 * Removes every edited section except the one given in the function's parameter
	 * 
	 * @param section
	 *            Section to keep in edit mode
	 */
	public void clearEditedSections(int section) {
		// Only sections 0 to 2 are considered.
		for (int i = 0; i < 3; i++) {
			if (i != section) {
				// Integer.valueOf makes this remove by value rather than by index.
				mCurrentlyEditedSections.remove(Integer.valueOf(i));
			}
		}
	}

	/**
	 * Removes every edited section
	 */
	public void clearEditedSections() {
		mCurrentlyEditedSections.clear();
	}

	/**
	 * setter of the listener
	 * 
	 * @param expandCollapseEditMoveListener
	 */
	public void setExpandCollapseEditMoveListener(ExpandCollapseEditMoveListener expandCollapseEditMoveListener) {
		// A weak reference keeps the adapter from holding the listener alive.
		mListener = new WeakReference<ExpandCollapseEditMoveListener>(expandCollapseEditMoveListener);
	}

	public ExpandCollapseEditMoveListener getListener() {
		// Call this only after the setter has run. It returns null once the listener has been
		// collected.
		return mListener.get();
	}

	public void UniversifiedStopEditingSection(Integer sectionNumber) {
		// The parameter is an Integer, so this removes by value. An int here would remove by
		// index.
		mCurrentlyEditedSections.remove(sectionNumber);
	}

	public Integer getEditedSection() {
		// This gives the first edited section, or null when none is being edited.
		return (mCurrentlyEditedSections != null && mCurrentlyEditedSections.size() > 0) ? mCurrentlyEditedSections.get(0) : null;
	}

	// ######### ON CLICK LISTENER ############

	@Override
	public void onClick(View v) {
		if (v.getTag(R.string.item_tag) != null) {
			// This is the position captured when the row was last bound.
			int position = (Integer) v.getTag(R.string.item_tag);
			if (mListener != null && mListener.get() != null) {
				mListener.get().onDeleteFavorite(position);
			}
		}
	}
}
