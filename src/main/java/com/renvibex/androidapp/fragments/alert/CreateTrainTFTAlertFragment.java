/*
 * Lets the user set up a traffic alert for one train. onCreateView reads the train from the
 * arguments, fills the departure and arrival pickers with stops still far enough ahead, shows the
 * train's times and proposes a watch window around the chosen departure. The two time labels open
 * picker dialogs, and onTimeSet keeps the window between 30 minutes and 3 hours or flags it
 * invalid. The save button builds one subscription and sends it through the shared Caller; while
 * its view exists the fragment listens to Caller, reacts only to the request it sent, and on
 * success saves the subscription locally and returns to the alerts screen.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.model.StepSurveillanceTimeRange;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.TFTSubscription;
import com.renvibex.androidlib.model.TFTSubscriptionCreated;
import com.renvibex.androidlib.model.TrainExtended;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CreateTrainTFTAlertFragment extends PopupFragment
        implements CreateTrainTFTTimePickerDialogFragment.OnTimeSetListener, View.OnClickListener,
        AbstractFragment.OnViewCreatedListener, Caller.OnCallerResultListener {
    private static final String TAG = "TFTRoutePanelFragment";
    /**
     * Passed to the time picker and handed back as the first argument of onTimeSet; onTimeSet
     * treats the value 1 as the start and anything else as the end.
     */
    public static final int TIME_DIALOG_START_ID = 1;
    public static final int TIME_DIALOG_END_ID = 2;
    /**
     * Formats times as two-digit hour, a literal h, then two-digit minutes, e.g. 09h05; the code
     * splits this text on "h" to get the hour and minute back.
     */
    private static final String TIME_PATTERN = "HH'h'mm";

    // UI components
    private TextView mTitleTextView;
    private Spinner mDepartureSpinner;
    private Spinner mArrivalSpinner;
    private ArrayAdapter<String> mArrivalAdapter;
    private String[] mDepartureStationsList;
    private String[] mArrivalStationsList;
    private Button mSaveButton;
    private TextView mDepartureTV;
    private TextView mArrivalTV;
    private TextView mTimeStartTV;
    private TextView mTimeEndTV;
    private boolean mIsPopup = false;
    
    // Current train
    private TrainExtended mCurrentTrain;
    /**
     * Hour and minute of the window start, used to pre-fill the start picker and, in onTimeSet, to
     * rebuild the start when only the end changes; both are 0 until updateTimes runs.
     */
    private int[] mHoursMinutesStart = new int[2];
    private int[] mHoursMinutesEnd = new int[2];

    private Stop mDepartureStop;
    private Stop mArrivalStop;
    
    /**
     * Start and end of the watch window. Created in setupTrainDetails, so it must exist before
     * setupTimes or updateTimes write to it; its two dates become the subscription's timeslots.
     */
    private StepSurveillanceTimeRange timeRange;
    
    /**
     * Kept so that onCallResult and onCallError can tell this fragment's subscribe request from
     * others delivered by the shared Caller.
     */
    private Request mCreateTFTRequest;
    /**
     * Holds the single subscription being sent; it stays filled until the result arrives so it can
     * be saved together with the server's created subscriptions.
     */
    private List<TFTSubscription> mSubscriptionsToCreate;
    
    /**
     * Set by onTimeSet when the window is shorter than 30 minutes or longer than 3 hours; blocks
     * saving until a later pick or a new departure clears it.
     */
    private boolean invalidTime = false;
    
    /**
     * These flags ignore the first onItemSelected of each spinner, so the labels set from the
     * default stops stay as they are until the user actually picks.
     */
    private boolean mDepartureSpinnerFirstSelection = true;
    private boolean mArrivalSpinnerFirstSelection = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Tablets get the popup layout and positioning, other devices the full-screen layout.
        mIsPopup = UIUtils.isTablet(getActivity());

        // Registered here and removed in onDestroyView, so results only reach this fragment while
        // its view exists.
        Caller.getInstance().addOnCallerResultListener(this);

        ((RootActivity) getActivity()).displayStatusBar();

        mCurrentTrain = (TrainExtended) getArguments().getParcelable("com.renvibex.androidapp.key_train");

        View v;
        if (mIsPopup) {
            v = inflater.inflate(R.layout.fragment_create_tft_train_alert_tablet, container, false);
        }
        else {
            v = inflater.inflate(R.layout.fragment_create_tft_train_alert, container, false);
        }
        
        // The label and spinner fields must be set before setupEligibleStops, which writes the
        // default station names into the labels and attaches adapters to the spinners.
        mDepartureTV = (TextView) v.findViewById(R.id.departureTV);
        mArrivalTV = (TextView) v.findViewById(R.id.arrivalTV);
        mDepartureSpinner = (Spinner) v.findViewById(R.id.departureSpinner);
        mArrivalSpinner = (Spinner) v.findViewById(R.id.arrivalSpinner);
        setupEligibleStops();

        mSaveButton = (Button) v.findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(this);
        
        mTitleTextView = (TextView) v.findViewById(R.id.titleTextView);
        mTitleTextView.setSelected(true);

        // setupTrainDetails creates timeRange, which setupTimes then fills with the default
        // window, so these two calls must keep this order.
        setupTrainDetails(v);
        
        setupTimes(v);
        
        mSubscriptionsToCreate = new ArrayList<TFTSubscription>();
        
        return v;
    }
    
    /**
     * Splits the train's stops into departure and arrival choices. A stop can be a departure only
     * if it leaves more than 30 minutes from now; every such stop after the first is also a
     * possible arrival, as is any stop with an arrival but no departure time. Example at 10h15
     * with stops leaving 10h00, 11h00, 12h00 plus a terminus: departures are the 11h00 and 12h00
     * stops, arrivals the 12h00 stop and the terminus, defaults the 11h00 stop and the terminus.
     */
    private void setupEligibleStops() {
        final Calendar halfAndHourFromNow = Calendar.getInstance();
        halfAndHourFromNow.add(Calendar.MINUTE, 30);
        List<Stop> mDepEligibleStops = new ArrayList<Stop>();
        List<Stop> mArrEligibleStops = new ArrayList<Stop>();
        
        // With no train or no stops both lists stay empty and mDepartureStop stays null, so saving
        // is refused later.
        if (mCurrentTrain != null && mCurrentTrain.getStops() != null) {
            Stop stop;
            for (int i = 0 ; i < mCurrentTrain.getStops().size() ; i++) {
                stop = mCurrentTrain.getStops().get(i);
                if (stop.getDepartureDate() != null
                && stop.getDepartureDate().after(halfAndHourFromNow.getTime())) {
                    mDepEligibleStops.add(stop);
                    // The first eligible stop is kept out of the arrivals, so no arrival is the
                    // earliest departure.
                    if (mDepEligibleStops.size() > 1) {
                        mArrEligibleStops.add(stop);
                    }
                    if (mDepartureStop == null) {
                        mDepartureStop = stop;
                    }
                    // Overwritten on each eligible stop, so it ends as the last one in route
                    // order.
                    mArrivalStop = stop;
                } else if (stop.getDepartureDate() == null && stop.getArrivalDate() != null) {
                    mArrEligibleStops.add(stop);
                    mArrivalStop = stop;
                }
            }
        }
        
        mDepartureStationsList = new String[mDepEligibleStops.size()];
        for (int i = 0 ; i < mDepEligibleStops.size() ; i++) {
            mDepartureStationsList[i] = mDepEligibleStops.get(i).getName();
        }
        
        mArrivalStationsList = new String[mArrEligibleStops.size()];
        for (int i = 0 ; i < mArrEligibleStops.size() ; i++) {
            mArrivalStationsList[i] = mArrEligibleStops.get(i).getName();
        }
        if (mDepartureStop != null) {
            mDepartureTV.setText(mDepartureStop.getName());
        }
        if (mArrivalStop != null) {
            mArrivalTV.setText(mArrivalStop.getName());
        }
        
        // Tapping a station label opens the matching spinner's list.
        mDepartureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDepartureSpinner.performClick();
            }
        });
        mArrivalTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArrivalSpinner.performClick();
            }
        });
        
        updateArrivalAdapter();
        mArrivalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks the chosen name up among all the train's stops; if no name matches, the
                // loop ends with mArrivalStop set to the train's last stop.
                if (!mArrivalSpinnerFirstSelection) {
                    mArrivalTV.setText(mArrivalStationsList[position]);
                    for (int i = 0 ; i < mCurrentTrain.getStops().size() ; i++) {
                        mArrivalStop = mCurrentTrain.getStops().get(i);
                        if (mArrivalStop.getName().equals(mArrivalTV.getText())) {
                            break;
                        }
                    }
                } else {
                    mArrivalSpinnerFirstSelection = false;
                }
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { } });
        
        // The departure adapter is built once; only the arrival adapter is rebuilt when the
        // departure changes.
        mDepartureSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_suggested_tft_option, mDepartureStationsList));
        mDepartureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mDepartureSpinnerFirstSelection) {
                    mDepartureSpinnerFirstSelection = false;
                } else {
                    mDepartureTV.setText(mDepartureStationsList[position]);
                    // Rebuilds the arrival choices after the new departure and resets the window
                    // around it.
                    updateArrivalStopsAndNotifTimes();
                }
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { } });
    }

    /**
     * Shows the train's mode, number, departure and arrival; the arrival date is left out when
     * both fall on the same day, so the line reads as the full departure date and time followed by
     * just the arrival time, such as 12h30. Finally seeds timeRange with the train's own departure
     * and arrival.
     */
    private void setupTrainDetails(View v) {
        TextView trainText = ((TextView) v.findViewById(R.id.textViewTrainToTakeType));
        String toWrite = String.format(getString(R.string.tft_routes_steps_train), mCurrentTrain.getMode());
        trainText.setText(toWrite);

        ((TextView) v.findViewById(R.id.textViewTrainToTakeNumber)).setText(mCurrentTrain.getNumber());

        Date departure = mCurrentTrain.getDepartureDate();
        Date arrival = mCurrentTrain.getArrivaldate();

        String format = "yyyy-MM-dd";
        String departureDate = UIUtils.formatDate(format, departure);
        String arrivalDate = UIUtils.formatDate(format, arrival);

        // Compares formatted yyyy-MM-dd strings, so same day means the same calendar date as
        // UIUtils formats it.
        boolean sameDay = departureDate.equals(arrivalDate);

        format = "dd/MM/yyyy '-' HH'h'mm";
        departureDate = UIUtils.formatDate(format, departure);

        if (sameDay) {
            format = "HH'h'mm";
        }
        arrivalDate = UIUtils.formatDate(format, arrival);
        ((TextView) v.findViewById(R.id.textViewDateValue)).setText(departureDate + " > " + arrivalDate);

        timeRange = new StepSurveillanceTimeRange(departure, arrival);
    }
    
    /**
     * Gives both time labels their default window when a departure stop exists, and makes each
     * label open a picker pre-filled with the stored hour and minute; the picker answers through
     * onTimeSet with the id passed here.
     */
    private void setupTimes(View v) {
        mTimeStartTV = (TextView) v.findViewById(R.id.timePickerStart);
        mTimeEndTV = (TextView) v.findViewById(R.id.timePickerEnd);
        
        if (mDepartureStop != null) {
            updateTimes();
        }
        
        mTimeStartTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                CreateTrainTFTTimePickerDialogFragment dateTimeDialogFragment = new CreateTrainTFTTimePickerDialogFragment(
                        CreateTrainTFTAlertFragment.this, TIME_DIALOG_START_ID,
                        mHoursMinutesStart[0], mHoursMinutesStart[1]);
                dateTimeDialogFragment.show(ft, "dialog");
            }
        });
        
        mTimeEndTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                CreateTrainTFTTimePickerDialogFragment dateTimeDialogFragment = new CreateTrainTFTTimePickerDialogFragment(
                        CreateTrainTFTAlertFragment.this, TIME_DIALOG_END_ID, mHoursMinutesEnd[0], mHoursMinutesEnd[1]);
                dateTimeDialogFragment.show(ft, "dialog");
            }
        });
    }

    /**
     * Applies a picked time and checks the window, with both bounds put on the train's departure
     * day. If the new start reaches or passes the end, the end moves to start plus one hour; if
     * the new end reaches or precedes the start, the start moves to end minus one hour. Otherwise
     * the span must be 30 minutes to 3 hours inclusive, or invalidTime is set. Example: start
     * 10h00 with end 10h20 is invalid, 12h00 valid, 13h10 invalid.
     */
    @Override
    public void onTimeSet(int timePickerDialogType, int hour, int minute) {
        // Each pick is judged afresh, so a valid pick clears an earlier error.
        invalidTime = false;
        if (timePickerDialogType == 1) {
            // Date de départ
            Calendar start = Calendar.getInstance();
            start.setTime(mCurrentTrain.getDepartureDate());
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
            String time = UIUtils.formatDate(TIME_PATTERN, start.getTime());
            mHoursMinutesStart = UIUtils.stringArrayToIntArray(time.split("h"), 2);
            mTimeStartTV.setText(time);
            timeRange.setStartTime(start.getTime());
            
            Calendar end = Calendar.getInstance();
            end.setTime(mCurrentTrain.getDepartureDate());
            end.set(Calendar.HOUR_OF_DAY, mHoursMinutesEnd[0]);
            end.set(Calendar.MINUTE, mHoursMinutesEnd[1]);
            
            if (end.before(start) || end.equals(start)) {
                end = Calendar.getInstance();
                end.setTime(start.getTime());
                // Near midnight this rolls into the next day: start 23h30 gives an end label of
                // 00h30 while timeRange keeps the next-day date.
                end.add(Calendar.MINUTE,  60);
                time = UIUtils.formatDate(TIME_PATTERN, end.getTime());
                mHoursMinutesEnd = UIUtils.stringArrayToIntArray(time.split("h"), 2);
                mTimeEndTV.setText(time);
                timeRange.setEndTime(end.getTime());
            } else {
                Calendar maxDate = Calendar.getInstance();
                maxDate.setTime(start.getTime());
                maxDate.add(Calendar.MINUTE, 30);
                // End earlier than start plus 30 minutes means the window is too short.
                if (end.before(maxDate)) {
                    invalidTime = true;
                } else {
                    // Takes maxDate back to the start, then start plus 3 hours is the upper limit.
                    maxDate.add(Calendar.MINUTE, -30);
                    maxDate.add(Calendar.HOUR_OF_DAY, 3);
                    if (end.after(maxDate)) {
                        invalidTime = true;
                    }
                }
            }
        } else {
            // Date de fin
            Calendar end = Calendar.getInstance();
            end.setTime(mCurrentTrain.getDepartureDate());
            end.set(Calendar.HOUR_OF_DAY, hour);
            end.set(Calendar.MINUTE, minute);
            String time = UIUtils.formatDate(TIME_PATTERN, end.getTime());
            mHoursMinutesEnd = UIUtils.stringArrayToIntArray(time.split("h"), 2);
            mTimeEndTV.setText(time);
            timeRange.setEndTime(end.getTime());
            
            Calendar start = Calendar.getInstance();
            start.setTime(mCurrentTrain.getDepartureDate());
            start.set(Calendar.HOUR_OF_DAY, mHoursMinutesStart[0]);
            start.set(Calendar.MINUTE, mHoursMinutesStart[1]);
            
            if (end.before(start) || end.equals(start)) {
                start = Calendar.getInstance();
                start.setTime(end.getTime());
                // Subtracts one hour in milliseconds, mirroring the one-hour push in the start
                // branch.
                start.add(Calendar.MILLISECOND, -60 * 60 * 1000);
                time = UIUtils.formatDate(TIME_PATTERN, start.getTime());
                mHoursMinutesStart = UIUtils.stringArrayToIntArray(time.split("h"), 2);
                mTimeStartTV.setText(time);
                timeRange.setStartTime(start.getTime());
            } else {
                Calendar minDate = Calendar.getInstance();
                minDate.setTime(end.getTime());
                // Start earlier than end minus 3 hours means the window is too long.
                minDate.add(Calendar.HOUR_OF_DAY, -3);
                if (start.before(minDate)) {
                    invalidTime = true;
                } else {
                    // Back to the end, then end minus 30 minutes is the latest allowed start; a
                    // later start makes the window too short.
                    minDate.add(Calendar.HOUR_OF_DAY, 3);
                    minDate.add(Calendar.MINUTE, -30);
                    if (start.after(minDate)) {
                        invalidTime = true;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refuses to save when the window is invalid or there is no departure stop; otherwise sends
     * one subscription that covers only the train's departure date.
     */
    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            if (invalidTime || mDepartureStop == null) {
                displayDialog(getString(R.string.alert_invalid_time));
            } else {
                // The list holds exactly this one subscription per save.
                mSubscriptionsToCreate.clear();
                TFTSubscription subscription = new TFTSubscription();
                subscription.setActivityId(mCurrentTrain.getIdActivity());
                subscription.setUicOrigin(mDepartureStop.getUic());
                subscription.setUicDestination(mArrivalStop.getUic());
                // The Z is appended as a literal letter after the formatted time; UIUtils decides
                // which time zone the hours are in.
                subscription.setBeginTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", timeRange.getStartTime()));
                subscription.setEndTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", timeRange.getEndTime()));
                subscription.setStartDate(UIUtils.formatDate("yyyy-MM-dd", mCurrentTrain.getDepartureDate()));
                // Start and end date are the same, so the alert covers one day.
                subscription.setEndDate(subscription.getStartDate());
                
                Calendar calendar = GregorianCalendar.getInstance(); 
                calendar.setTime(mCurrentTrain.getDepartureDate());
                // Turns Calendar's SUNDAY=1 to SATURDAY=7 into Monday 0 through Saturday 5 and
                // Sunday 6: Wednesday (4) gives (4+5)%7 = 2.
                int day = (calendar.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7;
                StringBuffer buffer = new StringBuffer("00000001");
                // Sets that weekday's digit; index 7 is never reached, so the last digit stays 1.
                // Wednesday gives 00100001.
                buffer.replace(day, day + 1, "1");
                subscription.setValidityPatternDays(buffer.toString());
                
                mSubscriptionsToCreate.add(subscription);
                
                String param = TFTNotificationRegistrationHelper.getInstance().prepareSubscribeTFTListParams(mSubscriptionsToCreate);
                // Stored so the callbacks can match the response to this request.
                mCreateTFTRequest = Caller.getInstance().callSubscribeTFT(param);
                displayProgressDialog(mCreateTFTRequest, getString(R.string.alert_tft_save_loading));
            }
        }
    }
    
    /**
     * Rebuilds the arrival list as the departure stations after the chosen one followed by the
     * train's last stop, keeps the arrival label if it is among the copied stations and otherwise
     * shows the first entry, then finds the new departure stop by name, clears invalidTime and
     * resets the window. Example: departures B and C with terminus D; choosing B gives C, D and
     * choosing C gives D alone.
     */
    private void updateArrivalStopsAndNotifTimes() {
        String departureStationName;
        int j = 0;
        int startIndex = -1;
        boolean arrivalStillValid = false;
        
        for (int i = 0 ; i < mDepartureStationsList.length ; i++) {
            departureStationName = mDepartureStationsList[i];
            if (startIndex != -1) {
                mArrivalStationsList[j] = mDepartureStationsList[i];
                if (mArrivalTV.getText().equals(mArrivalStationsList[j])) {
                    arrivalStillValid = true;
                }
                j++;
            }
            if (mDepartureTV.getText().equals(departureStationName)) {
                startIndex = i;
                // Sized for the stations after startIndex plus one slot for the terminus: with 2
                // departures and startIndex 0 it has 2 slots.
                mArrivalStationsList = new String[mDepartureStationsList.length - startIndex];
            }
        }
        // j now equals the number of stations copied, which is the last free slot.
        mArrivalStationsList[j] = mCurrentTrain.getStops().get(mCurrentTrain.getStops().size() - 1).getName(); 
        if (!arrivalStillValid) {
            mArrivalTV.setText(mArrivalStationsList[0]);
        }
        
        for (int i = 0 ; i < mCurrentTrain.getStops().size() ; i++) {
            // Linear search by name over all stops; updateTimes runs only on a match.
            mDepartureStop = mCurrentTrain.getStops().get(i);
            if (mDepartureStop.getName().equals(mDepartureTV.getText())) {
                invalidTime = false;
                updateTimes();
                break;
            }
        }
        updateArrivalAdapter();
    }

    /**
     * A new adapter is needed because the arrival list is replaced by a new array rather than
     * changed in place.
     */
    private void updateArrivalAdapter() {
        mArrivalAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_suggested_tft_option, mArrivalStationsList);
        mArrivalSpinner.setAdapter(mArrivalAdapter);
    }
    
    /**
     * Default window runs from 30 minutes before to 30 minutes after the departure stop's
     * departure, e.g. 10h15 gives 09h45 to 10h45, a one-hour span that meets the
     * 30-minute-to-3-hour rule. Needs mDepartureStop with a departure date and an existing
     * timeRange.
     */
    private void updateTimes() {
        Date date = new Date(mDepartureStop.getDepartureDate().getTime() - 30 * 60 * 1000);
        String time = UIUtils.formatDate(TIME_PATTERN, date);
        mHoursMinutesStart = UIUtils.stringArrayToIntArray(time.split("h"), 2);
        mTimeStartTV.setText(time);
        timeRange.setStartTime(date);
        
        date = new Date(mDepartureStop.getDepartureDate().getTime() + 30 * 60 * 1000);
        time = UIUtils.formatDate(TIME_PATTERN, date);
        mHoursMinutesEnd = UIUtils.stringArrayToIntArray(time.split("h"), 2);
        mTimeEndTV.setText(time);
        timeRange.setEndTime(date);
    }

    // ----------------------------------------------------
    // Popup
    @Override
    public void onViewCreated(View v, int targetX, int targetY) {
        // Places the popup content left of the target point with room for the arrow and centres it
        // vertically on targetY; if it would start past the left edge, it is put at the view's
        // left padding. Example: target x 900, width 600, arrow 20 gives x 280; target y 400,
        // height 300 gives y 250.
        int width = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight);

        int arrowWidth = getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
        int destinationX = targetX - width - arrowWidth;

        if (destinationX < 0) {
            destinationX = v.getPaddingLeft();
        }

        v.findViewById(R.id.popupContentLayout).setX(destinationX);
        v.findViewById(R.id.popupContentLayout).setY(targetY - height / 2);
    }

    @Override
    public Universe getUniverse() {
        return Universe.TFT;
    }

    @Override
    public void onRefresh(boolean manualyTriggered) {
    }

    /**
     * Handles only this fragment's own subscribe request and returns false for any other.
     */
    @Override
    public boolean onCallResult(Request request, Object result) {
        boolean handled = false;
        
        if (request.equals(mCreateTFTRequest)) {
           handled = true;
           handleWebServiceResult(request, result);
        } 
        
        return handled;
    }
    
    /**
     * Handles the subscribe response. On success it records an analytics event, saves the
     * subscription when the status is true and the server returned created subscriptions, clears
     * the pending list and returns to the alerts screen, then either offers to suspend SMS alerts
     * or shows the server's message.
     */
    public void handleWebServiceResult(Request request, Object result) {
        if (request.equals(mCreateTFTRequest)) {
            dismissProgressDialog();     
            if (result instanceof TFTNotificationResponseEnveloppe &&
                    ((TFTNotificationResponseEnveloppe) result).getNotificationResponse() != null) {
                
                // Envoi du succès de création TFT à Google Analytics
                AsyncGATracker.getInstance().trackEvent(
                        getString(R.string.tft_category),
                        getString(R.string.tft_create_alert),
                        null,
                        0);
                
                
                TFTNotificationResponse notif = ((TFTNotificationResponseEnveloppe) result).getNotificationResponse();
                List<TFTSubscriptionCreated> subscriptionsCreated = notif.getSubscriptions();
                
                // Read before saving, so hadNoAlert tells whether this is the user's first alert.
                List<TFTNotificationRegistration> tFTList = TFTNotificationRegistrationHelper.getAllRegistrations();
                boolean hadNoAlert = tFTList == null || tFTList.size() == 0;
                
                if (notif != null) {
                    if (notif.getStatus() && subscriptionsCreated != null) {
                        List<String> trainsNumbers = new ArrayList<String>();
                        trainsNumbers.add(mCurrentTrain.getNumber());
                        TFTNotificationRegistrationHelper.getInstance().
                            saveTFTSubscription(mSubscriptionsToCreate, subscriptionsCreated, false, trainsNumbers);
                    }
                    
                    mSubscriptionsToCreate.clear();
                    String message = notif.getMessage();
                    ((RootActivity) getActivity()).goBackToMyAlertsTerFlashTrafic();
                    
                    // The preference counts as false when it was never set.
                    boolean smsSuspended = 
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).
                            getBoolean("com.renvibex.androidapp.tft_sms_suspended", false);
                    // Only for a first alert while SMS alerts are not suspended; Yes opens the
                    // suspend flow and No just closes the dialog.
                    if (hadNoAlert && !smsSuspended) {
                        message = getString(R.string.tft_alert_created_unsubscribe_from_sms); 
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((RootActivity) getActivity()).displaySuspendSMSTFTAlert();
                                }
                            })
                            .setNegativeButton(R.string.general_no, null);
                        builder.create().show();
                    } else {
                        ((AbstractActivity) getActivity()).displayDialog(message);
                    }
                }
            } else {
                // Reached when the result is not an envelope or holds no response.
                displayDialog(getString(R.string.notif_subscribe_nok));
            }
        }
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    /**
     * An error for this request closes the progress dialog and shows the network error; other
     * requests return false.
     */
    @Override
    public boolean onCallError(Request request, RequestError error) {
        boolean handled = false;
        
        if (request.equals(mCreateTFTRequest)) {
            handled = true;
            dismissProgressDialog();
            displayNetworkError(request, error);
        }
        
        return handled;
    }
}
