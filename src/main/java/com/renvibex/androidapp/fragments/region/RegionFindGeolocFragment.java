/*
 * Looks up the user's region from the device location and offers it as the first favourite.
 * onCreateView asks the LocationManager for updates from GPS or the network provider, depending on
 * which provider is enabled and which location permission is granted, or shows a geoloc-disabled
 * dialog when neither provider is on. The first fix stops further updates and starts an area
 * lookup through Caller; onResume and onPause add and remove this fragment as a Caller listener,
 * and handleWebServiceResult fills the result row only for the request stored from that lookup.
 * Tapping the result saves it as favourite slot 1 in shared preferences, while the other button
 * asks the host activity for the full region list.
 */
package com.renvibex.androidapp.fragments.region;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.AreasEnveloppe;

/**
 * Fragment allowing to display the region found with geoloc,
 */
public class RegionFindGeolocFragment extends PopupFragment implements Caller.OnCallerResultListener, LocationListener, View.OnClickListener {

    private static final String TAG = RegionFindGeolocFragment.class.getSimpleName();

    /**
     * Custom Interface Listener to interact with other parent Fragment
     */
    private RegionPopupFragment.OnRegionListRequested mOnRegionListRequested;

    /**
     * Request to retrieve the area associated to the geoloc position
     */
    private Request mSearchGeolocRegionRequest;

    /**
     * Location to get latitude and longitude
     */
    private Location mLocation;

    /**
     * Manager to access to geoloc
     */
    private LocationManager mLocationManager;

    /**
     * Latitude associated to location
     */
    private double mLatitude;

    /**
     * Longitude associated to location
     */
    private double mLongitude;

    /**
     * TextView to display the region associated to location
     */
    private TextView mTextViewRegion;

    /**
     * RelativeLayout to display the region associated to location
     */
    private RelativeLayout mRegion;

    /**
     * Layout containing the region found with geoloc
     */
    private RelativeLayout region_geoloc_result_layout;

    /**
     * Value of the region associated to location
     */
    private String mRegionFound;

    /**
     * Button to search an other region
     */
    private Button mChooseOtherRegionButton;

    /**
     * AlertDialog confirming the selected region or reporting a geoloc error
     */
    private AlertDialog mAlertDialog;

    /**
     * AlertDialog to notify that the geoloc is disabled
     */
    private AlertDialog mInfoDialog;

