/*
 * Fragment for a delay bulletin search form. The user picks departure and arrival entry points, a
 * date from today back to seven days ago, and a time, then submits. Each choice is mirrored into
 * the hosting RootActivity so that a rebuilt view restores it in onCreateView and onResume.
 * Focusing a station field asks the host for autocompletion, and the host hands the chosen point
 * back through setDelayDepartureOrArrivalStation. The search click builds a map of the two points'
 * getUic values and a formatted date and passes it to the host's OnBulletinDelayListener.
 */
package com.renvibex.androidapp.fragments.delay;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.DatePickerDialogFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.TimePickerDialogFragment;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.util.ParserUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class BulletinDelaySearchFragment extends PopupFragment implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		View.OnClickListener {

	/** TAG identifier */
	private static final String TAG = "BulletinDelayFragment";

	private TextView mDepartureEditText;
	private TextView mArrivalEditText;
	private TextView mTimeTextView;
	private Button mSearchButton;
	private TextWatcher mTextWatcher;
	/**
	 * Typed as Object and cast to ListPopupWindow at each use; it is only assigned on Honeycomb or
	 * later.
	 */
	private Object mDatePicker;
	/**
	 * Midnight of a date parsed from mDateList; onClick reads it only when mFromCustomDatePicker
	 * is set.
	 */
	private Date mChoosenDate;
	private TextView mDateTextView;
	private TextView mErrorMessage;
	private DatePickerDialogFragment mDatePickerDialog;

	/**
	 * Scratch calendar used to pull day, month and year out of mChoosenDate.
	 */
	private Calendar mDateFromPicker;
	/**
	 * Current form values; mMonth is 0-based as in Calendar, so 2 means March. onClick combines
	 * all five into the search date.
	 */
	private int mHours;
	private int mMinutes;
	private int mDay;
	private int mMonth;
	private int mYear;

	/**
	 * Month names indexed by the 0-based mMonth to build labels such as "5  <month>  <year>".
	 */
	private String[] mListMonthsInLetter;

	/**
	 * True after the departure field gains focus and false after the arrival field does; it picks
	 * the field that the next autocompletion result fills.
	 */
	private boolean mIsDepartureCompletion;

	/**
	 * Set only when an entry is picked in the date list popup; onClick then takes day, month and
	 * year from mChoosenDate instead of the fields.
	 */
	private boolean mFromCustomDatePicker = false;

	/**
	 * Null until a point is chosen, and reset to null when the text of its focused field is
	 * edited.
	 */
	private EntryPoint mArrival;
	private EntryPoint mDeparture;

	/**
	 * Flag indicating if the form is displayed in a popup (tablet layout)
	 */
	private boolean mIsPopup = false;

	/**
	 * Authorized min & max calendars
	 */
	private Calendar mMinCal;
	private Calendar mMaxCal;

	/**
	 * Listener used to load autocompletes demands.
	 */
	private OnAutocompletionRequestedListener mOnAutocompletionRequestedListener;

	/**
	 * Listener called when the user requests bulletin delays
	 */
	private OnBulletinDelayListener mOnBulletinDelayListener;

	/**
	 * Eight labels: index i is today minus i days, so index 0 is today and index 7 is mMinCal's
	 * date.
	 */
	private String[] mDateList = new String[8];
	/**
	 * The same format renders and parses mDateList, so a parsed entry comes back as that day at
	 * midnight with no time of day.
	 */
	private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.LONG,
			Locale.FRANCE);

	/**
	 * Interface definition for a callback to be invoked when a bulletin delay
	 * want to be loaded
	 */
	public interface OnBulletinDelayListener {
		/**
		 * Called when the user request bulletin delays
		 * 
		 * @param params
		 *            request parameters
		 */
		public void onBulletinDelayChoosen(HashMap<String, Object> params);
	}

	/**
	 * Casts the host to both listener interfaces. A host missing either one fails here at attach,
	 * with the activity's text in the message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnAutocompletionRequestedListener = (OnAutocompletionRequestedListener) activity;
			mOnBulletinDelayListener = (BulletinDelaySearchFragment.OnBulletinDelayListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAutocompleteRequestedListener");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v;
		// The tablet layout marks the form as a popup, a flag passed on with every autocompletion
		// request; the phone layout instead gets a white background.
		if (UIUtils.isTablet(getActivity())) {
			v = inflater.inflate(R.layout.include_bulletin_delay_tablet,
					container, false);
			mIsPopup = true;
		} else {
			v = inflater.inflate(R.layout.include_bulletin_delay, container,
					false);
			v.setBackgroundColor(getResources().getColor(R.color.white));
		}

		// The allowed range runs from seven days before now to now. It bounds both the date dialog
		// and the clamping in onDateSet.
		mMinCal = Calendar.getInstance();
		mMinCal.add(Calendar.DATE, -7);

		mMaxCal = Calendar.getInstance();

		mDepartureEditText = (TextView) v
				.findViewById(R.id.departureDelayEditText);

		mArrivalEditText = (TextView) v.findViewById(R.id.arrivalDelayEditText);

		mListMonthsInLetter = getResources().getStringArray(
				R.array.months_of_year);

		mDateTextView = (TextView) v.findViewById(R.id.datePicker);
		mDateTextView.setSelected(true);

		Calendar c = Calendar.getInstance();

		// For each field, a RootActivity value of -1 means unset and falls back to now. Example: a
		// saved hour of 14 with an unset minute gives 14 and the current minute.
		RootActivity rootAct = ((RootActivity) getActivity());
		if (rootAct != null) {
			if (rootAct.getDelayCurrentYear() != -1) {
				mYear = rootAct.getDelayCurrentYear();
			} else {
				mYear = c.get(Calendar.YEAR);
			}
		} else {
			mYear = c.get(Calendar.YEAR);
		}
		if (rootAct != null) {
			if (rootAct.getDelayCurrentMonth() != -1) {
				mMonth = rootAct.getDelayCurrentMonth();
			} else {
				mMonth = c.get(Calendar.MONTH);
			}
		} else {
			mMonth = c.get(Calendar.MONTH);
		}
		if (rootAct != null) {
			if (rootAct.getDelayCurrentDay() != -1) {
				mDay = rootAct.getDelayCurrentDay();

				// The label is written here only when a day was saved; otherwise the branches
				// below set it.
				String monthInLetter = mListMonthsInLetter[mMonth];
				mDateTextView.setText(new StringBuilder()
						.append(Integer.toString(mDay)).append("  ")
						.append(monthInLetter).append("  ")
						.append(Integer.toString(mYear)).toString());
			} else {
				mDay = c.get(Calendar.DAY_OF_MONTH);
			}
		} else {
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}
		if (rootAct != null) {
			if (rootAct.getDelayCurrentHour() != -1) {
				mHours = rootAct.getDelayCurrentHour();
			} else {
				mHours = c.get(Calendar.HOUR_OF_DAY);
			}
		} else {
			mHours = c.get(Calendar.HOUR_OF_DAY);
		}
		if (rootAct != null) {
			if (rootAct.getDelayCurrentMinute() != -1) {
				mMinutes = rootAct.getDelayCurrentMinute();
			} else {
				mMinutes = c.get(Calendar.MINUTE);
			}
		} else {
			mMinutes = c.get(Calendar.MINUTE);
		}

		// Fill mDateList from newest to oldest, one day apart.
		mDateList[0] = mDateFormat.format(mMaxCal.getTime());
		Calendar date0 = Calendar.getInstance();
		date0.add(Calendar.DATE, -1);
		mDateList[1] = mDateFormat.format(date0.getTime());

		Calendar date1 = Calendar.getInstance();
		date1.add(Calendar.DATE, -2);
		mDateList[2] = mDateFormat.format(date1.getTime());

		Calendar date2 = Calendar.getInstance();
		date2.add(Calendar.DATE, -3);
		mDateList[3] = mDateFormat.format(date2.getTime());

		Calendar date3 = Calendar.getInstance();
		date3.add(Calendar.DATE, -4);
		mDateList[4] = mDateFormat.format(date3.getTime());

		Calendar date4 = Calendar.getInstance();
		date4.add(Calendar.DATE, -5);
		mDateList[5] = mDateFormat.format(date4.getTime());

		Calendar date5 = Calendar.getInstance();
		date5.add(Calendar.DATE, -6);
		mDateList[6] = mDateFormat.format(date5.getTime());

		mDateList[7] = mDateFormat.format(mMinCal.getTime());

		mTimeTextView = (TextView) v.findViewById(R.id.timePicker);
		// Before Honeycomb: a saved date index (default 0, today) is parsed, but it sets only day
		// and month, and only when no day was saved. The year stays as restored.
		if (!UIUtils.isHoneycombOrSuperior()) {
			int dateIndex;
			if (((RootActivity) getActivity()).getCurrentDelayDateIndex() == -1) {
				dateIndex = 0;
			} else {
				dateIndex = ((RootActivity) getActivity())
						.getCurrentDelayDateIndex();
			}

			try {
				mChoosenDate = mDateFormat.parse(mDateList[dateIndex]);
				if (mChoosenDate != null && rootAct.getDelayCurrentDay() == -1) {
					mDateFromPicker = Calendar.getInstance();
					mDateFromPicker.setTime(mChoosenDate);
					mDay = mDateFromPicker.get(Calendar.DAY_OF_MONTH);
					mMonth = mDateFromPicker.get(Calendar.MONTH);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// With no saved day the label reads "today", whatever dateIndex was parsed.
			if (rootAct.getDelayCurrentDay() == -1) {
				mDateTextView.setText(getString(R.string.general_today));
			} else {
				String monthInLetter = mListMonthsInLetter[mMonth];
				mDateTextView.setText(new StringBuilder()
						.append(Integer.toString(mDay)).append("  ")
						.append(monthInLetter).append("  ")
						.append(Integer.toString(mYear)).toString());
			}
		} else {
			// Honeycomb or later: day and month always come from the mDateList entry, overriding
			// saved values. Example: index 3 sets them to three days ago and shows that long date.
			try {

				int dateIndex;

				if (((RootActivity) getActivity()).getCurrentDelayDateIndex() == -1) {
					dateIndex = 0;
				} else {
					dateIndex = ((RootActivity) getActivity())
							.getCurrentDelayDateIndex();
				}
				mChoosenDate = mDateFormat.parse(mDateList[dateIndex]);
				if (mChoosenDate != null) {
					mDateFromPicker = Calendar.getInstance();
					mDateFromPicker.setTime(mChoosenDate);
					mDay = mDateFromPicker.get(Calendar.DAY_OF_MONTH);
					mMonth = mDateFromPicker.get(Calendar.MONTH);
				}

				// Index 0 is shown as the localized "today" string rather than the formatted date.
				if (dateIndex == 0) {
					mDateTextView.setText(getString(R.string.general_today));
				} else {
					// DateFormat.format(Object) accepts a Number as epoch milliseconds.
					mDateTextView.setText(mDateFormat.format(Long
							.valueOf(mChoosenDate.getTime())));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		// Shows the hours and minutes restored above.
		updateTimeDisplay();

		mSearchButton = (Button) v.findViewById(R.id.searchButton);
		// Stays disabled until both fields hold text (text watcher) or both points are set
		// (setDelayDepartureOrArrivalStation).
		mSearchButton.setEnabled(false);
		mSearchButton.setOnClickListener(this);

		mDateTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Honeycomb or later shows the eight fixed dates in a list popup. Older
						// versions open a DatePickerDialogFragment bounded by mMinCal and mMaxCal,
						// which reports back through onDateSet.
						if (UIUtils.isHoneycombOrSuperior()) {
							mDatePicker = new ListPopupWindow(getActivity());

							((ListPopupWindow) mDatePicker).setAnchorView(v);
							((ListPopupWindow) mDatePicker)
									.setAdapter(new ArrayAdapter<String>(
											getActivity(),
											R.layout.item_suggested_share_train_option,
											mDateList));
							((ListPopupWindow) mDatePicker)
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {

											// A pick updates the label and mChoosenDate only. The
											// day, month and year fields and RootActivity are not
											// touched; onClick applies the date at search time.
											mDateTextView
													.setText(mDateList[position]);
											try {
												mChoosenDate = mDateFormat
														.parse(mDateList[position]);
												mFromCustomDatePicker = true;
											} catch (ParseException e) {
												e.printStackTrace();
											}
											((ListPopupWindow) mDatePicker)
													.dismiss();

										}
									});
							((ListPopupWindow) mDatePicker).show();
						} else {

							FragmentTransaction ft = getFragmentManager()
									.beginTransaction();

							// Kept in a field so onPause can dismiss it.
							mDatePickerDialog = new DatePickerDialogFragment(
									BulletinDelaySearchFragment.this, mDay,
									mMonth, mYear, mMinCal, mMaxCal);
							mDatePickerDialog.show(ft, "dialog");
						}
					}

				});

		mTimeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				// Preset with the current hours and minutes; the result arrives in onTimeSet.
				TimePickerDialogFragment dialog = new TimePickerDialogFragment(
						BulletinDelaySearchFragment.this, mHours, mMinutes);
				dialog.show(ft, "dialog");
			}

		});

		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The check uses only text length, so the points may still be null; onClick then
				// sends an empty map.
				if (mDepartureEditText.getText() != null
						&& mDepartureEditText.getText().toString().length() > 0
						&& mArrivalEditText.getText() != null
						&& mArrivalEditText.getText().toString().length() > 0) {
					mSearchButton.setEnabled(true);
				} else {
					mSearchButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the focused field loses its point, both here and in RootActivity, so edited
				// text never keeps a stale station.
				if (mDepartureEditText.hasFocus()) {
					((RootActivity) getActivity())
							.setDelayDepartureEntryPoint(null);
					mDeparture = null;
				} else if (mArrivalEditText.hasFocus()) {
					((RootActivity) getActivity())
							.setDelayArrivalEntryPoint(null);
					mArrival = null;
				}
			}
		};

		mDepartureEditText.addTextChangedListener(mTextWatcher);
		mArrivalEditText.addTextChangedListener(mTextWatcher);

		mErrorMessage = (TextView) v.findViewById(R.id.noresultTextView);
		// One-shot flag: the no-result message is shown once, and the flag is cleared right away.
		if (((RootActivity) getActivity()).isNoDelayTrainResult()) {
			((RootActivity) getActivity()).setNoDelayTrainResult(false);
			mErrorMessage.setVisibility(View.VISIBLE);
		}

		ImageView help = (ImageView) v.findViewById(R.id.helpImageView);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BulletinHelpFragment helpFragment = new BulletinHelpFragment();
				// Records a help page view with the tracker before opening the help popup.
				AsyncGATracker.getInstance().trackPageView(
						String.format(getString(R.string.delay_form_help),
								mFavoriteRegion));
				Bundle bundle = new Bundle();

				helpFragment.setArguments(bundle);

				if (UIUtils.isTablet(getActivity())) {
					displayPopup(helpFragment, true);

				} else {
					displayPopup(helpFragment, true);
				}

			}
		});
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Focus listeners live only between onResume and onPause, so focus changes while paused do
		// not request autocompletion.
		mDepartureEditText.setOnFocusChangeListener(null);
		mArrivalEditText.setOnFocusChangeListener(null);
		// Closes a still-visible date dialog when the fragment pauses.
		if (mDatePickerDialog != null)
			if (mDatePickerDialog.isVisible())
				mDatePickerDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores previously chosen points and their names from RootActivity.
		if (((RootActivity) getActivity()).getDelayDepartureEntryPoint() != null) {
			mDeparture = ((RootActivity) getActivity())
					.getDelayDepartureEntryPoint();
			mDepartureEditText.setText(mDeparture.getName());
		}
		if (((RootActivity) getActivity()).getDelayArrivalEntryPoint() != null) {
			mArrival = ((RootActivity) getActivity())
					.getDelayArrivalEntryPoint();
			mArrivalEditText.setText(mArrival.getName());
		}

		mDepartureEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Only a gain of focus requests autocompletion, and it records this field
						// as the target.
						if (hasFocus) {
							mOnAutocompletionRequestedListener
									.onAutoCompletionRequested(getUniverse(),
											mIsPopup, false);
							mIsDepartureCompletion = true;
						}
					}
				});

		mArrivalEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mOnAutocompletionRequestedListener
									.onAutoCompletionRequested(getUniverse(),
											mIsPopup, false);
							mIsDepartureCompletion = false;
						}
					}
				});
	}

	/**
	 * Set delay departure or arrival station from an entry point
	 * 
	 * @param point
	 *            an {@link com.renvibex.androidlib.model.EntryPoint}
	 */
	public void setDelayDepartureOrArrivalStation(EntryPoint point) {
		// The flag starts false, so without an earlier departure focus the point is stored as
		// arrival. The name is set first, so the text watcher of a focused field can't clear the
		// point stored after it.
		if (mIsDepartureCompletion) {
			mDepartureEditText.setText(point.getName());

			((RootActivity) getActivity()).setDelayDepartureEntryPoint(point);

			mDeparture = point;
		} else {
			mArrivalEditText.setText(point.getName());

			((RootActivity) getActivity()).setDelayArrivalEntryPoint(point);

			mArrival = point;
		}
		// This only ever enables the button; disabling is left to the text watcher.
		if (mDeparture != null && mArrival != null) {
			mSearchButton.setEnabled(true);
		}
	}

	@Override
	public Universe getUniverse() {
		// Tags this form's autocompletion requests with Universe.RETARD.
		return Universe.RETARD;
	}

	/**
	 * Called when the user set the delay date
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Clamps the picked day into the allowed range. The new calendar is at midnight while
		// mMinCal and mMaxCal carry the current time. Picking tomorrow clamps to mMaxCal's day.
		// Picking the day seven days ago is before mMinCal, so it clamps to mMinCal, which is the
		// same day.
		Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);

		if (cal.after(mMaxCal)) {
			mYear = mMaxCal.get(Calendar.YEAR);
			mDay = mMaxCal.get(Calendar.DAY_OF_MONTH);
			mMonth = mMaxCal.get(Calendar.MONTH);
		} else if (cal.before(mMinCal)) {
			mYear = mMinCal.get(Calendar.YEAR);
			mDay = mMinCal.get(Calendar.DAY_OF_MONTH);
			mMonth = mMinCal.get(Calendar.MONTH);
		} else {
			mYear = year;
			mDay = dayOfMonth;
			mMonth = monthOfYear;
		}
		// Saved so that a rebuilt view restores the date.
		RootActivity rootAct = ((RootActivity) getActivity());
		if (rootAct != null) {
			rootAct.setDelayCurrentDay(mDay);
			rootAct.setDelayCurrentMonth(mMonth);
			rootAct.setDelayCurrentYear(mYear);
		}

		String monthInLetter = mListMonthsInLetter[mMonth];
		mDateTextView.setText(new StringBuilder()
				.append(Integer.toString(mDay)).append("  ")
				.append(monthInLetter).append("  ")
				.append(Integer.toString(mYear)).toString());
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Stored locally for display and search, then saved to RootActivity for restoration.
		mHours = hour;
		mMinutes = minute;

		updateTimeDisplay();
		RootActivity rootAct = ((RootActivity) getActivity());
		if (rootAct != null) {
			rootAct.setDelayCurrentHour(hour);
			rootAct.setDelayCurrentMinute(minute);
		}
	}

	/**
	 * Update time display in GUI
	 */
	private void updateTimeDisplay() {
		String hours = null;
		// Zero-pads single digits: 7 becomes "07", and 12 stays "12".
		if (mHours <= 9) {
			hours = new StringBuilder().append(0).append(mHours).toString();
		} else {
			hours = String.valueOf(mHours);
		}
		String minutes = null;
		if (mMinutes <= 9) {
			minutes = new StringBuilder().append(0).append(mMinutes).toString();
		} else {
			minutes = String.valueOf(mMinutes);
		}

		// The resource string takes the padded hours and minutes as two arguments.
		mTimeTextView.setText(String.format(
				getActivity().getString(R.string.general_time_display), hours,
				minutes));
	}

	@Override
	public void onDetach() {
		// Cleared so a detached fragment holds no host references; onClick checks the bulletin
		// listener for null.
		mOnAutocompletionRequestedListener = null;
		mOnBulletinDelayListener = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Only the search button is routed to this listener.
		if (v.getId() == mSearchButton.getId()) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// If either point is missing, the map is sent empty, with no station or date keys.
			if (mDeparture != null && mArrival != null) {
				params.put("departureUic", mDeparture.getUic());
				params.put("arrivalUic", mArrival.getUic());
				if (mChoosenDate != null) {
					// A list popup pick supplies the whole date. Otherwise the fields come from
					// the date dialog or from the restored values.
					if (mFromCustomDatePicker) {
						mDateFromPicker = Calendar.getInstance();
						mDateFromPicker.setTime(mChoosenDate);
						mDay = mDateFromPicker.get(Calendar.DAY_OF_MONTH);
						mMonth = mDateFromPicker.get(Calendar.MONTH);
						mYear = mDateFromPicker.get(Calendar.YEAR);
					}

				}
				Calendar c = Calendar.getInstance();
				// Calendar.set leaves the seconds and milliseconds of now. The result is formatted
				// with ParserUtils.getTimeFormat() under the "date" key.
				c.set(mYear, mMonth, mDay, mHours, mMinutes);

				params.put("date", ParserUtils.getTimeFormat()
						.format(new Date(c.getTimeInMillis())));

			}
			if (mOnBulletinDelayListener != null) {
				mOnBulletinDelayListener.onBulletinDelayChoosen(params);
			}

			// Hides any earlier no-result message on each search.
			mErrorMessage.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * The form has nothing to refresh.
	 */
	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

}
