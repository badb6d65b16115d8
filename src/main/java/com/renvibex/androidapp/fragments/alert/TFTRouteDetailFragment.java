/*
 * Lets the user pick transport steps of a route, adjust a watch time window for each step and
 * choose days, then sends one subscription per checked step through the shared Caller and handles
 * its reply. onCreateView keeps only TRANSPORT steps and builds index-aligned state from them: the
 * step list, a '0'/'1' string of checked steps and a list of time ranges, plus an eight-character
 * day mask. The row adapter shares the step and range lists, and the row view holders report
 * checkbox and time picker events back through the listener interfaces. onClick reads that shared
 * state to build the subscriptions. The fragment registers with Caller in onCreateView,
 * unregisters in onDestroyView, and matches replies to the request it stored when saving.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.TFTRouteDetailsAdapter;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.model.StepSurveillanceTimeRange;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.CheckableLinearLayout;
import com.renvibex.androidapp.view.CheckableRelativeLayout;
import com.renvibex.androidapp.viewholders.TFTRouteStepsViewHolder;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.StepType;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.TFTSubscription;
import com.renvibex.androidlib.model.TFTSubscriptionCreated;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the listener interfaces so that list rows, the time picker dialog, footer views and
 * the Caller singleton all call back into this one object, which owns the selection state.
 */
