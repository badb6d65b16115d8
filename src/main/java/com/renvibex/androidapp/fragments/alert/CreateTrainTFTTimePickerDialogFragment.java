/*
 * Shows a 24-hour time picker in a dialog fragment and passes the chosen hour and minute, tagged
 * with the caller's dialog type, to an OnTimeSetListener. The creating constructor stores the
 * listener, the type and the starting time. onCreateDialog builds the picker from them and routes
 * its result through mTimeSetListener. The inner dialog clears mListenerEnabled when it stops, and
 * any onTimeSet that arrives after that is dropped.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class CreateTrainTFTTimePickerDialogFragment extends DialogFragment {

    private OnTimeSetListener mListener;

    private TimePickerDialog mDialog;

    private int mHours;
    private int mMinutes;
    private int mDialogType;

    /**
     * Shared with the inner dialog: its onStop clears it, and it is checked before a time is
     * forwarded.
     */
    private boolean mListenerEnabled = true;
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            if (mListenerEnabled && mListener != null) {
                mHours = hourOfDay;
                mMinutes = minute;

                mListener.onTimeSet(mDialogType, mHours, mMinutes);
            }
        }
    };

    /**
     * Leaves mListener null, so a fragment built this way never reports a time.
     */
    public CreateTrainTFTTimePickerDialogFragment() {
    }

    public CreateTrainTFTTimePickerDialogFragment(OnTimeSetListener callback, int dialogType, int hours, int minutes) {
        this.mListener = callback;
        this.mHours = hours;
        this.mMinutes = minutes;
        this.mDialogType = dialogType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The true argument selects the 24-hour view; mHours and mMinutes seed the picker, so 7
        // and 30 open it at 07:30.
        this.mDialog = new TFTTimePickerDialog(getActivity(), this.mTimeSetListener, mHours, mMinutes, true);

        return this.mDialog;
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
         * @param dialogType
         *            Type of the dialog
         * @param hours
         *            Hours set
         * @param minutes
         *            Minutes set
         */
        public void onTimeSet(int dialogType, int hours, int minutes);
    }
}
