package com.renvibex.androidapp.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.google.android.gms.maps.model.LatLng;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.util.MultiModalFilterItem;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.PullToRefreshPinnedHeaderListView;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.MultiModalTrain;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.favorites.Favorite;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Abstract class for all fragments of the application.
 *
 */
public abstract class AbstractFragment
    extends Fragment
    implements PullToRefreshPinnedHeaderListView.OnRefreshListener
{
    /** The universe of the fragment. */
    protected Universe mUniverse;

    /** The favorite region. */
    protected String mFavoriteRegion;

    /** The favorite region id. */
    protected int mFavoriteRegionId;

    /** The favorite passed to the start listener. */
    protected Favorite mFavorite;

    /** The listener that must be called on onStart(). */
    protected WeakReference<OnStartListener> mAttachListener;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a RootActivity supplies the region, so with any other host mFavoriteRegion stays
        // null and mFavoriteRegionId stays 0.
        if (getActivity() instanceof RootActivity) {
            mFavoriteRegion = getRootActivity().getFavoriteRegion();
            mFavoriteRegionId = getRootActivity().getFavoriteRegionId();
        }
    }

    /**
     * Gets the root activity.
     *
     * @return the root activity.
     */
    public RootActivity getRootActivity() {
        // Throws ClassCastException if the host is not a RootActivity, and returns null once the
        // fragment is detached.
        return (RootActivity) getActivity();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // The listener is held weakly and fires on every onStart, not just the first. It fires
        // only while the listener is alive and the favorite and its type are set.
        if (mAttachListener != null && mAttachListener.get() != null && mFavorite != null && mFavorite.getType() != null) {
            mAttachListener.get().onStart(mFavorite);
        }
    }

    /**
     * Display network error.
     *
     * @param request            the request
     * @param error            the error
     */
    public void displayNetworkError(final Request request, final RequestError error) {
        ((AbstractActivity) getActivity()).displayNetworkError(request, error);
    }

    /**
     * Display progress dialog.
     *
     * @param request            the request
     * @param title the title of the loading dialog
     */
    public void displayProgressDialog(final Request request, String title) {
        ((AbstractActivity) getActivity()).displayProgressDialog(request, title);
    }

    /**
     * Display dialog.
     *
     * @param message the displayed message
     */
    public void displayDialog(final String message) {
        ((AbstractActivity) getActivity()).displayDialog(message);
    }

    public void dismissProgressDialog() {
        // No-op once detached. displayNetworkError, displayProgressDialog and displayDialog above
        // have no such check and need an attached AbstractActivity host.
        if(getActivity() != null) ((AbstractActivity) getActivity()).dismissProgressDialog();
    }


    /**
     * Display popup in activity.
     *
     * @param ft            the fragment
     */
    protected void displayPopup(Fragment ft) {
        // No-op once detached; otherwise the host must be an AbstractActivity.
        if(getActivity() != null) ((AbstractActivity) getActivity()).displayPopup(ft);
    }

    /**
     * Display popup in activity.
     *
     * @param ft            the fragment
     * @param tag            the tag associated to the fragment.
     * @param allowStateLoss Allow loss of state.
     */
    protected void displayPopup(Fragment ft, String tag, boolean allowStateLoss) {
        // No-op once detached; allowStateLoss is passed on unchanged to the host.
        if(getActivity() != null) ((AbstractActivity) getActivity()).displayPopup(ft, tag, allowStateLoss);
    }

    /**
     * Display popup in activity.
     *
     * @param ft           the fragment
     * @param keepAfterRotation           true if the fragment must be displayed after each rotation, false otherwise
     */
    protected void displayPopup(Fragment ft, boolean keepAfterRotation) {
        // No-op once detached; otherwise the host must be an AbstractActivity.
        if(getActivity() != null) ((AbstractActivity) getActivity()).displayPopup(ft, keepAfterRotation);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each subclass decides its universe, either fixed or taken from mUniverse.
     */
    public abstract Universe getUniverse();

    /**
     * Moves the region whose id equals lastSeenItem to the front, in place, and keeps the others
     * in order. For example, ids [3, 7, 9] with lastSeenItem 9 become [9, 3, 7]. An unknown id
     * leaves index at 0, so the list is unchanged. An empty list throws IndexOutOfBoundsException.
     * The list must support add and remove.
     */
    protected <T extends Region> void updateRegionsListWithLastSeen(List<T> regionsList, int lastSeenItem) {
        int index = 0;
        for (int i = 0; i < regionsList.size(); i++) {
            if (regionsList.get(i).getId() == lastSeenItem) {
                index = i;
                break;
            }
        }
        // Remove comes first so the element is not duplicated; re-adding at 0 shifts the earlier
        // items one place right.
        regionsList.add(0, regionsList.remove(index));
    }

    /**
     * Set the universe
     */
    protected void setUniverse(final Universe universe) {
        // getUniverse implementations that return mUniverse see only what was set here.
        mUniverse = universe;
    }

    /**
     * Listener for station selection.
     */
    public interface OnSelectedStationListener {
        /**
         * Method called when a user has selected a station, either "from" or "to".
         *
         * @param station the selected station.
         */
        public void onSelectedStation(EntryPoint station);

        /**
         * Method called when the user has selected the proximity station.
         *
         * @param station1 first selected station
         * @param station2 second selected station
         * @param isDeparture whether the selection is for the departure
         */
        public void onProximitySelectedStation(EntryPoint station1, EntryPoint station2, boolean isDeparture);

        /**
         * Method called when the user has selected a station for the given universe.
         *
         * @param station the selected station
         * @param universe the universe
         * @param isDepart whether the selection is for the departure
         */
        public void onSelectedStation(EntryPoint station, Universe universe, boolean isDepart);

        /**
         * End geolocation map mode
         *
         * @param position
         * @param universe
         * @param typeRequest
         */
        public void onTapGeolocMap(LatLng position, Universe universe, int typeRequest);
    }

    /**
     * Listener called when the fragment starts with a favorite.
     */
    public interface OnStartListener {
        /**
         * Called with the favorite of the fragment.
         *
         * @param favorite
         */
        public void onStart(Favorite favorite);
    }

    /**
     * Listener called when a view has been created.
     */
    public interface OnViewCreatedListener {
        /**
         * View created
         *
         * @param view
         * @param positionX
         * @param positionY
         */
        public void onViewCreated(final View view, final int positionX, final int positionY);
    }

    /**
     * Listener for picking a multimodal train and for changes to its filters; displayedWeekTag is
     * passed along with both.
     */
    public interface OnSelectedMultiModalTrainListener {

        /**
         * Called when a single train has been selected.
         *
         * @param train    The selected train.
         * @param universe The {@link com.renvibex.androidapp.util.Universe} associated with the train.
         */
        void onSelectedMultiModalTrain(MultiModalTrain train, Universe universe, String displayedWeekTag);

        /**
         * Called when the filters have been changed.
         *
         * @param responseKey         The response key.
         * @param attributesList      The list of attributes filters.
         * @param exclusionsList      The list of exclusions filters.
         * @param stationsList        The list of stations filters.
         * @param trainsList          The list of trains to exclude.
         * @param hasCityFilterChange Whether city filter has been changed.
         * @param univers             The {@link Universe} associated with the request.
         */
        void onChangeMultiModalTrainFilter(String responseKey, List<MultiModalFilterItem> attributesList,
                                           List<MultiModalFilterItem> exclusionsList, List<MultiModalFilterItem> stationsList, List<MultiModalTrain> trainsList,
                                           boolean hasCityFilterChange, Universe univers, String displayedWeekTag);
    }

    /**
     * Listener for the selection of two cities.
     */
    public interface OnSelectedCitiesListener {
        /**
         * Method called when a user has selected the two cities, either "from-to" or "to-from".
         *
         * @param stationFrom the station departure.
         * @param stationTo   the station arrival.
         */
        public void onSelectedCities(EntryPoint stationFrom, EntryPoint stationTo);
    }

    /**
     * Default does nothing; subclasses override it to react when edit mode is cancelled.
     */
    public void onEditModeCancelled() {
    }


    /**
     * Listener for multimodal filter updates.
     */
    public interface OnMultiModalFiltersSelectedListener {
        /**
         * Method called when filters has been updated.
         *
         * @param attributes Attributes list.
         * @param exclusions Exclusion list.
         * @param stations   Stations list.
         */
        public void onMultiModalFiltersSelected(List<MultiModalFilterItem> attributes, List<MultiModalFilterItem> exclusions,
                                                List<MultiModalFilterItem> stations);
    }

    /**
     * Resets the form of the fragment.
     */
    public void resetForm() {
    }

    /**
     * Returns the distance between two points
     * @param startLatitude start latitude
     * @param startLongitude start longitude
     * @param endLatitude end latitude
     * @param endLongitude end longitude
     * @return distance between two points
     */
    protected float calculDistanceBetweenTwoPoints(double startLatitude,double startLongitude,double endLatitude,double endLongitude)
    {
        // The provider names are only labels; they have no effect on the result.
        Location locationA = new Location("point A");

        locationA.setLatitude(startLatitude);
        locationA.setLongitude(startLongitude);

        Location locationB = new Location("point B");

        locationB.setLatitude(endLatitude);
        locationB.setLongitude(endLongitude);

        // Coordinates are in degrees and the result is in meters, as given by Location.distanceTo.
        return locationA.distanceTo(locationB);
    }

    /**
     * Default returns false; subclasses override it to handle the back press themselves.
     */
    public boolean handleOnBackPressed() {
        return false;
    }
}
