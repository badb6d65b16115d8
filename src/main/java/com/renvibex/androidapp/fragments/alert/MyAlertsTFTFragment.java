/*
 * Shows the user's recurring and occasional flash-traffic alerts as two stacked lists and lets a
 * master switch turn every recurring alert on or off on the server. Views are built in
 * onCreateView, and each onResume reloads both lists from TFTNotificationRegistrationHelper and
 * rebuilds their rows, pairing each outbound step with its return step. Toggling the switch copies
 * the recurring registrations into mSubscriptionsToUpdate, stores the new switch value in shared
 * preferences and sends an update through the Caller singleton. onCallResult then either saves the
 * new state locally or reverts the switch and the preference. The fragment listens to Caller from
 * onCreateView until onDestroyView.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.TFTSubscription;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * MyAlertsTerFlashTraffic Fragment
 * 
 */
public class MyAlertsTFTFragment extends PopupFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, Caller.OnCallerResultListener, View.OnClickListener {

    private static final String TAG = "MyAlertsTerFlashTraficFragment";
    /**
     * True on tablets, where the popup layout with the satisfaction button is inflated instead of
     * the phone layout.
     */
    private boolean mIsPopup = false;
    private LinearLayout mRecurringALertsLayout;
    private LinearLayout mOccasionalALertsLayout;
    private LinearLayout mRecurringALertsTitleLayout;
    private TextView mOccasionalALertsTV;
    private Switch mMasterSwitch;
    /**
     * Derived state of the master switch, computed in checkMasterSwitchState from the stored
     * preference and the recurring registrations' states.
     */
    private boolean mMasterSwitchEnabled;
    private List<TFTNotificationRegistration> mTFTAbonnesList;
    private List<TFTNotificationRegistration> mTFTOccasionnelsList;
    /**
     * Filled by onCheckedChanged and read back in onCallResult, so it must still hold the sent
     * list when the server answers.
     */
    private List<TFTSubscription> mSubscriptionsToUpdate;
    /**
     * Identifies the pending switch update so that onCallResult and onCallError ignore answers to
     * other requests; it is cleared after a result is handled.
     */
    private Request mUpdateRequest;
    private String mTrainNumber;
    private View mCreateAlertButton;
    private View mSuspendAlertsButton;

    private ImageView mSatisfactionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         /* initialise mIsPopup */
        mIsPopup = UIUtils.isTablet(getActivity());

        // Registered here and removed in onDestroyView, so results are only delivered while the
        // view exists.
        Caller.getInstance().addOnCallerResultListener(this);

        View v = null;
        
