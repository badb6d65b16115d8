/*
 * Builds the route request behind a TFT alert from a departure field, an arrival field, a
 * direction, a date and a time, and hands it to the host activity as a parameter map. Most form
 * state is mirrored into RootActivity (typed text, chosen entry points, direction, date and time),
 * so onCreateView and onResume can rebuild the form from it. When a station field gains focus, the
 * activity is asked for autocompletion. Its answer comes back through
 * setDepartureOrArrivalStation, and mIsDepartureCompletion records which field it fills. The
 * search click, setDesembiguatedValues and setProximityValues all fill a map, and prepareRequest
 * finishes it by adding common fields, dropping null values and calling onTFTRouteChosen.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.DatePickerDialogFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.TimePickerDialogFragment;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.RouteDirection;
import com.renvibex.androidlib.model.RouteMode;
import com.renvibex.androidlib.util.ParserUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment handling the creation of TFT alerts
 */
public class CreateTFTAlertFragment extends PopupFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, View.OnClickListener {

	private static final String TAG = CreateTFTAlertFragment.class.getSimpleName();

	/**
	 * Shared map that setDesembiguatedValues and setProximityValues add to. Keys can accumulate
	 * across calls, for example a departure call followed by an arrival call, until the next
	 * search click clears it.
	 */
	private HashMap<String, Object> mRouteParams = new HashMap<String, Object>();

	/**
	 * Set to the moment the view is created. onDateSet clamps earlier picks to this day, and it is
	 * the picker's lower bound.
	 */
	private Calendar mMinCal;
	/**
	 * Holds only the chosen date, at midnight. The time lives in mHours and mMinutes, and
	 * checkRouteDates reads both.
	 */
	private Calendar mRouteCal;
	/**
	 * Two months after creation. For example, a view created on the 10th of one month allows dates
	 * up to the 10th two months later.
	 */
	private Calendar mMaxCal;
	private TextWatcher mTextWatcher;
	/**
	 * True when the departure field last gained focus, false when the arrival field did. It
	 * decides which field an autocompletion result fills.
	 */
	private boolean mIsDepartureCompletion;
	private OnAutocompletionRequestedListener mOnAutocompletionRequestedListener;

	private Spinner mSpinnerDirection;
	/**
	 * Maps the selected RouteDirection to the number sent as "direction": 1 for A_PARTIR_DE and 2
	 * for ARRIVER_AVANT.
	 */
	private HashMap<RouteDirection, Integer> mDirectionMap;
	private DatePickerDialogFragment mDatePickerDialog;
	private AlertDialog mDateErrorAlert;

	/**
	 * Resolved entry points. The text watcher resets each one to null as soon as the user types
	 * into its field, so non-null means the field shows a chosen point.
	 */
	private EntryPoint mDeparture, mArrival;

	private TextView mErrorMessage;
	private TextView mTimeTextView;
	private TextView mDateTextView;
	private TextView mSpinnerDirectionTextView;
	private TextView mDepartureEditText;
	private TextView mArrivalEditText;
	private int mHours;
	private int mMinutes;
	private int mYear;
	/**
	 * Zero-based, like Calendar.MONTH, and used as an index into mListMonthsInLetter.
	 */
	private int mMonth;
	private int mDay;
	private Button mSearchButton;
	private boolean mIsPopup = false;
	private String[] mListMonthsInLetter;

	private OnTFTRouteChosenListener mOnTFTRouteChosenListener;

