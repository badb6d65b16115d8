/*
 * Shows a train's route, or a list of stops, on the activity's shared GoogleMap, either as a popup
 * or inside a panel. onAttach takes the map, its container view and the tap listener from the
 * hosting activity. onCreateView reads the arguments, moves the shared map container into its own
 * layout, sets a title and starts location updates, then calls setUpMap and handleMapView, both of
 * which need a non-empty stop list. handleMapView places a marker and a polyline point for each
 * stop with nonzero coordinates, and tapping a marker's info window forwards that stop as an
 * EntryPoint. The first location fix stops updates and, for a train, reports the position through
 * Caller.
 */
package com.renvibex.androidapp.fragments.trains;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TrainExtended;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * The hosting activity must be a RootActivity that also implements
 * EntryPointOrStopsItemizedOverlay.OnOverlayTapListener, or onAttach throws.
 */
public class RouteMapFragment extends PopupFragment implements LocationListener {

    private static final String TAG = "RouteMapFragment";

    private TrainExtended mTrain;
    private TextView mTrainNumber;
    /**
     * Map owned by RootActivity and shared with other screens; this fragment only draws on it.
     */
    private GoogleMap map;

/**
 * Container that holds the shared map; it is added to this fragment's layout in onCreateView and
 * taken out again in onDetach.
 */
private View mMapViewContainer;
protected boolean mRemoveLink;
    //popup
    private int mWidth, mHeight;

    private boolean mIsPopup = false;

    private LocationManager mLocationManager;
    private Location mLocation;

    // Adress to display
    private HashMap<String, Object> mParams;
    /**
     * Stops to plot; the argument list is replaced by the train's own stops when a train is passed
     * in.
     */
    private List<Stop> mUniversifiedStops;
    /**
     * Stops keyed by UIC, filled by setUpMap; a later stop with the same UIC replaces an earlier
     * one.
     */
    private HashMap<String, Stop> mUniversifiedStopsMap;
    /**
     * First stop of the route; the camera is centred on it at zoom 7.
     */
    private LatLng mDeparturePoint;

    private Integer mDrawColor;

    private EntryPointOrStopsItemizedOverlay.OnOverlayTapListener mOnTapListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {

           // A non-RootActivity host fails here, and the catch rethrows it with the listener
           // message.
           map = ((RootActivity) activity).getMapView();
            mMapViewContainer = ((RootActivity) activity).getMapContainer();
            mOnTapListener = (EntryPointOrStopsItemizedOverlay.OnOverlayTapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTapListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mWidth = getArguments().getInt("com.renvibex.androidapp.key_width");
        mHeight = getArguments().getInt("com.renvibex.androidapp.key_height");
        mIsPopup = getArguments().getBoolean("com.renvibex.androidapp.key_popup");
        // Unchecked cast; mParams stays null when no route parameters were passed, which sends the
        // title logic to another branch.
        mParams = (HashMap<String, Object>) getArguments().getSerializable("com.renvibex.androidapp.route_key_params");
        mUniversifiedStops = getArguments().getParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops");
        mTrain = getArguments().getParcelable("com.renvibex.androidapp.key_train");
        setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));

        View v;
        if (mIsPopup) {
            v = inflater.inflate(R.layout.fragment_route_map_popup, container, false);

        } else {
            v = inflater.inflate(R.layout.include_map_train, container, false);
        }

        // attach the shared map view to this layout
        ((ViewGroup) v.findViewById(R.id.mapViewContainer)).addView(((RootActivity) getActivity()).getMapContainer());
        // mMapViewContainer is the same view that was just added, so these changes apply to the
        // map overlay shown in this layout.
        mMapViewContainer.findViewById(R.id.geolocInfoContainer).setVisibility(View.GONE);
        mMapViewContainer.findViewById(R.id.textView_trainNum).setVisibility(View.VISIBLE);
        v.findViewById(R.id.trainNumCloseDialog).setVisibility(View.VISIBLE);


        mTrainNumber = (TextView) v.findViewById(R.id.trainNumberTextView);

        // Tablets use the universe's popup header background and keep the close button; phones use
        // the main colour and hide the close button.
        if (UIUtils.isTablet(getActivity())) {
            mTrainNumber.setBackgroundResource(getUniverse().getPopupTop());
        } else {
            mTrainNumber.setBackgroundResource(getUniverse().getMainColorBackgound());
            v.findViewById(R.id.trainNumCloseDialog).setVisibility(View.GONE);
        }


