/*
 * Shows filters over a list of trains as a swipeable pager of networks, modes and lines, opening
 * on the page for the chosen filter type. onCreate copies the full lists from the arguments into
 * working lists. onCreateView binds the views and calls updatePagerData, which builds the pages
 * once, maps each position to its filter type and picks the starting position. Each page change
 * calls filterData, which narrows the modes and lines to what the trains offer for the networks
 * and modes checked so far, passing fresh ticks forward through the just-checked flag. The valid
 * button sends the three working lists to the host activity.
 */
package com.renvibex.androidapp.fragments.stations;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsafen.bkdroid.views.PageControl;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.adapters.EfficientPagerAdapter;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.MultiModalFilterItem;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.MultiModalFiltersListViewHolder;
import com.renvibex.androidlib.model.MultiModalTrain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class FiltersFragment extends PopupFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private PageControl mPageControl;
	private ViewPager mViewPager;
	private EfficientPagerAdapter<List<MultiModalFilterItem>> mAdapter;
	private Button mValidButton;
	private TextView mFiltersListTextTitle;

	private String mName;
	/**
	 * Label of the filter type to open on; compared against the network, mode and line strings to
	 * pick the first page.
	 */
	private String mSelectedFilter;
	/**
	 * Pager position currently shown; it starts as the filter type and drops by one for each
	 * earlier type that has no page.
	 */
	private int mIndex;

	
	// Maps each pager position to its filter type (0 network, 1 mode, 2 line)
	private Hashtable<Integer,Integer> mIndexes;
	/**
	 * Working lists shown on the pages and returned on validation; their items are the same
	 * objects as in the full lists, so checked state is shared with them.
	 */
	private List<MultiModalFilterItem> mNetworksFilterList;
	private List<MultiModalFilterItem> mModesFilterList;
	private List<MultiModalFilterItem> mLinesFilterList;
	/**
	 * Full lists from the arguments; filterData rebuilds the working lists from these.
	 */
	private List<MultiModalFilterItem> mFullNetworksFilterList;
	private List<MultiModalFilterItem> mFullModesFilterList;
	private List<MultiModalFilterItem> mFullLinesFilterList;
	private List<MultiModalTrain> mMultiModalTrainsList;
	/**
	 * Pages of the pager, holding the working list objects themselves, so filterData must clear
	 * and refill those lists in place rather than replace them.
	 */
	List<List<MultiModalFilterItem>> mAdapterList = new ArrayList<List<MultiModalFilterItem>>();
	
	/**
	 * Weak reference so the fragment does not keep the activity alive; it is read only when the
	 * valid button is clicked.
	 */
	private WeakReference<AbstractFragment.OnMultiModalFiltersSelectedListener> mOnMultiModalFiltersSelectedListener;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply all three filter lists, since they are copied below.
		mSelectedFilter = getArguments().getString("com.renvibex.androidapp.key_selected_filter");
		
		mFullNetworksFilterList = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_networks_list");
		mFullModesFilterList = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_modes_list");
		mFullLinesFilterList = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_lines_list");
		mMultiModalTrainsList = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_trains_list");
		mName = getArguments().getString("com.renvibex.androidapp.key_name");
		
		// New ArrayLists so the working lists can be cleared and refilled without emptying the
		// full ones; the items themselves stay shared.
		mNetworksFilterList = new ArrayList<MultiModalFilterItem>(mFullNetworksFilterList);
		mModesFilterList = new ArrayList<MultiModalFilterItem>(mFullModesFilterList);
		mLinesFilterList = new ArrayList<MultiModalFilterItem>(mFullLinesFilterList);

        setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v;
        // Tablets get the popup layout with a top strip drawn from the universe; other devices get
        // the plain layout.
        if (UIUtils.isTablet(getActivity())) {
        	v = inflater.inflate(R.layout.fragment_multi_modal_filters_popup, container, false);
            v.findViewById(R.id.popupTopLayout).setBackgroundDrawable(getResources().getDrawable(getUniverse().getPopupTop()));
        } else {
            v = inflater.inflate(R.layout.fragment_multi_modal_filters, container, false);
        }
		mViewPager = (ViewPager) v.findViewById(R.id.filtersViewPager);
		mPageControl = (PageControl) v.findViewById(R.id.filtersPageControl);
		mValidButton = (Button) v.findViewById(R.id.validButton);
		mValidButton.setBackgroundDrawable(getResources().getDrawable(getUniverse().getValideButton()));
		mValidButton.setOnClickListener(this);
		mFiltersListTextTitle = (TextView) v.findViewById(R.id.filtersListTitle);
		mFiltersListTextTitle.setBackgroundResource(getUniverse().getMainColor());

		// Must run after the views are bound, since it sets the title, the page control and the
		// pager.
		updatePagerData();
		
		return v;
	}

	@Override
	public void onDestroyView() {
		// Only the views are dropped; the page lists and mIndexes are kept, so a recreated view
		// reuses them.
		mViewPager = null;
		mPageControl = null;
		mValidButton = null;
		super.onDestroyView();
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

	private void updatePagerData() {
		
		// If the label matches none of the three types, mIndex keeps its previous value (0 at
		// first) and no title is set.
		if (mSelectedFilter.equals(getString(R.string.multi_modal_network))) {
			// network
			mIndex = 0;
			
			mFiltersListTextTitle.setText(getString(R.string.multi_modal_filters_list_title, getString(R.string.multi_modal_desired_networks)));
			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_network_filter), mFavoriteRegion, mName));
			
		} else if (mSelectedFilter.equals(getString(R.string.multi_modal_mode))) {
			// mode
			mIndex = 1;
			
			mFiltersListTextTitle.setText(getString(R.string.multi_modal_filters_list_title, getString(R.string.multi_modal_desired_modes)));
			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_mode_filter), mFavoriteRegion, mName));
		
		} else if (mSelectedFilter.equals(getString(R.string.multi_modal_line))) {
			// line
			mIndex = 2;
			
			mFiltersListTextTitle.setText(getString(R.string.multi_modal_filters_list_title, getString(R.string.multi_modal_desired_lines)));
			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_line_filter), mFavoriteRegion, mName));
		}
				
		
		// Pages are built only once per fragment instance; a recreated view reuses the same pages
		// and position map, and its position takes one less for each earlier page that is missing.
		if (mAdapterList.isEmpty()) {
			int i = 0;
			mIndexes = new Hashtable<Integer,Integer>();
			
			// Pages are inserted at the front in reverse order, so they end up as networks, modes,
			// lines; a type with zero or one item gets no page, since there would be nothing to
			// choose.
			if(mLinesFilterList.size() > 1){
				mAdapterList.add(0,mLinesFilterList);	
			}
			
			if(mModesFilterList.size() > 1){
				mAdapterList.add(0,mModesFilterList);
			} else if (mIndex >= 1){
				mIndex --;
			}
			
			if(mNetworksFilterList.size() > 1){
				mAdapterList.add(0,mNetworksFilterList);
			} else if (mIndex >= 1){
				mIndex --;
			}
			
			// Records the type of each position in the same order the pages were inserted.
			if((mNetworksFilterList.size() > 1)) {
				mIndexes.put(i++,0);
			}
			if(mModesFilterList.size() > 1){
				mIndexes.put(i++,1);
			}
			if(mLinesFilterList.size() > 1){
				mIndexes.put(i++,2);
			}
		} else {
			for (int type = mIndex - 1; type >= 0; type--) {
				if (!mIndexes.containsValue(type)) {
					mIndex--;
				}
			}
		}
		
		// One indicator per page, with the starting page highlighted.
		mPageControl.setNumPageIndicator(mAdapterList.size());
		mPageControl.setCurrentPage(mIndex);
		mPageControl.setIndicatorsColor(getResources().getColor(R.color.red), getResources().getColor(R.color.lightGrey));
		mPageControl.setIndicatorsSize(3, 3);
		mPageControl.setPageControlType(PageControl.PageControlType.CIRCLE);
		
		mAdapter = new EfficientPagerAdapter<List<MultiModalFilterItem>>(getActivity(), R.layout.item_multi_modal_filter, MultiModalFiltersListViewHolder.class, mAdapterList);
		mViewPager.setAdapter(mAdapter);
	    mViewPager.setOnPageChangeListener(this);
	    // The opening page's list is rebuilt from the current checks before it is shown.
	    mViewPager.setCurrentItem(mIndex);
	    filterData(mIndex);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		// Each swipe rebuilds the newly shown list from the choices made on the other pages, then
		// sets the title and tracking for that page's type.
		mPageControl.setCurrentPage(index);
		mIndex = index;
		
		filterData(index);
		

		switch(mIndexes.get(index)){
			case 0 : AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_network_filter), mFavoriteRegion, mName));
					 mFiltersListTextTitle.setText(getString(R.string.multi_modal_filters_list_title, getString(R.string.multi_modal_desired_networks)));
					 break;
			case 1 : AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_mode_filter), mFavoriteRegion, mName));
					 mFiltersListTextTitle.setText(getString(R.string.multi_modal_filters_list_title, getString(R.string.multi_modal_desired_modes)));
					 break;
			case 2 : AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_line_filter), mFavoriteRegion, mName));
					 mFiltersListTextTitle.setText(getString(R.string.multi_modal_filters_list_title, getString(R.string.multi_modal_desired_lines)));
					 break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	/**
	 * Case-insensitive name lookup; returns the first match, or null when the list is null or
	 * holds no match.
	 */
	private MultiModalFilterItem getFilterItem(List<MultiModalFilterItem> list, String name){
		if(list!=null){
			for (MultiModalFilterItem item : list) {
				if (item.getName().equalsIgnoreCase(name)) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true as soon as any item in the three working lists is checked. Callers clear one
	 * list first, so that list's items never count.
	 */
	private Boolean hasFilterChecked() {
		for (MultiModalFilterItem item : mNetworksFilterList) {
			if (item.isChecked()) {
				return true;
			}
		}

		for (MultiModalFilterItem item : mModesFilterList) {
			if (item.isChecked()) {
				return true;
			}
		}

		for (MultiModalFilterItem item : mLinesFilterList) {
			if (item.isChecked()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the working list for the type at this position from the full lists and the current
	 * checks, then refreshes the adapter.
	 */
	private void filterData(int index){
		MultiModalFilterItem item;
		
		switch(mIndexes.get(index)){
			// The networks page always shows every network, sorted; checked state lives on the
			// items, so it survives the reset.
			case 0 : mNetworksFilterList.clear();
			
							 for(MultiModalFilterItem filterItem : mFullNetworksFilterList){
								 mNetworksFilterList.add(filterItem);
							 }
							
							Collections.sort(mNetworksFilterList);
							break;
				
				case 1 : mModesFilterList.clear();
				
						 // With nothing checked on networks or lines (modes were just cleared) and
						 // more than one network, the modes page stays empty; a single network
						 // counts as selected.
						 if (!hasFilterChecked() && mNetworksFilterList.size() != 1) {
							 break;
						 }
							 // Modes come from trains whose network is checked or is the only one,
							 // each mode once. Example: networks A (checked) and B, trains A/Bus
							 // and B/Tram give only Bus.
							 for (MultiModalTrain train : mMultiModalTrainsList) {
								 for (MultiModalFilterItem filterItem : mNetworksFilterList) {
									 if (filterItem.getName().equals(train.getNetwork())
											 && (filterItem.isChecked() || mNetworksFilterList.size() == 1)) {
										 item = getFilterItem(mFullModesFilterList, train.getMode());
								
										 if (item != null && !mModesFilterList.contains(item)) {
											 // A network just ticked pre-checks the modes it
											 // brings in and marks them just checked, so the lines
											 // page can pass the tick on.
											 if (filterItem.isJustChecked()) {
												 item.setChecked(true);
												 item.setJustChecked(true);
						
											 }
											 mModesFilterList.add(item);
				
										 }
									 }
								 }
							 }
							
							 // With a single network, modes of trains on checked lines are added
							 // too, using the lines list as left by its last rebuild.
							 if(mNetworksFilterList.size() == 1){ 
								 for (MultiModalTrain train : mMultiModalTrainsList) {
									 for (MultiModalFilterItem filterItem : mLinesFilterList) {
										 if (filterItem.getName().equals(train.getLine()) && filterItem.isChecked()) {
											 item = getFilterItem(mFullModesFilterList, train.getMode());
								
											 if (item != null && !mModesFilterList.contains(item)) {
												 mModesFilterList.add(item);
											 }
										 }
									 }
								 }
							 }
							
							// The just-checked flags are consumed here so they pre-check only
							// once.
							for(MultiModalFilterItem filterItem : mNetworksFilterList){
								filterItem.setJustChecked(false);
							}
							
							Collections.sort(mModesFilterList);
							break;
						
				case 2 : mLinesFilterList.clear();
			
						 // Lines stay empty unless something is checked on networks or modes, or
						 // there is exactly one network and one mode.
						 if(!hasFilterChecked() && (mNetworksFilterList.size() != 1 || mModesFilterList.size() != 1)) {
							 break;
						 }
							 // A line is kept when its train's mode is checked (or is the only
							 // mode with a single network) and its network is checked or the only
							 // one. Example: Bus and A checked, train A/Bus/L1 gives L1; B/Bus/L3
							 // is left out while B is unchecked.
							 for (MultiModalTrain train : mMultiModalTrainsList) {
								for (MultiModalFilterItem filterItem : mModesFilterList) {
									if (filterItem.getName().equals(train.getMode()) && (filterItem.isChecked() || (mNetworksFilterList.size() == 1 && mModesFilterList.size() == 1))) {
										item = getFilterItem(mNetworksFilterList, train.getNetwork());
										
										if (item != null && (item.isChecked() || (mNetworksFilterList.size() == 1))) {
											item = getFilterItem(mFullLinesFilterList, train.getLine());
											
											if(item != null && !mLinesFilterList.contains(item)) {
												// Lines reached through a just-checked mode are
												// checked, but unlike modes they are not marked just
												// checked.
												if (filterItem.getName().equals(train.getMode()) && filterItem.isJustChecked()) {
													item.setChecked(true);
												}
												mLinesFilterList.add(item);
											}
										}
									}
								}
							}
	                    
						for(MultiModalFilterItem filterItem : mModesFilterList){
							filterItem.setJustChecked(false);
						}
						
						Collections.sort(mLinesFilterList);
						
						break;
		}
		
		// The working lists are the adapter's page data, so a notify is enough to redraw them.
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}	
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException naming it.
			mOnMultiModalFiltersSelectedListener = new WeakReference<AbstractFragment.OnMultiModalFiltersSelectedListener>((AbstractFragment.OnMultiModalFiltersSelectedListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMultiModalFiltersSelectedListener");
		}
	}

	@Override
	public void onClick(View v) {
		// Passes the three working lists, with their checked items, to the activity; nothing
		// happens if it has already been collected.
		if (v == mValidButton) {
			if (mOnMultiModalFiltersSelectedListener != null && mOnMultiModalFiltersSelectedListener.get() != null) {
				mOnMultiModalFiltersSelectedListener.get().onMultiModalFiltersSelected(mNetworksFilterList, mModesFilterList, mLinesFilterList);
			}
		}
	}

	@Override
	public Universe getUniverse() {
		// Supplies the popup top, valid button and title colours used in onCreateView.
		return mUniverse;
	}
	
}
