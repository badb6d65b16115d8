/*
 * Shows a list of regions that works in one of two modes, chosen from the arguments in
 * onCreateView. When a VAD area list is passed, a tap opens the buy web view with the whole list.
 * Otherwise regions come from a parcelable array, and a tap fetches traffic info for that region
 * through Caller. With exactly one region, the fetch starts at once and no adapter is set. callWS
 * records the clicked id and name and starts the request. onCallResult matches it against
 * mInfoRequest and passes the envelope to InfoTraficSummaryFragment. Caller results are received
 * only between onResume and onPause.
 */
package com.renvibex.androidapp.fragments.infotrafic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragmentPortrait;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.RegionViewHolder;
import com.renvibex.androidlib.model.InfoTraficEnveloppe;
import com.renvibex.androidlib.model.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This fragment will display the list of regions
 */
public class InfoTraficListFragment extends PopupFragmentPortrait implements
AdapterView.OnItemClickListener, Caller.OnCallerResultListener {

	private static final String TAG = "ContactsListFragment";

	/** The list view displaying the list of regions */
	private ListView mContactsListView;

	/** The adapter to display the list of regions */
	private EfficientListAdapter<Region> mAdapter;

	/** The area id clicked by the user */
	private int mClickedArea = 0;

	/** The request for infos */
	private Request mInfoRequest;

	/** The region name of the clicked one */
	private String mClickedName;

	/** The list of region for VAD */
	private List<Region> mRegionsList;

	/** The boolean to check if we have only one item */
	private boolean mIsOneItem = false;

	/** To check if it comes from contact section or not */
	private boolean mIsContactVad = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRegionsList = getArguments().getParcelableArrayList(
				"com.renvibex.androidapp.tag_vad_area_list");

		Region[] regions = null;

		/**
         * If VadArea List is null then it is from infoTrafic, otherwise it
         * is from contacts
         */

		if (mRegionsList != null) {
			mIsContactVad = true;
		} else {
			mIsContactVad = false;
			// A missing key yields null, which fails instanceof, as does an array of another
			// runtime type.
			if (getArguments().getParcelableArray("com.renvibex.androidapp.tag_regions_list") instanceof Region[]) {
				regions = (Region[]) getArguments().getParcelableArray(
						"com.renvibex.androidapp.tag_regions_list");
				regions = (Region[]) regions;
			}

		}
		
		//Sending webtracking
		AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.info_list), mFavoriteRegion));

		View v;
		// Tablets use the popup header; phones use the main colour background and hide the cancel
		// button.
		if (UIUtils.isTablet(getActivity())) {
			v = inflater.inflate(R.layout.fragment_infotrafic_list_popup, container, false);
			v.findViewById(R.id.contactsTitle).setBackgroundResource(getUniverse().getPopupTop());
			int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
			v.findViewById(R.id.contactsTitle).setPadding(padding, padding, padding, padding);
		} else {
			v = inflater.inflate(R.layout.include_infotrafic_list, container, false);
			v.findViewById(R.id.contactsTitle).setBackgroundResource(getUniverse().getMainColorBackgound());
			v.findViewById(R.id.cancelDialog).setVisibility(View.GONE);
		}
		mContactsListView = (ListView) v.findViewById(R.id.contactsListView);

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and removeAll
		// would throw; null entries are dropped, so [A, null, B] becomes [A, B].
		if (!mIsContactVad) { // if infotraffic
			mRegionsList = new ArrayList<Region>(Arrays.asList(regions));
			mRegionsList.removeAll(Collections.singleton(null));
		}

		// A single region skips the list and requests its info right away.
		if (mRegionsList.size() == 1) {
			callWS(0);
			mIsOneItem = true;

		} else {
			mAdapter = new EfficientListAdapter<Region>(getActivity(),
					R.layout.item_contact, RegionViewHolder.class, mRegionsList);

			mContactsListView.setAdapter(mAdapter);
			mContactsListView.setOnItemClickListener(this);
		}

		return v;

	}

	@Override
	public void onPause() {
		super.onPause();
		Caller.getInstance().removeOnCallerResultListener(this);
		// The dialog is dismissed here because results are no longer received after the listener
		// is removed.
		dismissProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		Caller.getInstance().addOnCallerResultListener(this);

	}

	@Override
	public Universe getUniverse() {
		return Universe.SERVICES;
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {

	}

	/**
	 * In contact mode the position is not used; the whole region list goes to the buy fragment.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		/** If items are from contact then open buy fragment */

		if (mIsContactVad) {
			Fragment ft = new WebViewSectionBuyFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("com.renvibex.androidapp.tag_vad_area_list",
					(ArrayList<Region>) mRegionsList);
			ft.setArguments(bundle);
			((RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "trainsSearchFragment", false);
			
		} else { // if from infotraffic

			/** calling infotrafic request */
			if (position < mRegionsList.size()) {
				callWS(position);
			}
		}
	}

	/**
	 * Getting area id corresponding to region in selected position and its
	 * region name also
	 * 
	 * @param position
	 */
	private void getRegionIdAndName(int position) {
		// These two fields are read later by onCallResult to name the region and pass its area
		// code.
		mClickedArea = mRegionsList.get(position).getId();
		mClickedName = mRegionsList.get(position).getName();
	}

	/**
	 * To call ws infotrafic call
	 * 
	 * @param position
	 */
	private void callWS(int position) {

		// The region id is saved as the last chosen region before the request starts.
		SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(
				getActivity()).edit();

		getRegionIdAndName(position);
		editor.putInt("com.renvibex.androidapp.ter_last_region", mRegionsList.get(position).getId());

		SharedPreferenceManager.apply(editor);

		// The request is kept so onCallResult and onCallError can recognise it; the progress
		// dialog is titled with the region name.
		mInfoRequest = Caller.getInstance().callInfosWS(
				mRegionsList.get(position).getId());

		displayProgressDialog(mInfoRequest, mRegionsList.get(position).getName());

	}

	/**
	 * The result is cast to InfoTraficEnveloppe without a type check and given the clicked
	 * region's name before being handed on. The second argument to displayInfoTraficFragment is
	 * true only when more than one region was listed.
	 */
	@Override
	public boolean onCallResult(Request request, Object result) {
		/** handling the infotrafic response request */
		if (request.equals(mInfoRequest)) {
			dismissProgressDialog();

			((InfoTraficEnveloppe) result).setRegionName(mClickedName);
			
			//Sending webtracking for infos
			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.info_home_region), mFavoriteRegion, mClickedName));
			
			Fragment ft = new InfoTraficSummaryFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("com.renvibex.androidapp.tag_area_code", mClickedArea);
			bundle.putParcelable("com.renvibex.androidapp.tag_infotrafic_envelope",
					(InfoTraficEnveloppe) result);
			ft.setArguments(bundle);
			if (mIsOneItem) {
				((RootActivity) getActivity()).closePopup(null);
			}
			((RootActivity) getActivity()).displayInfoTraficFragment(ft, mRegionsList.size() > 1);

			// Cleared so that this request is not handled again.
			mInfoRequest = null;
		} else {
			return false;
		}

		return true;
	}

	@Override
	public boolean onCallError(Request request, RequestError error) {
		// Errors for requests this fragment did not start return false.
		if (request.equals(mInfoRequest)) {
			dismissProgressDialog();
			displayNetworkError(request, error);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

}
