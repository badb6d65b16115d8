package com.renvibex.androidapp.fragments.region;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;

/**
 * The fragment that display the button geolocalisation or "add region"
 */
public class RegionPopupFragment extends PopupFragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "RegionPopup1Fragment";

	private View mView;
	private Button mGeolocalisationButton;
	private Button mChooseRegionButton;
	private OnGeolocRegionRequestedListener mOnGeolocRegionRequestedListener;
	private OnRegionListRequested mOnRegionListRequested;

	/**
	 * The host activity must implement both callback interfaces. Otherwise attaching fails with a
	 * ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mOnGeolocRegionRequestedListener = (OnGeolocRegionRequestedListener) activity;
			mOnRegionListRequested = (OnRegionListRequested) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement mOnGeolocRequestedListener, OnRegionListRequested");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (UIUtils.isTablet(getActivity())) {
			mView = inflater.inflate(R.layout.fragment_home_choose_region_popup_tablet,
					container, false);
		} else {
			mView = inflater.inflate(R.layout.fragment_home_choose_region_popup,
					container, false);
		}

		// geolocation button
		mGeolocalisationButton = (Button) mView
				.findViewById(R.id.geolocateButton);
		mGeolocalisationButton.setOnClickListener(this);
		// Add region button
		mChooseRegionButton = (Button) mView
				.findViewById(R.id.chooseRegionButton);
		mChooseRegionButton.setOnClickListener(this);
		// One page view is sent every time the view is created.
		AsyncGATracker.getInstance().trackPageView(
				getString(R.string.region_form));
		return mView;
	}

	/**
	 * Buttons are matched by view id, so the two layouts must give them distinct ids.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == mGeolocalisationButton.getId()) {
			// Without fine location, this only asks for the permission. The geoloc screen is not
			// opened in the same tap, so the user taps again once access is granted.
			if(!PermissionUtil.hasPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)){
				PermissionUtil.requestPermission(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
			} else {
				//Call GeolocRegionFragment after user clicked on the geolocation button
				mOnGeolocRegionRequestedListener.onGeolocRegionRequested(getUniverse(), R.layout.fragment_home_choose_region_popup, null);
			}
		} else if (v.getId() == mChooseRegionButton.getId()) {
			//Call RegionListFragment to choose a partner region
			mOnRegionListRequested.onRegionListRequested(getUniverse(), R.layout.fragment_home_choose_region_popup, null, false);
		}

	}

	@Override
	public void onDetach() {
		// Listeners are cleared before the activity is released, so no callback reaches a detached
		// host.
		mOnGeolocRegionRequestedListener = null;
		mOnRegionListRequested = null;
		super.onDetach();
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

	/**
	 * Interface that must implement the activity when displaying the geoloc
	 * region page
	 */
	public interface OnGeolocRegionRequestedListener {
		/**
		 * Called to display a geolocRegionFragment.
		 *
		 * @param universe
		 *            The universe to displayed
		 * @param returnLayout
		 *            The layout id to get back
		 *
		 * @param openerView
		 *			  The view that have been clicked to open the popup
		 */
		void onGeolocRegionRequested(Universe universe, int returnLayout, View openerView);
	}

	/**
	 * Implemented by the host activity; its return value is not used in this class.
	 */
	public interface OnRegionListRequested {

		/**
		 *
		 * @param universe The universe to displayed
		 * @param returnLayout The layout id to get back
		 * @param openerView The view that have been clicked to show the popup
		 * @param push Should the popup be added to the popup stack (visible on the back button)
		 * @return The opened RegionListFragment
		 */
		RegionListFragment onRegionListRequested(Universe universe,
								   int returnLayout,
								   View openerView,
								   boolean push);
	}

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }
}
