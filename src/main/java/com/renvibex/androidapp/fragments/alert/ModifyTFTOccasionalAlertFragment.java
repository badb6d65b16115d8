package com.renvibex.androidapp.fragments.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidlib.model.TFTNotificationRegistration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * UI Fragment used to edit occasional TFT notifications
 * 
 */
public class ModifyTFTOccasionalAlertFragment extends AbstractModifyTFTAlertFragment implements
        ModifyTFTDatePickerDialogFragment.OnDateSetListener {

    /** Tag for log */
    private static final String TAG = "ModifyTFTOccasionalAlertFragment";

    private ModifyTFTDatePickerDialogFragment mDatePickerDialog;

    /** Minimum date accepted */
    private Calendar mMinCal;
    /** Maximum date accepted */
    private Calendar mMaxCal;

    /**
     * Day, Month and Year for each layout {@link #mOneWayLayout} and
     * {@link #mReturnWayLayout}
     * 
     */
    private int[] mDay;
    private int[] mMonth;
    private int[] mYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View v = super.onCreateView(inflater, container, savedInstanceState);

	this.mAlertType = "occasionnel";

	this.mContentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);

	this.mOneWayLayout = (LinearLayout) inflater.inflate(R.layout.include_alert_tft_occasional_modify_central_part,
		this.mContentLayout, false);
	this.mReturnWayLayout = (LinearLayout) inflater.inflate(
		R.layout.include_alert_tft_occasional_modify_central_part, this.mContentLayout, false);
	this.mReturnWayLayout.setVisibility(View.GONE);

	// Inserting at positions 1 and 2 requires contentLayout to already hold at least one child, or
	// addView throws IndexOutOfBoundsException.
	this.mContentLayout.addView(this.mOneWayLayout, 1);
	this.mContentLayout.addView(this.mReturnWayLayout, 2);

	// Index 0 holds the one-way date, index 1 the return-way date.
	this.mDay = new int[2];
	this.mMonth = new int[2];
	this.mYear = new int[2];

	// Initializing minimum date for date selection
	this.mMinCal = Calendar.getInstance();

	// Initializing maximum date for date selection
	this.mMaxCal = Calendar.getInstance();
	// Selectable range runs from now to two months ahead; both keep the current time of day.
	this.mMaxCal.add(Calendar.MONTH, 2);

	AsyncGATracker.getInstance().trackPageView(
		String.format(getString(R.string.tft_generic_tag), this.mFavoriteRegion,
			getString(R.string.tft_edit_alert)));

	return v;
    }

    @Override
    protected void updateLayout(LinearLayout layout, TFTNotificationRegistration notif) {
	super.updateLayout(layout, notif);

	// Only a notification equal to mTFTNotifReturn uses slot 1; any other uses slot 0.
	updateDate(layout, notif, notif.equals(this.mTFTNotifReturn));
    }

    /**
     * Update the date and attach a listener to call a DatePickerDialogFragment
     * 
     * @param layout
     *            Central part layout of the alert
     */
    private void updateDate(final LinearLayout layout, final TFTNotificationRegistration notif,
	    boolean isReturnWay) {

	int index = isReturnWay ? 1 : 0;

	try {
	    TextView dateTV = (TextView) layout.findViewById(R.id.datePicker);
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	    String startDate = notif.getStartDate();

	    // A start date not in yyyy-MM-dd form ends in the catch below, leaving the text and click
	    // listener unchanged.
	    Date date = formatter.parse(startDate);

	    Calendar calendar = GregorianCalendar.getInstance();
	    calendar.setTime(date);

	    this.mYear[index] = calendar.get(Calendar.YEAR);
	    this.mMonth[index] = calendar.get(Calendar.MONTH);
	    this.mDay[index] = calendar.get(Calendar.DAY_OF_MONTH);

	    // Indexed by zero-based Calendar.MONTH, so the array needs twelve entries.
	    String monthInLetter = getResources().getStringArray(R.array.months_of_year)[mMonth[index]];

	    dateTV.setText(new StringBuilder(Integer.toString(this.mDay[index])).append("  ").append(monthInLetter)
		    .append("  ").append(Integer.toString(this.mYear[index])).toString());

	    final int dayIndex = index;

	    dateTV.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    FragmentTransaction ft = getFragmentManager().beginTransaction();

		    mDatePickerDialog = new ModifyTFTDatePickerDialogFragment(
			    ModifyTFTOccasionalAlertFragment.this, layout, notif, mDay[dayIndex], mMonth[dayIndex],
			    mYear[dayIndex], mMinCal, mMaxCal);

		    mDatePickerDialog.show(ft, "dialog");
		}
	    });

	} catch (ParseException e1) {
	    e1.printStackTrace();
	}

    }

    @Override
    public void onDateSet(LinearLayout layout, TFTNotificationRegistration notif, int year, int month, int day) {

	boolean returnWay = notif.equals(this.mTFTNotifReturn);

	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	Calendar date = Calendar.getInstance();
	// Only the date fields change; the time of day stays at now, which matters for the end-date
	// comparison below.
	date.set(year, month, day);

	String stringDate = formatter.format(date.getTime());
	notif.setStartDate(stringDate);

	if (notif.getEndDate() != null) {
	    Calendar endDate = Calendar.getInstance();
	    try {
		endDate.setTime(formatter.parse(notif.getEndDate()));
	    } catch (ParseException e) {
		e.printStackTrace();
	    }

	    // The end date parses to midnight, so a start on the same day as the end also counts as
	    // later; the end then becomes the start's day, as for a new one-day alert.
	    if (date.getTimeInMillis() > endDate.getTimeInMillis()) {
		notif.setEndDate(stringDate);
	    }
	}

	// Update the validity pattern with the selected day
	int i = (date.get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7;
	// Eight positions with the last always '1'; a Wednesday yields "00100001".
	notif.setValidityPatternDays(new StringBuffer("00000001").replace(i, i + 1, "1").toString());

	updateDate(layout, notif, returnWay);
    }

}
