/*
 * Shows one train's details and its list of stops as a popup-mode train panel, opened from a
 * station board in either departures or arrivals mode. onCreateView reads the mode, station name,
 * stop to preselect and universe from the arguments, picks a tablet or phone layout and wires the
 * practical, share and favorite buttons. Tapping a stop starts a departures web-service request
 * for that stop and keeps it in mConnectionRequest, so onCallError can recognise its failure. The
 * overridden display hooks then build a StationPopupFragment from mConnectionName and
 * mConnectionUic, as a popup or in the left panel.
 */
package com.renvibex.androidapp.fragments.stations;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.OnBoardServicesFragment;
import com.renvibex.androidapp.fragments.trains.RouteMapFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.util.ArrayList;

public class TrainPopupFragment extends AbstractTrainPanelFragment implements View.OnClickListener, AbstractFragment.OnViewCreatedListener, Caller.OnCallerResultListener {

    private TextView mPracticalButton;
    private ImageButton mShareButton;
    private TextView mRouteBuyButton;
    /**
     * Holds whatever RootActivity.shareTrain returns for the share menu; onPause casts it to
     * ListPopupWindow, but only on Honeycomb or later, to dismiss it.
     */
    private Object mPopupList;
    /**
     * UIC of the stop to preselect in the stops list; null keeps the list's default selection.
     */
    private String mInitialUic;
    /**
     * True when opened from an arrivals board; it picks which page-view tag onItemClick sends.
     */
    private boolean mIsDisplayingArrivals = false;
    private String mStationName;
    private TextView mFavoriteButton;
    /**
     * Index of the last tapped stop, set in onItemClick and read later by
     * displayConnectionsFragment to build the entry point, so it must still index mCurrentTrain's
     * stops at that time.
     */
    private int mPositionStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base call is not used; this method inflates and returns its own
        // layout below.
        super.onCreateView(inflater, container, savedInstanceState);
        mIsPopup = true;
        // A missing key yields false for the arrivals flag and null for the station name and
        // initial UIC.
        mIsDisplayingArrivals = getArguments().getBoolean("com.renvibex.androidapp.display_arrivals_key");
        mStationName = getArguments().getString("com.renvibex.androidapp.key_station_name");
        mInitialUic = getArguments().getString("com.renvibex.androidapp.key_station_index");

