/*
 * Finds the device's position, asks a web service for the nearest entry points within a radius the
 * user picks, and shows them in a list. A lookup starts in lookForLocation, which checks
 * permission, shows a progress dialog and subscribes to one location provider. The first fix in
 * onLocationChanged stops updates, picks the radius and sends the request through the Caller
 * singleton. The reply comes back through the OnCallerResultListener callbacks, which keep only
 * the reply to the latest request, cut it to 10 entries, set their distances and redraw the list.
 * Taps on a row or on the map button are passed to the hosting activity, and the Caller listener
 * and location updates are released in onPause.
 */
package com.renvibex.androidapp.fragments.geoloc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.views.util.ViewHelper;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.google.android.gms.maps.model.LatLng;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.Caller.OnCallerResultListener;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.SimpleEntryPointListViewHolder;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.EntryPointsEnveloppe;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class GeolocFragment.
 */
public class GeolocFragment extends AbstractFragment implements OnCallerResultListener, LocationListener,
		OnClickListener, OnItemClickListener {

    /** The Constant TAG. */
    private static final String TAG = "GeolocFragment";

	/** The m radius index. */
    private int mRadiusIndex = 0;
	
	/** The m latitude. */
	private double mLatitude;
	
	/** The m longitude. */
	private double mLongitude;

	/** The m location manager. */
	private LocationManager mLocationManager;
	
	/** The m location provider. */
	private String mLocationProvider = LocationManager.NETWORK_PROVIDER;
	
	/** The m result list view. */
	private ListView mResultListView;
	
	/** The m geoloc request. */
	private Request mGeolocRequest;

	/** The m alert dialog. */
	private AlertDialog mAlertDialog;
	
	/** The m info dialog. */
	private AlertDialog mInfoDialog;
	
	/** The m text view radius. */
	private TextView mTextViewRadius;
	
	/** The m refresh geoloc. */
	private ImageView mRefreshGeoloc;
	
	/** The m go to map button. */
	private ImageView mGoToMapButton;

	/** The m entry point list. */
	private List<EntryPoint> mEntryPointList;
	
	/** The m on geoloc fragment listener. */
	private OnSelectedStationListener mOnGeolocFragmentListener;
	
	/** The m location. */
	private Location mLocation;
	
	/** The m text view title. */
	private TextView mTextViewTitle;
	
	/** The m handler. */
	private Handler mHandler;
    
    /** The m change progress dialog message. */
    private Runnable mChangeProgressDialogMessage;

	/**
	 * Radius labels from the resources. The radius dialog uses them as choices, and
	 * onLocationChanged matches the displayed label against entries 1 and 2 to pick the radius.
	 */
	private String[] mRadiuses;

	/** The m view holder layout id. */
	private int mViewHolderLayoutId;

	/**
	 * Wraps the root view. refreshResultListView uses it to switch between the list and the
	 * no-result text.
	 */
	private ViewHelper mViewHelper;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {

			// The cast fails as soon as the fragment is attached if the host activity does not
			// implement OnSelectedStationListener, not later on the first tap.
			mOnGeolocFragmentListener = (OnSelectedStationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnGeolocFragmentListener");
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// The arguments must carry both the universe and the row layout id. Both are read before
		// any view is styled or an adapter is built.
		setUniverse((Universe)getArguments().getSerializable("com.renvibex.androidapp.key_universe"));
		mViewHolderLayoutId = getArguments().getInt("com.renvibex.androidapp.tag_layout_id");

		final View v = inflater.inflate(R.layout.fragment_geoloc, container, false);

		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		mResultListView = (ListView) v.findViewById(R.id.listViewResult);		
		mTextViewRadius = (TextView) v.findViewById(R.id.textView_radius);

		mRefreshGeoloc = (ImageView) v.findViewById(R.id.imageView_refresh);
		mRefreshGeoloc.setBackgroundResource(getUniverse().getMainColorBackgound());
		
		mGoToMapButton = (ImageView) v.findViewById(R.id.imageView_map);
		mGoToMapButton.setBackgroundResource(getUniverse().getMainColor());
		
		mTextViewTitle = (TextView) v.findViewById(R.id.textView_title);
		mTextViewTitle.setBackgroundResource(getUniverse().getMainColor());
		
		mRadiuses = getResources().getStringArray(R.array.radiuses);
		mViewHelper = new ViewHelper(v);

		mHandler = new Handler();
        // The runnable is posted before each request and removed in onPause, so none is left
        // queued after the fragment pauses.
        mChangeProgressDialogMessage = new Runnable() {
            @Override
            public void run() {
            }
        };

		mRefreshGeoloc.setOnClickListener(this);
		mGoToMapButton.setOnClickListener(this);
		mResultListView.setOnItemClickListener(this);
		mResultListView.setDivider(null);
		
		mTextViewRadius.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.radiusAlert);
                // The current radius index is preselected. With a null item listener, tapping a
                // row only checks it, and the choice takes effect on OK.
                builder.setSingleChoiceItems(mRadiuses, mRadiusIndex, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The position is -1 when no row is checked. In that case the
                                // radius stays as it was and no new lookup starts.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                if (selectedPosition != -1) {
                                    // The label must change before lookForLocation runs, because
                                    // the radius is later read back from this text, not from
                                    // mRadiusIndex.
                                    mTextViewRadius.setText(mRadiuses[selectedPosition]);
                                    mRadiusIndex = selectedPosition;
                                    lookForLocation();
                                }
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

		// When the view is rebuilt while the field still holds earlier results, for example on
		// return from the back stack, those results are shown again with no new location lookup.
		if (mEntryPointList == null || mEntryPointList.size() == 0) {
			lookForLocation();
		} else {
		    EfficientListAdapter<EntryPoint> adapter = new EfficientListAdapter<>(getActivity(), mViewHolderLayoutId,
                    SimpleEntryPointListViewHolder.class, mEntryPointList);
			mResultListView.setAdapter(adapter );
		}

		// A page view is tracked each time the view is created, with the universe choosing the
		// format string.
		if (getUniverse() == Universe.STATION) {

			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_geosearch), mFavoriteRegion));
		} else {
			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.routes_geosearch), mFavoriteRegion));
		}

		return v;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Results are received only while the fragment is resumed; onPause removes this
		// registration.
		Caller.getInstance().addOnCallerResultListener(this);
	}

	/**
	 * Handle web service result.
	 *
	 * @param request the request
	 * @param result the result
	 */
	private void handleWebServiceResult(Request request, Object result) {
		if (result != null) {
			// The Caller sends every request's outcome to all registered listeners, so only the
			// reply to the request saved in onLocationChanged is handled. Replies to older or
			// unrelated requests are dropped.
			if (request.equals(mGeolocRequest)) {
				if (result != null) {
					// The reply to a geolocation request is taken to be an EntryPointsEnveloppe.
					EntryPointsEnveloppe enveloppe = (EntryPointsEnveloppe) result;
					if (enveloppe.getEntryPoints() != null) {
						// Keep at most 10 results
						mEntryPointList = enveloppe.getEntryPoints()
								.subList(
										0,
										enveloppe.getEntryPoints().size() < 10 ? enveloppe
												.getEntryPoints().size()
												: 10);

						
						// mLocation was set in onLocationChanged before the request went out. The
						// kept entries are a subList view of the reply's list, so their distances
						// also show in the full list passed to Caller below. For example, 25
						// results keep entries 0 to 9, and 4 results keep all 4.
						for (EntryPoint entry :mEntryPointList) {
							entry.setDistance(calculDistanceBetweenTwoPoints(mLocation.getLatitude(), mLocation.getLongitude(), entry.getLatitude(), entry.getLongitude()));
						}
					} else {
						mEntryPointList = new ArrayList<EntryPoint>();
					}
					
					// Send class To caller
					Caller.getInstance().setCurrentStationsList(enveloppe.getEntryPoints());
				}
				// Redraws for a reply with or without entries, which also closes the progress
				// dialog.
				refreshResultListView();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.renvibex.androidapp.helpers.Caller.OnCallerResultListener#onCallError(com.solsafen.bkdroid.webservices.request.Request, com.solsafen.bkdroid.webservices.request.RequestError)
	 */
	@Override
	public boolean onCallError(Request requestWS, RequestError error) {
		// An error arrives as a null result, which the handler ignores, so the list keeps its
		// previous content. The progress dialog is closed, the current list state and the error
		// are shown.
		handleWebServiceResult(requestWS, null);
		// Only a failure of the current geolocation request is shown to the user.
		if (requestWS.equals(mGeolocRequest)) {
			refreshResultListView();
			displayNetworkError(requestWS, error);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.renvibex.androidapp.helpers.Caller.OnCallerResultListener#onCallResult(com.solsafen.bkdroid.webservices.request.Request, java.lang.Object)
	 */
	@Override
	public boolean onCallResult(Request requestWS, Object result) {
		handleWebServiceResult(requestWS, result);
		return false;
	}

	/**
	 * Refresh result list view.
	 */
	public void refreshResultListView() {

		// Closes the progress dialog opened in lookForLocation, whether or not anything was found.
		dismissProgressDialog();

		if (mEntryPointList != null && mEntryPointList.size() != 0) {
			mViewHelper.get(R.id.listViewResult).setVisible();
			mViewHelper.get(R.id.noStationFoundTextView).setVisibilityGone();

			// Each result gets an adapter of its own: a new lookup replaces mEntryPointList.
			mResultListView.setAdapter(new EfficientListAdapter<>(getActivity(), mViewHolderLayoutId,
                    SimpleEntryPointListViewHolder.class, mEntryPointList));
		} else {
			// A null or empty list hides the list and shows the no-station message.
			mViewHelper.get(R.id.listViewResult).setVisibilityGone();
			mViewHelper.get(R.id.noStationFoundTextView).setVisible();
		}

	}

	/* (non-Javadoc)
	 * @see com.renvibex.androidapp.helpers.Caller.OnCallerResultListener#onFinishAllRequest()
	 */
	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

	/**
	 * Attempt location.
	 */
	public void lookForLocation() {

		// Without fine location permission, this call only asks for it and returns. A new lookup
		// needs another call, from the refresh button or the radius dialog.
		if (!PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			PermissionUtil.requestPermission(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		} else {

			// Display progress dialog
            displayProgressDialog(null, getString(R.string.geoloc_searching_position));
			// Get location manager
			mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			// Get gps and network status
			boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// GPS is preferred, and the network provider is used only when GPS is off. Updates are
			// requested every 10000 ms with no minimum distance, but the first fix removes them,
			// so each lookup uses one fix.
			boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isGPSEnabled) {
				if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0.0F, this);
				}

			} else if (isNetworkEnabled) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 0.0F, this);
			} else {
				// With neither provider on, this takes the same path as the provider-disabled
				// callback, whose argument is ignored. The progress dialog closes and the disabled
				// dialog opens.
				onProviderDisabled("");
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Without either location permission, the fix is ignored and updates are not removed.
		if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// Stop listening to update
			mLocationManager.removeUpdates(this);
			
			// Kept so handleWebServiceResult can compute each entry's distance from this position.
			mLocation = location;
			// Let's check if location is not null
			if (mLocation != null) {
				mLatitude = mLocation.getLatitude();
				mLongitude = mLocation.getLongitude();

				int radius;

				// The radius comes from the displayed label. Label 1 gives 10000, label 2 gives
				// 20000, and any other text, including label 0 or the layout's first text, gives
				// 5000.
				if (mTextViewRadius.getText().equals(mRadiuses[1])) {
					radius = 10000;
				} else if (mTextViewRadius.getText().equals(mRadiuses[2])) {
					radius = 20000;
				} else {
					radius = 5000;

				}

				// Change text and call
				mHandler.post(mChangeProgressDialogMessage);
				// The returned request is kept so the result callbacks can match the reply. A new
				// lookup replaces it, and later replies to the old request are ignored.
				mGeolocRequest = Caller.getInstance().callEntryPointsWS(mLatitude, mLongitude, radius);

			} else {

				// A null fix shows an error dialog that cannot be cancelled and is closed only by
				// its OK button.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.geoloError)).setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Closes the dialog through the field set just below, before any
								// click can happen.
								mAlertDialog.dismiss();
							}
						});
				mAlertDialog = builder.create();
				mAlertDialog.show();

			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Same handling whether the system reports a disabled provider or lookForLocation finds
		// none enabled.
		dismissProgressDialog();
		displayGeolocDisabledDialog();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onClick(View v) {
		// Both image buttons share this listener and are told apart by view id.
		if (v.getId() == mRefreshGeoloc.getId()) {
			lookForLocation();
		} else if (v.getId() == mGoToMapButton.getId()) {
			// The map gets the coordinates of the last fix. Before any fix these are the double
			// defaults, 0.0 and 0.0.
			mOnGeolocFragmentListener.onTapGeolocMap(new LatLng(mLatitude, mLongitude), getUniverse(), mRadiusIndex);
		}

	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
		
		// The adapter holds EntryPoint items, so the clicked row is passed to the activity as one.
		mOnGeolocFragmentListener.onSelectedStation((EntryPoint) parent.getItemAtPosition(position));
	}

	/* (non-Javadoc)
	 * @see com.renvibex.androidapp.fragments.AbstractFragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Caller results that arrive while paused are not handled here.
		Caller.getInstance().removeOnCallerResultListener(this);
		dismissProgressDialog();
        
        if (mHandler != null) {
            mHandler.removeCallbacks(mChangeProgressDialogMessage);
        }
        // If the geolocation-disabled dialog is open on pause, the fragment closes it and leaves
        // the back stack entry, as its OK button would.
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
            getFragmentManager().popBackStackImmediate();
        }
        
        // Stops a pending lookup so no fix arrives while paused. The permission check guards the
        // removeUpdates call.
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationManager.removeUpdates(this);
		}
	}

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
	@Override
	public void onDestroy() {

	    // Drops the activity reference. The listener is also removed here, as onPause already
	    // does.
	    mOnGeolocFragmentListener = null;
	    Caller.getInstance().removeOnCallerResultListener(this);
	    
		super.onDestroy();
	}
	
	/**
	 * Display dialog asking to enable network services.
	 */
	private void displayGeolocDisabledDialog() {
	    
        // Only one disabled dialog is shown at a time. A second call while it is open does
        // nothing.
        if ((mInfoDialog == null || !mInfoDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.geolocation_disabled))
                    .setTitle(getString(R.string.general_network_error_title)).setCancelable(false)
                    .setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // OK closes the fragment itself, since no lookup can work with
                            // location off.
                            getFragmentManager().popBackStackImmediate();
                        }
                    });
            mInfoDialog = builder.create();
            mInfoDialog.show();
        }
        
    }

	/* (non-Javadoc)
	 * @see com.renvibex.androidapp.fragments.AbstractFragment#getUniverse()
	 */
	@Override
	public Universe getUniverse() {		
		return mUniverse;
	}

	/* (non-Javadoc)
	 * @see com.renvibex.androidapp.fragments.AbstractFragment#onRefresh(boolean)
	 */
	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

}
