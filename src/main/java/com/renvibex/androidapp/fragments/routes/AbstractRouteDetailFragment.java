/*
 * Shows the detail of one route passed in the fragment arguments, as a base for concrete route
 * panels. onCreate reads the route and its parameter map, and takes the departure stop from the
 * first step and the arrival stop from the last. setupView binds the views and colors them by
 * universe. It builds the title from URL-encoded names and fills the times, duration, date and
 * step list, and it decides whether the step adapter shows an alert button. setupView also creates
 * the auto-refresh runnable, which onResume schedules and onPause removes.
 */
package com.renvibex.androidapp.fragments.routes;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.renvibex.androidapp.Constants;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.adapters.TFTRouteStepsAdapter;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.view.PullToRefreshListView;
import com.renvibex.androidapp.viewholders.RouteStepsViewHolder;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.StepType;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.VadRoute;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract fragment that display route
 */

public abstract class AbstractRouteDetailFragment extends PopupFragment implements PullToRefreshListView.OnRefreshListener, View.OnClickListener, AbstractFragment.OnViewCreatedListener {

    private static final String TAG = "TrainPanelFragment";
    protected Request mConnectionRequest;
    //Current route that is displayed
    protected Route mCurrentRoute;
    //Currently displayed step list
    protected List<Step> mStepList = new ArrayList<>();
    /**
     * List of route steps; setupView disables its pull-to-refresh, so refreshes come from the
     * periodic runnable.
     */
    protected PullToRefreshListView mUniversifiedStopsListView;
    protected Stop mDeparture;
    protected Stop mArrival;
    protected String mConnectionName;
    protected String mConnectionUic;
    protected ImageView mRouteMapButton;
    //The runnable allowing us to refresh the panel
    private Runnable mRefreshRunnable;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the fragment, and the refresh runnable runs on that thread.
     */
    private Handler mRefreshHandler = new Handler();
    private TextView mFavoriteButton;
    private TextView mTextViewDate;
    private TextView mTextViewTimes;
    private TextView mTextViewDuration;
    private TextView mTitleTrajectTextView;
    private TextView mTrainNumberTextView;
    private View mAdaptedDisclaimerView;
    private ViewGroup mHeader;
    private ImageView mMapButton;
    /**
     * Holds the URL-encoded "departure", "arrival", "departureStreet" and "arrivalStreet" strings
     * that setupView decodes into the title.
     */
    private HashMap<String, Object> mParams;
    private TextView mPracticalButton;
    /**
     * Set to false and recomputed on each setupView call, then handed to the step adapter.
     */
    protected boolean mIsPopup = false;
    protected boolean mShowAlertButton = false;
    private TextView mStationsDisclaimer;
    private TextView mTextViewDeserveStations;


