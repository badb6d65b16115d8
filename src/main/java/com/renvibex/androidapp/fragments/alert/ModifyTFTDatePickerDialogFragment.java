package com.renvibex.androidapp.fragments.alert;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.renvibex.androidapp.view.BoundedDatePickerDialog;
import com.renvibex.androidlib.model.TFTNotificationRegistration;

import java.util.Calendar;

/**
 * Date picker bounded by minCal and maxCal that returns the chosen date along with the layout and
 * notification it was opened for.
 */
public class ModifyTFTDatePickerDialogFragment extends DialogFragment {

    private static final String TAG = "DatePickerDialogFragment";

    private OnDateSetListener mListener;

    private LinearLayout mLayout;
    private TFTNotificationRegistration mNotif;

    private int mYear;
    private int mMonth;
    private int mDay;

    private Calendar mMinCal;
    private Calendar mMaxCal;

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            // monthOfYear is zero-based, as in Calendar.MONTH, and is passed on unchanged.
            mMonth = monthOfYear;
            mDay = dayOfMonth;

            mListener.onDateSet(mLayout, mNotif, mYear, mMonth, mDay);
        }

    };

    /**
     * Used by the framework when it recreates the dialog; onCreate then closes it, since the
     * listener, layout and dates are not kept.
     */
    public ModifyTFTDatePickerDialogFragment() {
    }

    /**
     * Arguments come as day, month, year, while the dialog and the callback use year, month, day;
     * month is zero-based.
     */
    public ModifyTFTDatePickerDialogFragment(OnDateSetListener callback, LinearLayout layout,
            TFTNotificationRegistration notif, int day, int month, int year, Calendar minCal, Calendar maxCal) {
        this.mDay = day;
        this.mMonth = month;
        this.mYear = year;
        this.mMinCal = minCal;
        this.mMaxCal = maxCal;
        this.mNotif = notif;
        this.mListener = callback;
        this.mLayout = layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Seeds the picker with the stored date; the bounds are handed over as given, with no
        // check here that minCal precedes maxCal.
        return new BoundedDatePickerDialog(getActivity(), this.mDateSetListener, mYear, mMonth, mDay, mMinCal, mMaxCal);
    }

    interface OnDateSetListener {

        /**
         * Callback fired when user set date in date dialog.
         * 
         * @param layout
         *            Layout which contains the clicked view
         * @param notif
         *            Notification to edit
         * @param year
         *            Year set
         * @param month
         *            Month set
         * @param day
         *            Day set
         */
        public void onDateSet(LinearLayout layout, TFTNotificationRegistration notif, int year, int month,
                int day);
    }
}