	/**
	 * Interface used to propagate the callback handler when a route is chosen
	 */
	public interface OnTFTRouteChosenListener {
		void onTFTRouteChosen(HashMap<String, Object> routeParams);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement all three interfaces. A failed cast on any of them is
			// rethrown as one ClassCastException naming the activity.
			mAttachListener = new WeakReference<AbstractFragment.OnStartListener>((AbstractFragment.OnStartListener) activity);
			mOnAutocompletionRequestedListener = (OnAutocompletionRequestedListener) activity;
			mOnTFTRouteChosenListener = (OnTFTRouteChosenListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAutocompleteRequestedListener, OnRouteChoosenListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v;
        // Tablets use a separate layout. The same flag is passed on with each autocompletion
        // request.
        mIsPopup = UIUtils.isTablet(getActivity());
        if (mIsPopup) {
            v = inflater.inflate((R.layout.include_alert_tft_create_tablet), container, false);
        } else {
            v = inflater.inflate(R.layout.include_alert_tft_create, container, false);
        }
		mMinCal = Calendar.getInstance();
		mMaxCal = Calendar.getInstance();
		mMaxCal.add(Calendar.MONTH, 2);

		mErrorMessage = (TextView) v.findViewById(R.id.noresultTextView);
		// One-shot flag held by RootActivity. It is reset before the message is shown, so the
		// no-result message appears only on the first view built after it was set.
		if (((RootActivity) getActivity()).isNoEligibleRouteResult()) {
			((RootActivity) getActivity()).setNoEligibleRouteResult(false);
			mErrorMessage.setVisibility(View.VISIBLE);
		}

		mSpinnerDirection = (Spinner) v.findViewById(R.id.typeSpinner);
		mSpinnerDirectionTextView = (TextView) v.findViewById(R.id.typeTextView);
		mDepartureEditText = (TextView) v.findViewById(R.id.departureEditText);
		mArrivalEditText = (TextView) v.findViewById(R.id.arrivalEditText);
		mTimeTextView = (TextView) v.findViewById(R.id.timePicker);
		mDateTextView = (TextView) v.findViewById(R.id.datePicker);
		mSearchButton = (Button) v.findViewById(R.id.searchButton);
		// Stays disabled until both fields hold text (through the text watcher) or both entry
		// points are resolved (through setDepartureOrArrivalStation).
		mSearchButton.setEnabled(false);

		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks both fields whichever one changed. The button is enabled only when each
				// field holds at least one character.
				if (mDepartureEditText.getText() != null && mDepartureEditText.getText().toString().length() > 0) {
					if (mArrivalEditText.getText() != null && mArrivalEditText.getText().toString().length() > 0) {
						mSearchButton.setEnabled(true);
					} else {
						mSearchButton.setEnabled(false);
					}
				} else {
					mSearchButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the focused field counts as typing. Its text is stored as free text and its
				// entry point is cleared, so the user must pick a point again for a station
				// search. A setText on an unfocused field leaves its point untouched.
				if (mDepartureEditText.hasFocus()) {
					((RootActivity) getActivity()).setRouteDeparture(mDepartureEditText.getText().toString());
					((RootActivity) getActivity()).setRouteDepartureEntryPoint(null);
					mDeparture = null;
				} else {
					if (mArrivalEditText.hasFocus()) {
						((RootActivity) getActivity()).setRouteArrival(mArrivalEditText.getText().toString());
						((RootActivity) getActivity()).setRouteArrivalEntryPoint(null);
						mArrival = null;
					}
				}
			}
		};

		mSpinnerDirection.setAdapter(new ArrayAdapter<RouteDirection>(getActivity(), android.R.layout.simple_spinner_item, RouteDirection.values()));
		((ArrayAdapter<?>) mSpinnerDirection.getAdapter()).setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mSpinnerDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((RootActivity) getActivity()).setCurrentRouteDirection(mSpinnerDirection.getSelectedItemPosition());
				// Position 0 shows the "from" label and any other position shows "before". This
				// relies on the order of RouteDirection.values() used for the adapter.
				mSpinnerDirectionTextView.setText(mSpinnerDirection.getSelectedItemPosition() == 0 ? R.string.general_from : R.string.general_before);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Must run before any prepareRequest, which reads mDirectionMap.
		createHashMap();

		mDepartureEditText.addTextChangedListener(mTextWatcher);
		mArrivalEditText.addTextChangedListener(mTextWatcher);
		mDateTextView.setSelected(true);
		mListMonthsInLetter = getResources().getStringArray(R.array.months_of_year);