        View v;
        // Tablets get the popup layout and phones the full detail layout. Both are used with
        // practicalButton, shareButton and favoriteButton dereferenced directly, while
        // textViewRouteBuy is null-checked and may be absent.
        if(UIUtils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.fragment_train_popup, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_train_detail, container, false);
        }

        if (getArguments() != null) {
            // The universe is set before setupView runs; when none is given, getUniverse falls
            // back to STATION.
            setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));
        }
        setupView(v);

        // Hide the train ticket button
        mRouteBuyButton = (TextView) v.findViewById(R.id.textViewRouteBuy);
        if (mRouteBuyButton != null) {
            mRouteBuyButton.setVisibility(View.GONE);
        }

        mPracticalButton = (TextView) v.findViewById(R.id.practicalButton);
        mPracticalButton.setOnClickListener(this);
        mShareButton = (ImageButton) v.findViewById(R.id.shareButton);
        mShareButton.setOnClickListener(this);

        mFavoriteButton = (TextView) v.findViewById(R.id.favoriteButton);
        mFavoriteButton.setOnClickListener(this);
        // The lookup uses a FavoriteTrain that carries only the train number, and the heart icon
        // shows the result: red when it is stored, white otherwise.
        if (FavoritesManager.getInstance().isFavoriteInDb(new FavoriteTrain(mCurrentTrain.getNumber(), null))) {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_rouge, 0);
        } else {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
        }


        //Set the initial selected item
        if(mInitialUic != null) {
            // Linear scan that selects the first stop whose UIC equals mInitialUic; when none
            // matches, the selection stays unchanged.
            for(int i=0; i<mUniversifiedStopsList.size(); i++) {
                if(mUniversifiedStopsList.get(i).getUic().equals(mInitialUic)) {
                    mUniversifiedStopsListView.setSelection(i);
                    break;
                }
            }
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the share popup so it does not stay on screen after the fragment pauses.
        if (mPopupList != null && UIUtils.isHoneycombOrSuperior()) {
            ((ListPopupWindow) mPopupList).dismiss();
        }
    }

    /**
     * Dispatches on the clicked view's id. The practical button acts only when the train has at
     * least one on-board service and the alert button is hidden; otherwise its click falls through
     * the remaining checks to super.onClick, which also receives any id not handled here.
     */
    @Override
    public void onClick(View v) {
        // Handle the practical information button click
        if (v.getId() == mPracticalButton.getId()
                && mCurrentTrain.getOnBoardServicesList() != null
                && mCurrentTrain.getOnBoardServicesList().size() > 0
                && !mShowAlertButton) {
            // The page-view name is formatted from the favorite region, the station name and the
            // train number.
            AsyncGATracker.getInstance().trackPageView(
                    String.format(getString(R.string.stations_departures_train_services),
                            mFavoriteRegion,
                            mStationName,
                            mCurrentTrain.getNumber()));
            // Show the on-board services popup
            PopupFragment popupFragment = new OnBoardServicesFragment();
            Bundle bundle = new Bundle();
            // The services popup receives the universe, the train number and the reservation and
            // on-board service lists, each as its own argument.
            bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
            bundle.putString("com.renvibex.androidapp.key_number", mCurrentTrain.getNumber());
            bundle.putParcelableArrayList("com.renvibex.androidapp.key_reservations", (ArrayList) mCurrentTrain.getReservationsList());
            bundle.putParcelableArrayList("com.renvibex.androidapp.key_board_services", (ArrayList) mCurrentTrain.getOnBoardServicesList());
            popupFragment.setArguments(bundle);

            if (UIUtils.isTablet(getActivity())) {
                // Target X is the button's horizontal centre: a raw X of 400 and a width of 120
                // give 460, and onViewCreated centres the popup on it.
                popupFragment.setTargetX((int) (UIUtils.findRawX(v)+v.getWidth()/2));
                popupFragment.setTargetY(UIUtils.findRawY(v));
                // Only on tablets does this fragment register for onViewCreated, which positions
                // the popup against the target point. Phones show it without that placement.
                popupFragment.setOnViewCreatedListener(this);
                displayPopup(popupFragment, false);
            } else {
                displayPopup(popupFragment, false);
            }

        } else if (v.getId() == mRouteMapButton.getId()) {
            // Without fine-location permission, the permission is requested and the map is not
            // opened; the button must be tapped again once it is granted.
            if(!PermissionUtil.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionUtil.requestPermission(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            } else {
                displayRoutesPopup(mCurrentTrain);
            }
        } else if  (v.getId() == mShareButton.getId()) {
            // The returned popup is kept so onPause can dismiss it.
            mPopupList = ((RootActivity) getActivity()).shareTrain(mCurrentTrain, mShareButton, getUniverse());
        } else if (v.getId() == mFavoriteButton.getId()) {
            Favorite fav =  new FavoriteTrain(mCurrentTrain.getNumber(), String.format(getResources().getString(R.string.favorite_train_name), mCurrentTrain.getNumber()));
            // The result chooses which tracking event is sent: the add event when true, the remove
            // event when false.
            boolean hasBeenAdded = FavoritesManager.getInstance().handleFavoriteButtonClick((RootActivity) getActivity(), (TextView) v, fav);
            if (hasBeenAdded) {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_train_add_to_favorites), mCurrentTrain.getNumber(), 0);
            } else {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_train_remove_favorite), mCurrentTrain.getNumber(), 0);
            }

        } else {
            super.onClick(v);
        }
    }

    /************************************************************
     * OnViewCreatedListener Interface
     ************************************************************/

    @Override
    public void onViewCreated(View v, int targetX, int targetY) {

        // Places a tablet popup relative to the target point recorded in onClick, using one of two
        // layouts depending on whether the popup contains lastMinuteViewPager.
        int width;
        int height;
        int destination;

        // For this layout the arrow is pinned 60dp from the top. The content is moved up by those
        // 60dp plus half the arrow's height, so the arrow's middle lands on targetY.
        if(v.findViewById(R.id.lastMinuteViewPager) != null) {
            ((LinearLayout.LayoutParams) v.findViewById(R.id.arrowPopOver).getLayoutParams()).topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics());
            ((LinearLayout.LayoutParams) v.findViewById(R.id.arrowPopOver).getLayoutParams()).gravity = Gravity.TOP;
            v.findViewById(R.id.arrowPopOver).requestLayout();
            v.findViewById(R.id.popupContentLayout).setY(targetY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    60, getResources().getDisplayMetrics()) - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicHeight()/2);
        } else {

            // Resources are read only while attached to an activity; otherwise the popup keeps its
            // default position.
            if(getActivity() != null) {
                width = getResources().getDimensionPixelSize(R.dimen.onBoardServicePopupWidth);
                height = getResources().getDimensionPixelSize(R.dimen.onBoardServicePopupHeight);
                // Centres the popup on targetX. With a width of 300 and a targetX of 100,
                // destination is -50, which is below -5, so the arrow gets a right margin of 50
                // and the content is moved to the view's left padding.
                destination = targetX-width/2;
                if(destination < -5) {
                    ((LinearLayout.LayoutParams) v.findViewById(R.id.arrowPopOver).getLayoutParams()).rightMargin = -destination;
                    destination = v.getPaddingLeft();
                }
                v.findViewById(R.id.popupContentLayout).setX(destination);
                // Places the content above the target by its fixed height plus the arrow's height,
                // so the arrow sits below it.
                v.findViewById(R.id.popupContentLayout).setY(targetY - height - getResources().getDrawable(R.drawable.img_fleche_popup).getIntrinsicHeight());
            }
        }
    }

    /************************************************************
     * AdapterView.OnItemClickListener Interface
     ************************************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored before any checks, so displayConnectionsFragment later reads this
        // value.
        mPositionStop = position;

        if (mPositionStop >= 0) {

            //GA Tag
            if(mIsDisplayingArrivals) {
                AsyncGATracker.getInstance().trackPageView(
                        String.format(getString(R.string.stations_arrivals_train_connections),
                                mFavoriteRegion,
                                mStationName,
                                mCurrentTrain.getNumber()));
            } else {
                AsyncGATracker.getInstance().trackPageView(
                        String.format(getString(R.string.stations_departures_train_connections),
                                mFavoriteRegion,
                                mStationName,
                                mCurrentTrain.getNumber()));
            }

            // Positions outside the train's stop list start no request.
            if (mPositionStop < mCurrentTrain.getStops().size() && mPositionStop >= 0) {

                mConnectionName = ((Stop) mCurrentTrain.getStops().get(mPositionStop)).getName();
                mConnectionUic = ((Stop) mCurrentTrain.getStops().get(mPositionStop)).getUic();
                // The request is kept so onCallError can tell its failure apart from other
                // requests. The data type asked for comes from the wsDataDepartures resource.
                mConnectionRequest = Caller.getInstance().callStationWS(((Stop) mCurrentTrain.getStops().get(mPositionStop)).getUic(), getString(R.string.wsDataDepartures));
                displayProgressDialog(mConnectionRequest, mConnectionName);
            }
        }

    }

    /************************************************************
     * AbstractTrainPanelFragment Methods
     ************************************************************/
    @Override
    protected void displayConnectionsPopup(Station station) {

        // The current popup size is passed on, so the station popup can open at the same
        // dimensions.
        int currentWidth = getView().findViewById(R.id.popupContentLayout).getWidth();
        int currentHeight = getView().findViewById(R.id.popupContentLayout).getHeight();

        // An existing StationPopupFragment in popupLayout is removed before the new one is shown.
        Fragment oldFt = getFragmentManager().findFragmentById(R.id.popupLayout);
        if (oldFt != null && oldFt instanceof StationPopupFragment) {
            // Remove the old fragment if needed
            getFragmentManager().beginTransaction().remove(oldFt).commit();
        }

        StationPopupFragment ft = new StationPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_station", station);
        bundle.putString("com.renvibex.androidapp.key_name", mConnectionName);
        bundle.putString("com.renvibex.androidapp.key_uic", mConnectionUic);
        bundle.putParcelable("com.renvibex.androidapp.key_entry_point", new EntryPoint(mConnectionUic, mConnectionName));
        bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
        bundle.putInt("com.renvibex.androidapp.key_width", currentWidth);
        bundle.putInt("com.renvibex.androidapp.key_height", currentHeight);
        ft.setArguments(bundle);
        displayPopup(ft);

        // Clearing the pending request means errors arriving later no longer match it in
        // onCallError.
        mConnectionRequest = null;
    }

    private void displayRoutesPopup(TrainExtended train) {
        int currentWidth = getView().findViewById(R.id.popupContentLayout).getWidth();
        int currentHeight = getView().findViewById(R.id.popupContentLayout).getHeight();

        Fragment oldFt = getFragmentManager().findFragmentById(R.id.popupLayout);
        if (oldFt != null && oldFt instanceof StationPopupFragment) {
            // Remove the old fragment if needed
            getFragmentManager().beginTransaction().remove(oldFt).commit();
        }

        RouteMapFragment ft = new RouteMapFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_train", train);
        bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
        ft.setArguments(bundle);
        if (UIUtils.isTablet(getActivity())) {
            // These arguments are added after setArguments, but they go into the same Bundle
            // object, so the fragment still receives them.
            bundle.putBoolean("com.renvibex.androidapp.key_popup", true);
            bundle.putInt("com.renvibex.androidapp.key_width", currentWidth);
            bundle.putInt("com.renvibex.androidapp.key_height", currentHeight);
            displayPopup(ft);
        } else {
            (( RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.RouteMapFragment", true);
        }

        // Clears the pending connection request in the same way as after a connections popup.
        mConnectionRequest = null;
    }

    @Override
    protected void displayConnectionsFragment(Station station) {

        StationPopupFragment ft = new StationPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_station", station);
        bundle.putString("com.renvibex.androidapp.key_name", mConnectionName);
        bundle.putString("com.renvibex.androidapp.key_uic", mConnectionUic);
        bundle.putParcelable("com.renvibex.androidapp.key_entry_point", new EntryPoint(mConnectionUic, mConnectionName));
        bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());

        // This replaces the entry point put in just above with one built from the stop at
        // mPositionStop, which onItemClick must have set.
        EntryPoint ep = new EntryPoint(((Stop) mCurrentTrain.getStops().get(mPositionStop)).getUic(), ((Stop) mCurrentTrain.getStops().get(mPositionStop)).getName());
        bundle.putParcelable("com.renvibex.androidapp.key_entry_point", ep);

        ft.setArguments(bundle);
        ((RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
    }

    /************************************************************
     * OnCallerResultListener Methods
     ************************************************************/
    @Override
    public boolean onCallError(Request request, RequestError error) {

        // The base handler runs first. This method returns true only when the failing request is
        // the pending connection request, after showing a network error for it.
        super.onCallError(request, error);
        boolean handled = false;
        if (request.equals(mConnectionRequest)) {
            handled = true;
            displayNetworkError(request, error);
        }

        return handled;
    }

    /************************************************************
     * Tracking Methods
     ************************************************************/

    @Override
    protected void tagMapAction() {
        // The route-map event uses the train number as its label and a value of 0.
        AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_train_route_map), mCurrentTrain.getNumber(), 0);
    }

    @Override
    protected void tagLastMinute() {
        // The page view always uses the departures disruption string, filled with the region, the
        // station name and the train number.
        AsyncGATracker.getInstance().trackPageView(
                String.format(getString(R.string.stations_departures_train_disruption),
                        mFavoriteRegion,
                        mStationName,
                        mCurrentTrain.getNumber()));
    }

    @Override
    public Universe getUniverse() {
        // When no universe was supplied in the arguments, STATION is returned.
        return mUniverse == null ? Universe.STATION : mUniverse;
    }

}
