/*
 * Shows a 24-hour time picker for one notification and reports the chosen hour and minute to an
 * OnTimeSetListener. The report also carries the layout, the notification and the dialog type
 * given at construction, so the listener can tell which row and notification to update.
 * onCreateDialog builds the picker from the stored time and routes its result through
 * mTimeSetListener. The inner dialog clears mListenerEnabled when it stops, and any onTimeSet
 * after that is dropped.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.renvibex.androidlib.model.TFTNotificationRegistration;

public class ModifyTFTTimePickerDialogFragment extends DialogFragment {

    private OnTimeSetListener mListener;

    private LinearLayout mTimePickerLayout;
    private TimePickerDialog mDialog;

    private int mHours;
    private int mMinutes;
    private TFTNotificationRegistration mNotif;
    private int mDialogType;

    /**
     * The inner dialog's onStop clears it, and it is read before each time is forwarded.
     */
    private boolean mListenerEnabled = true;
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

	    // If the listener is null, as with the no-argument constructor, or the dialog has stopped,
	    // the time is not reported and the stored hour and minute stay as given.
	    if (mListenerEnabled && mListener != null) {
		mHours = hourOfDay;
		mMinutes = minute;

		// The callback gets the stored layout and notification, not the picker view.
		mListener.onTimeSet(mTimePickerLayout, mNotif, mDialogType, mHours, mMinutes);
	    }
	}
    };

    public ModifyTFTTimePickerDialogFragment() {
    }

    public ModifyTFTTimePickerDialogFragment(OnTimeSetListener callback, LinearLayout timePickerLayout,
	    TFTNotificationRegistration notif, int dialogType, int hours, int minutes) {
	this.mListener = callback;
	this.mHours = hours;
	this.mMinutes = minutes;
	this.mTimePickerLayout = timePickerLayout;
	this.mNotif = notif;
	this.mDialogType = dialogType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	// mHours and mMinutes seed the picker, so 8 and 15 open it at 08:15 in the 24-hour view.
	mDialog = new TFTTimePickerDialog(getActivity(), this.mTimeSetListener, mHours, mMinutes, true);

	return mDialog;
    }

    private class TFTTimePickerDialog extends TimePickerDialog {

	public TFTTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay,
		int minute, boolean is24HourView) {
	    super(context, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
	public void onStop() {
	    mListenerEnabled = false;

	    super.onStop();
	}
    }

    interface OnTimeSetListener {

	/**
	 * Callback fired when user set time in time dialog.
	 * 
	 * @param timePickerLayout
	 *            Layout which contains the clicked view
	 * @param notif
	 *            Notification to edit
	 * @param dialogType
	 *            Type of the dialog
	 * @param hours
	 *            Hours set
	 * @param minutes
	 *            Minutes set
	 */
	public void onTimeSet(LinearLayout timePickerLayout, TFTNotificationRegistration notif, int dialogType, int hours, int minutes);
    }
}
