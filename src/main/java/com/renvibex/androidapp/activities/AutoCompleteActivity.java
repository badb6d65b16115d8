/*
 * Hosts a station autocompletion fragment for the route universe and hands the station the user
 * picks back to the caller as an activity result. On creation it reuses a fragment already in the
 * container or adds a new one with the universe as an argument. Both station-selection callbacks
 * lead to one method that puts the entry point in the result intent and finishes. Map taps and
 * proximity selections are ignored. Window focus and configuration changes show or hide the
 * fragment's drop-down.
 */
package com.renvibex.androidapp.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;

public class AutoCompleteActivity extends FragmentActivity implements AbstractFragment.OnSelectedStationListener
{

    /**
     * Found or created in onCreate. The focus handler uses it without a null check, so it must be
     * set before the window first gains focus.
     */
    private AutoCompletionFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!UIUtils.isTablet(this)) {
            // Force portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.screen_widget_autocompletion);

        // After recreation the framework has already restored the fragment into the container, and
        // adding a new one here would stack a second fragment on top of it.
        mFragment = (AutoCompletionFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (mFragment == null) {
            mFragment = new AutoCompletionFragment();
            Bundle options = new Bundle();
            // The fragment reads its universe from this argument key, and this screen always asks
            // for ROUTE.
            options.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);
            mFragment.setArguments(options);

            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, mFragment).commit();
        }
    }

    @Override
    public void onTapGeolocMap(LatLng myLocation, Universe univers, int radius) {
        // nothing to do here
    }

    @Override
    public void onSelectedStation(EntryPoint entryPoint) {
        onSelectedStationContent(entryPoint);
    }

    @Override
    public void onSelectedStation(EntryPoint entryPoint, Universe universe, boolean fromAutoComplete) {
        onSelectedStationContent(entryPoint);
    }

    /**
     * Both selection callbacks end here. The universe and the autocomplete flag are ignored, and
     * the entry point goes back under "com.renvibex.androidapp.key_entry_point" with RESULT_OK before
     * the activity closes.
     */
    private void onSelectedStationContent(EntryPoint entryPoint) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.renvibex.androidapp.key_entry_point", entryPoint);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a configuration change the open drop-down is dismissed. The focus handler shows it
        // again the next time the window gains focus.
        super.onConfigurationChanged(newConfig);
        if (mFragment != null) {
            mFragment.dismissDropDown();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every gain of focus, including the first one after creation, so the suggestion
        // list is shown without user action.
        if (hasFocus) {
            mFragment.displayDropDown();
        }
    }

    @Override
    public void onProximitySelectedStation(EntryPoint departurePoint, EntryPoint arrivalPoint,
                                           boolean isStation) {
        // nothing to do here
    }
}
