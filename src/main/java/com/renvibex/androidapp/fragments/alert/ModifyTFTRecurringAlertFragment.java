/*
 * Edits a recurring alert by adding a one-way copy and a hidden return-way copy of the central
 * layout, mirroring the notification's day pattern onto checkable day rows and writing each tap
 * back into that pattern. The pattern is a string of '0' and '1' characters where indexes 0 to 6
 * are Monday to Sunday and index 7 is the holiday row. A master switch shows the notification's
 * state as on for anything but -1 and as off for -1, and writes that choice back to the state.
 */
package com.renvibex.androidapp.fragments.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.view.CheckableLinearLayout;
import com.renvibex.androidapp.view.CheckableRelativeLayout;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidlib.model.TFTNotificationRegistration;

/**
 * UI Fragment used to edit Recurring TFT notifications
 * 
 */
public class ModifyTFTRecurringAlertFragment extends AbstractModifyTFTAlertFragment implements
        CompoundButton.OnCheckedChangeListener {

    /** Tag for log */
    private static final String TAG = "ModifyTFTRecurringAlertFragment";

    private Switch mMasterSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View v = super.onCreateView(inflater, container, savedInstanceState);

	this.mAlertType = "abonne";

	this.mMasterSwitch = (Switch) v.findViewById(R.id.masterSwitch);

	this.mContentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);

	// Both copies come from the same layout and go in at positions 1 and 2 of the content layout,
	// and the return-way copy starts hidden.
	this.mOneWayLayout = (LinearLayout) inflater.inflate(R.layout.include_alert_tft_recurring_modify_central_part,
		this.mContentLayout, false);
	this.mReturnWayLayout = (LinearLayout) inflater.inflate(
		R.layout.include_alert_tft_recurring_modify_central_part, this.mContentLayout, false);
	this.mReturnWayLayout.setVisibility(View.GONE);

	this.mContentLayout.addView(this.mOneWayLayout, 1);
	this.mContentLayout.addView(this.mReturnWayLayout, 2);

	AsyncGATracker.getInstance().trackPageView(
		String.format(getString(R.string.tft_generic_tag), this.mFavoriteRegion,
			getString(R.string.tft_edit_alert_subscribe)));

	return v;
    }

    public void initMainLayout(View v, LayoutInflater inflater) {
    }

    @Override
    public void onResume() {

	super.onResume();

	// A state of 0 or 1 both show as on. The switch is set before this fragment becomes its
	// listener, so on the first resume this setting does not pass through onCheckedChanged.
	this.mMasterSwitch.setVisibility(View.VISIBLE);

	this.mMasterSwitch.setChecked(this.mTFTNotif.getState() != -1);
	this.mMasterSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void updateLayout(LinearLayout layout, TFTNotificationRegistration notif) {
	super.updateLayout(layout, notif);

	updateDays((RelativeLayout) layout.findViewById(R.id.daysListLayout), notif);
    }

    /**
     * Update the days and set a listener on the layouts
     * 
     * @param layout
     *            RelativeLayout containing days layout
     */
    private void updateDays(RelativeLayout layout, TFTNotificationRegistration notif) {

	CheckableRelativeLayout checkableRelativeLayout = null;
	// Walks every character of the pattern, so "10000001" checks the Monday and holiday rows and
	// leaves the other rows unchecked.
	for (int i = 0; i < notif.getValidityPatternDays().length(); i++) {

	    switch (i) {

	    case 0:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.mondayLayout);
		break;

	    case 1:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.tuesdayLayout);
		break;

	    case 2:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.wednesdayLayout);
		break;

	    case 3:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.thursdayLayout);
		break;

	    case 4:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.fridayLayout);
		break;

	    case 5:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.saturdayLayout);
		break;

	    case 6:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.sundayLayout);
		break;

	    case 7:
		checkableRelativeLayout = (CheckableRelativeLayout) layout.findViewById(R.id.holydayLayout);
		break;

	    default:
		break;
	    }

	    // Skips a day whose row findViewById did not find in the layout.
	    if (checkableRelativeLayout != null) {
		checkableRelativeLayout.setChecked(notif.getValidityPatternDays().charAt(i) == '1');

		setDaysListeners(checkableRelativeLayout, i, notif);
	    }

	}

    }

    /**
     * Same behaviour as the overload below, but for CheckableLinearLayout rows. updateDays passes
     * CheckableRelativeLayout rows, so it binds to the other overload.
     */
    public void setDaysListeners(final CheckableLinearLayout layout, final int dayId,
	    final TFTNotificationRegistration notif) {
	layout.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		layout.toggle();
		String s = layout.isChecked() ? "1" : "0";

		StringBuffer buff = new StringBuffer(notif.getValidityPatternDays());
		notif.setValidityPatternDays(buff.replace(dayId, dayId + 1, s).toString());
	    }
	});
    }

    /**
     * Each tap toggles the row and rewrites one character of the pattern, which is read from the
     * notification at tap time. Taps on different rows therefore add up: tapping Wednesday on
     * "10000001" gives "10100001".
     */
    public void setDaysListeners(final CheckableRelativeLayout layout, final int dayId,
	    final TFTNotificationRegistration notif) {
	layout.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		layout.toggle();
		String s = layout.isChecked() ? "1" : "0";

		StringBuffer buff = new StringBuffer(notif.getValidityPatternDays());
		notif.setValidityPatternDays(buff.replace(dayId, dayId + 1, s).toString());

	    }
	});
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	// Off stores -1 and on stores 1, so turning the switch back on writes 1 whatever the state was
	// before.
	this.mTFTNotif.setState(isChecked ? 1 : -1);
    }
}
