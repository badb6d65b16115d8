/*
 * Date picker dialog that keeps the chosen date between a minimum and a maximum Calendar. On
 * Honeycomb and later it relies on the picker's own min and max limits. On older versions
 * onDateChanged snaps the picker back to the nearest bound.
 */
package com.renvibex.androidapp.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.renvibex.androidapp.util.UIUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BoundedDatePickerDialog extends DatePickerDialog {
    private Calendar mMinCal;
    private Calendar mMaxCal;

    public BoundedDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
            Calendar minCal, Calendar maxCal) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        mMinCal = minCal;
        mMaxCal = maxCal;
        if (UIUtils.isHoneycombOrSuperior()) {
            getDatePicker().setMinDate(mMinCal.getTimeInMillis());
            getDatePicker().setMaxDate(mMaxCal.getTimeInMillis());
        }
    }

    public void onDateChanged(DatePicker view, int year, int month, int day) {
        if (!UIUtils.isHoneycombOrSuperior()) {
            super.onDateChanged(view, year, month, day);
            // This is midnight of the picked day, compared as an instant with the bounds. If
            // mMaxCal is 15:00 on that same day, the picked day is before it and is kept.
            Calendar cal = new GregorianCalendar(year, month, day);
            if (cal.after(mMaxCal)) {
                view.updateDate(mMaxCal.get(Calendar.YEAR), mMaxCal.get(Calendar.MONTH), mMaxCal.get(Calendar.DAY_OF_MONTH));
            }
            else if (cal.before(mMinCal)) {
                view.updateDate(mMinCal.get(Calendar.YEAR), mMinCal.get(Calendar.MONTH), mMinCal.get(Calendar.DAY_OF_MONTH));
            }
        }
    }
}
