/*
 * Shows one station on the hosting activity's shared Google map, shows the walking distance to it
 * and opens a directions app on request. Arguments give the station parcel, its name and a
 * Universe for styling; onAttach borrows the map and its container view from the activity, and
 * onCreateView starts a location request and a web service lookup of the station's entry points by
 * name. Two asynchronous results then meet: onLocationChanged stores the user's position and
 * handleWebServiceResult stores the first entry point's coordinates and places a marker, and
 * whichever arrives second fills the distance label. onResume and onPause register and unregister
 * the Caller listener, and onDetach hands the container back and stops location updates.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.EntryPointsEnveloppe;
import com.renvibex.androidlib.model.Station;

import java.text.DecimalFormat;

/**
 * 
 * @description : PopupFragment where we display a map in order to go to a station
 * 
 * 
 */
public class GoToStationMapFragment extends PopupFragment implements View.OnClickListener, LocationListener,
		Caller.OnCallerResultListener {

	private static int ZOOM_FACTOR = 17;

	/**
	 * Contains the views used in the fragment -
	 */

	private View mMapViewContainer;
	/**
	 * The map and its container belong to the hosting RootActivity and are fetched in onAttach;
	 * this fragment only borrows them and clears the map reference in onDetach.
	 */
	private GoogleMap map;
	private Button mGoButton;
	/**
	 * Distance label, written only once both the user position and the station position are
	 * non-zero.
	 */
	private TextView mDistance;
	private Station mStation;

	/**
	 * Kept as a field so onDetach can cancel the updates this fragment registered with
	 * removeUpdates(this).
	 */
	private LocationManager mLocationManager;
	private Location mLocation;
	private AlertDialog mAlertDialog;
	/**
	 * Held so onProviderDisabled can check isShowing and avoid opening a second "geolocation
	 * disabled" dialog on top of the first.
	 */
	private AlertDialog mInfoDialog;
	private Location mLastKnownLocation;

	/**
	 * User position from the latest fix; both stay 0 until a location arrives, and the distance
	 * checks treat 0 as "not known yet".
	 */
	private double mLatitude;
	private double mLongitude;
	/**
	 * Station position copied from the first returned entry point; 0 until the web service
	 * answers.
	 */
	private double mStationLatitude;
	private double mStationLongitude;
	private String mName;

	/**
	 * Handle of the entry point lookup, compared in handleWebServiceResult to pick this request's
	 * answer out of the Caller results.
	 */
	private Request mStationRequest;
	/**
	 * Non-null only after a successful lookup; the Go button does nothing until it is set.
	 */
	private EntryPoint mEntry;

	/**
	 * Interfaces / listeners
	 */
	private EntryPointOrStopsItemizedOverlay.OnOverlayTapListener mOnTapListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mName must be present: onCreateView calls replace on it without a null check.
		mStation = getArguments().getParcelable("com.renvibex.androidapp.key_station");
		mName = getArguments().getString("com.renvibex.androidapp.key_name");
		setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// GPS is used when enabled, otherwise the network provider; either fine or coarse
		// permission is enough, with a 10000 ms minimum interval and 0 m minimum distance. Without
		// permission no updates are requested and the user position stays 0.
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (PermissionChecker.checkSelfPermission(getContext(),
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| PermissionChecker.checkSelfPermission(getContext(),
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
			}
		} else if (PermissionChecker.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
		}

		// INTIALIZE UI
		View v;
		// Tablets inflate the popup layout with the universe's popup background; phones inflate
		// the full-screen layout tinted with the universe's main color.
		if (UIUtils.isTablet(getActivity())) {
			v = inflater.inflate(R.layout.fragment_station_goto_map_popup, container, false);
			v.findViewById(R.id.popupContentLayout).setBackgroundDrawable(
					getResources().getDrawable(getUniverse().getPopupBg()));
		} else {
			v = inflater.inflate(R.layout.fragment_station_goto_map, container, false);
			v.findViewById(R.id.mapContentLayout).setBackgroundResource(getUniverse().getMainColor());
		}
		((ViewGroup) v.findViewById(R.id.mapViewContainer)).addView(((RootActivity) getActivity()).getMapContainer());
		// These views live inside the activity's shared map container, so the shared map view is
		// changed here, not just this fragment's layout.
		mMapViewContainer.findViewById(R.id.geolocInfoContainer).setVisibility(View.GONE);
		mMapViewContainer.findViewById(R.id.textView_trainNum).setVisibility(View.VISIBLE);

		TextView title = (TextView) v.findViewById(R.id.stationNameTextView);
		title.setText(mName);

		mGoButton = (Button) v.findViewById(R.id.button_go);
		mGoButton.setOnClickListener(this);
		// getMainColor returns a color resource id, read here as a text color and on phones used
		// as a background resource.
		mGoButton.setTextColor(getResources().getColor(getUniverse().getMainColor()));
		mGoButton.setText(R.string.station_map_button_go);
		mGoButton.setBackgroundResource(getUniverse().getGoButton());

		// The page view is tracked only when a station parcel was passed, but the entry point
		// lookup below runs either way.
		if (mStation != null) {
			AsyncGATracker.getInstance().trackPageView(
					String.format(getString(R.string.stations_togo), mFavoriteRegion, mName));
		}
		// Spaces are escaped for the request, e.g. "North Station" becomes "North%20Station"; no
		// other character is escaped.
		mStationRequest = Caller.getInstance().callEntryPointsWS(mName.replace(" ", "%20"));
		mDistance = (TextView) v.findViewById(R.id.distance);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so results that arrive while the fragment is
		// paused never reach handleWebServiceResult.
		Caller.getInstance().addOnCallerResultListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must be a RootActivity that also implements OnOverlayTapListener; a failure
			// of either cast is rethrown as a ClassCastException with the message below.
			map = ((RootActivity) activity).getMapView();
			mMapViewContainer = ((RootActivity) activity).getMapContainer();
			mOnTapListener = (EntryPointOrStopsItemizedOverlay.OnOverlayTapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTapListener");
		}
	}

	@Override
	public void onDetach() {
		// Detaching the shared container from this fragment's layout lets the next screen addView
		// it again; Android throws IllegalStateException when adding a view that still has a
		// parent.
		if (mMapViewContainer.getParent() != null)
			((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
		if (mLocationManager != null)
			mLocationManager.removeUpdates(this);
		mOnTapListener = null;
		map = null;
		super.onDetach();
	}

	/**
	 * Builds the query from Double.toString values, e.g. source 48.85,2.35 and destination
	 * 48.86,2.34 give "saddr=48.85,2.35&daddr=48.86,2.34".
	 */
	private String getGoogleMapsUrl(double sourceAddressLatitude, double sourceAddressLongitude,
			double destinationAddressLatitude, double destinationAddressLongitude) {

		return getGoogleMapsUrl(
				Double.toString(sourceAddressLatitude) + "," + Double.toString(sourceAddressLongitude),
				Double.toString(destinationAddressLatitude) + ","
						+ Double.toString(destinationAddressLongitude));

	}

	private String getGoogleMapsUrl(String sourceAddress, String destinationAddress) {
		return "http://maps.google.com/maps?saddr=" + sourceAddress + "&daddr=" + destinationAddress;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates are cancelled on the first callback, so this is a one-shot fix and later
		// movement does not refresh the distance.
		mLocationManager.removeUpdates(this);
		mLocation = location;
		if (mLocation != null) {
			mLatitude = mLocation.getLatitude();
			mLongitude = mLocation.getLongitude();
		} else {
			// With a null location, the user coordinates keep their previous values (0 if none)
			// and an error dialog is shown instead.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.geoloError))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							mAlertDialog.dismiss();
						}
					});
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}

		// Covers the case where the station lookup finished first; handleWebServiceResult covers
		// the opposite order.
		if (mStationLatitude != 0 && mStationLongitude != 0) {
			mDistance.setText(customDistance(calculDistance(mLatitude, mLongitude, mStationLatitude,
					mStationLongitude)));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// We notify the user that he must activate the geolocation
		// We do not call the notification is a dialog box windows is already visible
		// This can happen if the app goes to background and come to foreground
		// and the geolocation service that was once our of service provides the result
		if (mInfoDialog == null || mInfoDialog.isShowing() == false) {
			try {
				// BadTokenException means the dialog's window can no longer be attached, for
				// instance when the activity is gone, so showing is skipped silently.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.geolocation_disabled))
						.setTitle(getString(R.string.general_network_error_title)).setCancelable(false)
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// Go back
								dialog.dismiss();
								getFragmentManager().popBackStackImmediate();
							}
						});
				mInfoDialog = builder.create();
				mInfoDialog.show();
			} catch (WindowManager.BadTokenException ex) {
				return;
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public Universe getUniverse() {
		return mUniverse;
	}

	private void handleWebServiceResult(Request request, Object result) {
		// Any request passed to this listener arrives here, so only the one started in
		// onCreateView is handled; an error reaches this method with a null result and nothing is
		// shown.
		if (request.equals(mStationRequest)) {
			if (result != null) {
				EntryPointsEnveloppe stationSelected = (EntryPointsEnveloppe) result;

				if (stationSelected.getEntryPoints() != null && stationSelected.getEntryPoints().size() > 0) {
					// Only the first entry point is used. With an empty list the station stays at
					// 0,0 and no marker is placed.
					mEntry = stationSelected.getEntryPoints().get(0);
					mStationLatitude = mEntry.getLatitude();
					mStationLongitude = mEntry.getLongitude();
					// Mirror of the check in onLocationChanged: the distance is shown here only if
					// a location fix has already been stored.
					if (mLongitude != 0 && mLatitude != 0) {
						mDistance.setText(customDistance(calculDistance(mLatitude, mLongitude,
								mStationLatitude, mStationLongitude)));
					}
					// call when the station has been well loaded
					setupMap();
				}
			}
		}
	}

	/**
	 * Everything, including the station marker and the info-window handler, depends on having fine
	 * or coarse location permission; without it the map shows no marker.
	 */
	private void setupMap() {
		if (PermissionChecker.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| PermissionChecker.checkSelfPermission(getContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			if (map != null) {
				map.addMarker(
						new MarkerOptions()
								.position( new LatLng(mStationLatitude, mStationLongitude))
								.title(mName)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_geoloc_picker))
								).setVisible(true);

			}
			// Clic sur le marker du point de rdv
			map.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener(){
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Quand on clique sur le marker on considère qu'on a set le point de destination
					EntryPoint end = new EntryPoint(mName,
							mName);
					// The activity receives an EntryPoint built with the station name as both
					// constructor arguments and no coordinates.
					mOnTapListener.onEntryPointOverlayTapedToNextStop(end);					
				}
				
			});
		}
	}

	/**
	 * Location.distanceTo gives meters; "point A" and "point B" are only provider labels needed by
	 * the constructor.
	 */
	private float calculDistance(double latA, double longA, double latB, double longB) {
		Location locationA = new Location("point A");
		locationA.setLatitude(latA);
		locationA.setLongitude(longA);
		Location locationB = new Location("point B");
		locationB.setLatitude(latB);
		locationB.setLongitude(longB);
		return locationA.distanceTo(locationB);
	}

	/**
	 * WB result and methods
	 */

	@Override
	public boolean onCallError(Request request, RequestError error) {
		handleWebServiceResult(request, null);
		return false;
	}

	@Override
	public boolean onCallResult(Request request, Object result) {
		handleWebServiceResult(request, result);
		return false;
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

	/**
	 * Returns the passed value in microdegrees.
	 */
	public int getCoordinate(double value) {
		// Scales degrees by one million and truncates toward zero, e.g. 2.5 gives 2500000.
		return (int) (value * 1000000);
	}

	private String customDistance(float dist) {
		String distance;

		// Under 1000 m the value is rounded to whole meters, e.g. 742.6 gives "743m"; otherwise it
		// is shown in km with at most one decimal, e.g. 1530 gives "1.5km".
		if (dist < 1000) {
			distance = new DecimalFormat("#").format(dist) + "m";

		} else {
			distance = new DecimalFormat("0.#").format((dist) / 1000) + "km";
		}
		return distance;
	}

	@Override
	public void onClick(View v) {
		// Requires a loaded entry point; the source coordinates are whatever the last fix stored
		// when the user taps.
		if (v == mGoButton && mEntry != null) {
			AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category),
					getString(R.string.stations_click_togo), mName, 0);
			// The chooser lets the user pick any app able to view the maps URL instead of opening
			// one app directly.
			Intent intent = Intent.createChooser(
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(getGoogleMapsUrl(mLatitude, mLongitude, mStationLatitude, mStationLongitude))),
					"Sélectionnez votre application");
			startActivity(intent);

		}
	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {

	}

	@Override
	public void onPause() {
		super.onPause();
		Caller.getInstance().removeOnCallerResultListener(this);
		// Only the UI settings are switched off here; setMyLocationEnabled stays on for the shared
		// map.
		if (map != null) {
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
		}
	}
}
