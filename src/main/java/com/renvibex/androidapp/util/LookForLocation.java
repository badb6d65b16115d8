/*
 * Finds the device position once and turns it into a street and city shown in two text views.
 * requestAdress records the target views and whether the result is a departure or arrival, shows a
 * progress dialog, then starts location updates. The first fix stops updates and asks Caller's
 * address web service for that point. The result fills the views and stores the address in
 * RouteManager. Every Caller outcome removes its own listener and dismisses the progress dialog. A
 * disabled provider stops updates and shows a dialog whose OK pops the back stack; a null fix
 * shows an error dialog instead.
 */
package com.renvibex.androidapp.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidlib.model.AddressEnveloppe;
import com.renvibex.androidlib.model.RouteModeType;
import com.renvibex.androidlib.util.RouteManager;

public class LookForLocation {

    /**
     * Target views set by requestAdress and written from the address callback, so they must be set
     * before updates start.
     */
    private TextView mStreet;
    private TextView mCity;
    /**
     * Kept in a field so the listener's own callbacks can pass it to removeUpdates.
     */
    private LocationListener mLocationListener;
    private LocationManager  mLocationManager;
    private AbstractActivity mActivity;
    /**
     * Held in a field because the OK handler dismisses it through this reference rather than its
     * dialog argument.
     */
    private AlertDialog      mAlertDialog;
    /**
     * Kept so displayGeolocDisabledDialog can tell whether one is already on screen.
     */
    private AlertDialog      mInfoDialog;
    /**
     * Decides whether the found address is stored as route departure, arrival or neither.
     */
    private RouteSearchFragment.CompletionType mCompletionType;

    private static final String TAG = LookForLocation.class.getSimpleName();

    public LookForLocation(AbstractActivity context) {
        mActivity = context;
    }

    /**
     * find current location
     *  @param streetPos view showing the street
     *  @param cityPos view showing the city
     */
    public void requestAdress(TextView streetPos,
                              TextView cityPos,
                              RouteSearchFragment.CompletionType completion) {
        mStreet = streetPos;
        mCity = cityPos;
        mCompletionType = completion;
        // The progress dialog shown here is dismissed by the provider-disabled path or by any
        // Caller outcome.
        mActivity.displayProgressDialog(null, mActivity.getString(R.string.geoloc_searching_position));
        lookForLocation();
    }

    /**
     * find location with GPS or network
     */
    private void lookForLocation() {
		/*
		 * get location
		 */
        mLocationListener = new LocationListener() {

            // Assigned on each fix so the caller callbacks can remove exactly this listener from
            // Caller.
            private Caller.OnCallerResultListener mCallerListener;

            @Override
            public void onProviderDisabled(String provider) {
                // Updates stop before the dialog so no further fixes arrive while the user
                // responds.
                mLocationManager.removeUpdates(mLocationListener);
                mActivity.dismissProgressDialog();
                displayGeolocDisabledDialog();
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onLocationChanged(Location location) {
                // Removing updates first makes the search one-shot: only the first fix triggers an
                // address lookup.
                mLocationManager.removeUpdates(mLocationListener);
                if (location != null) {

                    //get address from service then place it in the text views
                    final double mLatitude;
                    final double mLongitude;

                    // Copied into finals so the inner Caller listener can read them.
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();

                    mCallerListener = new Caller.OnCallerResultListener() {
                        @Override
                        public boolean onFinishAllRequest() {
                            mActivity.dismissProgressDialog();
                            Caller.getInstance().removeOnCallerResultListener(mCallerListener);
                            return false;
                        }

                        @Override
                        public boolean onCallResult(Request request, Object response) {

                            // The cast assumes the address service replies with an
                            // AddressEnveloppe; any other type throws ClassCastException.
                            final AddressEnveloppe addressEnveloppeResult = (AddressEnveloppe) response;

                            if (addressEnveloppeResult != null
                                    && addressEnveloppeResult.getAddresses() != null){
                                mStreet.setText(addressEnveloppeResult.getAddresses().getStreet());
                                mCity.setText(addressEnveloppeResult.getAddresses().getCity());

                                // RouteManager takes longitude before latitude, the reverse of the
                                // order passed to callAddressWS.
                                if (mCompletionType == RouteSearchFragment.CompletionType.DEPARTURE) {
                                    RouteManager.getInstance().setRouteDeparture(addressEnveloppeResult.getAddresses().getStreet(),
                                            addressEnveloppeResult.getAddresses().getCity(),
                                            RouteModeType.ADDRESS, mLongitude, mLatitude);
                                }else if(mCompletionType == RouteSearchFragment.CompletionType.ARRIVAL){
                                    RouteManager.getInstance().setRouteArrival(addressEnveloppeResult.getAddresses().getStreet(),
                                            addressEnveloppeResult.getAddresses().getCity(),
                                            RouteModeType.ADDRESS, mLongitude, mLatitude);
                                }
                            }
                            // Runs whether or not an address came back, so the progress dialog
                            // always closes on a result.
                            mActivity.dismissProgressDialog();
                            Caller.getInstance().removeOnCallerResultListener(mCallerListener);
                            return false;
                        }

                        @Override
                        public boolean onCallError(Request request, RequestError error) {
                            mActivity.dismissProgressDialog();
                            Caller.getInstance().removeOnCallerResultListener(mCallerListener);
                            return false;
                        }
                    };
                    // The listener is added before the call is made so that responses to this
                    // request reach it.
                    Caller.getInstance().addOnCallerResultListener(mCallerListener); // add the listener
                    Caller.getInstance().callAddressWS(mLatitude, mLongitude);
                } else {
                    // A null fix shows an error dialog; no address request is made in that case.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(mActivity.getString(R.string.geoloError))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mAlertDialog.dismiss();
                                }
                            });

                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
            }
        };
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        // GPS is preferred when enabled, and updates are requested only if fine or coarse location
        // permission is granted.
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            if(PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED){

                // Minimum interval 10000 ms and distance 0 m; since the listener removes itself on
                // the first fix, only that fix matters.
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        10000,  /* 10 sec */
                        0,      /* 0 m */
                        mLocationListener);
            }
        }else{
            // The network provider is used whenever GPS is off.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    10000,  /* 10 sec */
                    0,      /* 0 m */
                    mLocationListener);
        }
    }

    /**
     * Show a dialog telling that geolocation is disabled
     */
    private void displayGeolocDisabledDialog() {
        // A new dialog is built only if none is showing, so repeated provider-disabled callbacks
        // don't stack dialogs.
        if(mInfoDialog == null || !mInfoDialog.isShowing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mActivity.getString(R.string.geolocation_disabled))
                    .setTitle(mActivity.getString(R.string.general_network_error_title))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Confirming leaves the current screen by popping the fragment back
                            // stack immediately.
                            mActivity.getFragmentManager().popBackStackImmediate();
                        }
                    });

            mInfoDialog = builder.create();
            mInfoDialog.show();
        }
    }
}