		Calendar c = Calendar.getInstance();

		RootActivity rootAct = (RootActivity) getActivity();
		// RootActivity reports -1 for a field it has not stored. Each such field falls back to the
		// current clock value.
		if (rootAct != null && rootAct.getCurrentHour() != -1) {
			mHours = rootAct.getCurrentHour();
		} else {
			mHours = c.get(Calendar.HOUR_OF_DAY);
		}
		if (rootAct != null && rootAct.getCurrentMinute() != -1) {
			mMinutes = rootAct.getCurrentMinute();
		} else {
			mMinutes = c.get(Calendar.MINUTE);
		}
		if (rootAct != null && rootAct.getCurrentMonth() != -1) {
			mMonth = rootAct.getCurrentMonth();
		} else {
			mMonth = c.get(Calendar.MONTH);
		}
		if (rootAct != null && rootAct.getCurentYear() != -1) {
			mYear = rootAct.getCurentYear();
		} else {
			mYear = c.get(Calendar.YEAR);
		}
		// The date text is written only when a day was stored. Otherwise the label keeps the text
		// from its layout.
		if (rootAct != null && rootAct.getCurrentDay() != -1) {
			mDay = rootAct.getCurrentDay();
			String monthInLetter = mListMonthsInLetter[mMonth];
			// Formats as day, two spaces, month name, two spaces, year. This matches what
			// onDateSet writes.
			mDateTextView.setText(new StringBuilder(Integer.toString(mDay)).append("  ").append(monthInLetter).append("  ").append(Integer.toString(mYear)).toString());
		} else {
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}

		// The three-argument GregorianCalendar constructor sets the time to midnight.
		mRouteCal = new GregorianCalendar(mYear, mMonth, mDay);

		updateTimeDisplay();

