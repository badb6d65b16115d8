package com.renvibex.androidapp.fragments.trains;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.Constants;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.UniversifiedEfficientListAdapter;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.LastMinuteFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.view.PullToRefreshListView;
import com.renvibex.androidapp.viewholders.TrainStopsViewHolder;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.TrainsEnveloppe;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment used to display the datails of a train service
 */
public abstract class AbstractTrainPanelFragment extends PopupFragment implements AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener, Caller.OnCallerResultListener,
        View.OnClickListener, AbstractFragment.OnViewCreatedListener {

    private static final String TAG = "TrainPanelFragment";

    // Train

    /**
     * Train of the panel
     */
    protected TrainExtended mCurrentTrain;

    /**
     * Number of the train this panel is currently displaying
     */
    protected String mCurrentTrainNumber;

    /**
     * Date of the train this panel is currently displaying
     */
    protected String mCurrentTrainDate;

    protected String mConnectionName;

    protected String mConnectionUic;

    // UI elements

    /**
     * Disclaimer shown when the train is adapted
     */
    private View mAdaptedDisclaimerView;

    /**
     * Layout containing the practical services button
     */
    private FrameLayout mPracticalLayout;
    /** Layout containing the alerte button */
    private FrameLayout mAlertLayout;
    protected TextView mPracticalButton;
    private TextView mAlertButton;
    private TextView mFavoriteButton;
    private OnTrainPanelListener mOnTrainPanelListener;
    private Runnable mRefreshRunnable;
    /**
     * View that contains the detail of the stop list
     */
    protected PullToRefreshListView mUniversifiedStopsListView;
    /**
     * Button to buy a ticket for the route
     */
    private TextView mRouteBuyButton;
    /**
     * List that will hold the stops of the train
     */
    protected List<Stop> mUniversifiedStopsList = new ArrayList<Stop>();
    /**
     * List that will hold the stops of the trajects leading to the train
     */
    protected List<Step> mRouteStepList = new ArrayList<Step>();
    /**
     * Title trajet textview
     */
    private TextView mTitleTrajectTextView;
    /**
     * Copied to RootActivity in onCreate and read back there in onClick, which decides the
     * isFromPopup flag of the map callback.
     */
    protected boolean mRemoveLink;
    /**
     * Information view explaining the whole line did not stopped at all
     * stations
     */
    private TextView mStationsDisclaimer;

    /**
     * Textview that shows the train number
     */
    private TextView mTrainNumberTextView;

    /**
     * Map button on top of the list of stops
     */
    private ImageView mMapButton;

    protected ImageView mRouteMapButton;

    /**
     * TextView that shows the duration of the trajet
     */
    private TextView mTextViewDuration;

    /**
     * TextView that shows the times of the trajet
     */
    private TextView mTextViewTimes;

    /**
     * Disclamer to view the message of the train
     */
    private View mLastMinuteDisclamer;

    // Navigation elements

    /** List of the ArrayAdapter to use for the stops of the trajet */
    private EfficientListAdapter<Stop> mStopsListAdapter;

    /**
     * Created with the fragment, so it posts to the thread that built the fragment; the refresh
     * runnable therefore touches views on that thread.
     */
    private Handler mRefreshHandler = new Handler();

    // Requests

    /**
     * Request to have details of the train
     */
    private Request mTrainRequest;

    /**
     * Request to search for the connections passing by this stop
     */
    protected Request mConnectionRequest;

    // Popup elements

    /**
     * Header of the popup
     */
    private ViewGroup mHeader;

    /**
     * Is the fragment a popup, or the child of another fragment ?
     */
    protected boolean mIsPopup = false;

    /**
     * Becomes true only in setupViewWithUpdateTrain, when the alert time window below is met.
     */
    protected boolean mShowAlertButton;

    private EntryPoint mEntryPoint;

    /**
     * Station code for the train request, used only when no entry point was passed.
     */
    private String mUic;

    /**
     * Implement this to get notified of actions on a train panel and display
     * updates
     */
    public interface OnTrainPanelListener {

        /**
         * Called when an click on route map is done
         *
         * @param train
         *            The train for which the click was performed
         * @param isFromPopup
         *            Was the fragment displayed in a popup ?
         */
        public void onRouteMapClicked(TrainExtended train, boolean isFromPopup);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments hold either a full train or only a number and date; onRefresh uses the train
        // first and falls back to the number. getArguments() must not be null here.
        mCurrentTrain = getArguments().getParcelable("com.renvibex.androidapp.key_train");
        mCurrentTrainNumber = getArguments().getString("com.renvibex.androidapp.key_number");
        mCurrentTrainDate = getArguments().getString("com.renvibex.androidapp.key_train_date");
        mEntryPoint = getArguments().getParcelable("com.renvibex.androidapp.key_entry_point");
        mUic = getArguments().getString("com.renvibex.androidapp.key_uic");
        mRemoveLink = getArguments().getBoolean("com.renvibex.androidapp.key_remove_link");
        // Runs after onAttach, so getActivity() is set; the host must be a RootActivity or this
        // cast throws.
        removeLink();
        mRouteStepList.clear();
        // The steps list is optional. It is cleared first so that a recreated fragment does not
        // hold the same steps twice.
        if ((ArrayList<Step>) getArguments().<Step>getParcelableArrayList("com.renvibex.androidapp.key_steps") != null) {
            mRouteStepList.addAll(getArguments().getParcelableArrayList("com.renvibex.androidapp.key_steps"));
        }

        // Alert button hidden until the train has been checked
        mShowAlertButton = false;
    }

    private void removeLink() {
        RootActivity activity = (RootActivity) getActivity();
        activity.setRemoveLinks(mRemoveLink);
    }

    /**
     * Return the train currently displayed
     *
     * @return Train displayed
     */
    public TrainExtended getCurrentTrain() {
        return mCurrentTrain;
    }

    /**
     * Tag the action on the map
     */
    protected abstract void tagMapAction();

    /**
     * Tag the action on the lastminute
     */
    protected abstract void tagLastMinute();

    @Override
    public void onPause() {
        super.onPause();

        // The runnable is only built in setupView, so a pause before view setup has nothing to
        // cancel.
        if (mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }

        dismissProgressDialog();

        // Paired with the registration in onResume, so a paused panel receives no request results.
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before onRefresh below, so the result of the request started there reaches
        // onCallResult.
        Caller.getInstance().addOnCallerResultListener(this);

        // Load the train if needed and schedule the periodic refresh
        if (mCurrentTrain == null) {
            // A train passed in the arguments is shown as is; only a number and date trigger a
            // load on resume.
            onRefresh(false);
        }
        // One refresh is posted per resume and onPause removes it, so repeated resumes do not
        // stack refresh loops.
        mRefreshHandler.postDelayed(mRefreshRunnable, Constants.AUTO_REFRESH_INTERVAL);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with the activity name so a host that lacks the interface fails at attach
            // time, not at the first map click.
            mOnTrainPanelListener = (OnTrainPanelListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTrainPanelListener");
        }
    }

    /**
     * Setup the view according to the OS being used
     *
     * @param v
     *            Root view holding the panel IHM
     */
    protected void setupView(View v) {

        // Each run reschedules itself with the same delay, forming a loop that stops only when
        // onPause removes the callbacks. It passes true, so periodic refreshes show no progress
        // dialog.
        mRefreshRunnable = new Runnable() {

            @Override
            public void run() {
                onRefresh(true);
                mRefreshHandler.postDelayed(mRefreshRunnable, Constants.AUTO_REFRESH_INTERVAL);
            }
        };

        if (UIUtils.isTablet(getActivity())) {
            View statusBar = v.findViewById(R.id.include_pratical_favorite_status_bar);
            if (statusBar != null) {
                statusBar.setVisibility(View.GONE);
            }
        }

        mTitleTrajectTextView = (TextView) v.findViewById(R.id.textViewTitleTrajet);
        mTextViewDuration = (TextView) v.findViewById(R.id.textViewDuration);
        mTextViewTimes = (TextView) v.findViewById(R.id.textViewTimes);
        mUniversifiedStopsListView = (PullToRefreshListView) v.findViewById(R.id.stopsListView);
        mTrainNumberTextView = (TextView) v.findViewById(R.id.textViewTrainNumber);
        mAdaptedDisclaimerView = v.findViewById(R.id.textViewDisturbance);
        mHeader = (ViewGroup) v.findViewById(R.id.trainPanelHeader);
        mMapButton = (ImageView) v.findViewById(R.id.imageView_map);
        mStationsDisclaimer = (TextView) v.findViewById(R.id.textViewDeserveStations);
        // Same view id as mMapButton, so the visibility set on mMapButton also applies to the
        // button handled in onClick.
        mRouteMapButton = (ImageView) v.findViewById(R.id.imageView_map);
        mLastMinuteDisclamer = v.findViewById(R.id.lastMinuteLayout);

        if (v != null) {
            View date = v.findViewById(R.id.textViewDate);
            if (date != null) {
                date.setVisibility(View.GONE);
            }
        }

        // Set the Take your ticket button
        mRouteBuyButton = (TextView) v.findViewById(R.id.textViewRouteBuy);
        if (mRouteBuyButton != null) {
            mRouteBuyButton.setVisibility(View.GONE);
        }

        setupColor();


        // Here the buttons live in the activity layout, outside this fragment's view. onClick
        // compares view ids, so clicks on those views still route here.
        if (UIUtils.isTablet(getActivity()) && !mIsPopup) {
            // Buttons are in the activity layout
            mPracticalLayout = (FrameLayout) getActivity().findViewById(R.id.practicalButtonLayout);
            mAlertLayout = (FrameLayout) getActivity().findViewById(R.id.alertButtonLayout);
            mAlertLayout.setVisibility(View.GONE);
            mPracticalButton = (TextView) getActivity().findViewById(R.id.practicalButton);
            mPracticalButton.setOnClickListener(this);
            mAlertButton = (TextView) getActivity().findViewById(R.id.alertButton);
            mAlertButton.setOnClickListener(this);
            mFavoriteButton = (TextView) getActivity().findViewById(R.id.favoriteButton);
            mFavoriteButton.setOnClickListener(this);
        } else {// Buttons are in the panel layout
            mPracticalLayout = (FrameLayout) v.findViewById(R.id.practicalButtonLayout);
            mAlertLayout = (FrameLayout) v.findViewById(R.id.alertButtonLayout);
            mAlertButton = (TextView) v.findViewById(R.id.alertButton);
            mAlertButton.setOnClickListener(this);

            mPracticalButton = (TextView) v.findViewById(R.id.practicalButton);
            mPracticalButton.setOnClickListener(this);
            mFavoriteButton = (TextView) v.findViewById(R.id.favoriteButton);
            mFavoriteButton.setOnClickListener(this);
        }

        // With no train yet, only the favorite icon is set. The rest is filled when the train
        // request returns and onCallResult calls setupViewWithUpdateTrain.
        if (mCurrentTrain != null) {
            setupViewWithUpdateTrain();
        } else {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
        }

        mRouteMapButton.setOnClickListener(this);
        mLastMinuteDisclamer.setOnClickListener(this);
    }

    /**
     * Prepare the view after a call update on Train Information
     */
    protected void setupViewWithUpdateTrain() {

        // Setup the title of the panel
        if (mCurrentTrain.isAdapted()) {
            mAdaptedDisclaimerView.setVisibility(View.VISIBLE);
        } else {
            mAdaptedDisclaimerView.setVisibility(View.GONE);
        }

        mTitleTrajectTextView.setText(String.format(getString(R.string.titleTrajet), mCurrentTrain.getOrigin(), mCurrentTrain.getDestination()));
        mTitleTrajectTextView.setSelected(true);

        mTrainNumberTextView.setText(String.format(getString(R.string.trainNumberTrajet), mCurrentTrain.getMode(), mCurrentTrain.getNumber()));

        mTextViewTimes.setText(String.format(getString(R.string.titleTrajet), mCurrentTrain.getStringifiedDepartureDate(), mCurrentTrain.getStringifiedArrivalDate()));
        mTextViewDuration.setText(TrainExtended.getTrajectDuration(getString(R.string.general_time_display_long), mCurrentTrain));
        // Rebuilt from the train on every call. Null stops are skipped so that the adapter never
        // receives a null item.
        mUniversifiedStopsList.clear();
        for (Stop item : mCurrentTrain.getStops()) {
            if (item != null) {
                mUniversifiedStopsList.add(item);
            }
        }
        // The map button shows as soon as one stop has both coordinates non-zero. A stop with
        // either coordinate exactly 0 counts as having no position. An empty list leaves the
        // visibility unchanged.
        for (int i = 0; i < mUniversifiedStopsList.size(); i++) {
            if (mUniversifiedStopsList.get(i).getLatitude() != 0 && mUniversifiedStopsList.get(i).getLongitude() != 0) {
                mMapButton.setVisibility(View.VISIBLE);
                break;
            } else {
                mMapButton.setVisibility(View.INVISIBLE);
            }
        }

        mUniversifiedStopsListView.setDivider(null);
        mUniversifiedStopsListView.setOnItemClickListener(this);
        if (mUniversifiedStopsList != null && mUniversifiedStopsList.size() > 0) {
            // Marks the final stop on the Stop object itself, for the view holder.
            mUniversifiedStopsList.get(mUniversifiedStopsList.size() - 1).setIsLast(true);
        }
        // A new adapter is built on each call around the same list field. Later in-place changes
        // to that list need notifyDataSetChanged to show.
        mStopsListAdapter = new UniversifiedEfficientListAdapter<Stop>(getActivity(), R.layout.item_stop_train_panel, TrainStopsViewHolder.class, mUniversifiedStopsList,
                getUniverse());
        mUniversifiedStopsListView.setAdapter(mStopsListAdapter);
        mUniversifiedStopsListView.setOnRefreshListener(this);

        // This layout is only ever hidden here and never shown again, even if a later refresh
        // brings services.
        if (mCurrentTrain.getOnBoardServicesList() == null || mCurrentTrain.getOnBoardServicesList().size() == 0) {
            // Hide practical services button
            mPracticalLayout.setVisibility(View.GONE);
        }

        // Set favorites button and menu according to database status
        if (FavoritesManager.getInstance().isFavoriteInDb(new FavoriteTrain(mCurrentTrain.getNumber(), null))) {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_rouge, 0);
        } else {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
        }

        if (mCurrentTrain.isAdapted()) {
            mAdaptedDisclaimerView.setVisibility(View.VISIBLE);
        } else {
            mAdaptedDisclaimerView.setVisibility(View.GONE);
        }

        // Only shown here; onCallResult is where it is hidden again.
        if (mCurrentTrain.getMessage() != null && mCurrentTrain.getMessage().size() > 0) {
            mLastMinuteDisclamer.setVisibility(View.VISIBLE);
        }

        // The alert needs at least 30 minutes before the stop before the last one. Example: now
        // 10:00, that stop departs 10:45, so 10:30 is before 10:45 and the button shows; at 10:20
        // it stays hidden. If that stop has no dates, the time stays at now and the button stays
        // hidden.
        if (mCurrentTrain.isNotificationEligible()) {
            Calendar halfAnHourFromNow = Calendar.getInstance();

            // Add half an hour to the current date
            halfAnHourFromNow.add(Calendar.MINUTE, 30);

            Calendar lastStopDepartureTime = Calendar.getInstance();
            // Get the stop before the last one
            Stop beforeLastStop = mCurrentTrain.getStops().get(mCurrentTrain.getStops().size() - 2);
            if (beforeLastStop.getDepartureDate() != null) {
                lastStopDepartureTime.setTime(beforeLastStop.getDepartureDate());
            } else if (beforeLastStop.getArrivalDate() != null) {
                lastStopDepartureTime.setTime(beforeLastStop.getArrivalDate());
            }

            // Verify that there is at least half an hour before the
            // departure from that stop
            if (halfAnHourFromNow.before(lastStopDepartureTime)) {
                mShowAlertButton = true;
                mAlertLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Prepare the popup elements according to the universe
     */
    protected void setupColor() {
        // A tablet popup uses the universe's popup top for its header; every other case uses the
        // plain main colour.
        int mainColor = getUniverse().getMainColorBackgound();
        if (mIsPopup && UIUtils.isTablet(getActivity())) {
            mHeader.setBackgroundResource(getUniverse().getPopupTop());
        } else {
            mHeader.setBackgroundResource(mainColor);
        }
        mMapButton.setBackgroundResource(mainColor);
        mStationsDisclaimer.setTextColor(getResources().getColor(getUniverse().getMainColor()));
        mStationsDisclaimer.setCompoundDrawablesWithIntrinsicBounds(getUniverse().getArrowUp(), 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (mCurrentTrain == null) {
            return;
        }

    // Map button
        if (v.getId() == mRouteMapButton.getId()) {
            tagMapAction();
            // isFromPopup comes from the activity's remove-links flag set in onCreate, not from
            // mIsPopup.
            if (((RootActivity) getActivity()).needsToRemoveLinks()) {
                mOnTrainPanelListener.onRouteMapClicked(mCurrentTrain, true);
            } else {
                mOnTrainPanelListener.onRouteMapClicked(mCurrentTrain, false);
            }
        } else if (v.getId() == mFavoriteButton.getId()) { // Favorites button
            // Create a favorite
            Favorite fav = new FavoriteTrain(mCurrentTrain.getNumber(), String.format(getResources().getString(R.string.favorite_train_name), mCurrentTrain.getNumber()));

            // Handle click
            boolean hasBeenAdded = FavoritesManager.getInstance().handleFavoriteButtonClick((RootActivity) getActivity(), (TextView) v, fav);

            // Log with GA
            if (hasBeenAdded) {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.train_action_category), getString(R.string.train_add_to_favorites), mCurrentTrain.getNumber(), 0);
            } else {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.train_action_category), getString(R.string.train_remove_favorite), mCurrentTrain.getNumber(), 0);
            }

        } else if (v.getId() == mPracticalButton.getId()) { // On-board
            // services

            PopupFragment fragment = new OnBoardServicesFragment();

            if (UIUtils.isTablet(getActivity())) {
                // Set the position where it will be displayed
                fragment.setTargetX(UIUtils.findRawX(v) + v.getWidth() / 2);
                fragment.setTargetY(UIUtils.findRawY(v));

                fragment.setOnViewCreatedListener(this);
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
            bundle.putString("com.renvibex.androidapp.key_number", mCurrentTrain.getNumber());
            // These casts need the train's lists to be ArrayList instances.
            bundle.putParcelableArrayList("com.renvibex.androidapp.key_reservations", (ArrayList) mCurrentTrain.getReservationsList());
            bundle.putParcelableArrayList("com.renvibex.androidapp.key_board_services", (ArrayList) mCurrentTrain.getOnBoardServicesList());
            fragment.setArguments(bundle);

            displayPopup(fragment, false);
        } else if (v.getId() == mAlertButton.getId()) {
            // Shows AddAlertFragment
            ((RootActivity) getActivity()).showAddAlertFragment();
        } else if (v.getId() == mLastMinuteDisclamer.getId()) {
            tagLastMinute();
            Bundle bundle = new Bundle();
            PopupFragment fragment = new LastMinuteFragment();
            ((LastMinuteFragment) fragment).setIsFromTrain(true);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_message_list", (ArrayList) mCurrentTrain.getMessage());
            fragment.setArguments(bundle);
            if (UIUtils.isTablet(getActivity())) {
                // Anchored at the disclaimer's left edge and its vertical centre, unlike the
                // services popup.
                fragment.setTargetX(UIUtils.findRawX(v));
                fragment.setTargetY(UIUtils.findRawY(v) + v.getHeight() / 2);
                fragment.setOnViewCreatedListener(this);
            }

            displayPopup(fragment, false);

        }
    }

    /**
     * Display the connections popup from the specified station
     *
     * @param station
     *            Station to compute the connections from
     */
    protected abstract void displayConnectionsPopup(final Station station);



    /**
     * Display the connections fragment from the specified station
     *
     * @param station
     *            Station to compute the connections from
     */
    protected abstract void displayConnectionsFragment(final Station station);

    @Override
    public boolean onCallResult(Request request, Object result) {

        // Tells Caller whether this listener handled the result.
        boolean result_ = false;

        // Train request result
        if (request.equals(mTrainRequest)) {

            // Hide progress dialog
            dismissProgressDialog();

            // Empty result handling
            if (((TrainsEnveloppe) result).getTrains() == null || ((TrainsEnveloppe) result).getTrains().size() <= 0) {
                Toast.makeText(getRootActivity(), getString(R.string.noResultTrainError), Toast.LENGTH_LONG).show();
                getRootActivity().onBackPressed();

            } else {

                List<TrainExtended> trains = ((TrainsEnveloppe) result).getTrains();
                if (trains == null || trains.size() == 0) {
                    // Handle as an error
                    onCallError(request, null);
                    result_ = true;
                } else {

                    // Update the train
                    TrainExtended train = trains.get(0);

                    // Update the global variable
                    mCurrentTrain = train;

                    // Update UI Data
                    setupColor();
                    // Rebuilds the stops list and the adapter; the block below then refills that
                    // same list from the raw stops.
                    setupViewWithUpdateTrain();

                    // Content block
                    if ((train.getStops() != null && train.getStops().size() > 0)) {
                        mUniversifiedStopsList.clear();
                        for (Stop item : train.getStops()) {
                            if (item != null) {
                                mUniversifiedStopsList.add(item);
                            }
                        }

                        if (train.getMessage() != null && train.getMessage().size() > 0) {
                            mLastMinuteDisclamer.setVisibility(View.VISIBLE);
                        } else {
                            mLastMinuteDisclamer.setVisibility(View.GONE);
                        }

                        if (mUniversifiedStopsList != null && mUniversifiedStopsList.size() > 0) {
                            mUniversifiedStopsList.get(mUniversifiedStopsList.size() - 1).setIsLast(true);
                        }
                    }

                    // Ends the pull-to-refresh indicator. The list was changed in place, so the
                    // adapter must be notified.
                    mUniversifiedStopsListView.onRefreshComplete();
                    mStopsListAdapter.notifyDataSetChanged();
                    result_ = true;
                }

            }

        } else if (request.equals(mConnectionRequest)) {
            // A null station is reported as handled but opens nothing.
            if (result != null) {
                dismissProgressDialog();
                // Switch between popup or not
                if (UIUtils.isTablet(getActivity())) {
                    displayConnectionsPopup((Station) result);
                } else {
                    // Start the connections fragment
                    displayConnectionsFragment((Station) result);
                }
            }
            result_ = true;
        }

        return result_;
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        // Call the Train WS to refresh the content
        // Try to call train by code
        if (mCurrentTrain != null) {
            String message = String.format(getString(R.string.trainNumberTrajet), mCurrentTrain.getMode(), mCurrentTrain.getNumber());
            // Call by code
            mTrainRequest = Caller.getInstance().callTrainWS(mCurrentTrain.getNumber(), mEntryPoint == null ? mUic : mEntryPoint.getUic(), mCurrentTrain.getCode(), mCurrentTrain.getDate(),
                    mFavoriteRegionId);

            // Pull-to-refresh and the periodic refresh run quietly; only the load from onResume
            // shows a progress dialog.
            if (!fromPullToRefresh) {
                displayProgressDialog(mTrainRequest, message);
            }
            // Try to call train by number
        } else if (mCurrentTrainNumber != null) {
            // The mode is unknown before the response arrives, so a fixed "Train" label fills that
            // slot.
            String message = String.format(getString(R.string.trainNumberTrajet), "Train", mCurrentTrainNumber);
            mTrainRequest = Caller.getInstance().callTrainWS(mCurrentTrainNumber, mCurrentTrainDate, mFavoriteRegionId);
            if (!fromPullToRefresh) {
                displayProgressDialog(mTrainRequest, message);
            }
        }

    }

    @Override
    public boolean onCallError(Request request, RequestError e) {

        // Errors are only handled for the train request
        if (request.equals(mTrainRequest)) {
            dismissProgressDialog();
            mUniversifiedStopsListView.onRefreshComplete();
            displayNetworkError(request, e);
            return true;
        }
        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

}