    /**
     * Custom Interface Listener to interact with parent Activity Fragment instance
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.

        try {
            // The host activity must implement RegionPopupFragment.OnRegionListRequested; the
            // reference serves the choose-other button and is released in onDetach. Any other
            // activity fails here with a ClassCastException whose message starts with the
            // activity's toString.
            mOnRegionListRequested = (RegionPopupFragment.OnRegionListRequested) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement mOnGeolocRequestedListener,mOnRegionListRequested");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        if (UIUtils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.fragment_home_region_selected_tablet, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_home_region_selected, container, false);
        }
        // Kept in a field so onLocationChanged and onDetach can remove the updates requested
        // below.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Get references to the views
        region_geoloc_result_layout = (RelativeLayout) v.findViewById(R.id.itemRegion);

        // flags for GPS status and Network status
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean hasFineLocation = PermissionChecker.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = PermissionChecker.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // GPS takes precedence when enabled: with the fine permission it is asked directly, and
        // with only the coarse one the network provider is asked instead. Updates use a 10000 ms
        // minimum interval and zero minimum distance, with this fragment as listener.
        if (isGPSEnabled) {
            displayProgressDialog(mSearchGeolocRegionRequest, getString(R.string.regionSearchLoading));
            if (hasFineLocation) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);

            }else if (hasCoarseLocation) {
                // GPS needs the fine permission; with the coarse one only, the network gives the fix.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);

            }

        } else if (isNetworkEnabled) {
            // Network-only path: either location permission is enough for the network provider.
            displayProgressDialog(mSearchGeolocRegionRequest, getString(R.string.regionSearchLoading));
            // As above, no updates are requested without a location permission.
            if (hasFineLocation || hasCoarseLocation) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
            }
        } else {
            // With no enabled provider, the provider-disabled path runs: the progress dialog is
            // dismissed and the disabled dialog shown.
            onProviderDisabled("");
        }
        mTextViewRegion = (TextView) v.findViewById(R.id.textViewRegion);
        mRegion = (RelativeLayout) v.findViewById(R.id.layoutRegion);
        mRegion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Checking if it is the first access to region fragment
                int versionCode = 1000;
                // versionCode keeps 1000 if the package lookup fails.
                try {
                    versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // nothing
                }
                android.content.SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // The previous slot 1 value is read, defaulting to -1, before it is overwritten,
                // so the analytics event below fires only when no first favourite was stored
                // before.
                int fav1 = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
                // Only slot 1 is replaced and the count is set to 1; slots 2 and 3 keep whatever
                // was stored. The region is saved as its index in regionsNames, which is 0 for a
                // null name or one that matches nothing.
                editor.putInt("com.renvibex.androidapp.ter_region_position_1", getRegionPositionByName(mRegionFound));
                editor.putBoolean("com.renvibex.androidapp.ter_first_visit", false);
                editor.putInt("com.renvibex.androidapp.tutorial.version", versionCode);
                editor.putInt("com.renvibex.androidapp.ter_nb_region_selected", 1);
                SharedPreferenceManager.apply(editor);

                //launch webservice call to check vad eligibility
                ((RootActivity) getActivity()).callAreasVadEligibility();
                //launch webservice call to get partnerapplications
                ((RootActivity) getActivity()).callPartnerapplications();

                // Removing popup and display dialog
                ((RootActivity) getActivity()).removeAllPopups(v);
                // The confirmation dialog is built from the clicked view's context after the
                // popups are removed, and formats regionConfirmDialog with the found name.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setPositiveButton(R.string.regionCloseDialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.setMessage(String.format(getString(R.string.regionConfirmDialog), mRegionFound));

                if (fav1 == -1) {
                    AsyncGATracker.getInstance().trackEvent(getString(R.string.region_category), getString(R.string.region_action_add), mRegionFound, 1);
                }
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
        mChooseOtherRegionButton = (Button) v.findViewById(R.id.chooseOtherRegionButton);
        mChooseOtherRegionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Asks the host activity for the choose-region popup layout, passing null and
                // false as the last two arguments, where MyRegionFragment passes its root view and
                // true.
                mOnRegionListRequested.onRegionListRequested(getUniverse(), R.layout.fragment_home_choose_region_popup, null, false);

            }
        });

        return v;
    }

    /**
     * To find the position of the regions as parameters in the resources files
     *
     * @param region
     * @return
     */
    private int getRegionPositionByName(String region) {
        // Unlike the copy in MyRegionFragment, this search ignores case, starts at index 0 and
        // returns 0 for a null name instead of throwing; a name equal, ignoring case, to entry 2
        // returns 2, and a name that matches nothing also returns 0, the same value as a match at
        // index 0.
        String[] regions = getResources().getStringArray(R.array.regionsNames);
        int position = 0;
        if (region != null) {

            for (int i = 0; i < regions.length; i++) {

                if (region.equalsIgnoreCase(regions[i])) {

                    position = i;
                    break;

                }
            }
            return position;

        } else
            return position;
    }

