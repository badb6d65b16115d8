package com.renvibex.androidapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.geoloc.GeolocFragment;
import com.renvibex.androidapp.fragments.geoloc.GeolocMapFragment;
import com.renvibex.androidapp.fragments.region.RegionFindGeolocFragment;
import com.renvibex.androidapp.fragments.region.RegionListFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.CityDesembiguityFragment;
import com.renvibex.androidapp.fragments.routes.RoutePanelFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.TrainPopupFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.RouteMapFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.ParcelableLatLng;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.TrainExtended;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RootActivity extends AbstractActivity implements
        EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
        AbstractFragment.OnSelectedStationListener, AbstractFragment.OnSelectedCitiesListener,
        AbstractFragment.OnViewCreatedListener, TrainSearchFragment.OnTrainSearchListener,
        AbstractTrainPanelFragment.OnTrainPanelListener,
        FragmentManager.OnBackStackChangedListener, OnAutocompletionRequestedListener,
        OnGeolocRequestedListener, OnDesembiguityRequestedListener,
        RouteSearchFragment.OnRouteChoosenListener, AbstractFragment.OnStartListener,
        Caller.OnCallerResultListener,
        AbstractFragment.OnSelectedMultiModalTrainListener,
        AbstractFragment.OnMultiModalFiltersSelectedListener,
        BulletinDelaySearchFragment.OnBulletinDelayListener,
        RegionPopupFragment.OnGeolocRegionRequestedListener, RegionPopupFragment.OnRegionListRequested,
        View.OnClickListener, CreateTFTAlertFragment.OnTFTRouteChosenListener,
        AbstractActivity.OnPopupEventsListener,
        DialogInterface.OnClickListener, OnMapReadyCallback {

    private int mRegion1Position;
    private int mRegion2Position;
    private int mRegion3Position;

    private List<Region> mRegionsList;
    private Request mStationRequest;
    private boolean mRemovedLinks;

    private BroadcastReceiver mBroadcastReceiver;
    private View mMapViewContainer;
    private AlertDialog mFavoriteAlertDialog;

    private View mAlertButtonHome;
    private TextView mAlertCountTextView;

    // Which activity command we need to perform
    private int mCurrentSection = 0;

    // Set this to true when displaying a widget fragment related to calls made
    // while the app was closed.
    // So, that the result will be displayed even if the app has been open for a
    // long time after the call
    // To still be displayed after the onResume
    private boolean mWillDisplayWidget = false;

    private Intent mAlertIntent;
    private Request mAlertRequest;
    private ViewGroup mTabsLayout;

    /**
     * Setup the alert display on the home
     */
    private void setupAlertDisplay() {
        // Only setup the alert button if the home fragment is displayed
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The alert button is only shown on the home screen, i.e. when the back stack is
            // empty.
            mAlertButtonHome.setVisibility(View.GONE);
        } else {
            mAlertButtonHome.setVisibility(View.VISIBLE);

            // The badge shows the sum of both counters, e.g. 2 info alerts plus 3 TFT alerts shows
            // "5"; a missing key counts as 0.
            int nbAlert = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY", 0);
            nbAlert += PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY",
                    0);

            if (nbAlert > 0) {
                mAlertCountTextView.setText(String.valueOf(nbAlert));
                mAlertCountTextView.setVisibility(View.VISIBLE);
                ((ImageView) mAlertButtonHome
                        .findViewById(R.id.alertImageView))
                        .setImageResource(R.drawable.btn_alerte_on_header);
            } else {
                // INVISIBLE rather than GONE keeps the counter's space in the layout when there
                // are no alerts.
                mAlertCountTextView.setVisibility(View.INVISIBLE);
                ((ImageView) mAlertButtonHome
                        .findViewById(R.id.alertImageView))
                        .setImageResource(R.drawable.btn_alerte_off_header);
            }
        }
    }

    /**
     * Reset the views on a configuration changed
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupViews();

        // Parent view can be null for a ViewGroup, when Activity internal
        // mechanic has mechanically removed the layout
        if (mMapViewContainer.getParent() != null) {
            ((ViewGroup) mMapViewContainer.getParent())
                    .removeView(mMapViewContainer);
        }

        handleTabsVisibility();
        checkInfoButton();
        checkMenuButton();
        checkHomeButton();
        setupInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GoogleAnalyticsTracker.getInstance().dispatch();
        // Pairs with the registration in onResume, so results arriving while paused are not
        // delivered to this activity.
        Caller.getInstance().removeOnCallerResultListener(this);

        if (mFavoriteAlertDialog != null) {
            mFavoriteAlertDialog.dismiss();
        }

        if (mBroadcastReceiver != null) {
            // A new receiver is created and registered on every onResume, so each pause must
            // unregister the current one to keep registrations balanced.
            unregisterReceiver(mBroadcastReceiver);
        }

        SharedPreferences.Editor edit = SharedPreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();
        // This timestamp is the reference point for the one-day check in onResume; it is written
        // on every pause, so the check measures time spent in the background, not total uptime.
        edit.putLong("com.renvibex.androidapp.key_last_open_time", System.currentTimeMillis());
        SharedPreferenceManager.apply(edit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set receiver
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                setAlertButton();
            }
        };
        IntentFilter intentFilter = new IntentFilter(
                "com.renvibex.androidapp.broadcast.UPDATE_MESSAGES");
        registerReceiver(mBroadcastReceiver, intentFilter);

        checkVersion();

        // Set up region array
        populateListRegion();

        // Check if we launched for radio player
        if (getIntent().hasExtra("com.renvibex.androidapp.goto_radio_key")) {
            startRadioPlayer();
        }

        if (getIntent().hasExtra("com.renvibex.androidapp.tag_alert_area")) {
            mAlertIntent = getIntent();
            int alertArea = getIntent().getIntExtra("com.renvibex.androidapp.tag_alert_area", 0);
            // The extra is removed after reading so that a later onResume on the same intent does
            // not request the alert area again; mAlertIntent keeps the intent for later use.
            getIntent().removeExtra("com.renvibex.androidapp.tag_alert_area");
            // Load the infos of the alert area
            mAlertRequest = Caller.getInstance().callInfosWS(alertArea);
            displayProgressDialog(mAlertRequest, "");
        }

        checkMenuButton();

        Caller.getInstance().addOnCallerResultListener(this);


        // Setup alert button displayed on home page
        setAlertButton();

        // If the app has been opened for longer than one day
        // we have to reload the splash activity
        // To check if the cache files aren't too old.
        if (System.currentTimeMillis()
                - SharedPreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getLong(
                        "com.renvibex.androidapp.key_last_open_time", System.currentTimeMillis()) > 86400000L) {
            startActivity(
                    new Intent(getApplicationContext(), SplashActivity.class));
            finish();
        }

        // Fragment can have stopped on a background task
        // For the case where the app was sent to the background
        // onResume will be called when we come back to the app
        // And our fragment will continue their task

        Fragment ft = getSupportFragmentManager().findFragmentById(
                R.id.popupLayout);
        // The popup is always refreshed with false; only the two panels honour mWillDisplayWidget.
        if (ft != null && ft instanceof AbstractFragment) {
            ((AbstractFragment) ft).onRefresh(false);
        }

        ft = getSupportFragmentManager().findFragmentById(
                R.id.rightPanelContainer);
        if (ft != null && ft instanceof AbstractFragment) {
            ((AbstractFragment) ft).onRefresh(mWillDisplayWidget);
        }

        ft = getSupportFragmentManager().findFragmentById(
                R.id.leftPanelContainer);
        if (ft != null && ft instanceof AbstractFragment) {
            ((AbstractFragment) ft).onRefresh(mWillDisplayWidget);
        }
        // Reset after the panels are refreshed, so only the first resume after a widget call
        // forces the result to be displayed.
        mWillDisplayWidget = false;
    }

    /**
     * Tells whether neither a second nor a third favorite region is
     * registered in shared preferences.
     */
    private boolean isOnlyOneRegionFavorite() {
        // This overwrites mRegion2Position and mRegion3Position as a side effect. Region 1 is not
        // checked, so the result is also true when no region at all is set.
        mRegion2Position = SharedPreferenceManager
                .getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
        mRegion3Position = SharedPreferenceManager
                .getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_3", -1);
        return (mRegion2Position == -1 && mRegion3Position == -1);
    }

    /**
     * Populate the list of favorite regions from shared preferences.
     */
    public Region[] populateListRegion() {
        // Récupérer la liste des 3 régions enregistrées en favorites
        mRegion1Position = SharedPreferenceManager.getDefaultSharedPreferences(
                this).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
        mRegion2Position = SharedPreferenceManager.getDefaultSharedPreferences(
                this).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
        mRegion3Position = SharedPreferenceManager.getDefaultSharedPreferences(
                this).getInt("com.renvibex.androidapp.ter_region_position_3", -1);

        // region names and codes
        String[] array = getResources().getStringArray(R.array.regionsNames);
        int[] codesArray = getResources()
                .getIntArray(R.array.regionsCodes);
        // The list is rebuilt on every call; it holds only the regions that were found, in slot
        // order.
        mRegionsList = new ArrayList<Region>();
        Region[] listRegion = new Region[3];

        // -1 means the slot is empty. A position outside the names array matches no index and
        // leaves the slot null instead of throwing. regionsCodes must be at least as long as
        // regionsNames, because the same index is read from both.
        if (mRegion1Position != -1) {
            for (int i = 0; i < array.length; i++) {
                if (mRegion1Position == i) {
                    listRegion[0] = new Region(array[i], codesArray[i]);
                    mRegionsList.add(listRegion[0]);
                    break;
                }
            }
        }
        if (mRegion2Position != -1) {
            for (int i = 0; i < array.length; i++) {
                if (mRegion2Position == i) {
                    listRegion[1] = new Region(array[i], codesArray[i]);
                    mRegionsList.add(listRegion[1]);
                    break;
                }
            }
        }
        if (mRegion3Position != -1) {
            for (int i = 0; i < array.length; i++) {
                if (mRegion3Position == i) {
                    listRegion[2] = new Region(array[i], codesArray[i]);
                    mRegionsList.add(listRegion[2]);
                    break;
                }
            }
        }
        // The first non-null slot becomes the favorite region. Example: positions (-1, 4, 7) give
        // [null, R4, R7], the list [R4, R7] and favorite R4. With all slots empty,
        // setFavoriteRegion is not called.
        if (listRegion[0] != null) {
            setFavoriteRegion(listRegion[0].getName(), listRegion[0].getId());
        } else if (listRegion[1] != null) {
            setFavoriteRegion(listRegion[1].getName(), listRegion[1].getId());
        } else if (listRegion[2] != null) {
            setFavoriteRegion(listRegion[2].getName(), listRegion[2].getId());
        }

        // The array always has length 3 and may contain null slots.
        return listRegion;
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        // workaround for bug 19917
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(bundle);

        // Written after super so it sits next to the framework state; onRestoreInstanceState reads
        // it back, defaulting to 0 if absent.
        bundle.putInt("section_bundle_key", mCurrentSection);

        if (mTabsLayout != null) {
            bundle.putBoolean("com.renvibex.androidapp.tag_tabs_visibility",
                    mTabsLayout.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentSection = savedInstanceState.getInt("section_bundle_key");
        setupTabBarColors(mCurrentSection);

        // A missing key reads as false, so if mTabsLayout exists the tabs are hidden. Restoring
        // can only hide the tabs, never show them.
        if (!savedInstanceState.getBoolean("com.renvibex.androidapp.tag_tabs_visibility")
                && mTabsLayout != null) {
            mTabsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Taps are ignored unless the entry point has a UIC.
     */
    @Override
    public void onEntryPointOverlayTaped(EntryPoint entryPoint) {
        if (entryPoint != null && entryPoint.getUic() != null) {
            GeolocMapFragment geolocMapFragment = null;
            // On tablets the map lives in the popup container and is removed there; on phones it
            // is found by tag in the back stack.
            if (UIUtils.isTablet(this)) {
                geolocMapFragment = (GeolocMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.popupLayout);
                getSupportFragmentManager().beginTransaction()
                        .remove(geolocMapFragment).commit();
            } else {
                geolocMapFragment = (GeolocMapFragment) getSupportFragmentManager()
                        .findFragmentByTag("com.renvibex.androidapp.geolocfragment");
            }

            if (geolocMapFragment != null) {
                // The map container is detached from its parent before the back stack is popped,
                // so it can be attached to another layout later.
                View container = geolocMapFragment.getMapViewContainer();
                ((ViewGroup) container.getParent()).removeView(container);
            }

            getSupportFragmentManager().popBackStackImmediate();
            onSelectedStation(entryPoint);
        }
    }

    @Override
    public boolean needsToRemoveLinksOnOverlay() {
        return mRemovedLinks;
    }

    @Override
    public void onEntryPointOverlayTapedToNextStop(EntryPoint entryPoint) {
        if ((entryPoint != null) && (entryPoint.getUic() != null)) {
            // if we're on a tablet use the popup fragment to display entry
            // points' information
            if (UIUtils.isTablet(this.getApplication())) {

                // The entry point travels with the request so the result handler can recover the
                // station that was tapped; the progress dialog is titled with its name.
                mStationRequest = Caller.getInstance().callStationWS(
                        entryPoint.getUic(),
                        getString(R.string.wsDataDepartures));
                mStationRequest.addExtraObject("com.renvibex.androidapp.key_entry_point", entryPoint);

                displayProgressDialog(mStationRequest, entryPoint.getName());
            } else {
                // otherwise we should directly switch on departure tab.
                onStationSearchRequested(entryPoint);
            }
        }
    }

    @Override
    public void onUniversifiedStopOverlayTaped(String uic, int index) {

        // On tablets the popup is closed and the index is forwarded to the train panel, looking up
        // "train_detail_tag" first and the train panel tag only if that finds nothing.
        if (UIUtils.isTablet(this)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(
                            getSupportFragmentManager().findFragmentById(
                                    R.id.popupLayout)).commit();

            Fragment ft = getSupportFragmentManager().findFragmentByTag(
                    "train_detail_tag");
            if (ft == null) {
                ft = getSupportFragmentManager().findFragmentByTag(
                        "com.renvibex.androidapp.TrainPanelFragment");
            }
            if (ft instanceof AbstractTrainPanelFragment) {
                ((AbstractTrainPanelFragment) ft).onItemClick(null, null,
                        index, 0);
            }
        } else {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.leftPanelContainer);
            // On phones a route map on top of the stack is popped to uncover the panel beneath.
            if (currentFragment instanceof RouteMapFragment) {
                getSupportFragmentManager().popBackStackImmediate();

                Fragment trainDetailFt = getSupportFragmentManager()
                        .findFragmentByTag("com.renvibex.androidapp.TrainPanelFragment");

                if (trainDetailFt == null) {
                    getSupportFragmentManager().findFragmentByTag(
                            "train_detail_tag");
                }
            }

            if (currentFragment instanceof AbstractTrainPanelFragment) {
                ((AbstractTrainPanelFragment) currentFragment).onItemClick(
                        null, null, index, 0);
            } else {
                // After the map is popped, currentFragment still refers to the map, so the panel
                // is found by tag here. The train panel tag is only tried when "train_detail_tag"
                // finds nothing; a non-panel fragment under that tag results in no action.
                currentFragment = getSupportFragmentManager().findFragmentByTag(
                        "train_detail_tag");

                if (currentFragment instanceof AbstractTrainPanelFragment) {
                    ((AbstractTrainPanelFragment) currentFragment).onItemClick(
                            null, null, index, 0);
                } else if (currentFragment == null) {
                    currentFragment = getSupportFragmentManager()
                            .findFragmentByTag("com.renvibex.androidapp.TrainPanelFragment");
                    if (currentFragment instanceof AbstractTrainPanelFragment) {
                        ((AbstractTrainPanelFragment) currentFragment)
                                .onItemClick(null, null, index, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onDesembiguityRequested(String departureStreet,
            String departureCity, String arrivalStreet, String arrivalCity,
            boolean requestFromAutocomplete, Universe universe) {
        Fragment ft = new CityDesembiguityFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.renvibex.androidapp.key_departure_street_desemb", departureStreet);
        bundle.putString("com.renvibex.androidapp.key_departure_city_desemb", departureCity);
        bundle.putString("com.renvibex.androidapp.key_arrival_street_desemb", arrivalStreet);
        bundle.putString("com.renvibex.androidapp.key_arrival_city_desemb", arrivalCity);
        bundle.putBoolean("com.renvibex.androidapp.key_desemb_fromautocomplete", requestFromAutocomplete);
        bundle.putSerializable("com.renvibex.androidapp.key_universe_desemb", universe);
        ft.setArguments(bundle);

        displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.CityDesembiguityFragment", true);
    }

    @Override
    public void onGeolocRegionRequested(Universe universe,
            int viewHolderLayoutId, View viewToRemove) {
        Bundle b = new Bundle();
        b.putSerializable("com.renvibex.androidapp.key_universe", universe);
        b.putInt("com.renvibex.androidapp.tag_layout_id", viewHolderLayoutId);

        Fragment ft = new RegionFindGeolocFragment();
        ft.setArguments(b);

        displayPopup(ft, true);
    }

    @Override
    public RegionListFragment onRegionListRequested(Universe universe,
            int viewHolderLayoutId, View viewToRemove,
            boolean fromFavoriteRegion) {
        RegionListFragment ft = new RegionListFragment();

        Bundle bundle = new Bundle();
        // The cast holds because populateListRegion always assigns an ArrayList.
        bundle.putParcelableArrayList("com.renvibex.androidapp.tag_regions_list",
                (ArrayList<Region>) mRegionsList);
        bundle.putBoolean("com.renvibex.androidapp.key_from_favorite_region", fromFavoriteRegion);
        ft.setArguments(bundle);

        displayPopup(ft, true);

        return ft;
    }

    @Override
    public void onGeolocRequested(Universe universe, int viewHolderLayoutId) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
        bundle.putInt("com.renvibex.androidapp.tag_layout_id", viewHolderLayoutId);

        Fragment ft = new GeolocFragment();
        ft.setArguments(bundle);

        displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.geolocfragment", true);
    }

    @Override
    public void onTapGeolocMap(LatLng myLocation, Universe universe, int radius) {
        boolean popBackToStation = true;
        Bundle bundle = new Bundle();
        int lat = (int) myLocation.latitude;
        int lon = (int) myLocation.longitude;
        bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
        bundle.putInt("com.renvibex.androidapp.key_radius", radius);
        bundle.putParcelable("com.renvibex.androidapp.tag_geopoint", new ParcelableLatLng(lat, lon));
        Fragment ft = new GeolocMapFragment();
        ft.setArguments(bundle);

        if (UIUtils.isTablet(this)) {
            // The bundle was already passed to setArguments; since the fragment keeps that same
            // Bundle instance, this later key still reaches the fragment before it is displayed.
            bundle.putBoolean("com.renvibex.androidapp.key_popup", true);
            displayPopup(ft);
        } else {
            // On phones the flag passed to displayFragmentInLeftPanel stays true only for the
            // station universe.
            if (universe.getId() != Universe.STATION.getId()) {
                popBackToStation = false;
            }

            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.geolocfragment",
                    popBackToStation);
        }
    }

    @Override
    public void onTrainChosen(TrainExtended train, String uic) {
        // A null train is ignored.
        if (train != null) {
            TrainPanelForTrainsFragment ft = new TrainPanelForTrainsFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putString("com.renvibex.androidapp.key_uic", uic);
            ft.setArguments(bundle);

            // Tablets show the panel in the right container with false; phones use the left
            // container with true.
            if (UIUtils.isTablet(this)) {
                displayFragmentInRightPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", false);
            } else {
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
            }
        }
    }

    @Override
    public void onTrainChosenWithoutLinks(TrainExtended train, String uic) {
        // Unlike onTrainChosen, the tablet shows a popup, registered under the same tag as the
        // train panel so tag lookups still find it.
        if (UIUtils.isTablet(getApplicationContext())) {
            PopupFragment popupFragment = new TrainPopupFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);
            popupFragment.setArguments(bundle);
            displayPopup(popupFragment, "com.renvibex.androidapp.TrainPanelFragment", false);
        } else {
            TrainPanelForTrainsFragment ft = new TrainPanelForTrainsFragment();

            Bundle bundle = new Bundle();
            // On phones the same panel class is used, with links removed.
            bundle.putBoolean("com.renvibex.androidapp.key_remove_link", true);
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putString("com.renvibex.androidapp.key_uic", uic);

            // To get back to map when up is pressed
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);

            ft.setArguments(bundle);
            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
        }
    }

    @Override
    public void onRouteChoosen(HashMap<String, Object> params) {
        // Null parameters are ignored.
        if (params != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.renvibex.androidapp.route_key_params", params);

            if (UIUtils.isTablet(this)) {
                // Declared as RoutePanelFragment so hideFragmentInLoadingCall can be called right
                // after it is displayed.
                RoutePanelFragment ft = new RoutePanelFragment();
                ft.setArguments(bundle);

                displayFragmentInRightPanel(ft, "com.renvibex.androidapp.RoutePanelFragment",
                        false);
                ft.hideFragmentInLoadingCall();
            } else {
                Fragment ft = new RoutePanelFragment();
                ft.setArguments(bundle);

                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.RoutePanelFragment",
                        true);
            }
        }
    }
}