        // Title precedence: a train gives "mode + number"; otherwise route parameters give
        // "departure → arrival"; otherwise the first and last stop names are used.
        if (mTrain != null) {
            // set train number
            mTrainNumber.setText(String.format(getString(R.string.RouteTitle), mTrain.getMode(), mTrain.getNumber()));
            mUniversifiedStops = mTrain.getStops();
        } else if (mParams != null) {
            // URL-encoded parameters are decoded and the street is put in front, for example
            // departure "Lyon" with departureStreet "Rue A" gives "Rue A, Lyon".
            String departure = (String) mParams.get("departure");
            String departureStreet = (String) mParams.get("departureStreet");
            if (departure != null) {
                departure = URLDecoder.decode(departure);
            }
            if (departureStreet != null) {
                departure = URLDecoder.decode(departureStreet) + ", " + departure;
            }

            String arrival = (String) mParams.get("arrival");
            String arrivalStreet = (String) mParams.get("arrivalStreet");
            if (arrival != null) {
                arrival = URLDecoder.decode(arrival);
            }
            if (arrivalStreet != null) {
                arrival = URLDecoder.decode(arrivalStreet) + ", " + arrival;
            }
            mTrainNumber.setText(String.format(getString(R.string.routes_steps_title), departure, arrival));
        } else {
            // Reached only with neither train nor params, so the stop list must hold at least one
            // element here.
            mTrainNumber.setText(String.format(getString(R.string.routes_steps_title), mUniversifiedStops.get(0).getName(), mUniversifiedStops.get(mUniversifiedStops.size() - 1).getName()));
        }

        //set the initial values from the parent fragment(the map) to the popup
        if (UIUtils.isTablet(getActivity())) {
            // Resizing happens only for a tablet popup with both sizes nonzero; a zero in either
            // keeps the layout's own size.
            if (mIsPopup && mWidth != 0 && mHeight != 0) {

                v.findViewById(R.id.popupContentLayout).getLayoutParams().height = mHeight;
                v.findViewById(R.id.popupContentLayout).getLayoutParams().width = mWidth;

                v.requestLayout();
                v.invalidate();
            }

            v.findViewById(R.id.backArrow).setVisibility(View.VISIBLE);
        }

        //start geolocation updates

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS is used when enabled, otherwise the network provider, with a 10000 ms minimum
        // interval and no minimum distance; either fine or coarse permission is enough.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
            }
        } else if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
        }

        //Displays map and markers
        setUpMap();
        // setUpMap must run before handleMapView and before getSelectedUniversifiedStops, which
        // reads the map it builds.
        handleMapView();
