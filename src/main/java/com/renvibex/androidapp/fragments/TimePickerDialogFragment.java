package com.renvibex.androidapp.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * Fragment that will display the time picker dialog
 * 
 */
public class TimePickerDialogFragment extends DialogFragment {

    private Fragment mFragment;
    private int mHours;
    private int mMinutes;

    public TimePickerDialogFragment() {
    }

    public TimePickerDialogFragment(Fragment callback, int hours, int minutes) {
        this.mFragment = callback;
        this.mHours = hours;
        this.mMinutes = minutes;
    }
    
    /**
     * The callback fragment must implement TimePickerDialog.OnTimeSetListener, or the cast throws
     * here. The last argument selects the 24-hour view.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener)mFragment, mHours, mMinutes, true);
   }

}
