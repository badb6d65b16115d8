/*
 * Singleton that registers as both a location listener and a Caller result listener, though every
 * callback is empty and the three Caller callbacks return false. The single instance is created
 * once, when the holder class is first initialised by getInstance. The private constructor and a
 * clone that always throws keep any other instance from being made. The provider field starts as
 * the network provider.
 */
package com.renvibex.androidapp.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.helpers.Caller;

public class GeolocManager implements Caller.OnCallerResultListener, LocationListener {

    private static final String TAG              = GeolocManager.class.getSimpleName();
    private              String mLocationProvider = LocationManager.NETWORK_PROVIDER;
    private LocationManager mLocationManager;

    /**
     * Get the singleton
     * @return the singleton
     */
    public static GeolocManager getInstance() {
        // Referencing the holder here is what triggers creation of the instance, so it is built
        // lazily on first use.
        return GeolocManagerHolder.INSTANCE;
    }

    /**
     * Clone disallowed
     *
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Throwing here keeps the singleton from being duplicated through clone.
        throw new CloneNotSupportedException();
    }

    /**
     * The singleton holder
     */
    private static class GeolocManagerHolder {
        private static final GeolocManager INSTANCE = new GeolocManager();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public boolean onCallResult(Request request, Object response) {
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    /**
     * Avoid instantiation
     */
    private GeolocManager() {
    }

}
