/*
 * Shows a multimodal stop on the activity's shared map, with its network, destination and next one
 * or two departures, and a Go button that opens an itinerary from the user's position to the stop.
 * onAttach takes the map and its container from the activity. onCreateView fills the views, starts
 * location updates and calls setupMap, and the first location fix is kept as the Go button's start
 * point. The shared container is added to this view and removed again in onDetach so it can be
 * reused.
 */
package com.renvibex.androidapp.fragments.stations;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.views.RemoteImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.MultiModalTrain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

public class StationsMapFragment extends PopupFragment implements View.OnClickListener, LocationListener {

	private static final String TAG = StationsMapFragment.class.getSimpleName();

	/** view */
	private View mMapViewContainer;
	/**
	 * The map belongs to the activity; it is set in onAttach and cleared in onDetach, and setupMap
	 * and updateMap draw on it.
	 */
	private GoogleMap map;
	private Button mGoButton;
    private TextView mStopTextview;
    private RemoteImageView mRemoteImageView;
    private TextView mDestinationTextview;
	private TextView mFirstDepartureTextview;
	private TextView mFirstDepartureTitleTextview;
	private TextView mSecondDepartureTextview;
	private TextView mSecondDepartureTitleTextview;
	private TextView mNetworkModeLineTextview;
	
	/**
	 * This is the activity itself, which is told which stop was tapped in the marker's info
	 * window.
	 */
	private EntryPointOrStopsItemizedOverlay.OnOverlayTapListener mOnTapListener;
	
	/** models */
	private MultiModalTrain mMultiModalTrain;
	/**
	 * Start point for the Go button. setupMap seeds it from the GPS provider's last known fix, and
	 * onLocationChanged replaces it with the first update.
	 */
	private Location mLastKnownLocation;
	private LocationManager mLocationManager;
	private String mName;

	/** configurations */
	private static int ZOOM_FACTOR = 17;

	/** alert */
	private AlertDialog mAlertDialog;
	/**
	 * Kept so that onProviderDisabled does not stack a second dialog while one is showing.
	 */
	private AlertDialog mInfoDialog;

