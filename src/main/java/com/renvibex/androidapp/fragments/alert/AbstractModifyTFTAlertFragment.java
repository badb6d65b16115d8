/*
 * An abstract popup fragment that edits or deletes a saved alert made of a one-way registration
 * and an optional return registration. onCreateView inflates a tablet or phone layout, wires the
 * buttons, registers with Caller and reads the registration id; onResume loads both registrations
 * and fills the layouts through updateLayout and updateTimePickers. Tapping a time opens a
 * ModifyTFTTimePickerDialogFragment whose answer comes back to onTimeSet, which rewrites the
 * timeslot strings and flags slots that fall outside the allowed length. onClick sends update or
 * unsubscribe requests through Caller, and onCallResult or onCallError match the replies against
 * the stored requests. mOneWayLayout and mReturnWayLayout are never assigned here, so they must be
 * set before onResume runs.
 */
package com.renvibex.androidapp.fragments.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.CheckableLinearLayout;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.TFTResponse;
import com.renvibex.androidlib.model.TFTResponseEnveloppe;
import com.renvibex.androidlib.model.TFTSubscription;
import com.renvibex.androidlib.model.TFTUnsubscription;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class AbstractModifyTFTAlertFragment extends PopupFragment implements ModifyTFTTimePickerDialogFragment.OnTimeSetListener, View.OnClickListener, Caller.OnCallerResultListener {

	private static final String TAG = "ModifyTFTOccasionalAlertFragment";

	/**
	 * Passed to the time picker dialog and handed back as timePickerDialogType; onTimeSet treats
	 * any value other than TIME_DIALOG_START_ID as an end-time change.
	 */
	public static final int TIME_DIALOG_START_ID = 1;
	public static final int TIME_DIALOG_END_ID = 2;

	/**
	 * True on tablets, where the tablet layout is inflated instead of the phone layout.
	 */
	protected boolean mIsPopup = false;

	// UI
    protected TextView mTitle;
	protected Button mSaveButton;
	protected Button mDeleteButton;
	/**
	 * Offered only when no return registration exists; its checked state at save time decides
	 * whether the return-alert creation screen follows a successful update.
	 */
	protected CheckableLinearLayout mEnableReturnWayLayout;
    protected LinearLayout mOneWayLayout;
    protected LinearLayout mReturnWayLayout;
    protected LinearLayout mContentLayout;

	// Model
	protected TFTNotificationRegistration mTFTNotif;
	protected TFTNotificationRegistration mTFTNotifReturn;
	/**
	 * Rebuilt on each save click and kept until the reply, so the helper can update the local
	 * state of exactly what was sent.
	 */
	protected List<TFTSubscription> mSubscriptionsToUpdate;
    /**
     * Rebuilt on each delete click and kept until the reply, so the helper can remove the same
     * entries locally once the server confirms.
     */
    protected List<TFTUnsubscription> mSubscriptionsToDelete;
    /**
     * Captured at save time and handed to updateTFTSubscriptionState with the sent subscriptions.
     */
    protected String mTrainNumber;

	/**
	 * First index is the way (0 one-way, 1 return), second is hour then minute; these values seed
	 * the time picker dialog.
	 */
	protected int[][] mHoursMinutesStart = new int[2][2];
	protected int[][] mHoursMinutesEnd = new int[2][2];
    /**
     * Set by onTimeSet when a slot is shorter than 30 minutes or longer than 3 hours, and checked
     * by save; onTimeSet clears it first, so it reflects only the latest time change.
     */
    private boolean invalidTime = false;

	// Calls
	protected Request mUpdateRequest;
	/**
	 * Both requests are kept so that replies and errors from Caller can be matched by equals.
	 */
	protected Request mDeleteRequest;

	// Technical
	protected int mTFTNotifId;

    /**
     * Suffix appended to the analytics event names for save and delete; empty unless set from
     * outside.
     */
    public String mAlertType = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mIsPopup = UIUtils.isTablet(getActivity());

		// Paired with the removal in onDestroyView; while registered, Caller offers its results
		// and errors to this fragment.
		Caller.getInstance().addOnCallerResultListener(this);
		View rootView;
		if (mIsPopup) {
			rootView = inflater.inflate(R.layout.include_alert_tft_modify_tablet, container, false);
		} else {
			rootView = inflater.inflate(R.layout.include_alert_tft_modify, container, false);
		}

		// UI references
		mEnableReturnWayLayout = (CheckableLinearLayout) rootView.findViewById(R.id.enableReturnWayLayout);
		mTitle = (TextView) rootView.findViewById(R.id.routeTitle);
		mSaveButton = (Button) rootView.findViewById(R.id.saveButton);
		mDeleteButton = (Button) rootView.findViewById(R.id.deleteButton);

		// Listeners
		mSaveButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mEnableReturnWayLayout.setOnClickListener(this);

		// Retrieve saved data
		mTFTNotifId = getArguments().getInt("com.renvibex.androidapp.notification_registration_id");

		// Technical init
		mSubscriptionsToUpdate = new ArrayList<TFTSubscription>();
        mSubscriptionsToDelete = new ArrayList<TFTUnsubscription>();
		// Each onCreateView reallocates the rows, discarding any times cached from an earlier
		// view.
		mHoursMinutesStart[0] = new int[2];
		mHoursMinutesStart[1] = new int[2];
		mHoursMinutesEnd[0] = new int[2];
		mHoursMinutesEnd[1] = new int[2];

		return  rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Caller.getInstance().removeOnCallerResultListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Retrieve notif registration from id
		mTFTNotif = TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(mTFTNotifId);
		// The return registration is looked up with the one-way surveillance id as a string; null
		// means there is no return way.
		mTFTNotifReturn = TFTNotificationRegistrationHelper.getNotificationRegistrationStepReturnFromId(String.valueOf(mTFTNotif.getSurveillanceId()));
        try {
            EntryPoint departurePoint = (EntryPoint) DatabaseHelper.get(EntryPoint.class, "uic", mTFTNotif.getUicOrigin());
            EntryPoint arrivalPoint = (EntryPoint) DatabaseHelper.get(EntryPoint.class, "uic", mTFTNotif.getUicDestination());
            // routeTitle
            mTitle.setText(departurePoint.getName() + " > " + arrivalPoint.getName());
        } catch (SQLException e) {
            // On a database error only the title stays unset; the layouts are still filled below.
            e.printStackTrace();
        }


		// One way update
		updateLayout(mOneWayLayout, mTFTNotif);

		// With a return registration the toggle is hidden and the return layout shown; otherwise
		// the toggle lets the user ask for a return alert after saving.
		if (mTFTNotifReturn != null) {
			mEnableReturnWayLayout.setVisibility(View.GONE);
			mReturnWayLayout.setVisibility(View.VISIBLE);

			updateLayout(mReturnWayLayout, mTFTNotifReturn);
		} else {
			mEnableReturnWayLayout.setVisibility(View.VISIBLE);
			mReturnWayLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Identifies the return way by equality with mTFTNotifReturn; only then is the days label
	 * replaced with the return-way wording.
	 */
	protected void updateLayout(final LinearLayout layout, final TFTNotificationRegistration notif) {
		boolean returnWay = false;

		// Update days
		if (notif.equals(mTFTNotifReturn)) {
			returnWay = true;
			TextView textViewDays = (TextView) layout.findViewById(R.id.textViewOneWayDaysWord);
			textViewDays.setText(getString(R.string.general_return_way));
		}

		// Update time pickers
		updateTimePickers(layout, notif, returnWay);
	}

	@Override
	public void onTimeSet(final LinearLayout layout, final TFTNotificationRegistration notif, int timePickerDialogType, final int hour, final int minute) {
		boolean returnWay = false;
        this.invalidTime = false;

		if (notif.equals(mTFTNotifReturn)) {
			returnWay = true;
		}

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss'Z'");

			// Start changed: if the new start is at or after the end, the end becomes start plus
			// one hour, e.g. start 08:00 with end 07:30 gives end 09:00. Otherwise end must lie
			// between start plus 30 minutes and start plus 3 hours: from 08:00, ends of 08:20 and
			// 11:15 are flagged, while 10:00 passes.
			if (timePickerDialogType == TIME_DIALOG_START_ID) {
				Date startDate = formatter.parse(notif.getBeginTimeslot());
				startDate.setHours(hour);
				startDate.setMinutes(minute);

				// The new start is written even when the resulting slot is later flagged; only
				// invalidTime records the problem.
				notif.setBeginTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", startDate));

				Date endDate = formatter.parse(notif.getEndTimeslot());
				if (endDate.before(startDate) || endDate.equals(startDate)) {
					// Add 1 hour
					endDate = new Date(startDate.getTime() + (1000*60*60));

					notif.setEndTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", endDate));
				} else {
					// Slot must last at least 30 minutes
					Calendar calendarStartMinus30Minutes = Calendar.getInstance();
					calendarStartMinus30Minutes.setTime(startDate);
					calendarStartMinus30Minutes.add(Calendar.MINUTE, 30);
					if (endDate.before(calendarStartMinus30Minutes.getTime())) {
                        this.invalidTime = true;
					} else {
						// Bound maximum
						calendarStartMinus30Minutes.add(Calendar.MINUTE, -30);
						// Undoing the 30 minutes and adding 3 hours leaves the calendar at start
						// plus 3 hours, the upper bound.
						calendarStartMinus30Minutes.add(Calendar.HOUR_OF_DAY, 3);

						if (endDate.after(calendarStartMinus30Minutes.getTime())) {
                            this.invalidTime = true;
						}
					}
				}

			} else {
				Date endDate = formatter.parse(notif.getEndTimeslot());
				endDate.setHours(hour);
				endDate.setMinutes(minute);

				notif.setEndTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", endDate));

				Date startDate = formatter.parse(notif.getBeginTimeslot());
				if (endDate.before(startDate) || endDate.equals(startDate)) {
					// Subtract 1 hour
					startDate = new Date(endDate.getTime() - (1000*60*60));

					notif.setBeginTimeslot(UIUtils.formatDate("HH:mm:ss'Z'", startDate));
				} else {
					// Slot must last at most 3 hours
					Calendar calendarEndMinus3Hours = Calendar.getInstance();
					calendarEndMinus3Hours.setTime(endDate);
					calendarEndMinus3Hours.add(Calendar.HOUR_OF_DAY, -3);
					if (startDate.before(calendarEndMinus3Hours.getTime())) {
                        this.invalidTime = true;
					} else {
						// Bound maximum
						calendarEndMinus3Hours.add(Calendar.HOUR_OF_DAY, 3);
						calendarEndMinus3Hours.add(Calendar.MINUTE, -30);

						if (startDate.after(calendarEndMinus3Hours.getTime())) {
                            this.invalidTime = true;
						}
					}

				}


			}
		} catch (ParseException e) {
			// A parse failure leaves invalidTime false; if it happens on the second parse, the
			// first bound has already been rewritten.
			e.printStackTrace();
		}

		// Redraws both pickers so the cached hour and minute match the possibly adjusted slot.
		updateTimePickers(layout, notif, returnWay);
	}

	/**
	 * Writes both times into the layout, caches them per way for the dialogs and reattaches the
	 * click listeners.
	 */
	private void updateTimePickers(final LinearLayout layout, final TFTNotificationRegistration notif, final boolean isReturnWay) {
		String time;
		final TextView timeStartTV = (TextView) layout.findViewById(R.id.timePickerStart);
		final TextView timeEndTV = (TextView) layout.findViewById(R.id.timePickerEnd);

		int wayIndex = 0;
		if (isReturnWay) {
			wayIndex = 1;
		}

		// Start time picker
		time = UIUtils.getTimeFromTimeslot(getResources(), notif.getBeginTimeslot());
		timeStartTV.setText(time);
		// The displayed time is split on "h" into hour and minute, so the text from
		// getTimeFromTimeslot is expected in a form such as 08h30.
		mHoursMinutesStart[wayIndex] = UIUtils.stringArrayToIntArray(time.split("h"), 2);

		// End time picker
		time = UIUtils.getTimeFromTimeslot(getResources(), notif.getEndTimeslot());
		timeEndTV.setText(time);
		mHoursMinutesEnd[wayIndex] = UIUtils.stringArrayToIntArray(time.split("h"), 2);

		// Additional listeners

		final int index = wayIndex;
		timeStartTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ModifyTFTTimePickerDialogFragment dialogFragment = new ModifyTFTTimePickerDialogFragment(AbstractModifyTFTAlertFragment.this, layout, notif, TIME_DIALOG_START_ID, mHoursMinutesStart[index][0], mHoursMinutesStart[index][1]);
				dialogFragment.show(ft, "dialog");
			}
		});

		timeEndTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ModifyTFTTimePickerDialogFragment dialogFragment = new ModifyTFTTimePickerDialogFragment(AbstractModifyTFTAlertFragment.this, layout, notif, TIME_DIALOG_END_ID, mHoursMinutesEnd[index][0], mHoursMinutesEnd[index][1]);
				dialogFragment.show(ft, "dialog");
			}
		});
	}

	@Override
	public void onRefresh(final boolean fromPullToRefresh) {
		// Nothing to do here
	}

    @Override
    public void onClick(View view) {

		// Save button
        if (view.getId() == mSaveButton.getId()) {
            // With a flagged slot nothing is sent; the user only sees the invalid-time message.
            if (this.invalidTime) {
                displayDialog(getString(R.string.alert_invalid_time));
            } else {
                // Each registration is copied field by field into a TFTSubscription; the one-way
                // entry always comes first and the return entry, if any, second.
                mSubscriptionsToUpdate.clear();
                TFTSubscription subscription = new TFTSubscription();
                subscription.setActivityId(mTFTNotif.getActivityId());
                subscription.setSurveillanceId(mTFTNotif.getSurveillanceId());
                subscription.setUicOrigin(mTFTNotif.getUicOrigin());
                subscription.setUicDestination(mTFTNotif.getUicDestination());
                subscription.setBeginTimeslot(mTFTNotif.getBeginTimeslot());
                subscription.setEndTimeslot(mTFTNotif.getEndTimeslot());
                subscription.setStartDate(mTFTNotif.getStartDate());
                subscription.setEndDate(mTFTNotif.getEndDate());
                subscription.setReturnFromId(mTFTNotif.getReturnFromId());
                subscription.setValidityPatternDays(mTFTNotif.getValidityPatternDays());
                subscription.setState(mTFTNotif.getState());
                subscription.setType(mTFTNotif.getType());
                mSubscriptionsToUpdate.add(subscription);
                mTrainNumber = mTFTNotif.getTrainNumber() ;

                if (mTFTNotifReturn != null) {
                    TFTSubscription subscription1 = new TFTSubscription();
                    subscription1.setActivityId(mTFTNotifReturn.getActivityId());
                    subscription1.setSurveillanceId(mTFTNotifReturn.getSurveillanceId());
                    subscription1.setUicOrigin(mTFTNotifReturn.getUicOrigin());
                    subscription1.setUicDestination(mTFTNotifReturn.getUicDestination());
                    subscription1.setBeginTimeslot(mTFTNotifReturn.getBeginTimeslot());
                    subscription1.setEndTimeslot(mTFTNotifReturn.getEndTimeslot());
                    subscription1.setStartDate(mTFTNotifReturn.getStartDate());
                    subscription1.setEndDate(mTFTNotifReturn.getEndDate());
                    subscription1.setReturnFromId(mTFTNotifReturn.getReturnFromId());
                    subscription1.setValidityPatternDays(mTFTNotifReturn.getValidityPatternDays());
                    subscription1.setType(mTFTNotifReturn.getType());
                    subscription1.setState(mTFTNotifReturn.getState());

                    mSubscriptionsToUpdate.add(subscription1);
                }

                // The request is kept in mUpdateRequest so onCallResult can recognise its reply;
                // the progress dialog is tied to that request.
                String param = TFTNotificationRegistrationHelper.getInstance().prepareSubscribeTFTListParams(mSubscriptionsToUpdate);
                mUpdateRequest = Caller.getInstance().callUpdateTFT(param);
                displayProgressDialog(mUpdateRequest, getString(R.string.alert_tft_save_loading));
            }
        }

        // Delete Button
        if (view.getId() == mDeleteButton.getId()) {
            // Unsubscribing needs only the surveillance ids; both ways are removed together.
            mSubscriptionsToDelete.clear();
            TFTUnsubscription unsubscription = new TFTUnsubscription();
            unsubscription.setSurveillanceId(mTFTNotif.getSurveillanceId());
            mSubscriptionsToDelete.add(unsubscription);

            // Also delete the return way subscription
            if (mTFTNotifReturn != null) {
                TFTUnsubscription unsubscription2 = new TFTUnsubscription();
                unsubscription2.setSurveillanceId(mTFTNotifReturn.getSurveillanceId());
                mSubscriptionsToDelete.add(unsubscription2);
            }
            String params = TFTNotificationRegistrationHelper.getInstance().prepareUnsubscribeTFTListParams(mSubscriptionsToDelete);

            mDeleteRequest = Caller.getInstance().callUnsubscribeTFT(params);

            displayProgressDialog(mDeleteRequest, getString(R.string.alert_tft_save_loading));
        }

		// Return way
		if (view.getId() == mEnableReturnWayLayout.getId()) {
			// Only flips the checked state; its effect comes after a successful save.
			mEnableReturnWayLayout.toggle();
		}

    }

    @Override
    public Universe getUniverse() {
        return Universe.TFT;
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        // Update -> got result
        if (request.equals(mUpdateRequest)) {
            dismissProgressDialog();

            // A result that is not a response envelope falls through to the delete check and ends
            // up unhandled.
            if (result instanceof TFTNotificationResponseEnveloppe) {

                TFTNotificationResponse notif = ((TFTNotificationResponseEnveloppe) result).getNotificationResponse();


                if (notif != null) {

                    if (notif.getStatus()){
                        TFTNotificationRegistrationHelper.getInstance().updateTFTSubscriptionState(mSubscriptionsToUpdate, mTrainNumber);
                    }

                    try {
                        EntryPoint departureTagPoint = (EntryPoint) DatabaseHelper.get(EntryPoint.class, "uic", mTFTNotif.getUicOrigin());
                        EntryPoint arrivalTagPoint = (EntryPoint) DatabaseHelper.get(EntryPoint.class, "uic", mTFTNotif.getUicDestination());
                        // The analytics label joins the station names and both timeslot strings
                        // with underscores.
                        AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), "enregistrer_modification_alerte_" + mAlertType, departureTagPoint.getName() + "_" + arrivalTagPoint.getName() + "_" + mTFTNotif.getBeginTimeslot() + "_" + mTFTNotif.getEndTimeslot(), 0);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    String message = notif.getMessage();

                    // With the toggle checked, the server message is replaced, the route's
                    // stations are cached in RootActivity, and the return-alert creation screen
                    // opens instead of the alerts list; the casts require the host to be a
                    // RootActivity.
                    if (mEnableReturnWayLayout.isChecked()) {
                        message = getString(R.string.tft_alert_modified_ready_for_return_way);
                        ((AbstractActivity) getActivity()).displayDialog(message);

                        // set activity station cache infos
                        try {
                            EntryPoint departurePoint = (EntryPoint) DatabaseHelper.get(EntryPoint.class, "uic", mTFTNotif.getUicOrigin());
                            EntryPoint arrivalPoint = (EntryPoint) DatabaseHelper.get(EntryPoint.class, "uic", mTFTNotif.getUicDestination());
                            ((RootActivity) getActivity()).setRouteDepartureEntryPoint(departurePoint);
                            ((RootActivity) getActivity()).setRouteArrivalEntryPoint(arrivalPoint);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        ((RootActivity) getActivity()).displayCreateReturnTFTAlert();
                    } else {

                        ((AbstractActivity) getActivity()).displayDialog(message);
                        ((RootActivity) getActivity()).goBackToMyAlertsTerFlashTrafic();
                    }
                } else {
                    // A response envelope with no notification response counts as a failed update.
                    displayDialog(getString(R.string.notif_update_nok));
                }

                return true;
            }
        }

        if (request.equals(mDeleteRequest)) {
            dismissProgressDialog();
            String message;

            // Without a response envelope holding a response, only the failure message is shown;
            // the request is still reported as handled.
            if (result instanceof TFTResponseEnveloppe && ((TFTResponseEnveloppe) result).getResponse() != null) {
                TFTResponse resp = ((TFTResponseEnveloppe) result).getResponse();

                if (resp != null) {
                    if (resp.getStatus()){
                        // Local entries are removed only on a true status; the analytics event,
                        // message and navigation follow on either status.
                        TFTNotificationRegistrationHelper.getInstance().deleteTFTSubscription(mSubscriptionsToDelete);
                    }

                    AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), "suppression_alerte_" + mAlertType, null, 0);

                    message = resp.getMessage();
                    ((AbstractActivity) getActivity()).displayDialog(message);

                    ((RootActivity) getActivity()).goBackToMyAlertsTerFlashTrafic();
                }
            } else {
                displayDialog(getString(R.string.notif_delete_nok));
            }

            return true;
        }

        // False leaves results of other requests to other listeners.
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // Only update and delete errors are handled here. Other errors return false and are left
        // to other listeners.
        if (request.equals(mUpdateRequest) || request.equals(mDeleteRequest)) {
            dismissProgressDialog();
            // The progress dialog is closed first so the network error is not hidden behind it.
            displayNetworkError(request, error);
            return true;
        }

        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }
}
