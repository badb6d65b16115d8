/*
 * Holds the station search form. The station field opens autocompletion, the locate button starts
 * geolocation, and the search button asks the activity to search the chosen station. Choices come
 * back through setCurrentStation or startSearch. The chosen station is mirrored in RootActivity so
 * a rebuilt view restores it, and the search button stays disabled until a station is set.
 */
package com.renvibex.androidapp.fragments.stations;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.favorites.Favorite;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class StationsSearchFragment extends AbstractFragment implements View.OnClickListener{

	private static final String TAG = "StationsFragment";

	/** interfaces */
	private OnGeolocRequestedListener mOnGeolocRequestedListener;
	private OnAutocompletionRequestedListener mOnAutocompletionRequestedListener;

	/** views */
	private TextView mStationTextView;
	private ImageView mGeolocButton;
	private Button mSearchButton;

	/** models */
	private EntryPoint mEntryPoint;

	public StationsSearchFragment() {
		super();
	}

	public StationsSearchFragment(EntryPoint entryPoint) {
		super();
		mEntryPoint = entryPoint;
	}

	/**
	 * Keeps the favorite and a weak reference to the start listener, which startSearch clears.
	 */
	public StationsSearchFragment(Favorite favorite, AbstractFragment.OnStartListener listener) {
		super();
		mFavorite = favorite;
		mAttachListener = new WeakReference<AbstractFragment.OnStartListener>(listener);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement both interfaces; otherwise attaching fails with a
		// ClassCastException naming them.
		try {
			mOnGeolocRequestedListener = (OnGeolocRequestedListener) activity;
			mOnAutocompletionRequestedListener = (OnAutocompletionRequestedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement mOnGeolocRequestedListener and OnAutocompletionRequestedListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		/** re-apply the current station if one is set */
		if(mEntryPoint!=null){
			// This also writes the station back into RootActivity.
			setCurrentStation(mEntryPoint);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_stations, container, false);

		/** views */
		mStationTextView = (TextView) v.findViewById(R.id.textViewSearch);

		/** search button to enable geoloc **/
		mGeolocButton = (ImageView) v.findViewById(R.id.buttonGeoloc);
		mGeolocButton.setOnClickListener(this);
		mGeolocButton.setBackgroundResource(getUniverse().getMainColorBackgound());

		mStationTextView.setOnClickListener(this);

		mSearchButton = (Button) v.findViewById(R.id.searchButton);
		mSearchButton.setBackgroundResource(getUniverse().getSearchButton());
		mSearchButton.setOnClickListener(this);
		// The button is disabled until a station is known, so a search never starts without one.
		mSearchButton.setEnabled(false);

		// Restores the station kept by the activity, for example after the view was rebuilt.
		if(((RootActivity)getActivity()).getCurrentStationSearch() != null) {
			mStationTextView.setText(((RootActivity)getActivity()).getCurrentStationSearch().getName());
			mSearchButton.setEnabled(true);
			mEntryPoint = ((RootActivity)getActivity()).getCurrentStationSearch();
		}

		/** display partner applications **/
		((RootActivity)getActivity()).displayListPartnerApplication(v);

		/** set analytics name */
		if(mFavoriteRegion == null) mFavoriteRegion = ((RootActivity)getActivity()).getFavoriteRegion();
		// The page view is tracked only once a region is known, using the activity's region when
		// none was set.
		if(mFavoriteRegion != null) AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_search), mFavoriteRegion));

		return v;
	}

	@Override
	public void onClick(View v) {
		// Clicked views are matched by id.
		if(v.getId() == mGeolocButton.getId()) {
			// Without fine location permission, this tap only requests it; geolocation starts on a
			// later tap once permission is granted.
			if (!PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				PermissionUtil.requestPermission(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
			} else {
				mOnGeolocRequestedListener.onGeolocRequested(getUniverse(), R.layout.item_entry_point_red);
			}
		} else if(v.getId() == mStationTextView.getId()) {
			mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, false);
		} else if(v.getId() == mSearchButton.getId()) {
			((RootActivity)getActivity()).onStationSearchRequested(mEntryPoint);
		}
	}

	/********************************
	 ************* Model ************
	 ********************************/
	/**
	 * Sets the selected station and saves it in RootActivity.
	 * @param entryPoint
	 */
	public void setCurrentStation(EntryPoint entryPoint) {
		// Needs the view to exist, since it writes to the text view and the button.
		mEntryPoint = entryPoint;
		mStationTextView.setText(mEntryPoint.toString());
		mSearchButton.setEnabled(true);

		/** Save station in RootActivity */
		((RootActivity)getActivity()).setCurrentStationSearch(entryPoint);
	}

	/*********************************
	 *********** Fragment ************
	 *********************************/

	@Override
	public void onDetach() {
		super.onDetach();
		mOnGeolocRequestedListener = null;
		mOnAutocompletionRequestedListener = null;
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {
		// nothing to refresh on this fragment
	}

	@Override
	public Universe getUniverse() {
		// A fixed universe, used for backgrounds and passed to both listeners.
		return Universe.STATION;
	}

	public void startSearch(String uic, String label) {
		/** query the ORM first in case we already displayed that entry point */
		mStationTextView.setText(label);
		mSearchButton.setEnabled(true);

		try {
			// When no stored row has this uic, a new entry point is built from uic and label, and
			// the search then starts at once.
			EntryPoint entrypoint = DatabaseHelper.get(EntryPoint.class, "uic", uic);
			if(entrypoint == null) entrypoint = new EntryPoint(uic, label);
			mEntryPoint = entrypoint;
			((RootActivity)getActivity()).onStationSearchRequested(entrypoint);
			// The weak reference to the start listener is cleared once a search has started.
			if(mAttachListener != null) mAttachListener.clear();
		} catch (SQLException e) {
			// On a database error the label and the enabled button stay, but no search starts and
			// mEntryPoint keeps its old value.
			e.printStackTrace();
		}
	}

	@Override
	public void resetForm() {
		super.resetForm();
		// The text, mEntryPoint and the search button state are cleared.
		mStationTextView.setText("");
		mEntryPoint = null;
		((RootActivity)getActivity()).setCurrentStationSearch(null);
		mSearchButton.setEnabled(false);
	}
}