    @Override
    public void onResume() {

        super.onResume();
        // The result row stays hidden while the region text is still empty, that is before any
        // lookup has answered, and is shown otherwise.
        if (mTextViewRegion != null && region_geoloc_result_layout != null && mTextViewRegion.getText().equals("")) {
            region_geoloc_result_layout.setVisibility(View.INVISIBLE);
        } else if (region_geoloc_result_layout != null) {
            region_geoloc_result_layout.setVisibility(View.VISIBLE);
        }
        // Register this object with the service.
        Caller.getInstance().addOnCallerResultListener(this);

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDetach() {

        // Location updates are stopped here too, which covers a detach before any fix arrived,
        // since onLocationChanged is the only other place that removes them.
        mOnRegionListRequested = null;
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        super.onDetach();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Unregistering here pairs with the registration in onResume.
        Caller.getInstance().removeOnCallerResultListener(this);
        dismissProgressDialog();

        // A disabled-geoloc dialog still showing is closed and the back stack popped immediately,
        // the same pop its OK button performs.
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        //empty for this fragment
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    /**
     * Also called directly from onCreateView with an empty provider name; the argument is not
     * read.
     */
    @Override
    public void onProviderDisabled(String provider) {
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
    public boolean onCallResult(Request request, Object result) {
        // Successes and errors both go to handleWebServiceResult, errors with a null result, so an
        // error takes the hide-row branch.
        handleWebServiceResult(request, result);
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {

        handleWebServiceResult(request, null);
        return false;

    }

    private void handleWebServiceResult(Request request, Object result) {

        // Only the area lookup started in onLocationChanged is handled; other requests reported by
        // Caller are ignored.
        if (request.equals(mSearchGeolocRegionRequest)) {

            if (result != null) {

                // A non-null result is cast to AreasEnveloppe, and its area name becomes
                // mRegionFound, which the row click later saves and shows in the confirmation.
                AreasEnveloppe area = (AreasEnveloppe) result;
                mRegionFound = area.getArea();
                mTextViewRegion.setText(mRegionFound);
                if (region_geoloc_result_layout != null) {
                    region_geoloc_result_layout.setVisibility(View.VISIBLE);
                }
                dismissProgressDialog();

            } else {

                // On error the row is hidden and mRegionFound keeps any earlier value.
                if (region_geoloc_result_layout != null) {
                    region_geoloc_result_layout.setVisibility(View.INVISIBLE);
                }
                dismissProgressDialog();

            }

        }
    }

    @Override
    public boolean onFinishAllRequest() {

        return false;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Updates are removed before anything else, so only the first fix triggers a lookup.
        mLocationManager.removeUpdates(this);
        mLocation = location;
        if (mLocation != null) {
            mLatitude = mLocation.getLatitude();
            // The Request returned below is kept so handleWebServiceResult can recognise its
            // answer.
            mLongitude = mLocation.getLongitude();
            // Launching asynchronous request to find the region associated to the location
            mSearchGeolocRegionRequest = Caller.getInstance().callArealocation(mLatitude, mLongitude);

        } else {
            // A null location shows a non-cancelable error dialog whose OK button closes it
            // through the mAlertDialog field.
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
    }

    /**
     * Method that displays a AlertDialog informing user if the geoloc is disabled
     */
    private void displayGeolocDisabledDialog() {

        // A new dialog is built only when none is showing, so repeated provider-disabled calls do
        // not stack dialogs. A BadTokenException, which show throws when the window can no longer
        // take a dialog, is swallowed.
        if (mInfoDialog == null || !mInfoDialog.isShowing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.geolocation_disabled))
                        .setTitle(getString(R.string.general_network_error_title))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // OK pops this fragment off the back stack, then opens a fresh
                                // RegionPopupFragment with an empty argument bundle.
                                dialog.dismiss();
                                getFragmentManager().popBackStackImmediate();
                                RegionPopupFragment mRegionPopupFragment = new RegionPopupFragment();
                                Bundle args = new Bundle();
                                mRegionPopupFragment.setArguments(args);
                                RegionFindGeolocFragment.this.displayPopup(mRegionPopupFragment);


                            }
                        });

                mInfoDialog = builder.create();
                mInfoDialog.show();
            } catch (WindowManager.BadTokenException e) {
                // Do Nothing
            }
        }

    }

}