public class TFTRouteDetailFragment extends PopupFragment
        implements View.OnClickListener, AbstractFragment.OnViewCreatedListener, TFTRouteStepsViewHolder.OnTrainDetailViewHolderListener, TFTTimePickerDialogFragment.OnTimeSetListener, Caller.OnCallerResultListener {

    private static final String TAG = "TFTRouteDetailFragment";

    /**
     * True on tablets; it selects the tablet layout in onCreateView.
     */
    private boolean mIsPopup = false;

    private ListView mRouteListView;

    private View mRootView;

    /**
     * Serializable map read from the fragment arguments; only its "departure" and "arrival"
     * entries are read.
     */
    private HashMap<String, Object> mParams;

    private Route mCurrentRoute;

    private View mFooterView;

    private View mHeaderView;

    private RelativeLayout mDaysListLayout;

    private RelativeLayout mWeeklyMonitoringLayout;

    private CheckableLinearLayout mEnableOneDayLayout;

    private CheckableLinearLayout mEnableReturnWayLayout;

    private TFTRouteDetailsAdapter mAdapter;

    private ImageView mWeeklyMonitoringArrow;

    private TextView mWeeklyMonitoringTV;

    /**
     * Transport steps only, in route order; its indexes are the positions used by mStepsChecked,
     * mStepSurveillanceTimeRangeList and the row callbacks.
     */
    private List<Step> mStepList = new ArrayList<Step>();

    private CheckableRelativeLayout mMondayLayout;
    private CheckableRelativeLayout mTuesdayLayout;
    private CheckableRelativeLayout mWednesdayLayout;
    private CheckableRelativeLayout mThursdayLayout;
    private CheckableRelativeLayout mFridayLayout;
    private CheckableRelativeLayout mSaturdayLayout;
    private CheckableRelativeLayout mSundayLayout;
    private CheckableRelativeLayout mHolydayLayout;

    private Button mSaveButton;

    private TextView mTitleTextView;

    /**
     * One watch window per entry of mStepList, at the same index; the adapter holds this same
     * list, and onTimeSet edits its Date objects in place.
     */
    private List<StepSurveillanceTimeRange> mStepSurveillanceTimeRangeList;

    /**
     * One character per step, '1' when that step's row is checked; it is read by index on save.
     */
    private StringBuffer mStepsChecked;

    /**
     * Eight flags: Monday to Sunday at indexes 0 to 6 and the holiday toggle at 7. Its string is
     * sent as the validity pattern of each subscription.
     */
    private StringBuffer mDaysChecked;

    /**
     * When true, onCreateView hides the root view and keeps it in mRootView until displayWayTo
     * shows it again.
     */
    private boolean needHideSelf;

    /**
     * Blocks saving while any step's window breaks the 30 minute to 3 hour rule; it is recomputed
     * from mInvalidTimePositions after each time edit.
     */
    private boolean invalidTime = false;

    /**
     * Step positions whose last time edit left an invalid window.
     */
    private Set<Integer> mInvalidTimePositions = new HashSet<Integer>();

    /**
     * Built on save and cleared after a successful reply; mTrainsNumbers holds the departure
     * number for the subscription at the same index.
     */
    private List<TFTSubscription> mSubscriptionsToCreate;
    private List<String> mTrainsNumbers;

    /**
     * The pending create request; results and errors are handled only when their request equals
     * it.
     */
    private Request mCreateTFTRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mIsPopup = UIUtils.isTablet(getActivity());

        // Registered here and removed in onDestroyView, so replies that arrive while the view
        // exists reach onCallResult and onCallError.
        Caller.getInstance().addOnCallerResultListener(this);

        ((RootActivity) getActivity()).displayStatusBar();

        //inflate view
        View v;
        if (mIsPopup) {
            v = inflater.inflate(R.layout.fragment_tft_train_detail_tablet, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_tft_train_detail, container, false);
        }

        //init listview
        mRouteListView = (ListView) v.findViewById(R.id.listViewRoutes);
        mParams = (HashMap<String, Object>) getArguments().getSerializable("com.renvibex.androidapp.route_key_params");

        mSaveButton = (Button) v.findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(this);

        //init route
        mCurrentRoute = (Route) getArguments().getParcelable("com.renvibex.androidapp.route_key");
        //init step list
        mStepList.clear();
        // Keeps only steps whose type name equals TRANSPORT, so other step types get no row,
        // checkbox or time window.
        for (int i = 0; i < mCurrentRoute.getSteps().size(); i++) {
            Step step = (Step) mCurrentRoute.getSteps().get(i);
            //only add transport step
            if (step.getStepType().equals(StepType.TRANSPORT.name())) {
                mStepList.add(step);
            }
        }

        // Flags the last transport step. This requires at least one transport step, since an empty
        // list would give index -1.
        mStepList.get(mStepList.size() - 1).setIsLast(true);

        mHeaderView = inflater.inflate(R.layout.include_header_tft_create_alert, null);
        mTitleTextView = (TextView) mHeaderView.findViewById(R.id.titleTextView);
        mTitleTextView.setSelected(true);

        // The title's endpoints come from the first and last steps of the whole route, not of the
        // filtered list, so they include any leading or trailing non-transport step.
        Stop departure = ((Step) mCurrentRoute.getSteps().get(0)).getDepatureStop();
        Stop arrival = ((Step) mCurrentRoute.getSteps().get(mCurrentRoute.getSteps().size() - 1)).getArrivalStop();

        TextView routeTitle = (TextView) mHeaderView.findViewById(R.id.routeTitle);
        routeTitle.setText(departure.getName() + " > " + arrival.getName());
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        mRouteListView.addHeaderView(mHeaderView);

        //init layout state and tft subscription time range
        initStepsStates();

        //init listView adapter
        mAdapter = new TFTRouteDetailsAdapter(getActivity(), R.layout.item_tft_step_route_panel, TFTRouteStepsViewHolder.class, mStepList, mStepSurveillanceTimeRangeList, this);
        // The adapter receives mStepList and the range list by reference, so initStepsStates must
        // have run first. Later in-place edits show after notifyDataSetChanged or after the holder
        // update in onTimeSet.
        mRouteListView.setAdapter(mAdapter);

        mFooterView = inflater.inflate(R.layout.include_footer_tft_create_alert, null);
        mRouteListView.addFooterView(mFooterView);

        mDaysListLayout = (RelativeLayout) mFooterView.findViewById(R.id.daysListLayout);
        mWeeklyMonitoringLayout = (RelativeLayout) mFooterView.findViewById(R.id.weeklyMonitoringLayout);
        mWeeklyMonitoringArrow = (ImageView) mFooterView.findViewById(R.id.weeklyMonitoringCB);
        mWeeklyMonitoringTV = (TextView) mFooterView.findViewById(R.id.weeklyMonitoringTV);
        mWeeklyMonitoringArrow.setOnClickListener(this);
        mWeeklyMonitoringTV.setOnClickListener(this);

        mEnableOneDayLayout = (CheckableLinearLayout) mFooterView.findViewById(R.id.enableOneDayLayout);
        mEnableReturnWayLayout = (CheckableLinearLayout) mFooterView.findViewById(R.id.enableReturnWayLayout);
        mEnableOneDayLayout.setOnClickListener(this);
        mEnableReturnWayLayout.setOnClickListener(this);

        //hide return way alert creation
        if (((RootActivity) getActivity()).isCreatingReturn()) {
            // When the activity is already building the return alert, the return-way option is
            // hidden so it cannot be checked from this screen.
            mEnableReturnWayLayout.setVisibility(View.GONE);
        }

        mMondayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.mondayLayout);
        mTuesdayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.tuesdayLayout);
        mWednesdayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.wednesdayLayout);
        mThursdayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.thursdayLayout);
        mFridayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.fridayLayout);
        mSaturdayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.saturdayLayout);
        mSundayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.sundayLayout);
        mHolydayLayout = (CheckableRelativeLayout) mDaysListLayout.findViewById(R.id.holydayLayout);

        // Monday to Friday start checked, matching the "11111000" mask set in initStepsStates.
        mMondayLayout.setChecked(true);
        mTuesdayLayout.setChecked(true);
        mWednesdayLayout.setChecked(true);
        mThursdayLayout.setChecked(true);
        mFridayLayout.setChecked(true);

        mMondayLayout.setOnClickListener(this);
        mTuesdayLayout.setOnClickListener(this);
        mWednesdayLayout.setOnClickListener(this);
        mThursdayLayout.setOnClickListener(this);
        mFridayLayout.setOnClickListener(this);
        mSaturdayLayout.setOnClickListener(this);
        mSundayLayout.setOnClickListener(this);
        mHolydayLayout.setOnClickListener(this);

        String mDeparture = (String) mParams.get("departure");
        if (mDeparture != null) {
            URLDecoder.decode(mDeparture);
        }
        String mArrival = (String) mParams.get("arrival");
        if (mArrival != null) {
            URLDecoder.decode(mArrival);
        }

        // The list is shown only when at least one transport step exists.
        if (mStepList.size() != 0) {
            mRouteListView.setVisibility(View.VISIBLE);
        }

        if (needHideSelf) {
            v.setVisibility(View.INVISIBLE);
            mRootView = v;
        }

        mSubscriptionsToCreate = new ArrayList<TFTSubscription>();
        mTrainsNumbers = new ArrayList<>();

        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    /**
     * Builds the per-step state from mStepList. Every step starts unchecked and gets a window from
     * 30 minutes before to 30 minutes after its departure; for example, a departure at 08:15 gives
     * 07:45 to 08:45. The day mask resets to Monday to Friday.
     */
    private void initStepsStates() {
        mStepSurveillanceTimeRangeList = new ArrayList<StepSurveillanceTimeRange>();

        mStepsChecked = new StringBuffer();
        mDaysChecked = new StringBuffer("11111000");

        for (int j = 0; j < mStepList.size(); ++j) {
            Step step = mStepList.get(j);
            //at start all steps are unchecked
            mStepsChecked.append('0');

            //add step surveillance time range (dep - 30min) -> (dep + 30min)
            mStepSurveillanceTimeRangeList.add(new StepSurveillanceTimeRange(
                    new Date(step.getDepatureStop().getDate().getTime() - 30 * 60 * 1000), new Date(step.getDepatureStop().getDate().getTime() + 30 * 60 * 1000)));
        }
    }

    /**
     * position indexes mStepsChecked directly, so the adapter must report the step index without
     * counting the header row; replace swaps exactly that one character.
     */
    @Override
    public void onCheckboxStateChanged(TFTRouteStepsViewHolder holder, int position, boolean isChecked) {

        String check = isChecked ? "1" : "0";

        //update step state
        mStepsChecked.replace(position, position + 1, check);
    }

    /**
     * Each branch compares v to one view. The save branch builds and sends the subscriptions; the
     * other branches keep the footer views and mDaysChecked in step with each other.
     */
    @Override
    public void onClick(View v) {

        if (v == mSaveButton) {

            // A step still holds an invalid window, so nothing is sent.
            if (invalidTime) {

                displayDialog(getString(R.string.alert_invalid_time));
            }

            //Create the TFT subscriptions list
            else {

                mSubscriptionsToCreate.clear();
                mTrainsNumbers.clear();

                for (int i = 0; i < mStepList.size(); i++) {
                    Step step = this.mStepList.get(i);
                    StepSurveillanceTimeRange timeRange;
                    TFTSubscription subscription;

                    //create subscription only for checked steps
                    if (mStepsChecked.toString().charAt(i) == '1') {

                        // The range, the step and the checked flag share index i, so this window
                        // belongs to this step.
                        timeRange = mStepSurveillanceTimeRangeList.get(i);
                        subscription = new TFTSubscription();
                        subscription.setActivityId(step.getIdActivity());

                        Log.d(TAG, "TFTRouteDetailFragment step.getDirection() = " + step.getDirection());
                        Log.d(TAG, "TFTRouteDetailFragment i = " + i);
                        Log.d(TAG, "TFTRouteDetailFragment step.getIdActivity() = " + step.getIdActivity());

                        subscription.setUicOrigin(step.getDepatureStop().getUic());
                        subscription.setUicDestination(step.getArrivalStop().getUic());
                        // Only the time of day of each window bound goes into the timeslot; the
                        // date comes from the step's departure date.
                        subscription.setBeginTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", timeRange.getStartTime()));
                        subscription.setEndTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", timeRange.getEndTime()));
                        subscription.setStartDate(UIUtils.formatDate("yyyy-MM-dd", step.getDepatureStop().getDate()));

                        // In one-day mode the subscription ends on its start date, and the
                        // departure weekday is added to the mask.
                        if (mEnableOneDayLayout.isChecked()) {

                            //set same end date as start date
                            subscription.setEndDate(subscription.getStartDate());
                            //update daysOfWeekChecked
                            Calendar cal = GregorianCalendar.getInstance();
                            cal.setTime(step.getDepatureStop().getDate());
                            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; adding 5 modulo 7 maps
                            // Monday to 0 and Sunday to 6. For example, Wednesday 4 gives
                            // (4+7-2)%7=2, the Wednesday slot.
                            int day = (cal.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7;
                            // The mask is changed in place, so later checked steps in this loop
                            // also carry the days set for earlier ones.
                            mDaysChecked.replace(day, day + 1, "1");
                        } else {
                            //reset end date to void
                            subscription.setEndDate("");
                        }

                        // Each subscription gets the mask as it stands after this step's update.
                        subscription.setValidityPatternDays(mDaysChecked.toString());

                        // Kept at the same index as the subscription added next.
                        mTrainsNumbers.add(step.getDepatureStop().getNumber());

                        mSubscriptionsToCreate.add(subscription);

                    }
                }

                // The request is stored so that onCallResult and onCallError can tell its reply
                // apart from others sent through Caller.
                String params = TFTNotificationRegistrationHelper.getInstance().prepareSubscribeTFTListParams(mSubscriptionsToCreate);
                mCreateTFTRequest = Caller.getInstance().callSubscribeTFT(params);
                displayProgressDialog(mCreateTFTRequest, getString(R.string.alert_tft_save_loading));
            }

        }

        if (v == mWeeklyMonitoringArrow || v == mWeeklyMonitoringTV) {

            // Expands the day list only when it is collapsed and one-day mode is off; any other
            // click collapses it.
            if (mDaysListLayout.getVisibility() == View.GONE && !mEnableOneDayLayout.isChecked()) {
                mDaysListLayout.setVisibility(View.VISIBLE);
                mWeeklyMonitoringArrow.setImageResource(R.drawable.ico_triangle_cherry_up);
            } else {
                mDaysListLayout.setVisibility(View.GONE);
                mWeeklyMonitoringArrow.setImageResource(R.drawable.ico_triangle_cherry);
            }
        }

        if (v == mEnableOneDayLayout) {
            mEnableOneDayLayout.toggle();
            // One-day mode clears all day toggles and resets the mask so that only position 7 is
            // set; the weekday bit is added for each step on save.
            if (mEnableOneDayLayout.isChecked()) {
                mMondayLayout.setChecked(false);
                mTuesdayLayout.setChecked(false);
                mWednesdayLayout.setChecked(false);
                mThursdayLayout.setChecked(false);
                mFridayLayout.setChecked(false);
                mSaturdayLayout.setChecked(false);
                mSundayLayout.setChecked(false);
                mHolydayLayout.setChecked(false);
                mDaysChecked = new StringBuffer("00000001");
                mWeeklyMonitoringLayout.setEnabled(false);
                mDaysListLayout.setVisibility(View.GONE);
                mWeeklyMonitoringArrow.setImageResource(R.drawable.ico_triangle_cherry);
                mWeeklyMonitoringTV.setTextColor(Color.GRAY);
            } else {
                // Leaving one-day mode restores the Monday to Friday default. The weekend and
                // holiday toggles stay cleared, matching the "11111000" mask.
                mMondayLayout.setChecked(true);
                mTuesdayLayout.setChecked(true);
                mWednesdayLayout.setChecked(true);
                mThursdayLayout.setChecked(true);
                mFridayLayout.setChecked(true);
                mDaysChecked = new StringBuffer("11111000");
                mWeeklyMonitoringLayout.setEnabled(true);
                mWeeklyMonitoringTV.setTextColor(Color.BLACK);
            }
        }

        if (v == mEnableReturnWayLayout) {
            mEnableReturnWayLayout.toggle();
        }

        // Each day toggle writes its own index of mDaysChecked: Monday 0 through Sunday 6, holiday
        // 7.
        if (v == mMondayLayout) {
            mMondayLayout.toggle();
            String check = mMondayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(0, 1, check);

        }

        if (v == mTuesdayLayout) {
            mTuesdayLayout.toggle();
            String check = mTuesdayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(1, 2, check);
        }

        if (v == mWednesdayLayout) {
            mWednesdayLayout.toggle();
            String check = mWednesdayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(2, 3, check);
        }

        if (v == mThursdayLayout) {
            mThursdayLayout.toggle();
            String check = mThursdayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(3, 4, check);
        }

        if (v == mFridayLayout) {
            mFridayLayout.toggle();
            String check = mFridayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(4, 5, check);
        }

        if (v == mSaturdayLayout) {
            mSaturdayLayout.toggle();
            String check = mSaturdayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(5, 6, check);
        }

        if (v == mSundayLayout) {
            mSundayLayout.toggle();
            String check = mSundayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(6, 7, check);
        }


        if (v == mHolydayLayout) {
            mHolydayLayout.toggle();
            String check = mHolydayLayout.isChecked() ? "1" : "0";
            mDaysChecked.replace(7, 8, check);
        }
    }

    /**
     * Shows the root view if onCreateView hid it, then redraws the rows when there are steps.
     */
    public void displayWayTo() {
        if (needHideSelf) {

            mRootView.setVisibility(View.VISIBLE);
            needHideSelf = false;
        }

        if (mStepList != null && mStepList.size() > 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses the progress dialog and makes the list visible before displayWayTo reveals and
     * redraws it.
     */
    public void refresh() {
        dismissProgressDialog();
        mRouteListView.setVisibility(View.VISIBLE);
        displayWayTo();
    }

    /**
     * Places the popup content to the left of the anchor x, leaving room for the arrow image, and
     * centers it vertically on y. For example, x 900, width 400 and a 20 pixel arrow give 480; a
     * negative result falls back to the view's left padding.
     */
    @Override
    public void onViewCreated(View view, int x, int y) {
        int width = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight);
        int xCoordinate = x - width - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
        if (xCoordinate < 0) {
            xCoordinate = view.getPaddingLeft();
        }
        view.findViewById(R.id.popupContentLayout).setX(xCoordinate);

        view.findViewById(R.id.popupContentLayout).setY(y - (height / 2));
    }

    @Override
    public Universe getUniverse() {
        return Universe.TFT;
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {

    }

    /**
     * Passes the holder, position and picker id into the dialog so that onTimeSet gets them back
     * together with the chosen time.
     */
    @Override
    public void onShowTimePicker(final TFTRouteStepsViewHolder holder, final int position, final int timePickerId, String dialogTag, int defaultHour, int defaultMinute) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment newFragment = new TFTTimePickerDialogFragment(this, defaultHour, defaultMinute, holder, position, timePickerId);
        newFragment.show(ft, dialogTag);
    }

    /**
     * Applies the picked hour and minute to one bound of the step's window, then either moves the
     * other bound or checks the gap, and finally refreshes the row.
     */
    @Override
    public void onTimeSet(TFTRouteStepsViewHolder holder, int position, int hour, int minute, int timePickerId) {
        // The flag stays set while any step holds an invalid range. A valid edit only clears the
        // invalid state of its own step.
        mInvalidTimePositions.remove(position);
        // Cleared for this edit; it is set below only if this step's new window is invalid.
        invalidTime = false;
        StepSurveillanceTimeRange timeRange = mStepSurveillanceTimeRangeList.get(position);

        //picker 1 edits the start time, the other one the end time
        if (timePickerId == 1) {

            // setHours and setMinutes change the Date in place and keep its day, so the window
            // stays on the step's date.
            timeRange.getStartTime().setHours(hour);
            timeRange.getStartTime().setMinutes(minute);

            // An end at or before the new start is moved to start plus one hour, which lies within
            // the 30 minute to 3 hour bounds, so no check follows.
            if (timeRange.getEndTime().before(timeRange.getStartTime()) || timeRange.getEndTime().equals(timeRange.getStartTime())) {
                //set end time to start time + 1 hour
                timeRange.setEndTime(new Date(timeRange.getStartTime().getTime() + 60 * 60 * 1000));
            } else {
                //vérifier si 30min < endTime - startTime < 3 heures

                Calendar calendarML = Calendar.getInstance();
                calendarML.setTime(timeRange.getStartTime());

                calendarML.add(Calendar.MINUTE, +30);

                // Both limits are inclusive. With start 08:00, an end of 08:20 is invalid, 08:30
                // and 11:00 are valid, and 11:30 is invalid.
                if (timeRange.getEndTime().before(calendarML.getTime())) {
                    invalidTime = true;
                } else {

                    // Removes the 30 minutes again so that the 3 hour limit is measured from the
                    // start.
                    calendarML.add(Calendar.MINUTE, -30);
                    calendarML.add(Calendar.HOUR_OF_DAY, +3);

                    if (timeRange.getEndTime().after(calendarML.getTime())) {
                        invalidTime = true;
                    }

                }
            }
        } else {
            timeRange.getEndTime().setHours(hour);
            timeRange.getEndTime().setMinutes(minute);

            // A start at or after the new end is moved to end minus one hour.
            if (timeRange.getEndTime().before(timeRange.getStartTime()) || timeRange.getEndTime().equals(timeRange.getStartTime())) {
                //set start time to end time - 1 hour
                timeRange.setStartTime(new Date(timeRange.getEndTime().getTime() - 60 * 60 * 1000));
            } else {
                //vérifier si 30min < endTime - startTime < 3 heures

                Calendar calendarML = Calendar.getInstance();
                calendarML.setTime(timeRange.getEndTime());

                calendarML.add(Calendar.HOUR_OF_DAY, -3);

                // The same inclusive rule seen from the end: the start must lie between end minus
                // 3 hours and end minus 30 minutes.
                if (timeRange.getStartTime().before(calendarML.getTime())) {
                    invalidTime = true;
                } else {

                    calendarML.add(Calendar.HOUR_OF_DAY, +3);
                    calendarML.add(Calendar.MINUTE, -30);

                    if (timeRange.getStartTime().after(calendarML.getTime())) {
                        invalidTime = true;
                    }
                }
            }
        }

        if (invalidTime) {
            mInvalidTimePositions.add(position);
        }
        invalidTime = !mInvalidTimePositions.isEmpty();

        mStepSurveillanceTimeRangeList.set(position, timeRange);
        // Pushes the window to the row so its times redraw without a full list refresh.
        holder.updateSurveillanceTimeRange(timeRange);
    }

    /**
     * Claims only non-null results of the stored create request; it returns false for any other
     * request and for a null result.
     */
    @Override
    public boolean onCallResult(Request request, Object result) {

        boolean isManaged = false;

        if (result != null && request.equals(mCreateTFTRequest)) {
            isManaged = true;
            handleWebServiceResult(request, result);
        }

        return isManaged;
    }


    /**
     * Closes the progress dialog, then either saves the created subscriptions and moves on to the
     * return-way or alert-list flow, or shows the server's message or a generic failure.
     */
    public void handleWebServiceResult(Request request, Object result) {

        if (request.equals(mCreateTFTRequest)) {

            dismissProgressDialog();

            // Anything other than an envelope holding a response counts as an unidentified
            // failure.
            if (result instanceof TFTNotificationResponseEnveloppe && ((TFTNotificationResponseEnveloppe) result).getNotificationResponse() != null) {
                TFTNotificationResponse notif = ((TFTNotificationResponseEnveloppe) result).getNotificationResponse();

                List<TFTSubscriptionCreated> subscriptionsCreated = notif.getSubscriptions();

                // Read before the new subscriptions are saved, so it tells whether any alert
                // existed before this one.
                List<TFTNotificationRegistration> tFTList = TFTNotificationRegistrationHelper.getAllRegistrations();

                boolean isFirstTFTAlert;
                if (tFTList == null || tFTList.size() == 0) {
                    isFirstTFTAlert = true;
                } else {
                    isFirstTFTAlert = false;
                }

                if (notif != null) {

                    //track event TFT for Google Analytics
                    AsyncGATracker.getInstance().trackEvent(getString(R.string.tft_category), /** Category */
                            getString(R.string.tft_create_alert), /** Action */
                            null, /** Label */
                            0); /** Value */

                    String message = notif.getMessage();

                    // Success needs both a true status and a list of created subscriptions;
                    // otherwise the server's message is shown.
                    if (notif.getStatus() && subscriptionsCreated != null) {

                        // Saved as recurring unless one-day mode is on. The lists are then cleared
                        // so that a later save starts empty.
                        TFTNotificationRegistrationHelper.getInstance().saveTFTSubscription(mSubscriptionsToCreate, subscriptionsCreated, !mEnableOneDayLayout.isChecked(), mTrainsNumbers);
                        mSubscriptionsToCreate.clear();
                        mTrainsNumbers.clear();

                        //Display create return Train dialog
                        if (mEnableReturnWayLayout.isChecked()) {
                            message = getString(R.string.tft_alert_created_ready_for_return_way);
                            ((AbstractActivity) getActivity()).displayDialog(message);
                            //display return alert dialog
                            ((RootActivity) getActivity()).displayCreateReturnTFTAlert();
                        } else {
                            //ask to unsuscribe to sms if first TFT message
                            boolean isSmsSuspended = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("com.renvibex.androidapp.tft_sms_suspended", false);
                            // The SMS opt-out offer appears only for the first alert and only if
                            // SMS has not been suspended; the yes button is handled by the
                            // activity.
                            if (isFirstTFTAlert && !isSmsSuspended) {
                                message = getString(R.string.tft_alert_created_unsubscribe_from_sms);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(message)
                                        .setCancelable(true)
                                        .setPositiveButton(getString(R.string.general_yes), (RootActivity) getActivity())
                                        .setNegativeButton(R.string.general_no, null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                ((AbstractActivity) getActivity()).displayDialog(message);
                            }
                            //navigate back to alert list
                            ((RootActivity) getActivity()).goBackToMyAlertsTerFlashTrafic();
                        }

                    } else {
                        ((AbstractActivity) getActivity()).displayDialog(message);
                    }
                } else {
                    //not indentified error
                    displayDialog(getString(R.string.notif_subscribe_nok));
                }
            } else {
                //not indentified error
                displayDialog(getString(R.string.notif_subscribe_nok));
            }
        }
    }

    /**
     * Handles network errors only for the stored create request, closing its progress dialog
     * first.
     */
    @Override
    public boolean onCallError(Request request, RequestError error) {

        boolean isManaged = false;

        if (request.equals(mCreateTFTRequest)) {
            dismissProgressDialog();
            isManaged = true;
            displayNetworkError(request, error);
        }

        return isManaged;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }
}