	/** tools */
    protected SimpleDateFormat mDateFormat = new SimpleDateFormat("HH'h'mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** models */
		mName = getArguments().getString("com.renvibex.androidapp.key_name");
		// Arguments must be set before onCreate. The train may be absent, and then the detail
		// views and marker are skipped, but the universe is always needed for backgrounds and the
		// Go button.
		mMultiModalTrain = (MultiModalTrain) getArguments().getParcelable("com.renvibex.androidapp.key_train");
		setUniverse((Universe)getArguments().getSerializable("com.renvibex.androidapp.key_universe"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v;
		
		// Tablets get the popup layout on the universe's popup background, and phones get the full
		// layout on the universe's main color.
		if(UIUtils.isTablet(getActivity())) {
			v = inflater.inflate(R.layout.fragment_stations_map_popup, container, false);
			v.findViewById(R.id.popupContentLayout).setBackgroundDrawable(getResources().getDrawable(getUniverse().getPopupBg()));
		} else {
			v = inflater.inflate(R.layout.fragment_stations_map, container, false);
			v.findViewById(R.id.mapContentLayout).setBackgroundResource(getUniverse().getMainColor());
		}
		
		((ViewGroup)v.findViewById(R.id.mapViewContainer)).addView(((RootActivity)getActivity()).getMapContainer());
		
		/** views */
		mMapViewContainer.findViewById(R.id.geolocInfoContainer).setVisibility(View.GONE);
		// The shared container added above must have no parent, which onDetach restores. It is the
		// same one held in mMapViewContainer, so these calls hide its geolocation info and show
		// its train number.
		mMapViewContainer.findViewById(R.id.textView_trainNum).setVisibility(View.VISIBLE);
		
		if(mMultiModalTrain != null) {
			
			mNetworkModeLineTextview = (TextView) v.findViewById(R.id.networkModeLine);
			mNetworkModeLineTextview.setText(String.format(getString(R.string.station_map_network_mode_line), 
					mMultiModalTrain.getNetwork(), 
					mMultiModalTrain.getMode(), 
					mMultiModalTrain.getLine()));
			
			/**
			 * logo
			 */
			mRemoteImageView = (RemoteImageView) v.findViewById(R.id.logoTransporterImageView);
			
			// Only the last path segment is encoded, so the slashes of the base stay intact.
			if(mMultiModalTrain.getNetworkImage() != null && !TextUtils.isEmpty(mMultiModalTrain.getNetworkImage())){
				mRemoteImageView.setVisibility(View.VISIBLE);
				
				String encodedUrl = null;
				
				try {
					int indexLastSlash = mMultiModalTrain.getNetworkImage().lastIndexOf("/");
					// Everything up to and including the last slash is kept as it is. E.g.
					// '.../img/my logo.png' gives base '.../img/' and part 'my logo.png', which is
					// encoded to 'my%20logo.png'. With no slash, lastIndexOf is -1, the base is
					// empty and the whole string is encoded.
					String baseUrl = mMultiModalTrain.getNetworkImage().substring(0, indexLastSlash + 1);
					String partToEncode = mMultiModalTrain.getNetworkImage().substring(indexLastSlash + 1);
					
					BkLog.d(TAG, "baseUrl: " + baseUrl);
					BkLog.d(TAG, "partToEncode: " + partToEncode);
					
					// URLEncoder uses form encoding, so spaces become "+", which is turned into "%20" for the path.
					encodedUrl = baseUrl + URLEncoder.encode(partToEncode,"utf-8").replace("+", "%20");
					
					BkLog.d(TAG, "Decoded URL: " + encodedUrl);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();								
				}
				
				mRemoteImageView.startLoading(encodedUrl, true);
				
			} else {
				mRemoteImageView.setVisibility(View.GONE);
			}
			
			/**
			 * destination
			 */
			
			mDestinationTextview = (TextView) v.findViewById(R.id.destination);
			mDestinationTextview.setText(mMultiModalTrain.getDestination());
			
			/**
			 * stop 
			 */
			mStopTextview = (TextView) v.findViewById(R.id.stop);
			mStopTextview.setText(mMultiModalTrain.getStop());
			
			/**
			 * first departure
			 */
			mFirstDepartureTitleTextview = (TextView) v.findViewById(R.id.firstDepartureTitle);
			mFirstDepartureTitleTextview.setText(Html.fromHtml(getString(R.string.station_map_first_departure)));
			
			mFirstDepartureTextview = (TextView) v.findViewById(R.id.firstDeparture);
			// Assumes at least one departure. With the HH'h'mm format, a 14:05 departure shows as
			// 14h05.
			mFirstDepartureTextview.setText(mDateFormat.format(mMultiModalTrain.getDepartures().get(0)));
			
			
			/**
			 * second departure
			 */
			if(mMultiModalTrain != null && mMultiModalTrain.getDepartures().size() > 1){
				// Reached only with two or more departures. With one departure, the second row is
				// made INVISIBLE rather than GONE, so it keeps its space.
				mSecondDepartureTitleTextview = (TextView) v.findViewById(R.id.secondDepartureTitle);
				mSecondDepartureTitleTextview.setText(Html.fromHtml(getString(R.string.station_map_second_departure)));
				
				mSecondDepartureTextview = (TextView) v.findViewById(R.id.secondDeparture);
				mSecondDepartureTextview.setText(mDateFormat.format(mMultiModalTrain.getDepartures().get(1)));
			} else {
				((LinearLayout) v.findViewById(R.id.second)).setVisibility(View.INVISIBLE);
			}
		}

		mGoButton = (Button) v.findViewById(R.id.button_go);
		mGoButton.setOnClickListener(this);
        // The button colors come from the universe read in onCreate.
        mGoButton.setTextColor(getResources().getColor(getUniverse().getMainColor()));
		mGoButton.setBackgroundResource(getUniverse().getGoButton());
		
		/** Page name for this fragment */
		if(mMultiModalTrain != null) {
			// The page view is tracked only when a train is present, since the page name uses its
			// network, mode and line.
			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures_stop_point), mFavoriteRegion, mName, mMultiModalTrain.getNetwork(), mMultiModalTrain.getMode(), mMultiModalTrain.getLine()));
		}