mRemoveLink=getArguments().getBoolean("com.renvibex.androidapp.key_remove_link");
        // Passes the remove-link flag from the arguments to the activity.
        removeLink();

        return v;
    }

    /**
     * Returns null for a UIC that is not among the stops.
     */
    public Stop getSelectedUniversifiedStops(String uic) {
        return mUniversifiedStopsMap.get(uic);
    }

    private void removeLink() {
    ((RootActivity)getActivity()).setRemoveLinks(mRemoveLink);

    }

    /**
     * Set ups the hashtables
     */
    public void setUpMap() {
        mUniversifiedStopsMap = new HashMap<>();
        for (Stop us : mUniversifiedStops) {
            mUniversifiedStopsMap.put(us.getUic(), us);
        }
    }

    /**
     * Handles the map view, plots the train stops
     */
    public void handleMapView() {
        // Throws on an empty stop list, because the first stop is read unconditionally.
        Stop departure = mUniversifiedStops.get(0);

        mDeparturePoint = new LatLng(departure.getLatitude(), departure.getLongitude());
       if(map!=null) {
           map.moveCamera(CameraUpdateFactory.newLatLngZoom(mDeparturePoint, 7));
       }
        if (mDrawColor == null) {
            // Black is the default; once set, the value is kept for later calls.
            mDrawColor = getActivity().getResources().getColor(R.color.black);
        }


        // Markers and the route line are drawn only when a location permission is granted,
        // together with the my-location layer and compass.
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);


            map.getUiSettings().setCompassEnabled(true);

            map.getUiSettings().setMyLocationButtonEnabled(true);
            mapAddMarkers(mUniversifiedStops, map, mDrawColor, mDeparturePoint);
        }

    }

    /**
     * Transforms coordinates into integer micro-degrees
     *
     * @param coordinate
     * @return the coordinate multiplied by 1E6, as an int
     */
    public int getCoordonate(double coordinate) {
        // The cast truncates toward zero, for example 45.5 becomes 45500000.
        int coord = (int) (coordinate * 1E6);
        return coord;
    }


    /**
     * Set the markers on the map
     *
     * @param UniversifiedStops the list of stops coordintes
     * @param map
     * @param drawColor
     */
    private void mapAddMarkers(final List<Stop> UniversifiedStops, GoogleMap map, int drawColor, LatLng mDeparturePoint) {
        // create the polyline
        PolylineOptions polylineOptions = new PolylineOptions();
        // The line is always drawn black, 8 px wide.
        polylineOptions.color(getActivity().getResources().getColor(R.color.black));
        polylineOptions.width(8);
        polylineOptions.visible(true);

        // Local copy that shadows the field so the anonymous listener below can capture it.
        final List<Stop> mUniversifiedStops = UniversifiedStops;

        // get stop coordinates


        if (mUniversifiedStops.size() > 0) {
            for (int i = 0; i < mUniversifiedStops.size(); i++) {

                Stop coord = mUniversifiedStops.get(i);
                // Stops whose latitude or longitude is exactly 0 count as unplaced and get neither
                // a marker nor a polyline point.
                if (coord.getLatitude() != 0 && coord.getLongitude() != 0) {
                    polylineOptions.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
                    map.addMarker(new MarkerOptions().position(new LatLng(coord.getLatitude(), coord.getLongitude()))
                            .title(coord.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_geoloc_picker))).setVisible(true);

                    // A map has only one info-window listener, so each pass replaces the previous
                    // one; the last one set handles every marker.
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            LatLng latLng = marker.getPosition();
                            for (int j = 0; j < mUniversifiedStops.size(); j++) {
                                Stop coord = mUniversifiedStops.get(j);
                                // Matching uses exact coordinate equality, so every stop at the
                                // tapped marker's position fires the callback, once per match.
                                if (latLng.latitude == coord.getLatitude() && latLng.longitude == coord.getLongitude()) {
                                    EntryPoint e = new EntryPoint(coord.getUic(), coord.getName());
                                    mOnTapListener.onEntryPointOverlayTapedToNextStop(e);
                                }
                            }
                        }
                    });
                }


            }
            if(map!=null) {

                // set the polyline
                map.addPolyline(polylineOptions);


                // After the line is added, the camera animates back to the departure point at zoom
                // 7.
                CameraPosition camPos = new CameraPosition.Builder().target(mDeparturePoint).zoom(7).build();
                CameraUpdate camUpdate = CameraUpdateFactory.newCameraPosition(camPos);
                map.animateCamera(camUpdate);
            }
        }
    }


    @Override
    public void onDetach() {
        // The shared container must be removed from its parent before another layout can add it,
        // since a view can have only one parent.
        if (mMapViewContainer.getParent() != null) {
            ((ViewGroup) mMapViewContainer.getParent()).removeView(mMapViewContainer);
        }
        super.onDetach();
    }




    @Override
    public Universe getUniverse() {
        // Returns the universe set from the arguments in onCreateView.
        return mUniverse;
    }




    @Override
    public void onRefresh(boolean toSave) {

    }

    /**
     * Interface for the entry point item tap
     *
     */
    public interface OnOverlayTapListener {
        void onUniversifiedStopOverlayTaped(String id, int posToCenter);

        void onEntryPointOverlayTaped(EntryPoint entryPoint);

        void onEntryPointOverlayTapedToNextStop(EntryPoint entry);

        boolean needsToRemoveLinksOnOverlay();
    }
    @Override
    public void onLocationChanged(Location location) {
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates stop after the first fix, so each onCreateView leads to at most one report.
            mLocationManager.removeUpdates(this);
            mLocation = location;
            if (mLocation != null) {
                // The version stays empty when the package lookup fails; the report is still sent.
                String mAppVersion = "";
                try {
                    mAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                    Log.w(TAG, ex);
                }
                // Only train routes are reported, with the train number and position.
                if (mTrain != null) {
                    Caller.getInstance().callCrowdSourcingData(mLocation.getLatitude(),
                            mLocation.getLongitude(), mTrain.getNumber(), mAppVersion);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates requested in onCreateView.
        if (PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