		mSearchButton.setOnClickListener(this);
		mTimeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The picker opens on the current mHours and mMinutes and reports back through
				// onTimeSet.
				TimePickerDialogFragment picker = new TimePickerDialogFragment(CreateTFTAlertFragment.this, mHours, mMinutes);
				picker.show(ft, "dialog");
			}
		});

		mDateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The picker is bounded by mMinCal and mMaxCal. The reference is kept so onPause
				// can dismiss it while it is visible.
				mDatePickerDialog = new DatePickerDialogFragment(CreateTFTAlertFragment.this, mDay, mMonth, mYear, mMinCal, mMaxCal);
				mDatePickerDialog.show(ft, "dialog");
			}
		});

		mSpinnerDirectionTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label acts as the spinner's trigger, opening its drop-down.
				mSpinnerDirection.performClick();
			}
		});

		((RootActivity) getActivity()).setCurrentDepartureModeIsStation(true);
		((RootActivity) getActivity()).setCurrentArrivalModeIsStation(true);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both focus listeners are attached again in onResume, after the field texts have been
		// restored there.
		mDepartureEditText.setOnFocusChangeListener(null);
		mArrivalEditText.setOnFocusChangeListener(null);
		if (mDatePickerDialog != null && mDatePickerDialog.isVisible()) {
			mDatePickerDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mSpinnerDirectionTextView.setText(((RootActivity) getActivity()).getCurrentRouteDirection() == 0 ? R.string.general_from : R.string.general_before);
		mSpinnerDirection.setSelection(((RootActivity) getActivity()).getCurrentRouteDirection());

		// Entry points are restored first and stored free text second, so free text wins on
		// display when both exist. setDepartureOrArrivalStation clears the free text of the side
		// it sets.
		if (((RootActivity) getActivity()).getRouteDepartureEntryPoint() != null) {
			mDeparture = ((RootActivity) getActivity()).getRouteDepartureEntryPoint();
			mDepartureEditText.setText(mDeparture.getName());
		}
		if (((RootActivity) getActivity()).getRouteArrivalEntryPoint() != null) {
			mArrival = ((RootActivity) getActivity()).getRouteArrivalEntryPoint();
			mArrivalEditText.setText(mArrival.getName());
		}
		if (((RootActivity) getActivity()).getRouteDeparture() != null) {
			mDepartureEditText.setText(((RootActivity) getActivity()).getRouteDeparture());
		}
		if (((RootActivity) getActivity()).getRouteArrival() != null) {
			mArrivalEditText.setText(((RootActivity) getActivity()).getRouteArrival());
		}
		mDepartureEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Both fields send the same request. Only the mIsDepartureCompletion flag set
					// next tells the result apart.
					mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), mIsPopup, false);
					mIsDepartureCompletion = true;
				}
			}
		});
		mArrivalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), mIsPopup, false);
					mIsDepartureCompletion = false;
				}
			}
		});
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Stores the picked time, then mirrors it into RootActivity so onCreateView can restore it
		// later.
		mHours = hour;
		mMinutes = minute;
		updateTimeDisplay();
		RootActivity rootAct = (RootActivity) getActivity();
		if (rootAct != null) {
			rootAct.setCurrentHour(hour);
			rootAct.setCurrentMinute(minute);
		}
	}

	private void updateTimeDisplay() {
		@SuppressWarnings("boxing")
		final String hours = mHours <= 9 ? new StringBuilder().append(0).append(mHours).toString() : String.valueOf(mHours);
		@SuppressWarnings("boxing")
		final String minutes = mMinutes <= 9 ? new StringBuilder().append(0).append(mMinutes).toString() : String.valueOf(mMinutes);
		mTimeTextView.setText(String.format(getActivity().getString(R.string.general_time_display), hours, minutes));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		// Clamps the pick into the allowed range. mMinCal carries the creation time of day, but
		// the picked calendar sits at midnight. Picking the creation day therefore falls before
		// mMinCal and is clamped back to that same day.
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

		RootActivity rootAct = (RootActivity) getActivity();
		if (rootAct != null) {
			rootAct.setCurrentDay(mDay);
			rootAct.setCurrentMonth(mMonth);
			rootAct.setCurentYear(mYear);
		}

		// Rebuilt from the clamped values, so checkRouteDates sees the stored date.
		mRouteCal = new GregorianCalendar(mYear, mMonth, mDay);

		String monthInLetter = mListMonthsInLetter[monthOfYear];

		mDateTextView.setText(new StringBuilder(Integer.toString(dayOfMonth)).append("  ").append(monthInLetter).append("  ").append(Integer.toString(year)).toString());
	}

	/**
	 * The stored free text is cleared so it cannot override the chosen point in onResume. The name
	 * is set first, so the text watcher of a focused field can't clear the point set after it.
	 */
	public void setDepartureOrArrivalStation(EntryPoint point) {
		if (mIsDepartureCompletion) {
			mDepartureEditText.setText(point.getName());
			((RootActivity) getActivity()).setRouteDepartureEntryPoint(point);
			((RootActivity) getActivity()).setRouteDeparture(null);
			mDeparture = point;
		} else {
			mArrivalEditText.setText(point.getName());
			((RootActivity) getActivity()).setRouteArrivalEntryPoint(point);
			((RootActivity) getActivity()).setRouteArrival(null);
			mArrival = point;
		}
		// The button is enabled here even if a field was emptied earlier, as long as both points
		// are set.
		if (mDeparture != null && mArrival != null) {
			mSearchButton.setEnabled(true);
		}
	}

	@Override
	public void onDetach() {
		// Cleared on detach, while mOnTFTRouteChosenListener is kept.
		mOnAutocompletionRequestedListener = null;
		super.onDetach();
	}

	/**
	 * Returns false only when the chosen day and month equal those of now minus five minutes and
	 * the chosen time is earlier than that reference. For example, at 14:07 the reference is
	 * 14:02: choosing 14:00 fails and 14:02 passes. Any other day passes.
	 */
	private boolean checkRouteDates() {
		boolean isSuccess = false;
		Calendar cal = Calendar.getInstance(); // now with default settings
		// The five-minute grace lets a time just set to now pass the check.
		cal.add(Calendar.MINUTE, -5); // 5 minutes before
		boolean isSameDay = mRouteCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);
		boolean isSameMonth = mRouteCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH);
		if (isSameDay && isSameMonth) {
			boolean isSameHour = mHours == cal.get(Calendar.HOUR_OF_DAY);
			if (mHours < cal.get(Calendar.HOUR_OF_DAY) || (isSameHour && mMinutes < cal.get(Calendar.MINUTE))) {
				return isSuccess;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mSearchButton.getId()) {
			// Clearing here keeps disambiguation values from an earlier search out of the next
			// one.
			mRouteParams.clear();
			// Returning here skips the line that hides the error message.
			if (mDepartureEditText.getText().length() == 0 || mArrivalEditText.getText().length() == 0) {
				return;
			}
			// construct right departureValue and arrivalValue for TFT
			if (!checkRouteDates()) {
				displayDateErrorMessage();
			} else {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// If either field holds only free text, no station keys are added. The map then
				// carries only the common fields added by prepareRequest.
				if (mDeparture != null && mArrival != null) {
					params.put("departureUic", mDeparture.getUic());
					params.put("arrivalUic", mArrival.getUic());
					params.put("departure", mDeparture.getName());
					params.put("arrival", mArrival.getName());
				}
				prepareRequest(params);
			}
		}
		// Runs after any search attempt that gets past the empty-field check, including one
		// rejected for its date.
		mErrorMessage.setVisibility(View.INVISIBLE);
	}

	public void createHashMap() {
		mDirectionMap = new HashMap<RouteDirection, Integer>();
		mDirectionMap.put(RouteDirection.A_PARTIR_DE, 1);
		mDirectionMap.put(RouteDirection.ARRIVER_AVANT, 2);
	}

	public void setDesembiguatedValues(EntryPoint departureCity, EntryPoint arrivalCity, boolean isStation) {
		// Writes into the shared mRouteParams rather than a new map, so keys added since the last
		// search click remain.
		HashMap<String, Object> params = mRouteParams;

		// For cities, ids are sent, with a fallback to the uic of an already resolved point. For
		// stations, each side given is sent by uic, and the other side is filled from its resolved
		// point.
		if (!isStation) {
			if (departureCity != null) {
				params.put("departureId", departureCity.getId());
				params.put("departure", departureCity.getName());
			} else if (mDeparture != null) {
				params.put("departureUic", mDeparture.getUic());
				params.put("departure", mDeparture.getName());
			}
			if (arrivalCity != null) {
				params.put("arrivalId", arrivalCity.getId());
				params.put("arrival", arrivalCity.getName());
			} else if (mArrival != null) {
				params.put("arrivalUic", mArrival.getUic());
				params.put("arrival", mArrival.getName());
			}
		} else {
			if (departureCity != null) {
				params.put("departureUic", departureCity.getUic());
				params.put("departure", departureCity.getName());
				if (mArrival != null) {
					params.put("arrivalUic", mArrival.getUic());
					params.put("arrival", mArrival.getName());
				}
			}
			if (arrivalCity != null) {
				if (mDeparture != null) {
					params.put("departureUic", mDeparture.getUic());
					params.put("departure", mDeparture.getName());
				}
				params.put("arrivalUic", arrivalCity.getUic());
				params.put("arrival", arrivalCity.getName());
			}
		}
		prepareRequest(params);
	}

	public void setProximityValues(EntryPoint entryPoint, EntryPoint proximityCity, boolean isDeparture) {
		// When only a proximity city is given, it becomes the main entry point and no proximity
		// keys are added.
		if (entryPoint == null && proximityCity != null) {
			entryPoint = proximityCity;
			proximityCity = null;
		}
		if (isDeparture) {
			mRouteParams.put("departureId", entryPoint.getId());
			// Names are URL-encoded on this path only, using the single-argument
			// URLEncoder.encode, which uses the platform default charset.
			mRouteParams.put("departure", java.net.URLEncoder.encode(entryPoint.getName()));
			if (proximityCity != null) {
				mRouteParams.put("proximityDepartureDistance", proximityCity.getDistance());
				// A stop id of 0 means the city has none, so its plain id is sent instead.
				mRouteParams.put("proximityDepartureId", proximityCity.getStopId() == 0 ? proximityCity.getId() : proximityCity.getStopId());
				mRouteParams.put("proximityDeparture", java.net.URLEncoder.encode(proximityCity.getName()));
				mRouteParams.put("proximityDepartureUic", proximityCity.getUic());
			}
		} else {
			mRouteParams.put("arrivalId", entryPoint.getId());
			mRouteParams.put("arrival", java.net.URLEncoder.encode(entryPoint.getName()));
			if (proximityCity != null) {
				mRouteParams.put("proximityArrivalDistance", proximityCity.getDistance());
				mRouteParams.put("proximityArrivalId", proximityCity.getStopId() == 0 ? proximityCity.getId() : proximityCity.getStopId());
				mRouteParams.put("proximityArrival", java.net.URLEncoder.encode(proximityCity.getName()));
				mRouteParams.put("proximityArrivalUic", proximityCity.getUic());
			}
		}
		// An arrival call always completes the request. A departure call completes it only if the
		// arrival is already resolved. Otherwise the departure keys stay in mRouteParams for a
		// later arrival call. popBackStackImmediate removes the top back stack entry before the
		// request is sent.
		if (!isDeparture) {
			getFragmentManager().popBackStackImmediate();
			if (mDeparture != null) {
				mRouteParams.put("departureUic", mDeparture.getUic());
				mRouteParams.put("departure", mDeparture.getName());
			}
			prepareRequest(mRouteParams);
		} else {
			if (mArrival != null) {
				getFragmentManager().popBackStackImmediate();
				mRouteParams.put("arrivalUic", mArrival.getUic());
				mRouteParams.put("arrival", mArrival.getName());
				prepareRequest(mRouteParams);
			}
		}
	}

	public void prepareRequest(HashMap<String, Object> params) {
		// The type is fixed to 1 and the mode to ALL for every request built here.
		params.put("type", 1);
		// HashMap.get returns null for a direction not in the map, and the loop below then removes
		// that key.
		params.put("direction", mDirectionMap.get(mSpinnerDirection.getSelectedItem()));
		params.put("mode", RouteMode.ALL.getWSParam());
		params.put("modeInInt", RouteMode.ALL.ordinal());
		params.put("region", mFavoriteRegionId);
		final Calendar c = Calendar.getInstance();
		// Calendar.set leaves the seconds and milliseconds of the current instant in place.
		c.set(mYear, mMonth, mDay, mHours, mMinutes);
		@SuppressWarnings("boxing")
		final String dateTime = ParserUtils.getTimeFormat().format(new Date(c.getTimeInMillis()));
		params.put("date", dateTime);
		// remove null value parameters
		for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
			if (params.get(it.next()) == null) {
				it.remove();
			}
		}
		// Hand the parameters over to the listener
		if (mOnTFTRouteChosenListener != null) {
			mOnTFTRouteChosenListener.onTFTRouteChosen(params);
		}
	}

	public void displayDateErrorMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dateErrorMessagePlusTime));
		builder.setTitle(getString(R.string.error));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mDateErrorAlert is assigned at creation, before the dialog is shown, so it is
				// set by the time this button can be pressed.
				mDateErrorAlert.dismiss();
			}
		});
		mDateErrorAlert = builder.create();
		mDateErrorAlert.show();
	}

	@Override
	public Universe getUniverse() {
		// Passed with each autocompletion request from the focus listeners.
		return Universe.TFT;
	}

	@Override
	public void onRefresh(boolean manualRefresh) {
	}
}
