/*
 * Shows up to ten entry points as markers on a map and view container borrowed from the host
 * RootActivity, then re-runs the search around the device's position on request. The reset button
 * and the radius dialog call resetMap, which asks the location manager for one fix.
 * onLocationChanged picks a radius from the shown label and starts the entry-points web-service
 * call through Caller. The result comes back through onCallResult, is stored in Caller and redrawn
 * by handleMapView. Tapping a marker's info window passes the matching entry point to the
 * activity. onAttach must run before onCreateView, and onDetach gives the shared container back.
 */
package com.renvibex.androidapp.fragments.geoloc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.EntryPointsEnveloppe;
import com.renvibex.androidlib.model.ParcelableLatLng;

import java.util.List;

/**
 * The host activity must be a RootActivity that also implements OnOverlayTapListener; the fragment
 * listens to its own buttons, to one location fix at a time and to Caller results.
 */
public class GeolocMapFragment extends PopupFragment implements View.OnTouchListener, View.OnClickListener,
	LocationListener, Caller.OnCallerResultListener {

    private EntryPointOrStopsItemizedOverlay mItemizedoverlay;

    // Layout
    private ImageView mGoBackToListButton;
    private ImageView mResetMapButton;
    private TextView mTextViewRadius;
    private TextView mTextViewTitle;
    private View mMapViewContainer;

    // Position
    private String mLocationProvider = LocationManager.NETWORK_PROVIDER;
    private LocationManager mLocationManager;
    /**
     * Degrees of the last fix, passed unchanged to the entry-points call.
     */
    private double mLatitude, mLongitude;
    /**
     * Starts at the geopoint argument and is replaced on each location fix.
     */
    private LatLng mLocation;
    /**
     * Kept in a field so the OK button's listener can dismiss the dialog it belongs to.
     */
    private AlertDialog mAlertDialog;

    // Map
    private com.google.android.gms.maps.GoogleMap map;
    /**
     * The entry points currently drawn as markers; the info-window listener searches it to turn a
     * tapped marker back into an entry point.
     */
    private List<EntryPoint> mCurrentAreas;

    // Listeners
    private EntryPointOrStopsItemizedOverlay.OnOverlayTapListener mOnTapListener;

    // Request
    private Request mGeolocRequest;

    // Parameters
    private boolean mIsPopup = false;
    /**
     * Labels from R.array.radiuses; onLocationChanged compares the shown label with entries 1 and
     * 2, so the array needs at least three entries.
     */
    private String[] mRadiuses;
    /**
     * Index into mRadiuses, read from the radius argument (Bundle.getInt gives 0 when the key is
     * absent) and changed by the radius dialog.
     */
    private int mRadiusIndex = 0;

    private static final String TAG = "GeolocFragment";

    /**
     * Attach the fragment to the activity
     */
    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);

	try {
	    // Both casts share one catch, so a host that is not a RootActivity is reported with the
	    // same OnTapListener message; map and container are taken here because onCreateView uses
	    // them.
	    mOnTapListener = (EntryPointOrStopsItemizedOverlay.OnOverlayTapListener) activity;
	    map = ((RootActivity) activity).getMapView();
	    mMapViewContainer = ((RootActivity) activity).getMapContainer();
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString() + " must implement OnTapListener");
	}
    }

    /**
     * Create the view for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);

	// The arguments must hold this geopoint, otherwise point is null and building mLocation
	// throws.
	ParcelableLatLng point = (ParcelableLatLng) getArguments().getParcelable("com.renvibex.androidapp.tag_geopoint");

	mIsPopup = getArguments().getBoolean("com.renvibex.androidapp.key_popup");
	mLocation = new LatLng(point.getLatitude(), point.getLongitude());
	setUniverse((Universe) getArguments().get("com.renvibex.androidapp.key_universe"));
	mRadiuses = getResources().getStringArray(R.array.radiuses);
	// Must be a valid index: it is used directly to pick the label shown in mTextViewRadius.
	mRadiusIndex = getArguments().getInt("com.renvibex.androidapp.key_radius");

	View v = null;

	// Both layouts are expected to contain mapViewContainer, topLayout, trainNumCloseDialog and
	// trainNumberTextView, since those views are used without null checks.
	if (mIsPopup) {
	    v = inflater.inflate(R.layout.fragment_route_map_popup, container, false);
	} else {
	    v = inflater.inflate(R.layout.include_map_train, container, false);
	}

	// Put the shared map container of the root activity into this layout
	((ViewGroup) v.findViewById(R.id.mapViewContainer)).addView(((RootActivity) getActivity()).getMapContainer());

	// Init layout
	mMapViewContainer.findViewById(R.id.geolocInfoContainer).setVisibility(View.VISIBLE);
	// The container added above is the activity's shared one; a View can have only one parent, so
	// onDetach removes it before another layout can add it again. The controls below live inside
	// that container, not in v.
	mMapViewContainer.findViewById(R.id.textView_trainNum).setVisibility(View.GONE);
	v.findViewById(R.id.trainNumCloseDialog).setVisibility(View.GONE);

	if (!UIUtils.isTablet(getActivity())) {
	    // Change background for topLayout
	    v.findViewById(R.id.topLayout).setBackgroundResource(R.color.white);
	}

	mResetMapButton = (ImageView) mMapViewContainer.findViewById(R.id.imageView_refresh_map);
	mResetMapButton.setBackgroundResource(getUniverse().getMainColorBackgound());

	mTextViewRadius = (TextView) mMapViewContainer.findViewById(R.id.textView_radius);
	// For example index 2 shows the third label, which onLocationChanged later maps to a radius of
	// 20000.
	mTextViewRadius.setText(mRadiuses[mRadiusIndex]);

	mGoBackToListButton = (ImageView) mMapViewContainer.findViewById(R.id.imageView_backToList);
	mGoBackToListButton.setBackgroundResource(getUniverse().getMainColor());

	mTextViewTitle = (TextView) mMapViewContainer.findViewById(R.id.textView_title);
	v.findViewById(R.id.trainNumberTextView).setVisibility(View.GONE);
	mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

	if (mIsPopup) {
	    mTextViewTitle.setBackgroundResource(getUniverse().getPopupTop());
	} else {
	    mTextViewTitle.setBackgroundResource(getUniverse().getMainColor());
	}
	mResetMapButton.setBackgroundResource(getUniverse().getMainColor());
	mGoBackToListButton.setBackgroundResource(getUniverse().getMainColor());

	mGoBackToListButton.setOnClickListener(this);
	mTextViewRadius.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(R.string.radiusAlert);
		// The list keeps its own checked item with no listener; the choice is read only when OK is
		// pressed.
		builder.setSingleChoiceItems(mRadiuses, mRadiusIndex, null).setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				// The list view reports -1 when nothing is checked; the previous radius then stays
				// in place and no new search starts.
				if (selectedPosition != -1) {
				    mRadiusIndex = selectedPosition;
				    // onLocationChanged reads this label to choose the radius, so it must be
				    // updated before resetMap for the new search to use the new choice.
				    mTextViewRadius.setText(mRadiuses[selectedPosition]);
				    resetMap();
				}
				dialog.dismiss();
			    }
			});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    /**
		     * Handles the onClick event
		     */
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		    }
		});
		builder.show();
	    }
	});
	mResetMapButton.setOnClickListener(this);
	// Draws markers at once from whatever list Caller already holds, before any new search.
	handleMapView();
	return v;
    }

    /**
     * Registers for caller results and shows the user location when permitted.
     */
    @Override
    public void onResume() {
	super.onResume();

	// register as listener for caller results
	Caller.getInstance().addOnCallerResultListener(this);

	// Check location availablity
	boolean geolocIsAvaible = android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
		android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
		|| android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
			android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

	// GoogleMap throws a SecurityException when the my-location layer is enabled without fine or
	// coarse permission; onPause switches it off again.
	if (geolocIsAvaible) {
	    map.setMyLocationEnabled(true);
	}
    }

    /**
     * Redraws markers from Caller's current list; does nothing when there is no map or the list is
     * empty, leaving any earlier markers on screen.
     */
    public void handleMapView() {
	if (map == null || Caller.getInstance().getCurrentStationsList().size() == 0) {
	    return;
	}

	// Keep at most 10 entry points

	mCurrentAreas = Caller.getInstance().getCurrentStationsList()
		.subList(0, Caller.getInstance().getCurrentStationsList().size() < 10 ? Caller.getInstance()
			.getCurrentStationsList().size() : 10);

	// The sublist above keeps the first ten: 25 stations give indices 0 to 9, 4 stations give all
	// four. Clearing first stops repeated calls from stacking markers.
	map.clear();
	for (EntryPoint point : mCurrentAreas) {
	    // An entry point with an empty name gets its displayable name as the marker title.
	    LatLng LLpoint = new LatLng(point.getLatitude(), point.getLongitude());
	    // Use the displayable name when the entry point has no name
	    if (point.getName().equals("")) {
		map.addMarker(
			new MarkerOptions().position(LLpoint).title(point.getDisplayableName()).icon(BitmapDescriptorFactory

				.fromResource(R.drawable.ico_geoloc_picker))).setVisible(true);
	    } else {
		map.addMarker(
			new MarkerOptions().position(LLpoint).title(point.getName())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_geoloc_picker))).setVisible(true);
	    }
	}
	// Replaces any earlier listener, so only the latest mCurrentAreas is searched.
	map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	    @Override
	    public void onInfoWindowClick(Marker marker) {
		LatLng position = marker.getPosition();
		for (int i = 0; i < mCurrentAreas.size(); i++) {
		    EntryPoint point = mCurrentAreas.get(i);
		    // Matching uses exact equality of coordinates, and the loop does not stop at the first
		    // hit, so every entry point at those coordinates is reported.
		    if (position.latitude == point.getLatitude() && position.longitude == point.getLongitude()) {
			// the tapped entry point becomes the next stop
			EntryPoint nextStop = new EntryPoint(point.getUic(), point.getName());
			// Only the uic and name carry over into the new EntryPoint.
			mOnTapListener.onEntryPointOverlayTapedToNextStop(nextStop);
		    }
		}
	    }
	});

	// Check location availablity
	boolean geolocIsAvaible = android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
		android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
		|| android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
			android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

	if (geolocIsAvaible) {
	    map.setMyLocationEnabled(true);
	}
    }

    // ################## GEOLOC ###############################

    public void resetMap() {
	// Check location availablity
	boolean geolocIsAvaible = android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
		android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
		|| android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
			android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

	// Without permission nothing happens. Otherwise the progress dialog stays up until a result
	// for mGeolocRequest arrives, the provider is disabled or the fragment pauses. Zero minimum
	// time and distance ask for the next fix at once.
	if (geolocIsAvaible) {
	    displayProgressDialog(null, getString(R.string.geoloc_searching_position));
	    mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0, this);
	}
    }

    /**
     * Degrees times one million, truncated toward zero by the cast: 48.8566 gives 48856600 and
     * -0.1278 gives -127800.
     */
    public int getCoordonate(double donnee) {
	return ((int) (donnee * 1000000));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	// Returning false leaves the touch unconsumed, so normal handling goes on.
	return false;
    }

    @Override
    public void onClick(View v) {
	// Both ids are checked in turn; a view matching neither is ignored.
	if (v.getId() == mResetMapButton.getId()) {
	    resetMap();
	}
	if (v.getId() == mGoBackToListButton.getId()) {
	    getActivity().onBackPressed();
	}
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
	// Results and errors share one handler; an error passes null, so only the progress dialog is
	// dismissed.
	handleWebServiceResult(request, result);
	return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
	handleWebServiceResult(request, null);
	return false;
    }

    private void handleWebServiceResult(Request request, Object result) {
	// Reacts only to the request started in onLocationChanged; other Caller traffic is ignored.
	if (request.equals(mGeolocRequest)) {

	    if (result != null) {
		EntryPointsEnveloppe enveloppe = (EntryPointsEnveloppe) result;

		// Keep at most 10 entry points

		if (enveloppe != null && enveloppe.getEntryPoints() != null) {
		    // Same ten-item cap as handleMapView: 14 entry points become indices 0 to 9.
		    mCurrentAreas = enveloppe.getEntryPoints().subList(
			    0,
			    enveloppe.getEntryPoints().size() < 10 ? enveloppe.getEntryPoints().size() : 10);
		}
		if (enveloppe != null)

		{
		    // Caller keeps the full list; handleMapView reads it back, truncates it again and
		    // overwrites mCurrentAreas.
		    Caller.getInstance().setCurrentStationsList(enveloppe.getEntryPoints());
		}

		// The dialog is dismissed before redrawing so it doesn't sit over the new markers.
		dismissProgressDialog();
		handleMapView();
	    } else {
		dismissProgressDialog();
	    }
	}
    }

    @Override
    public boolean onFinishAllRequest() {
	return false;
    }

    // ############ LOCATION LISTENER
    @Override
    public void onLocationChanged(Location location) {

	boolean geolocIsAvaible = android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
		android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
		|| android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
			android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

	if (geolocIsAvaible) {
	    // Removing the listener on the first fix makes each resetMap start only one search.
	    mLocationManager.removeUpdates(this);

	    if (location != null) {
		// Récupère la latitude et la longitude si localisation OK
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mLocation = new LatLng(getCoordonate(mLatitude), getCoordonate(mLongitude));
		int radius = 5000;
		// The radius comes from the label text: the second label gives 10000, the third 20000,
		// anything else keeps 5000.
		if (mTextViewRadius.getText().equals(mRadiuses[1])) {
		    radius = 10000;
		} else if (mTextViewRadius.getText().equals(mRadiuses[2])) {
		    radius = 20000;
		}
		// Get the areas from the WS
		mGeolocRequest = Caller.getInstance().callEntryPointsWS(mLatitude, mLongitude, radius);

	    } else {
		// With no location, a non-cancelable alert is shown and no search is made; the progress
		// dialog from resetMap is not dismissed here.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.geoloError));
		builder.setCancelable(false).setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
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
	// No fix will come from a disabled provider, so the progress dialog is dismissed.
	dismissProgressDialog();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public View getMapViewContainer() {
	return mMapViewContainer;
    }

    @Override
    public void onPause() {
	super.onPause();
	// Dismissing here keeps a pending search's dialog from staying over another screen.
	dismissProgressDialog();
	// Check location availablity
	boolean geolocIsAvaible = android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
		android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
		|| android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
			android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

	if (geolocIsAvaible) {
	    map.setMyLocationEnabled(false);
	}
    }

    @Override
    public void onDetach() {
	// Cleanup order: drop the activity listener, stop Caller callbacks, stop location updates,
	// then detach the shared container so the next fragment can add it.
	mOnTapListener = null;
	Caller.getInstance().removeOnCallerResultListener(this);
	if (mLocationManager != null) {
	    mLocationManager.removeUpdates(this);
	}
	if (mMapViewContainer != null && mMapViewContainer.getParent() != null) {
	    ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
	}
	super.onDetach();
    }

    /**
     * @see com.renvibex.androidapp.fragments.PopupFragment#onRefresh(boolean)
     */
    @Override
    public void onRefresh(boolean fromPullToRefresh) {

    }

    /**
     * @return the mUniverse
     */
    @Override
    public Universe getUniverse() {
	return mUniverse;
    }

}
