/*
 * The fragment lets the user enter a train number, pick yesterday, today or tomorrow, and ask the
 * web service for matching trains through the shared Caller singleton. onCreateView builds the
 * three date strings and restores the previous search text and date index from RootActivity. The
 * search button sends the upper-cased number, the chosen date and the region id, and answers come
 * back through onCallResult only when they match the stored request. One train with stops goes
 * straight to the host activity, several trains fill a selection list, and an empty or null answer
 * shows an error above the number field.
 */
package com.renvibex.androidapp.fragments.trains;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.TrainDesembiquityViewHolder;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.TrainsEnveloppe;
import com.renvibex.androidlib.model.favorites.Favorite;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host activity must implement both OnStartListener and OnTrainSearchListener, and
 * onCreateView also casts it to RootActivity, so it has to be that type as well.
 */
public class TrainSearchFragment extends AbstractFragment implements View.OnClickListener,
		Caller.OnCallerResultListener, AdapterView.OnItemClickListener, TextWatcher {

	private static final String TAG = TrainSearchFragment.class
			.getSimpleName();


	private OnTrainSearchListener mOnTrainSearchListener;

	/**
	 * Callbacks the host activity implements; only onTrainChosen is called here, and originUic is
	 * always the UIC of the train's first stop.
	 */
	public interface OnTrainSearchListener {
		void onTrainChosen(TrainExtended train, String originUic);
		void onTrainChosenWithoutLinks(TrainExtended train, String originUic);
	}

	/** Request used for searching on trains */
	private Request mSearchTrainRequest;

	/**
	 * The same list instance is handed to the adapter in askToSelectTrain, so results are copied
	 * in with clear and addAll rather than by assigning a new list, which would leave the adapter
	 * showing stale data.
	 */
	private List<TrainExtended> mTrainsList = new ArrayList<TrainExtended>();

	private TextView mErrorMessage;

	/** ListPopupWindow from Honeycomb on, AlertDialog before */
	private Object mDatePicker;

	private EditText mTrainNumberEditText;
	private TextView mTrainNumberTextView;
	private TextView mDatePickerTextView;
	private Button mSearchTrainButton;
	private ListView mSelectionListView;
	private TextView mConfirmTextView;

	/**
	 * mMinCal is one day before now and mMaxCal one day after; they only produce the first and
	 * last entries of mDateList.
	 */
	private Calendar mMinCal;
	private Calendar mMaxCal;
	private Calendar mCalendar;
	/**
	 * Day, month and year of now, used only for the first label text, which is replaced once a
	 * date string parses.
	 */
	private int mDay;
	private int mMonth;
	private int mYear;

	/**
	 * The same French long format both writes and reads the entries of mDateList, so parsing an
	 * entry gives midnight of that day with the time of day dropped.
	 */
	private DateFormat mDateFormat = DateFormat.getDateInstance(
			DateFormat.LONG, Locale.FRANCE);

	private EfficientListAdapter<TrainExtended> mTrainsAdapter;
	private String[] mListMonths;
	
	private ImageView mEraseImageView;

	/**
	 * Index 0 is yesterday, 1 today and 2 tomorrow; the chosen index is stored in RootActivity so
	 * it survives view recreation.
	 */
	private String[] mDateList = new String[3];

	/**
	 * Stays null until an entry is parsed; a search then falls back to the current instant.
	 */
	private Date mChoosenDate;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A failed cast to either listener type is rethrown with a clearer message; the favorite
		// is read from the arguments under the given key before the casts.
		try {
			mFavorite = (Favorite) getArguments().getParcelable(
					"com.renvibex.androidapp.key_favorite");
			mAttachListener = new WeakReference<AbstractFragment.OnStartListener>(
					(OnStartListener) activity);
			mOnTrainSearchListener = (OnTrainSearchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTrainSearchListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The page name is the train-search string with the favorite region formatted in.
		AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.trains_search), mFavoriteRegion));
		View v = inflater.inflate(R.layout.fragment_train_search, null);
		// Registration happens on each view creation and removal only in onDetach.
		Caller.getInstance().addOnCallerResultListener(this);

		mMinCal = Calendar.getInstance();
		mMinCal.add(Calendar.DAY_OF_YEAR, -1);

		mMaxCal = Calendar.getInstance();
		mMaxCal.add(Calendar.DAY_OF_YEAR, 1);

		mCalendar = Calendar.getInstance();
		// For example, if now is the tenth of a month, the list holds the ninth, the tenth and the
		// eleventh in French long form.
		mDateList[0] = mDateFormat.format(mMinCal.getTime());
		mDateList[1] = mDateFormat.format(Calendar.getInstance().getTime());
		mDateList[2] = mDateFormat.format(mMaxCal.getTime());

		mYear = mCalendar.get(Calendar.YEAR);
		mMonth = mCalendar.get(Calendar.MONTH);
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

	
		mListMonths = getResources().getStringArray(R.array.months_of_year);


		mDatePickerTextView = (TextView) v.findViewById(R.id.textViewTrainDate);
		mSearchTrainButton = (Button) v.findViewById(R.id.searchTrainButton);
		mTrainNumberEditText = (EditText) v
				.findViewById(R.id.textViewTrainNumber);
		mTrainNumberEditText.addTextChangedListener(this);

		mTrainNumberTextView = (TextView) v.findViewById(R.id.textView_trainNumber);

		mSelectionListView = (ListView) v.findViewById(R.id.selectionListView);
		mErrorMessage = (TextView) v.findViewById(R.id.textViewWrongNumber);
		mConfirmTextView = (TextView) v
				.findViewById(R.id.textViewConfirmTrain);

		// The month name is taken from the resource array by Calendar.MONTH, which is zero-based,
		// so January reads index 0.
		mDatePickerTextView.setText(new StringBuilder(Integer.toString(mDay))
				.append("  ").append(mListMonths[mMonth]).append("  ")
				.append(Integer.toString(mYear)).toString());

		mDatePickerTextView.setOnClickListener(this);
		mSearchTrainButton.setOnClickListener(this);

		// The button starts disabled for empty text; onTextChanged decides its state afterwards.
		if (mTrainNumberEditText.getText() == null || mTrainNumberEditText.getText().toString().length() == 0) {
			mSearchTrainButton.setEnabled(false);
		}

		mSearchTrainButton.setBackgroundResource(getUniverse()
				.getSearchButton());
		mSelectionListView.setDivider(null);
		
		mEraseImageView = (ImageView) v.findViewById(R.id.eraseImageView);

		mEraseImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTrainNumberEditText.setText("");
				mEraseImageView.setVisibility(View.INVISIBLE);
			}
		});

		// Restoring the text fires onTextChanged, which re-enables the button and shows the erase
		// icon.
		if (((RootActivity) getActivity()).getCurrentTrainSearch() != null)
			mTrainNumberEditText.setText(((RootActivity) getActivity()).getCurrentTrainSearch());

		// Fields outlive the view, so a list from an earlier multi-train answer is shown again
		// after the view is rebuilt.
		if (mTrainsList != null && mTrainsList.size() > 0)
			askToSelectTrain();

		try {
			// -1 in RootActivity means no date was picked yet, so today, index 1, is used.
			int index = ((RootActivity) getActivity()).getCurrentTrainDateIndex() == -1 ? 1 : ((RootActivity) getActivity()).getCurrentTrainDateIndex();
			mChoosenDate = mDateFormat.parse(mDateList[index]);
			mDatePickerTextView.setText(mDateList[index]);

		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// The popup type depends on the API level, and the same check in onPause decides which
		// cast to use when dismissing it.
		if (v.getId() == mDatePickerTextView.getId()) {
			if (UIUtils.isHoneycombOrSuperior()) {
				mDatePicker = new ListPopupWindow(getActivity());
				((ListPopupWindow) mDatePicker).setAnchorView(v);
				((ListPopupWindow) mDatePicker)
						.setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.item_suggested_share_train_option,
								mDateList));
				((ListPopupWindow) mDatePicker)
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// position is an index into mDateList, so the label, the parsed
								// date and the stored index all stay in step.
								mDatePickerTextView.setText(mDateList[position]);
								try {
									mChoosenDate = mDateFormat
											.parse(mDateList[position]);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								((RootActivity)getActivity()).setCurrentTrainDateIndex(position);
								((ListPopupWindow) mDatePicker).dismiss();
							}
						});
				((ListPopupWindow) mDatePicker).show();
			}

			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.shareAlert);
				builder.setItems(mDateList,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mDatePickerTextView.setText(mDateList[which]);
								try {
									mChoosenDate = mDateFormat
											.parse(mDateList[which]);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								((RootActivity)getActivity()).setCurrentTrainDateIndex(which);
								dialog.dismiss();
							}
						});
				mDatePicker = builder.create();
				((AlertDialog) mDatePicker).show();
			}
		}

		if (v.getId() == mSearchTrainButton.getId()) {
			// Any earlier selection list and prompt are hidden before a new search starts.
			mSelectionListView.setVisibility(View.INVISIBLE);
			mConfirmTextView.setVisibility(View.INVISIBLE);
			String number = mTrainNumberEditText.getText().toString();

			// fermeture clavier virtuel
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTrainNumberEditText.getWindowToken(),
					0);

			if (mChoosenDate == null) {
				mChoosenDate = new Date();
			}

			// The returned Request is kept so the result callbacks can ignore answers to other
			// requests from the shared Caller.
			mSearchTrainRequest = Caller.getInstance().callTrainWS(
					number.toUpperCase(), mChoosenDate, mFavoriteRegionId);
			displayProgressDialog(mSearchTrainRequest, String.format(
					getActivity().getString(R.string.searchingTrainTitle),
					number.toUpperCase()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mDatePicker != null) {
			if (UIUtils.isHoneycombOrSuperior()) {
				((ListPopupWindow) mDatePicker).dismiss();
			} else {
				((AlertDialog) mDatePicker).dismiss();
			}
		}
	}

	@Override
	public boolean onCallResult(Request request, Object result) {
		// Answers to other requests are ignored here; false is returned in every case.
		if (request.equals(mSearchTrainRequest)) {
			handleWebServiceResult(request, result);
		}
		return false;
	}

	@Override
	public boolean onCallError(Request request, RequestError error) {
		if (request.equals(mSearchTrainRequest)) {
			dismissProgressDialog();
			displayNetworkError(request, error);
		}
		return false;
	}

	/**
	 * Case trace: one train with at least one stop calls onTrainChosen; one train with no stops
	 * only closes the progress dialog; two or more fill the selection list; an empty or null list
	 * and a null result both show the error.
	 */
	public void handleWebServiceResult(Request request, Object result) {
		dismissProgressDialog();
		if (result != null) {
			TrainsEnveloppe enveloppe = (TrainsEnveloppe) result;
			List<TrainExtended> list = enveloppe.getTrains();
			if (list != null && list.size() == 1) {
				if (mOnTrainSearchListener != null && list.get(0).getStops() != null && list.get(0).getStops().size() > 0) {
					mOnTrainSearchListener.onTrainChosen(list.get(0), ((Stop) list.get(0).getStops().get(0)).getUic());
				}
			}
			else if(list != null && list.size() > 1){
				mTrainsList.clear();
				mTrainsList.addAll(list);
				askToSelectTrain();
			}
			
			else {
				mErrorMessage
				.setText(String.format(getString(R.string.wrongTrainNumber), mTrainNumberEditText
						.getText().toString()));
				mErrorMessage.setVisibility(View.VISIBLE);
				// Adding the BELOW rule moves the number label under the now visible error text.
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
						mTrainNumberTextView.getLayoutParams();
				params2.addRule(RelativeLayout.BELOW, mErrorMessage.getId());
				mTrainNumberTextView.setLayoutParams(params2);
			}

		} else {
			
			mErrorMessage
			.setText(String.format(getString(R.string.wrongTrainNumber), mTrainNumberEditText
					.getText().toString()));
			mErrorMessage.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
					mTrainNumberTextView.getLayoutParams();
			params2.addRule(RelativeLayout.BELOW, mErrorMessage.getId());
			mTrainNumberTextView.setLayoutParams(params2);
		}
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

	@Override
	public void resetForm() {

	}

	public void askToSelectTrain() {
		// The adapter is built only once and wraps mTrainsList, so later refills only need the
		// list to change.
		if (mTrainsAdapter == null) {
			mTrainsAdapter = new EfficientListAdapter<TrainExtended>(
					getActivity(), R.layout.item_train_extended_desembiquity,
					TrainDesembiquityViewHolder.class, mTrainsList);
		}
		mSelectionListView.setAdapter(mTrainsAdapter);
		mSelectionListView.setVisibility(View.VISIBLE);
		mConfirmTextView.setVisibility(View.VISIBLE);
		mSelectionListView.setOnItemClickListener(this);
	}

	@Override
	public void onDetach() {
		Caller.getInstance().removeOnCallerResultListener(this);
		mOnTrainSearchListener = null;
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// On tablets the row stays checked to show which train is open; the tracked page name
		// includes the region and the train number.
		TrainExtended myTrain = (TrainExtended) parent.getItemAtPosition(position);
		if (UIUtils.isTablet(getActivity())) {
			mSelectionListView.setItemChecked(position, true);
		}
		if (mOnTrainSearchListener != null && myTrain.getStops() != null && myTrain.getStops().size() > 0) {
			mOnTrainSearchListener.onTrainChosen(myTrain, ((Stop) myTrain.getStops().get(0)).getUic());

			 AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.train_detail), mFavoriteRegion, myTrain.getNumber()));

		}
	}

	/**
	 * Cette fonction permet de savoir si le numero du train est de la forme cxx
	 * ou sans le c
	 */
	public boolean checkPattern(String number) {
		// The first character may be c, C, a space or a digit, then exactly one character of any
		// kind, then only digits; for example C123 matches, C matching the class, 1 matching the
		// dot and 23 the digits, while a single c fails because the dot needs a character.
		Pattern pattern = Pattern.compile("^[c C 0-9].[0-9]*$");
		Matcher matcher = pattern.matcher(number);
		return matcher.matches();
	}

	/**
	 * Searches with the current instant rather than the chosen date; setting the text also runs
	 * onTextChanged, and the weak reference to the start listener is cleared afterwards.
	 */
	public void startSearch(String name) {
		mTrainNumberEditText.setText(name);
		mSearchTrainRequest = Caller.getInstance().callTrainWS(
				name.toUpperCase(), new Date(), mFavoriteRegionId);
		displayProgressDialog(mSearchTrainRequest, String.format(
				getActivity().getString(R.string.searchingTrainTitle),
				name.toUpperCase()));
		mAttachListener.clear();
	}

	@Override
	public Universe getUniverse() {
		return Universe.TRAIN;
	}

	@Override
	public void onRefresh(boolean isOn) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//no name of train would have only one letter, if we want to search a train, plz improve its name...
		if (s.length() > 1) {
			// Each valid character sets the button enabled, and the first invalid one disables it
			// and stops the loop; for example C12 ends enabled, while 1C2 is disabled at index 1
			// because c or C is allowed only at index 0.
			for (int i = 0; i < s.length(); i++) {
				if (Character.isDigit(s.charAt(i)) || (i == 0 && (s.charAt(i) == 'c' || s.charAt(i) == 'C'))) {
					mSearchTrainButton.setEnabled(true);
				}
				else {
					mSearchTrainButton.setEnabled(false);
					break;
				}
			}
		}
		else {
			mSearchTrainButton.setEnabled(false);
		}
		
		// The erase icon follows the field contents, so it hides again once the text is cleared.
		if (mTrainNumberEditText.getText().length() > 0) {
			mEraseImageView.setVisibility(View.VISIBLE);
		}
		else {
			mEraseImageView.setVisibility(View.INVISIBLE);
		}
	}

}
