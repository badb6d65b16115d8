package com.renvibex.androidapp.activities;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solsafen.bkdroid.util.BkLog;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.TFTRoutePanelFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.PopupMoreCriteria;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.fragments.stations.StationPanelFragment;
import com.renvibex.androidapp.fragments.stations.StationsSearchFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.RouteMapFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.favorites.Favorite;
import java.util.HashMap;

/**
 * Hosts the search sections in the left, right and full-width panels, with popups on tablets, and
 * routes each fragment callback to the fragment found by its tag.
 */
public class RootActivity extends AbstractActivity implements
        EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
        AbstractFragment.OnSelectedStationListener,
        AbstractFragment.OnSelectedCitiesListener,
        AbstractFragment.OnViewCreatedListener,
        TrainSearchFragment.OnTrainSearchListener,
        AbstractTrainPanelFragment.OnTrainPanelListener,
        FragmentManager.OnBackStackChangedListener,
        OnAutocompletionRequestedListener,
        OnGeolocRequestedListener,
        OnDesembiguityRequestedListener,
        RouteSearchFragment.OnRouteChoosenListener,
        AbstractFragment.OnStartListener,
        Caller.OnCallerResultListener,
        AbstractFragment.OnSelectedMultiModalTrainListener,
        AbstractFragment.OnMultiModalFiltersSelectedListener,
        BulletinDelaySearchFragment.OnBulletinDelayListener,
        RegionPopupFragment.OnGeolocRegionRequestedListener,
        RegionPopupFragment.OnRegionListRequested,
        View.OnClickListener, CreateTFTAlertFragment.OnTFTRouteChosenListener,
        AbstractActivity.OnPopupEventsListener,
        DialogInterface.OnClickListener, OnMapReadyCallback{

    private ImageView mImageOmbreHoriz;
    private ImageView mImageOmbreVerticalLeft;
    private ImageView mImageOmbreVerticalRight;
    private ViewGroup mStatusBarLayout;
    /**
     * Section index: 0, 1 and 2 are the stations, routes and trains tabs, as checked by their
     * click handlers; menuClicked also checks -1.
     */
    private int mCurrentSection = 0;
    private EntryPoint mCurrentStationSearch = null;
    private EntryPoint mDelayDepartureEntryPoint = null;
    private EntryPoint mDelayArrivalEntryPoint = null;
    private EntryPoint mRouteDepartureEntryPoint = null;
    private EntryPoint mRouteArrivalEntryPoint = null;
    private String mRouteDeparture = null;
    private String mRouteArrival = null;
    private boolean mDisplaySectionBuy = false;

    @Override
    public void onTFTRouteChosen(HashMap<String, Object> params) {
        // A null parameter map is ignored and nothing is shown.
        if (params != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.renvibex.androidapp.route_key_params", params);
            bundle.putBoolean("com.renvibex.androidapp.TFTRoutePanelFragment", true);
            TFTRoutePanelFragment ft = new TFTRoutePanelFragment();
            ft.setArguments(bundle);
            // A tablet shows the panel as a popup; a phone stacks it in the left panel so Back
            // returns to the previous screen.
            if(UIUtils.isTablet(this)){
                displayPopup(ft);
                ft.hideFragmentInLoadingCall();
            }else{
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TFTRoutePanelFragment", true);
            }
        }
    }

    //=========================
    // Listener
    //=========================
    @Override
    public void onSelectedStation(EntryPoint entryPoint) {

        // Unlike the overload with a universe, every search fragment found is notified, with
        // fromAutocomplete false. The station and route handlers always pop the back stack, so if
        // both fragments are present, two entries are popped.
        BulletinDelaySearchFragment bulletinDelayFragment = (BulletinDelaySearchFragment)getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.BulletinDelayFragment");
        StationsSearchFragment stationSearchfragment = (StationsSearchFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.stationfragment");
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");

        if (stationSearchfragment != null) {
            searchSelectedStation(entryPoint, stationSearchfragment, false);
        }
        if (bulletinDelayFragment != null) {
            bulletinSelectedStation(entryPoint, bulletinDelayFragment, false);
        }
        if (routeSearchFragment != null) {
            routeSelectedStation(entryPoint, routeSearchFragment, false);
        }
    }

    @Override
    public void onSelectedStation(EntryPoint entryPoint, Universe universe, boolean fromAutocomplete) {

        BulletinDelaySearchFragment bulletinDelayFragment = (BulletinDelaySearchFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.BulletinDelayFragment");
        StationsSearchFragment stationSearchfragment = (StationsSearchFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.stationfragment");
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        CreateTFTAlertFragment createTFTAlertFragment = (CreateTFTAlertFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.CreateTFTAlertFragment");
        PopupMoreCriteria popupMoreCriteriaFragment = (PopupMoreCriteria) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.fragments.routes.PopupMoreCriteria");


        // Order matters: with a ROUTE universe, an open PopupMoreCriteria takes the station as a
        // via entry before RouteSearchFragment is tried. At most one branch runs. universe must
        // not be null.
        if (popupMoreCriteriaFragment != null && (universe.equals(Universe.ROUTE))) {
            createViaStation(entryPoint, popupMoreCriteriaFragment, fromAutocomplete);
        } else if (stationSearchfragment != null && (universe.equals(Universe.STATION))) {
            searchSelectedStation(entryPoint, stationSearchfragment, fromAutocomplete);
        } else if (bulletinDelayFragment != null && (universe.equals(Universe.RETARD))) {
            bulletinSelectedStation(entryPoint, bulletinDelayFragment, fromAutocomplete);
        } else if (routeSearchFragment != null && (universe.equals(Universe.ROUTE))) {
            routeSelectedStation(entryPoint, routeSearchFragment, fromAutocomplete);
        } else if (createTFTAlertFragment != null && (universe.equals(Universe.TFT))) {
            createTFTAlertSelectedStation(entryPoint, createTFTAlertFragment, fromAutocomplete);
        }
    }

    private void routeSelectedStation(EntryPoint entryPoint, RouteSearchFragment routeSearchFragment, boolean fromAutocomplete) {
        // One back-stack entry is always popped, and a second when the station came through
        // autocompletion, before the station is handed to the route form.
        getSupportFragmentManager().popBackStackImmediate();
        if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        routeSearchFragment.setDepartureOrArrivalStation(entryPoint);
    }

    private void createViaStation(EntryPoint entryPoint, PopupMoreCriteria popupMoreCriteria, boolean fromAutocomplete) {
        // On a tablet the selection screen is a popup and is removed. On a phone the back stack is
        // popped only when the selection came through autocompletion.
        if(UIUtils.isTablet(this)){
            removePopupFragment(true);
        }else if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        popupMoreCriteria.setViaEntry(entryPoint);
    }

    private void createTFTAlertSelectedStation(EntryPoint entryPoint, CreateTFTAlertFragment createTFTAlertFragment, boolean fromAutocomplete) {
        if(UIUtils.isTablet(this)){
            removePopupFragment(true);
        }else if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        createTFTAlertFragment.setDepartureOrArrivalStation(entryPoint);
    }

    private void bulletinSelectedStation(EntryPoint entryPoint, BulletinDelaySearchFragment bulletinDelayFragment, boolean fromAutocomplete) {
        if(UIUtils.isTablet(this)){
            removePopupFragment(true);
        }else if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        bulletinDelayFragment.setDelayDepartureOrArrivalStation(entryPoint);
    }

    private void searchSelectedStation(EntryPoint entryPoint, StationsSearchFragment stationSearchfragment, boolean fromAutocomplete) {
        // The station is set before the pops, and the search runs after them, using the station's
        // UIC and name; entryPoint must not be null.
        stationSearchfragment.setCurrentStation(entryPoint);
        getSupportFragmentManager().popBackStackImmediate();
        if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        stationSearchfragment.startSearch(entryPoint.getUic(), entryPoint.getName());
    }

    @Override
    public void onProximitySelectedStation(EntryPoint entryPoint, EntryPoint proximityPoint, boolean isdeparture) {
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        if(routeSearchFragment != null) {
            routeSearchFragment.setProximityValues(entryPoint, proximityPoint, isdeparture);
        }
    }

    @Override
    public void onSelectedCities(EntryPoint departurePoint, EntryPoint arrivalPoint) {
        // The pop runs before the lookup, so the route fragment is found as it stands once the top
        // entry is gone.
        getSupportFragmentManager().popBackStackImmediate();
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        if (routeSearchFragment != null) {
            routeSearchFragment.setDesembiguatedValues(departurePoint, arrivalPoint, false);
        }
    }

    public void onStationSearchRequested(EntryPoint point) {
        // A null point shows nothing.
        if (point != null) {

            Fragment ft = new StationPanelFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_entry_point", point);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.STATION);
            ft.setArguments(bundle);
            // A tablet shows the panel in the right pane without a back-stack entry. A phone puts
            // it in the left panel on the back stack.
            if(UIUtils.isTablet(this)) {
                StationPanelFragment aFt = (StationPanelFragment) ft;
                displayFragmentInRightPanel(aFt, "com.renvibex.androidapp.StationPanelFragment", false);
                aFt.hideFragmentInLoadingCall();
            }else{
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.StationPanelFragment", true);
            }
        }
    }

    @Override
    public void onRouteMapClicked(TrainExtended train, boolean removeLink) {
        if (train != null) {
            Fragment ft = new RouteMapFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.TRAIN);
            bundle.putBoolean("com.renvibex.androidapp.key_remove_link", removeLink);
            ft.setArguments(bundle);
            // The popup flag is set only on the tablet path; the phone path never carries it.
            if(UIUtils.isTablet(this)) {
                bundle.putBoolean("com.renvibex.androidapp.key_popup", true);
                displayPopup(ft);
            }else{
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.RouteMapFragment", true);
            }
        }
    }

    @Override
    public void onAutoCompletionRequested(Universe universe, boolean isPopUp, boolean displayAllStationsEntry) {
        AutoCompletionFragment ft = new AutoCompletionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
        // Both branches pass the via flag. Only the popup branch adds the pop-up flag.
        if (isPopUp) {
            bundle.putBoolean("com.renvibex.androidapp.key_pop_up_autocompletion", true);
            bundle.putBoolean("com.renvibex.androidapp.autocompletion_from_via", displayAllStationsEntry);
            ft.setArguments(bundle);
            displayPopup(ft, "com.renvibex.androidapp.autocompletionfragment", true);
        } else {
            bundle.putBoolean("com.renvibex.androidapp.autocompletion_from_via", displayAllStationsEntry);
            ft.setArguments(bundle);
            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.autocompletionfragment", true);
        }
    }

    public void displayFragmentInLeftPanel(Fragment ft, String tag, boolean addToBackStack) {
        displayFragmentInLeftPanel(ft, tag, addToBackStack, false);
    }

    public void displayFragmentInLeftPanel(Fragment ft, String tag, boolean addToBackStack, boolean allowStateLoss) {
        displayFragment(ft, tag, R.id.leftPanelContainer, addToBackStack, allowStateLoss);
    }

    private void displayFragmentInRightPanel(Fragment ft, String tag, boolean addToBackStack) {
        displayFragmentInRightPanel(ft, tag, addToBackStack, false);
    }

    /**
     * Showing anything in the right panel also makes the status bar visible, if that layout
     * exists.
     */
    private void displayFragmentInRightPanel(Fragment ft, String tag, boolean addToBackStack, boolean allowStateLoss) {
        displayFragment(ft, tag, R.id.rightPanelContainer, addToBackStack, allowStateLoss);
        if(mStatusBarLayout != null) {
            mStatusBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void displayFragment(Fragment ft, String tag, int container, boolean addToBackStack, boolean allowStateLoss) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Whatever the target container holds is removed in the same transaction, so each
        // container keeps at most one fragment.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(container);
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }

        Fragment fragmentAllPanelContainer = getSupportFragmentManager().findFragmentById(R.id.allPanelContainer);

        // A full-width fragment is removed when another container is targeted. Its view is hidden
        // at once, since the transaction is only committed later.
        if (fragmentAllPanelContainer != null) {
            if (container != R.id.allPanelContainer) {
                transaction.remove(fragmentAllPanelContainer);
                fragmentAllPanelContainer.getView().setVisibility(View.GONE);
            }
        } else if (container == R.id.allPanelContainer) {
            PopupFragment currentPopup = (PopupFragment) getSupportFragmentManager().findFragmentById(R.id.popupLayout);
            if (currentPopup != null && !(currentPopup instanceof RegionPopupFragment)) {
                removePopupFragment(true);
            }
        }
        transaction.add(container, ft, tag);
        if (addToBackStack) {
            // Back-stack entries carry no name.
            transaction.addToBackStack(null);
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            // commit throws IllegalStateException once the activity state is saved; here that is
            // logged and the fragment is not shown.
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                BkLog.i("RootActivity", "IllegalStateException on exit");
            }
        }
        // setupInfo runs only for the full-width and left panels, right after commit, and commit
        // is asynchronous.
        if(container == R.id.allPanelContainer || container == R.id.leftPanelContainer){
            setupInfo(ft);
        }
    }

    private void showShadow(boolean show) {
        int stautVisibility = show ? View.VISIBLE : View.GONE;
        // Each shadow view is optional; null ones are skipped.
        if (mImageOmbreVerticalLeft != null) {
            mImageOmbreVerticalLeft.setVisibility(stautVisibility);
        }
        if (mImageOmbreVerticalRight != null) {
            mImageOmbreVerticalRight.setVisibility(stautVisibility);
        }
        if (mImageOmbreHoriz != null) {
            mImageOmbreHoriz.setVisibility(stautVisibility);
        }
    }

    public void displayInfoTraficFragment(Fragment ft, boolean addToBackStack) {

        if (UIUtils.isTablet(this)) {
            displayPopup(ft);
        } else {
            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.InfoTraficFragment", addToBackStack);
        }
    }

    @Override
    public void menuClicked(View v) {
        // With history on the back stack and section -1, the menu returns to the stations section
        // instead of the default menu action.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0 && mCurrentSection == -1) {
            stationsTabClicked(v);
        } else {
            super.menuClicked(v);
        }
    }

    public void stationsTabClicked(View v) {
        // Tapping the active tab does nothing.
        if (mCurrentSection != 0) {
            goToStations(null, null);
        }
    }

    public void goToStations(Favorite fav, AbstractFragment.OnStartListener listener) {
        // A favorite clears the remembered station search so it does not override the favorite.
        if (fav != null) {
            mCurrentStationSearch = null;
        }
        clearRightPanel();
        setupTabBarColors(0);
        // The count is read once and the stack is popped one entry at a time, so the stations
        // fragment added next without a back-stack entry becomes the root.
        int historySize = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < historySize; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        displayFragmentInLeftPanel(new StationsSearchFragment(fav, listener), "com.renvibex.androidapp.stationfragment", false);
    }

    public void goToRoutes(Favorite fav, AbstractFragment.OnStartListener listener) {
        goToRoutesFocusTextEdit(fav, listener, false);
    }

    public void goToRoutesFocusTextEdit(Favorite fav, AbstractFragment.OnStartListener listener, boolean needFocus) {

        // A favorite resets the remembered route and delay endpoints so the form starts from the
        // favorite alone.
        if (fav != null) {
            mRouteDepartureEntryPoint = null;
            mRouteArrivalEntryPoint = null;
            mRouteDeparture = null;
            mRouteArrival = null;
            mDelayDepartureEntryPoint = null;
            mDelayArrivalEntryPoint = null;
        }

        clearRightPanel();

        // The whole back stack is cleared, as in goToStations, so the route form becomes the root
        // screen.
        int historySize = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < historySize; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        RouteSearchFragment ft =  new RouteSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_favorite", fav);
        ft.setArguments(bundle);
        displayFragmentInLeftPanel(ft, "routesSearchFragment",false);
        // Focus is requested on the new instance right after the asynchronous commit.
        if(needFocus){
            ft.showDepartSearchChamp();
        }
        setupTabBarColors(1);
    }

    public void routesTabClicked(View v) {
        if (mCurrentSection != 1) {
            goToRoutes(null, null);
        }
    }

    public void trainsTabClicked(View v) {
        TFTNotificationRegistrationHelper.getAllRegistrationsWithType(1);

        // In buy mode the tab needs WRITE_EXTERNAL_STORAGE. If it is missing, only the request is
        // made and goToBuy does not run on this tap.
        if(mDisplaySectionBuy){
            if(!PermissionUtil.hasPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")){
                // WRITE_EXTERNAL_STORAGE permission missing
                String[] parameters = new String[1];
                parameters[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                PermissionUtil.requestPermission(this, parameters);
            }else{
                goToBuy();
            }
        }else {
            // Outside buy mode, the trains section opens only when it is not already active.
            if (mCurrentSection != 2) {
                goToTrains(null, null, true);
            }
        }
    }

}