		/** Current location */
		mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		// Either fine or coarse permission is enough. GPS is used when enabled, otherwise the
		// network provider, with updates at most every 10000 ms and no minimum distance. Without
		// either permission no updates are requested.
		int permissionFineLocationState = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCoarseLocationState = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
		if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if(permissionFineLocationState == PackageManager.PERMISSION_GRANTED || permissionCoarseLocationState == PackageManager.PERMISSION_GRANTED) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
			}
		} else if(permissionFineLocationState == PackageManager.PERMISSION_GRANTED || permissionCoarseLocationState == PackageManager.PERMISSION_GRANTED) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
		}

		// Runs after the location manager is set, because setupMap reads its last known fix.
		setupMap();

		return v;
	}

	public int getCoordinate(double coordinate){
		// Converts degrees to millionths of a degree, truncated toward zero; e.g. 48.5 gives
		// 48500000.
		return (int)(coordinate * 1E6);
	}

	/**
	 * Method called at the start of the map.
	 * Add information about the current station
	 */
	private void setupMap()
	{
		if(mMultiModalTrain!=null){
			LatLng currentStop = new LatLng(mMultiModalTrain.getLatitude(), mMultiModalTrain.getLongitude());

			// The GPS last known fix, if there is one, lets the Go button work before the first
			// update arrives. A location already received is not overwritten.
			if(mLastKnownLocation == null && (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				mLastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(currentStop).zoom(ZOOM_FACTOR).build();
			
			// Centers the map on the stop at zoom 17.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			map.addMarker(new MarkerOptions().position(currentStop)
					.title(mMultiModalTrain.getStop() + " " + mMultiModalTrain.getNetwork())
					.snippet(mMultiModalTrain.getMode() + " " + mMultiModalTrain.getLine())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_geoloc_picker))).setVisible(true);

			// The listener below is set on the activity's shared map, so it replaces any earlier
			// info window listener there. The stop it reports is built once, here.
			final EntryPoint stop = new EntryPoint(mMultiModalTrain.getStop() + " " + mMultiModalTrain.getNetwork(),
					mMultiModalTrain.getMode() + " " + mMultiModalTrain.getLine());

			// Tells the activity about the stop, named "stop network" with "mode line" as its
			// detail, matching the marker title and snippet, when its info window is tapped.
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					mOnTapListener.onEntryPointOverlayTapedToNextStop(stop);
				}
			});
		}
	}

	/**
	 * Update the map when we receive a position
	 */
	private void updateMap() {
		// Does nothing until both the map and a location exist. Even then the camera targets the
		// stop, not the user.
		if(map == null || mLastKnownLocation == null) return;

		LatLng coordinates = new LatLng(mMultiModalTrain.getLatitude(), mMultiModalTrain.getLongitude());
		CameraPosition cameraPosition = new CameraPosition.Builder().target(coordinates).zoom(ZOOM_FACTOR).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		int permissionFineLocationState = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCoarseLocationState = PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
		if(permissionFineLocationState == PackageManager.PERMISSION_GRANTED || permissionCoarseLocationState == PackageManager.PERMISSION_GRANTED) {
			// The my-location layer is turned on only when a location permission is granted.
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
		try {
			// Any cast failure, including an activity that is not a RootActivity, is rethrown with
			// a message naming the missing interface.
			map = ((RootActivity)activity).getMapView();
			mMapViewContainer = ((RootActivity)activity).getMapContainer();
			mOnTapListener = (EntryPointOrStopsItemizedOverlay.OnOverlayTapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTapListener");
		}
	}
	
	@Override
	public void onDetach() {
		// The shared map container is taken out of this fragment's view, since a view that already
		// has a parent cannot be added to another one in onCreateView.
		if(mMapViewContainer.getParent() != null)
			((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
	
		mOnTapListener = null;
		// The references to the activity's map and listener are dropped along with the activity.
		map = null;
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// Location callbacks are stopped once the view is gone, so onLocationChanged does not act
		// on a destroyed view.
		mLocationManager.removeUpdates(this);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if(v == mGoButton) {
			// Without a start location the Go button does nothing.
			if (mLastKnownLocation == null) {
				return;
			}

			/** Analytics */
			AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category),
					getString(R.string.stations_multi_modal_action),
					String.format(	getString(R.string.stations_multi_modal_event), 
									mName, 
									mMultiModalTrain.getNetwork(), 
									mMultiModalTrain.getMode(), 
									mMultiModalTrain.getLine()), 0);

			// A chooser lets the user pick any app that handles the maps URL.
			Intent intent = Intent.createChooser(new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(getGoogleMapsUrl(mLastKnownLocation.getLatitude(), 
											   mLastKnownLocation.getLongitude(), 
											   mMultiModalTrain.getLatitude(), 
											   mMultiModalTrain.getLongitude()))), 
					                	   "Sélectionnez votre application");
			startActivity(intent);
		}
	}

	private String getGoogleMapsUrl(double sourceAddressLatitude, double sourceAddressLongitude, double destinationAddressLatitude, double destinationAddressLongitude) {
		// Coordinates are joined as 'lat,lng' with Double.toString. E.g. from 48.5, 2.25 to 48.75,
		// 2.5 gives saddr=48.5,2.25&daddr=48.75,2.5.
		return getGoogleMapsUrl(Double.toString(sourceAddressLatitude) + "," + Double.toString(sourceAddressLongitude),
								Double.toString(destinationAddressLatitude) + "," + Double.toString(destinationAddressLongitude));
	}

	private String getGoogleMapsUrl(String sourceAddress, String destinationAddress) {
		return "http://maps.google.com/maps?saddr=" + sourceAddress + "&daddr=" + destinationAddress;
	}

	@Override
	public void onLocationChanged(Location location) {
		/** a single location update is enough */
		mLocationManager.removeUpdates(this);
		
		if(location != null) {
			mLastKnownLocation = location;
			
			/** move the map to the stop */
			updateMap();
		}
		else {
			// mAlertDialog is assigned below before the dialog can be shown, so the OK handler
			// dismisses this same dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.geoloError))
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					mAlertDialog.dismiss();
				}
			});

			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// The dialog is shown at most once at a time. OK closes it and pops this fragment off the
		// back stack.
		if(mInfoDialog == null || !mInfoDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.geolocation_disabled))
			.setTitle(getString(R.string.general_network_error_title))
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
					getFragmentManager().popBackStackImmediate();
				}
			});

			mInfoDialog = builder.create();
			mInfoDialog.show();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		/** nothing */
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		/** nothing */
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

	@Override
	public Universe getUniverse() {
		// Set from the arguments in onCreate.
		return mUniverse;
	}

}