    /******
     * Create the fragment
     *******/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The route must have at least one step, or the get(0) below throws.
        mCurrentRoute = getArguments().getParcelable("com.renvibex.androidapp.route_key");
        mParams = (HashMap<String, Object>) getArguments().getSerializable("com.renvibex.androidapp.route_key_params");
        // With three steps, departure is step 0's departure stop and arrival is step 2's arrival
        // stop.
        mDeparture = mCurrentRoute.getSteps().get(0).getDepatureStop();
        mArrival = mCurrentRoute.getSteps().get(mCurrentRoute.getSteps().size() - 1).getArrivalStop();
    }

    public Route getCurrentRoute() {
        return mCurrentRoute;
    }

    /**
     * Returns the route's VAD stamped with the departure and arrival UICs and the departure date;
     * it is re-stamped on every call, and null is returned unchanged when the route has no VAD.
     */
    public VadRoute getCurrentVad() {
        VadRoute currentRoute = mCurrentRoute.getVad();
        if (currentRoute != null) {
            currentRoute.setArrivalUic(mArrival.getUic());
            currentRoute.setDeparturUic(mDeparture.getUic());
            currentRoute.setDate(mDeparture.getDate());
        }

        return currentRoute;
    }

    /**
     * Cancel the refresh if the fragment is not visible anymore
     */
    @Override
    public void onPause() {
        // The runnable reposts itself, so without this removal the refresh loop would keep running
        // after the user leaves.
        super.onPause();

        //Stop refreshing when user is not on the page anymore
        if (mRefreshRunnable != null) mRefreshHandler.removeCallbacks(mRefreshRunnable);

        dismissProgressDialog();
    }

    /**
     * Schedule the refresh when the fragment is visible
     */
    @Override
    public void onResume() {
        super.onResume();

        // Posts the runnable created in setupView, so setupView must have run first; each resume
        // starts one chain, which the next onPause cancels.
        mRefreshHandler.postDelayed(mRefreshRunnable, Constants.AUTO_REFRESH_INTERVAL);
    }

    /**
     * Setup all UI components in the Fragment
     */
    protected void setupView(View v) {
        //The runnable to refresh the screen
        mRefreshRunnable = new Runnable() {

            // Refreshes, then reposts itself, so onRefresh(true) repeats every
            // AUTO_REFRESH_INTERVAL until the callbacks are removed.
            @Override
            public void run() {
                onRefresh(true);
                // reschedule the refresh
                mRefreshHandler.postDelayed(mRefreshRunnable, Constants.AUTO_REFRESH_INTERVAL);
            }
        };

        // On tablets the practical and favorite buttons live in the activity's layout, so the
        // fragment's own status bar copy is hidden when present.
        if (UIUtils.isTablet(getActivity())) {
            //If the view is not the global one : remove the status_bar
            View statusBar = v.findViewById(R.id.include_pratical_favorite_status_bar);
            if (statusBar != null) {
                statusBar.setVisibility(View.GONE);
            }
        }

        mTitleTrajectTextView = (TextView) v
                .findViewById(R.id.textViewTitleTrajet);
        mTextViewDuration = (TextView) v.findViewById(R.id.textViewDuration);
        mTextViewTimes = (TextView) v
                .findViewById(R.id.textViewTimes);

        mUniversifiedStopsListView = (PullToRefreshListView) v
                .findViewById(R.id.stopsListView);
        if(mUniversifiedStopsListView != null) {
            mUniversifiedStopsListView.setPullToRefreshEnabled(false);
        }

        mTrainNumberTextView = (TextView) v
                .findViewById(R.id.textViewTrainNumber);
        mAdaptedDisclaimerView = v
                .findViewById(R.id.textViewDisturbance);

        mHeader = (ViewGroup) v.findViewById(R.id.trainPanelHeader);
        mMapButton = (ImageView) v.findViewById(R.id.imageView_map);
        mStationsDisclaimer = (TextView) v.findViewById(R.id.textViewDeserveStations);
        mRouteMapButton = (ImageView) v.findViewById(R.id.imageView_map);
        mTextViewDeserveStations = (TextView) v.findViewById(R.id.textViewDeserveStations);
        mTextViewDate = (TextView) v.findViewById(R.id.textViewDate);

        //Show or hide adapted information
        if (mCurrentRoute.isAdapted()) {
            mAdaptedDisclaimerView.setVisibility(View.VISIBLE);
        } else {
            mAdaptedDisclaimerView.setVisibility(View.GONE);
        }

        if (mCurrentRoute.isJetlagRoute()) {
            //Display a dialog to warn user about the jet lag on this route
            getRootActivity().displayDialog(getString(R.string.routes_jet_lag));
        }

        //Set the colors depending on the universe
        setupColor();

        // steps header text, color and arrow
        mTextViewDeserveStations.setText(getString(R.string.routes_steps));
        // The text color is resolved through getResources(), so getMainColor returns a color
        // resource id.
        mTextViewDeserveStations.setTextColor(getResources().getColor(getUniverse().getMainColor()));
        mTextViewDeserveStations.setCompoundDrawablesWithIntrinsicBounds(getUniverse().getArrowUp(), 0, 0, 0);

        // Departure is decoded and passed to firstLetterToUppercase; a non-empty street is decoded
        // and prefixed, for example "rue+x" and "paris" give "rue x, " followed by the processed
        // name.
        String decodedDeparture = (String) mParams.get("departure");
        String decodedDepartureStreet = (String) mParams.get("departureStreet");
        if (decodedDeparture != null) {
            decodedDeparture = RouteUtils.firstLetterToUppercase(URLDecoder.decode(decodedDeparture));
        }
        if (decodedDepartureStreet != null && !decodedDepartureStreet.equals("")) {
            decodedDeparture = URLDecoder.decode(decodedDepartureStreet) + ", " + RouteUtils.firstLetterToUppercase(decodedDeparture);
        }

        String decodedArrival = (String) mParams.get("arrival");
        String decodedArrivalStreet = (String) mParams.get("arrivalStreet");

        // Arrival uses the same scheme, but the street is decoded into its own variable before it
        // is joined as "street, name".
        if (decodedArrival != null) {
            decodedArrival = URLDecoder.decode(decodedArrival);
            decodedArrival = RouteUtils.firstLetterToUppercase(decodedArrival);
        }

        if (decodedArrivalStreet != null && !decodedArrivalStreet.equals("")) {
            decodedArrivalStreet = URLDecoder.decode(decodedArrivalStreet);

            decodedArrival = decodedArrivalStreet + ", " + RouteUtils.firstLetterToUppercase(decodedArrival);
        }

        // The titleTrajet format takes two arguments and is reused below for the departure and
        // arrival times.
        mTitleTrajectTextView.setText(String.format(getString(R.string.titleTrajet), decodedDeparture, decodedArrival));
        BkLog.d(TAG, "debug " + decodedDeparture + ">" + decodedArrival);


        // A selected TextView can run a marquee, which lets a long title scroll.
        mTitleTrajectTextView.setSelected(true);

        // The train number is not displayed.
        mTrainNumberTextView.setVisibility(View.GONE);

        mTextViewTimes.setText(String.format(getString(R.string.titleTrajet),
                mCurrentRoute.getStringifiedDepartureDate(), mCurrentRoute.getStringifiedArrivalDate()));

        mTextViewDuration.setText(RouteUtils.computeStepTrajectDuration(getString(R.string.general_time_display_long),
                mCurrentRoute.getDepartureDate(),
                mCurrentRoute.getArrivalDate()));

        mTextViewDate.setText(mCurrentRoute.getFullDate().toUpperCase());
        // Clearing first keeps a repeated setupView call from duplicating the steps.
        mStepList.clear();

        // The list holds the same Step objects as the route, so the last-step flag is also set on
        // the route's own step.
        mStepList.addAll(mCurrentRoute.getSteps());
        // Flag the last step so that it is correctly displayed.
        mStepList.get(mStepList.size() - 1).setIsLast(true);

        // The alert button needs the first departure strictly later than now plus 30 minutes and a
        // notification-eligible TRANSPORT step. At 10:00 a 10:45 departure passes the time check
        // and a 10:20 one does not; the loop stops at the first matching step.
        mShowAlertButton = false;
        if (mStepList != null) {
            //compute currentTimePlus30mn;
            Calendar currentTimeplus30mn = Calendar.getInstance();
            currentTimeplus30mn.add(Calendar.MINUTE, 30);

            Calendar calendarInstance = Calendar.getInstance();
            calendarInstance.setTime(mStepList.get(0).getDepatureStop().getDate());
            if (calendarInstance.after(currentTimeplus30mn)) {
                for (Step step : mStepList) {
                    //if step type = transport, eligibleNotification = true ==> display alert button
                    if (step.isNotificationEligible() && step.getStepType().equals(StepType.TRANSPORT.name())) {
                        mShowAlertButton = true;
                        break;
                    }
                }
            }
        }

        mUniversifiedStopsListView.setAdapter(new TFTRouteStepsAdapter(getActivity(),
                R.layout.item_step_route_panel, RouteStepsViewHolder.class, mStepList, mShowAlertButton));
        mUniversifiedStopsListView.setDivider(null);
        mUniversifiedStopsListView.setOnRefreshListener(this);

        // On tablets the buttons are looked up in the activity's view hierarchy, not in v, because
        // the status bar inside v is hidden.
        if (UIUtils.isTablet(getActivity())) {
            //If the view is global
            mPracticalButton = (TextView) getActivity().findViewById(R.id.practicalButton);
            mPracticalButton.setOnClickListener(this);
            mFavoriteButton = (TextView) getActivity().findViewById(R.id.favoriteButton);
            mFavoriteButton.setOnClickListener(this);
        } else {
            mPracticalButton = (TextView) v
                    .findViewById(R.id.practicalButton);
            mPracticalButton.setOnClickListener(this);
            mFavoriteButton = (TextView) v.findViewById(R.id.favoriteButton);
            mFavoriteButton.setOnClickListener(this);
        }

        // Clicks on the practical, favorite and map buttons all go to this fragment's onClick,
        // which concrete subclasses provide.
        mRouteMapButton.setOnClickListener(this);
    }

    /**
     * Set the colors of the header, the map button and the stations disclaimer
     */
    private void setupColor() {
        // Tablets use the universe's popup-top drawable and phones its main-color background.
        if (UIUtils.isTablet(getActivity())) {
            mHeader.setBackgroundResource(getUniverse().getPopupTop());
        } else {
            mHeader.setBackgroundResource(getUniverse().getMainColorBackgound());
        }

        mMapButton.setBackgroundColor(getUniverse().getMainColor());

        mStationsDisclaimer.setTextColor(getUniverse().getMainColor());

        mRouteMapButton.setBackgroundColor(getResources().getColor(getUniverse().getMainColor()));

        mStationsDisclaimer.setCompoundDrawablesWithIntrinsicBounds(getUniverse().getArrowUp(), 0, 0, 0);
    }

    /**
     * Build the list of universified stops, before clean
     *
     * @return A list of universified stop
     */
    protected List<Stop> getUniversifiedStopsList() {
        // Each step adds its departure and then its arrival stop, so steps A→B and B→C give A, B,
        // B, C; shared stops are not merged here.
        List<Stop> UniversifiedStops = new ArrayList<>();

        for (Step step : mStepList) {
            UniversifiedStops.add(step.getDepatureStop());
            UniversifiedStops.add(step.getArrivalStop());
        }

        return UniversifiedStops;
    }

    /**
     * Build a list of unique universified stops from the steps
     *
     * @return A clean list of stop
     */
    protected List<Stop> getUniqueUniversifiedStopsList() {
        // Unlike getUniversifiedStopsList, the merging of repeated stops is left to RouteUtils,
        // working on the current step list.
        return RouteUtils.getUniqueStopsListFromSteps(mStepList);
    }
}
