/*
 * Shows the regions passed in the fragment arguments and, when one is tapped, sends an analytics
 * event and opens the next purchase screen for that region. onCreateView reads the region list and
 * binds it to a list view through a RegionViewHolder-based adapter, with this fragment as the
 * click listener. onItemClick looks the chosen region up in the shared
 * DecommissionResponse.sInstance to choose between an info screen and the purchase web page. On
 * tablets the next screen goes into the full panel container; otherwise it goes into the left
 * panel.
 */
package com.renvibex.androidapp.fragments.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.InfoFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.DecommissionUtils;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.RegionViewHolder;
import com.renvibex.androidlib.model.Region;

import java.util.List;

/**
 * Fragment listing the regions in which a ticket can be bought
 * 
 */
public class BuyAreaListFragment extends PopupFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "AreaListFragment";
	private List<Region> mRegionsList;

	private ListView mContactsListView;
	private EfficientListAdapter<Region> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Keeps this fragment instance, and so mRegionsList, across activity recreation.
		setRetainInstance(true);
		
		// The arguments must hold the list under this key. The same list object is given to the
		// adapter, so click positions index it directly.
		this.mRegionsList = getArguments().getParcelableArrayList(
				"com.renvibex.androidapp.tag_vad_area_list");
		
		View v = inflater.inflate(R.layout.include_vad_contacts_list, container, false);
		v.findViewById(R.id.topLayout).setBackgroundResource(R.color.white);
		this.mContactsListView = (ListView) v.findViewById(R.id.contactsListView);

		mAdapter = new EfficientListAdapter<Region>(getActivity(), R.layout.item_vad_contact, RegionViewHolder.class, mRegionsList);
		mContactsListView.setAdapter(mAdapter);
		mContactsListView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Uses the region's area code for the analytics label and the URL key, falling back to the
		// region name when the code is null. For example, a region with no area code and the name
		// "Nord" yields "Nord".
		String areaVad = this.mRegionsList.get(position).getVadArea();
		if (areaVad == null){
			areaVad = this.mRegionsList.get(position).getName();
		}
		
		AsyncGATracker.getInstance().trackEvent(getString(R.string.tab_home_buy_category), getString(R.string.buy_choice_area_action), areaVad, 0);

		Fragment fragment = null;
		
		Region region = mRegionsList.get(position);

		// Both values come from the shared decommission response for this region, so they reflect
		// whatever that singleton currently holds.
		String message = DecommissionUtils.getStoreMessage(DecommissionResponse.sInstance, region);
		String type = DecommissionUtils.getStoreType(DecommissionResponse.sInstance, region);
		
		// Only the "blocking" type shows the store-moved info screen; every other type, including
		// null, opens the web purchase page.
		if ("blocking".equals(type)) {
			Bundle bundle = InfoFragment.createArguments(getString(R.string.info_store_moved), 
					message, false, false, true, mRegionsList.get(position));
			
			fragment = new InfoFragment();
			fragment.setArguments(bundle);
			
			RootActivity activity = (RootActivity)getActivity();
			
			if (UIUtils.isTablet(activity)) {
				activity.displayFragment(fragment, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, false, false);
			} else {
				activity.displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.ContactsListFragment", false);
			}
		} else {
			// WebViewSectionBuyFragment reads this key into mArea to build the area URL. No route
			// is set here, so its route field stays null.
			Bundle bundle = new Bundle();
			bundle.putString("com.renvibex.androidapp.tag_vad_area", areaVad);

			fragment = new WebViewSectionBuyFragment();
			fragment.setArguments(bundle);

			RootActivity activity = (RootActivity)getActivity();
			
			if (UIUtils.isTablet(activity)) {
				activity.displayFragment(fragment, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, true, false);
			} else {
				activity.displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.ContactsListFragment", true);
			}
		}

	}

	/**
	 * Nothing is reloaded here, because the list comes only from the arguments.
	 */
	@Override
	public void onRefresh(boolean arg0) {
	}

	@Override
	public Universe getUniverse() {
		return Universe.SERVICES;
	}

}