        if (mIsPopup) {
            v = inflater.inflate(R.layout.include_alert_flash_mine_list_tablet, container, false);
            mSatisfactionButton = (ImageView) v.findViewById(R.id.satisfactionButton);

            /* check the status satisfaction for this feature */
            if (mSatisfactionButton != null) {
                // The satisfaction button is shown only when the activity reports this feature as
                // eligible, and the activity is then told which satisfaction type is active.
                if (((RootActivity) getActivity()).getSatusSatisfaction(SatisfactionStatut.SatisfactionType.TFT_ALERT)) {
                    mSatisfactionButton.setVisibility(View.VISIBLE);
                    getRootActivity().setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.TFT_ALERT);
                } else {
                    mSatisfactionButton.setVisibility(View.GONE);
                }
            }
        }
        else {
            v = inflater.inflate(R.layout.include_alert_flash_mine_list, container, false);
        }

        mRecurringALertsTitleLayout = (LinearLayout) v.findViewById(R.id.alertsRecurringTitleLayout);
        mRecurringALertsLayout = (LinearLayout) v.findViewById(R.id.alertsRecurringLayout);
        mOccasionalALertsLayout = (LinearLayout) v.findViewById(R.id.alertsOccasionalLayout);
        mOccasionalALertsTV = (TextView) v.findViewById(R.id.alertsOccasionalTV);
        mMasterSwitch = (Switch) v.findViewById(R.id.masterSwitch);
        mCreateAlertButton = v.findViewById(R.id.createAlertButton);
        mCreateAlertButton.setOnClickListener(this);

        mSuspendAlertsButton = v.findViewById(R.id.suspendAlertButton);

        // When SMS alerts are already suspended, the suspend button is disabled and gets no click
        // listener, so onClick can never reach displaySuspendSMSTFTAlert from it.
        boolean smsSuspended = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("com.renvibex.androidapp.tft_sms_suspended", false);
        if (smsSuspended) {
        	mSuspendAlertsButton.setEnabled(false);
        }
        else {
        	mSuspendAlertsButton.setOnClickListener(this);
        }

        // Created once per view; onCheckedChanged clears and refills it rather than replacing it.
        mSubscriptionsToUpdate = new ArrayList<TFTSubscription>();

        /* Analytics */
        AsyncGATracker.getInstance().trackPageView(
            String.format(getString(R.string.tft_generic_tag), mFavoriteRegion, ""));

        return v;
    }

    @Override
    public void onResume() {
        // Type 1 selects recurring registrations and type 2 occasional ones; both lists are
        // reloaded on every resume so that edits made in the modify screens show up.
        super.onResume();

        /* get the list of all our recurring TFT */
        mTFTAbonnesList = TFTNotificationRegistrationHelper.getAllRegistrationsWithType(1);

        /* get the list of all our occasional TFT */
        mTFTOccasionnelsList = TFTNotificationRegistrationHelper.getAllRegistrationsWithType(2);

        /* Initialise the list view containing subscribers */
        if (mTFTAbonnesList != null && mTFTAbonnesList.size() > 0) {
            // The switch state is only recomputed when there is at least one recurring alert.
            checkMasterSwitchState();
            initList(mTFTAbonnesList, mRecurringALertsLayout, true);
        }

        /* Initialise the list view containing occasional */
        if (mTFTOccasionnelsList != null && mTFTOccasionnelsList.size() > 0) {
            initList(mTFTOccasionnelsList, mOccasionalALertsLayout, false);
        }
    }

    /**
     * This method is used to indicate to the user if the master switch is switch off or on
     *
     */
    private void checkMasterSwitchState() {
        // The stored preference is the starting value, and it defaults to true when it has never
        // been written.
        mMasterSwitchEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("com.renvibex.androidapp.tft_master_alerts_switch.prefs_key", true);

        // Any registration with state 1 forces the switch on. countDisabled counts the non-null
        // entries seen before that, so the switch is forced off only when every entry is non-null
        // and none is active. Example: states -1, -1, 1 stop the loop at the third entry with
        // countDisabled = 2, and the switch is on. States -1, -1 give 2 == size, and it is off. A
        // null entry with no active one leaves the stored preference as the result.
        int countDisabled = 0;
        TFTNotificationRegistration nr;
        for (int i = 0; i < mTFTAbonnesList.size(); i++) {
            nr = mTFTAbonnesList.get(i);
            if (nr != null) {
                if (nr.getState() == 1) {
                    mMasterSwitchEnabled = true;
                    break;
                }
                countDisabled++;
            }
        }
        if (countDisabled == mTFTAbonnesList.size()) {
            mMasterSwitchEnabled = false;
        }

        /* set the switch state */
        mMasterSwitch.setOnCheckedChangeListener(null);
        // The listener is detached around setChecked so that this programmatic change does not run
        // onCheckedChanged and send a server update.
        mMasterSwitch.setChecked(mMasterSwitchEnabled);

        /* set the master switch listener */
        mMasterSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Rebuilds the given layout with one row per journey. A registration that has a return step
     * shows both legs in one row, and the return step's id goes into toBeSkipped so that it does
     * not get its own row when it comes later in the list.
     */
    private void initList(List<TFTNotificationRegistration> items, LinearLayout layout, boolean tftAbonnes) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tv;
        TextView tv1;
        View item;
        TFTNotificationRegistration nr;

        // Ids of return steps already shown inside an outbound row.
        List<Integer> toBeSkipped = new ArrayList<Integer>();
        // Rows from the previous resume are removed first, so repeated calls do not duplicate
        // them.
        layout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            nr = items.get(i);
            if (nr == null || toBeSkipped.contains(nr.getSurveillanceId())) {
                continue;
            }

            TFTNotificationRegistration returnNR;
            // The lookup uses this registration's surveillance id; a non-null result is the return
            // leg linked to it.
            returnNR = TFTNotificationRegistrationHelper.getNotificationRegistrationStepReturnFromId(String.valueOf(nr.getSurveillanceId()));

            if (returnNR != null) {
                toBeSkipped.add(returnNR.getSurveillanceId());
            }

            try {
                item = inflater.inflate(R.layout.item_tft_alert, null);

                // The shade follows the index in the list, not the number of rows added. If index
                // 1 is a skipped return step, the rows from indexes 0 and 2 are both white.
                if (i % 2 == 0) {
                    item.findViewById(R.id.bcgLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white_selector));
                } else {
                    item.findViewById(R.id.bcgLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey_selector));
                }

                tv = (TextView) item.findViewById(R.id.textViewRouteSummary);
                // Stations are looked up by UIC code; a station that is not found gives an empty
                // name, so the summary can read " > " with one side blank.
                EntryPoint departurePoint = DatabaseHelper.get(EntryPoint.class, "uic", nr.getUicOrigin());
                EntryPoint arrivalPoint = DatabaseHelper.get(EntryPoint.class, "uic", nr.getUicDestination());

                String depName = "";
                if (departurePoint != null) {
                    depName = departurePoint.getName();
                }
                String arrName = "";
                if (arrivalPoint != null) {
                    arrName = arrivalPoint.getName();
                }
                tv.setText(depName + " > " + arrName);


                tv1 = (TextView) item.findViewById(R.id.textViewOneWayDays);
                // Recurring alerts show their weekdays from the validity pattern, and occasional
                // alerts show their single start date.
                if (tftAbonnes) {
                    tv1.setText(UIUtils.getDaysFromValidityPattern(getResources(), nr.getValidityPatternDays()));
                } else {
                    tv1.setText(getDateForOccasionalTFT(nr));
                }

                tv = (TextView) item.findViewById(R.id.textViewOneWayTime);
                tv.setText(UIUtils.getTimeFromNRStep(getResources(), nr));

                // Return labels and values are hidden in the item layout by default and are only
                // made visible when a return step exists.
                if (returnNR != null) {
                    item.findViewById(R.id.textViewReturnWayDaysWord).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.textViewReturnWayTimeWord).setVisibility(View.VISIBLE);
                    tv1 = (TextView) item.findViewById(R.id.textViewReturnWayDays);
                    tv1.setVisibility(View.VISIBLE);
                    if (tftAbonnes) {
                        tv1.setText(UIUtils.getDaysFromValidityPattern(getResources(), returnNR.getValidityPatternDays()));
                    } else {
                        tv1.setText(getDateForOccasionalTFT(returnNR));
                    }

                    tv = (TextView) item.findViewById(R.id.textViewReturnWayTime);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(UIUtils.getTimeFromNRStep(getResources(), returnNR));
                }

                // The listener keeps only the outbound registration's id and type; the modify
                // screens receive that id.
                item.findViewById(R.id.modifyBtn).setOnClickListener(new OnModifyClickListener(nr.getSurveillanceId(), nr.getType()));

                layout.addView(item);

            } catch (SQLException e) {
                // A database error drops only this row; the loop continues with the next
                // registration.
                e.printStackTrace();
            }

        }
    }

    /**
     * Formats an occasional alert's start date as a weekday name followed by dd/MM/yyyy, or
     * returns an empty string when the date cannot be parsed.
     */
    private String getDateForOccasionalTFT(TFTNotificationRegistration step) {
        String date = "";

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String startDate = step.getStartDate();
            Date d = formatter.parse(startDate);
            String[] mDaysOfWeek = getResources().getStringArray(R.array.days_of_week);
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(d);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 and MONDAY is 2, so (day + 7 - 2) %
            // 7 maps Monday to index 0 and Sunday to 6. A Wednesday (4) gives (4 + 7 - 2) % 7 = 2,
            // the third entry of days_of_week.
            date = mDaysOfWeek[((c.get(Calendar.DAY_OF_WEEK) + 7) - Calendar.MONDAY) % 7] + " " + UIUtils.formatDate("dd/MM/yyyy", d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    @Override
    public Universe getUniverse() {
        return null;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        // A null result is not treated as this fragment's answer, so false lets other listeners
        // handle it.
        if (result == null) {
            return false;
        }
        if (request.equals(mUpdateRequest)) {
            dismissProgressDialog();
            TFTNotificationResponse notif = null;
            // Only a well-formed envelope counts as an answer; anything else shows the failure
            // message without touching the switch or the preference.
            if  (result instanceof TFTNotificationResponseEnveloppe && ((TFTNotificationResponseEnveloppe)result).getNotificationResponse() != null) {
	            notif = ((TFTNotificationResponseEnveloppe)result).getNotificationResponse();
	            // Local subscription state is updated only when the server reports success. The
	            // confirmation text below follows the switch position; otherwise the switch is reverted.
	            if (notif != null && notif.getStatus()) {
	                /* update the stored TFT subscription state */
	                TFTNotificationRegistrationHelper.getInstance().updateTFTSubscriptionState(mSubscriptionsToUpdate, mTrainNumber);
	
	            // The confirmation message follows the switch position at the time of the answer,
	            // not the server response.
	            String s;
	            if (mMasterSwitch.isChecked()) {
	            	s = getString(R.string.alert_tft_recurring_alerts_enabled);
	            }
	            else {
	            	s = getString(R.string.alert_tft_recurring_alerts_disabled);

	            }
	             ((AbstractActivity)getActivity()).displayDialog(s);
	            } else {
	                // On refusal the switch is flipped back with the listener detached, so the
	                // revert does not send a new request. The reverted value is then committed to
	                // the preference that onCheckedChanged wrote before sending.
	                mMasterSwitch.setOnCheckedChangeListener(null);
	                mMasterSwitch.setChecked(!mMasterSwitch.isChecked());
	                mMasterSwitch.setOnCheckedChangeListener(this);
	                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("com.renvibex.androidapp.tft_master_alerts_switch.prefs_key", mMasterSwitch.isChecked()).commit();
	                displayDialog(getString(R.string.notif_update_nok));
	            }
            }
            else {
            	displayDialog(getString(R.string.notif_update_nok));
            }
            // Cleared so that a later answer to the same request object is no longer matched.
            mUpdateRequest = null;
            return true;
        }

        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // A network error dismisses the progress dialog and reports the error, but it leaves the
        // switch and the stored preference at their new values.
        if (request.equals(mUpdateRequest)) {
            dismissProgressDialog();
            displayNetworkError(request, error);
            return true;
        }
        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        // Returning false leaves the end of all pending requests to other listeners.
        return false;
    }

    /**
     * Shows a non-cancelable confirmation dialog; its OK button only closes it.
     */
    public void okayValidAlert() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_save)).setTitle(getString(R.string.alert_flash_mine_title)).setCancelable(false)
            .setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
        builder.show();

    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
    }

    /**
     * Class used to update any occasional or recurring alert
     *
     *
     */
    private class OnModifyClickListener implements View.OnClickListener {

        /**
         * Surveillance id of the outbound registration the row was built from.
         */
        private int nrId;
        private int mType;

        public OnModifyClickListener(int id, int type) {
            nrId = id;
            mType = type;
        }

        @Override
        public void onClick(View v) {
            AbstractFragment fragment = null;
            // Type 1 opens the recurring edit screen, and every other type opens the occasional
            // one.
            if (mType == 1) {
                fragment = new ModifyTFTRecurringAlertFragment();
            }
            else {
                fragment = new ModifyTFTOccasionalAlertFragment();
            }

            Bundle bundle = new Bundle();
            // The flag puts the target fragment in modify mode, and the id tells it which
            // registration to load.
            bundle.putBoolean("com.renvibex.androidapp.modify_tft_fragment", true);
            bundle.putInt("com.renvibex.androidapp.notification_registration_id", nrId);
            fragment.setArguments(bundle);

            // Tablets open the editor as a popup over this one; phones replace the left panel
            // content.
            if (UIUtils.isTablet(getActivity())) {
                displayPopup(fragment, "com.renvibex.androidapp.CreateTFTAlertFragment", false);
            } else {
                ((RootActivity) getActivity()).displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.modify_tft_fragment", true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent; each button has its own action.
        if (v.equals(mCreateAlertButton)) {
            ((RootActivity) getActivity()).displayCreateTFTAlert();
        }

        if (v.equals(mSuspendAlertsButton)) {
            ((RootActivity) getActivity()).displaySuspendSMSTFTAlert();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        /*
         * Build the subscription list with the new state.
        * */
        mSubscriptionsToUpdate.clear();
        // Every non-null recurring registration is copied with the requested state, 1 for on and
        // -1 for off. All recurring alerts are sent together in one request.
        TFTNotificationRegistration nr;
        TFTSubscription subObj;
        for (int i = 0; i < mTFTAbonnesList.size(); i++) {
            nr = mTFTAbonnesList.get(i);
            if (nr != null) {
                subObj = new TFTSubscription();
                subObj.setActivityId(nr.getActivityId());
                subObj.setSurveillanceId(nr.getSurveillanceId());
                subObj.setUicOrigin(nr.getUicOrigin());
                subObj.setUicDestination(nr.getUicDestination());
                subObj.setBeginTimeslot(nr.getBeginTimeslot());
                subObj.setEndTimeslot(nr.getEndTimeslot());
                subObj.setStartDate(nr.getStartDate());
                subObj.setEndDate(nr.getEndDate());
                subObj.setReturnFromId(nr.getReturnFromId());
                subObj.setValidityPatternDays(nr.getValidityPatternDays());
                subObj.setState(isChecked ? 1 : -1);
                subObj.setType(nr.getType());
                mSubscriptionsToUpdate.add(subObj);
                // Overwritten on each pass, so the last non-null registration's train number is
                // the one passed to updateTFTSubscriptionState on success.
                mTrainNumber = nr.getTrainNumber();
            }
        }

        /* manage analytics */
        if (isChecked) {
        	AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), "activation_alertes_abonnes", null, 0);
        }
        else {
        	AsyncGATracker.getInstance().trackEvent(getString(R.string.my_alerts_category), "desactivation_alertes_abonnes", null, 0);
        }

        /* Now format the json object */
        String param = TFTNotificationRegistrationHelper.getInstance().prepareSubscribeTFTListParams(mSubscriptionsToUpdate);
        // The preference is saved before the request is sent; onCallResult writes it back only
        // when the server refuses the update.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The preference is written before the server answers and restored if the server refuses
        // the update, so checkMasterSwitchState reads it on the next resume.
        editor.putBoolean("com.renvibex.androidapp.tft_master_alerts_switch.prefs_key", isChecked);
        // SharedPreferences.Editor.apply exists from API level 9 and saves without blocking; older
        // platforms fall back to the synchronous commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

        /* call server and warn user */
        mUpdateRequest = Caller.getInstance().callUpdateTFT(param);
        displayProgressDialog(mUpdateRequest, getString(R.string.alert_tft_save_loading));
    }
}
