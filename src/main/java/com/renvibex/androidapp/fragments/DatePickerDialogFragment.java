package com.renvibex.androidapp.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.renvibex.androidapp.view.BoundedDatePickerDialog;

import java.util.Calendar;

/**
 * Implementation of {@link DialogFragment} for displaying a Date Picker.
 */
public class DatePickerDialogFragment
    extends DialogFragment {
    /** The tag for logging. */
    @SuppressWarnings("unused")
    private static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    /** The original date used by DateDialogPicker to initialize his date. */
    private int mDay, mMonth, mYear;

    /** The min date for the DateDialogPicker. */
    private Calendar mMinCal;

    /** The max date for the DateDialogPicker. */
    private Calendar mMaxCal;

    /** The Fragment to callback to set date. */
    private Fragment mFragment;

    /**
     * Constructs an empty {@link DatePickerDialogFragment}, as the framework does when it recreates
     * the dialog; onCreate then closes it, since the callback and dates are not kept.
     */
    public DatePickerDialogFragment() {
    }

    /**
     * Constructs a new {@link DatePickerDialogFragment}.
     *
     * @param fragment the {@link Fragment} to callback.
     * @param day      the day.
     * @param month    the month.
     * @param year     the year.
     * @param minDate  the minimal date.
     * @param maxDate  the maximal date.
     */
    public DatePickerDialogFragment(final Fragment fragment, final int day, final int month, final int year,
                                    final Calendar minDate, final Calendar maxDate) {
        // All state lives only in these fields, not in the fragment arguments.
        super();
        mFragment = fragment;
        mDay = day;
        // Month goes straight to DatePickerDialog, so it must be zero-based as in Calendar.
        mMonth = month;
        mYear = year;
        mMinCal = minDate;
        mMaxCal = maxDate;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mFragment == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // mFragment must implement DatePickerDialog.OnDateSetListener, or this cast throws. The
        // order here is year, month, day, unlike the constructor's day, month, year.
        final BoundedDatePickerDialog datePickerDialog = new BoundedDatePickerDialog(getActivity(),
                (DatePickerDialog.OnDateSetListener) mFragment, mYear, mMonth, mDay, mMinCal, mMaxCal);
        return datePickerDialog;
    }


}
