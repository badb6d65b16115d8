/*
 * Runs the route-search form: the departure and the arrival can each be a station or an address
 * (street plus city), with a date, a time, a preference and direction spinner and a
 * MoreCriteriaView panel. The RouteManager instance holds the chosen departure, arrival and via,
 * and onResume refills the fields from it; the RootActivity holds the date, time and spinner
 * choices so a recreated view shows them again. Station choices are made by the host activity and
 * come back through setDepartureOrArrivalStation, which reads mStationCompletionType, so that
 * field must be set before each autocompletion or geoloc request. A search click checks the fields
 * and the time; address searches go through the host's disambiguation step and back into
 * setDesembiguatedValues or setProximityValues. Every path ends in prepareRequest, which completes
 * the map and passes it to the host's OnRouteChoosenListener.
 */
package com.renvibex.androidapp.fragments.routes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.DatePickerDialogFragment;
import com.renvibex.androidapp.fragments.TimePickerDialogFragment;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.LookForLocation;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.RouteDirection;
import com.renvibex.androidlib.model.RouteModeType;
import com.renvibex.androidlib.model.RoutePref;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.util.ParserUtils;
import com.renvibex.androidlib.util.RouteManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment used to make the research of train's routes
 */
public class RouteSearchFragment extends AbstractFragment implements TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private static final String TAG = "RoutesSearchFragment";

    /**
     * Link to the view components
     */
    private RadioButton mDepartureStationRadio, mDepartureAddressRadio, mArrivalStationRadio, mArrivalAddressRadio;
    /**
     * Swaps departure and arrival; its touch area is enlarged in onCreateView.
     */
    private View mReverseButton;

    private TextView mDepartureEditText;
    private TextView mArrivalEditText;
    private TextView mDepartureCityEditText;
    private TextView mArrivalCityEditText;
    private ImageView mDepartureGeolocButton;
    private ImageView mArrivalGeolocButton;
    private TextView mTimeTextView, mDateTextView;
    private Button mSearchButton;
    private Spinner mSpinnerPref;
    private Spinner mSpinnerDirection;
    private TextView mSpinnerDirectionTextView, mSpinnerPrefTextView;

    private View mEraseArrivalImageView, mEraseDepartureImageView;
    private View mEraseArrivalCityImageView, mEraseDepartureCityImageView;

    /**
     * Containers for the city fields, VISIBLE only while the matching side is in address mode.
     */
    private RelativeLayout mDepartureCityBloc, mArrivalCityBloc;

    /**
     * Kept in a field so the dialog's own OK handler can dismiss it.
     */
    private AlertDialog mDateErrorAlert;

    private MoreCriteriaView mMoreCriteriaView;

    /**
     * Kept so onPause can dismiss the date picker if it is still showing.
     */
    private DatePickerDialogFragment mDatePickerDialog;

    /**
     * Listeners
     */
    private OnAutocompletionRequestedListener mOnAutocompletionRequestedListener;
    /**
     * These listeners are all the host activity, cast in onAttach; the cast fails early if it
     * lacks an interface.
     */
    private OnRouteChoosenListener mOnRouteChoosenListener;
    private OnDesembiguityRequestedListener mOnDesembiguityRequestedListener;
    private OnGeolocRequestedListener mOnGeolocRequestedListener;

    /**
     * The departure's entry point
     */
    private EntryPoint mDeparture;
    /**
     * The arrival's entry point
     */
    private EntryPoint mArrival;

    /**
     * Built by handleFav for an address-mode favorite and passed to setDesembiguatedValues when
     * the search skips the disambiguation request.
     */
    private EntryPoint mDepartureCity;
    private EntryPoint mArrivalCity;

    /**
     * Route manager to keep the departure and the arrival
     */
    private RouteManager mRouteManager = RouteManager.getInstance();

    /**
     * Types of the completions
     */
    public enum CompletionType {
        /**
         * Tells setDepartureOrArrivalStation which field an entry point returned by the host
         * should fill.
         */
        DEPARTURE, ARRIVAL, VIA;
    }

    /**
     * Type of the current completion
     */
    private CompletionType mStationCompletionType;

    /**
     * The hashmaps linking the choice in the spinners to its ID
     */
    private HashMap<RoutePref, Integer> mPrefMap;
    /**
     * Map each spinner enum value to the code sent as "type" (1 to 3) and "direction" (1 or 2);
     * filled by createHashMap.
     */
    private HashMap<RouteDirection, Integer> mDirectionMap;

    /**
     * The params that will be send to the webservice
     */
    private HashMap<String, Object> mRouteParams = new HashMap<>();

    /**
     * Proximity parameters taken from a favorite by handleFav; each search click copies them into
     * mRouteParams before anything else is added.
     */
    private HashMap<String, Object> mFavParams = new HashMap<>();

    /**
     * One watcher shared by all four text fields, so it tells the sides apart by focus rather than
     * by source.
     */
    private TextWatcher mTextWatcher;

    /**
     * Month names indexed by the 0-based Calendar month, so index 0 is the first month.
     */
    private String[] mListMonthsInLetter;

    /**
     * Set by showDepartSearchChamp before the view exists; onCreateView acts on it once and resets
     * it.
     */
    private boolean needFocusTextEditDepart;

    /**
     * Bounds for the date picker and for clamping in onDateSet, computed once per view creation.
     */
    private Calendar mMinCal;
    private Calendar mMaxCal;

    /**
     * The chosen date and time; mMonth is 0-based like Calendar.MONTH, mHours is 0 to 23.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHours;
    private int mMinutes;

    /**
     * Midnight of the chosen day; checkRouteDates reads only its day of month and month.
     */
    private Calendar mRouteCal;

    /**
     * Whether the desambiguation request is skipped on search
     */
    private boolean mSkipDesembiguity = false;

    /**
     * Reads the optional favorite from the arguments and casts the host activity to each listener
     * interface. The arguments bundle must be set, since getParcelable is called on it directly. A
     * failed cast is rethrown with a message naming the interfaces the host must implement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Get the favorite from the arguments, null if none was given
            mFavorite = (Favorite) getArguments().getParcelable("com.renvibex.androidapp.key_favorite");

            // A weak reference lets the host activity be released even while this fragment still
            // points at it.
            mAttachListener = new WeakReference<OnStartListener>((OnStartListener) activity);

            mOnAutocompletionRequestedListener = (OnAutocompletionRequestedListener) activity;
            mOnGeolocRequestedListener = (OnGeolocRequestedListener) activity;
            mOnDesembiguityRequestedListener = (OnDesembiguityRequestedListener) activity;
            mOnRouteChoosenListener = (OnRouteChoosenListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAutocompleteRequestedListener, OnRouteChoosenListener, OnDesembiguityRequestedListener and OnGeolocRequestedListener");
        }

    }

    /**
     * Inflates the form, wires every listener and fills the fields from saved state, in this
     * order: date and time from RootActivity or the clock, then the favorite, then the radio modes
     * from RouteManager, then the more-criteria panel. The text fields themselves are refilled
     * from RouteManager later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        super.onCreateView(inflater, container, arg2);
        // The page name is the routes_search string formatted with the inherited mFavoriteRegion.
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.routes_search), mFavoriteRegion));

        View v = inflater.inflate(R.layout.fragment_routes_search, container, false);

        // Allowed date range: from yesterday to two months ahead
        mMinCal = Calendar.getInstance();
        mMinCal.add(Calendar.DATE, -1);

        mMaxCal = Calendar.getInstance();
        mMaxCal.add(Calendar.MONTH, 2);

        // Get the radio buttons
        mDepartureStationRadio = (RadioButton) v.findViewById(R.id.departureStationRadioButton);
        mDepartureAddressRadio = (RadioButton) v.findViewById(R.id.departureCityRadioButton);
        mArrivalStationRadio = (RadioButton) v.findViewById(R.id.arrivalStationRadioButton);
        mArrivalAddressRadio = (RadioButton) v.findViewById(R.id.arrivalCityRadioButton);
        mReverseButton = v.findViewById(R.id.reverseButton);

        mDepartureEditText = (TextView) v.findViewById(R.id.departureEditText);
        // Station mode shows no hint; the address radios set the street and city hints instead.
        mDepartureEditText.setHint("");
        mArrivalEditText = (TextView) v.findViewById(R.id.arrivalEditText);
        mArrivalEditText.setHint("");
        mDepartureCityEditText = (TextView) v.findViewById(R.id.departureCityEditText);
        mDepartureCityEditText.setHint("");
        mArrivalCityEditText = (TextView) v.findViewById(R.id.arrivalCityEditText);
        mArrivalCityEditText.setHint("");

        mTimeTextView = (TextView) v.findViewById(R.id.timePicker);
        mDateTextView = (TextView) v.findViewById(R.id.datePicker);

        mDepartureGeolocButton = (ImageView) v.findViewById(R.id.departureGeolocButton);

        mArrivalGeolocButton = (ImageView) v.findViewById(R.id.arrivalGeolocButton);

        mSearchButton = (Button) v.findViewById(R.id.searchButton);
        // Enabled by the text watcher once isFieldsCorrect passes, or by
        // setDepartureOrArrivalStation once both entry points exist.
        mSearchButton.setEnabled(false);

        mSpinnerPref = (Spinner) v.findViewById(R.id.preferencesSpinner);
        mSpinnerDirection = (Spinner) v.findViewById(R.id.typeSpinner);

        // Text
        mSpinnerDirectionTextView = (TextView) v.findViewById(R.id.typeTextView);
        mSpinnerPrefTextView = (TextView) v.findViewById(R.id.preferencesTextView);

        // Erase
        mEraseArrivalImageView = v.findViewById(R.id.eraseArrivalImageView);
        mEraseDepartureImageView = v.findViewById(R.id.eraseDepartureImageView);
        mEraseArrivalCityImageView = v.findViewById(R.id.eraseArrivalCityImageView);
        mEraseDepartureCityImageView = v.findViewById(R.id.eraseDepartureCityImageView);

        // The city blocs are hidden until the address mode is selected
        mDepartureCityBloc = (RelativeLayout) v.findViewById(R.id.departureCityBloc);
        // Hidden by default; the RouteManager check further down shows them again for sides
        // already in address mode.
        mDepartureCityBloc.setVisibility(View.GONE);
        mArrivalCityBloc = (RelativeLayout) v.findViewById(R.id.arrivalCityBloc);
        mArrivalCityBloc.setVisibility(View.GONE);

        mEraseArrivalImageView.setOnClickListener(this);
        mEraseDepartureImageView.setOnClickListener(this);
        mEraseArrivalCityImageView.setOnClickListener(this);
        mEraseDepartureCityImageView.setOnClickListener(this);

        // More criteria panel
        mMoreCriteriaView = (MoreCriteriaView) v.findViewById(R.id.more_criteria_view);
        // The panel receives the activity and this fragment.
        mMoreCriteriaView.setActivity(getRootActivity());
        mMoreCriteriaView.setSearchFragment(this);

        // A textWatcher for getting the arrival & departure name
        mTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every keystroke in any of the four fields, so clearing one field
                // disables the search again.
                mSearchButton.setEnabled(isFieldsCorrect());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whichever side has focus is stored in RouteManager as an address, re-reading
                // both its street and its city. When neither side has focus, as after
                // clearFieldsFocus, setText leaves RouteManager unchanged; the reverse button
                // relies on that while it swaps texts.
                if (mDepartureEditText.hasFocus() || mDepartureCityEditText.hasFocus()) {
                    String street = mDepartureEditText.getText().toString();
                    String city = mDepartureCityEditText.getText().toString();
                    mRouteManager.setRouteDeparture(street, city, RouteModeType.ADDRESS);
                } else if (mArrivalEditText.hasFocus() || mArrivalCityEditText.hasFocus()) {
                    String street = mArrivalEditText.getText().toString();
                    String city = mArrivalCityEditText.getText().toString();
                    mRouteManager.setRouteArrival(street, city, RouteModeType.ADDRESS);
                }
            }
        };

        mDepartureEditText.addTextChangedListener(mTextWatcher);
        mArrivalEditText.addTextChangedListener(mTextWatcher);
        mDepartureCityEditText.addTextChangedListener(mTextWatcher);
        mArrivalCityEditText.addTextChangedListener(mTextWatcher);

        mDateTextView.setSelected(true);

        // Setup the dropdown in the spinners
        mSpinnerPref.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                RoutePref.values()));
        ((ArrayAdapter) mSpinnerPref.getAdapter()).setDropDownViewResource(R.layout.simple_spinner_dropdown_item);


        // Set the listener of the preferences spinner
        mSpinnerPref.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Positions follow the RoutePref declaration order used by the adapter; position
                // 1, for example, shows LE_MOINS_DE_CORRESPONDANCE. The index is saved in
                // RootActivity so onResume can select it again.
                int position = mSpinnerPref.getSelectedItemPosition();
                switch (position) {
                    case 0:
                        mSpinnerPrefTextView.setText(RoutePref.LE_PLUS_RAPIDE.toString());
                        break;
                    case 1:
                        mSpinnerPrefTextView.setText(RoutePref.LE_MOINS_DE_CORRESPONDANCE.toString());
                        break;
                    case 2:
                        mSpinnerPrefTextView.setText(RoutePref.LE_MOINS_DE_MARCHE_A_PIED.toString());
                        break;
                    default:
                        break;
                }
                ((RootActivity) getActivity()).setCurrentRoutePrefIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The label stands in for the spinner: tapping it opens the dropdown.
        mSpinnerPrefTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSpinnerPref.performClick();
            }
        });


        // Item positions follow RouteDirection.values(), and RootActivity stores the position
        // rather than the value.
        mSpinnerDirection.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                RouteDirection.values()));
        ((ArrayAdapter) mSpinnerDirection.getAdapter())
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // Position 0 labels the time "from", any other position "before".
        mSpinnerDirection.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                ((RootActivity) getActivity()).setCurrentRouteDirection(mSpinnerDirection.getSelectedItemPosition());
                mSpinnerDirectionTextView
                        .setText(mSpinnerDirection.getSelectedItemPosition() == 0 ? R.string.general_from
                                : R.string.general_before);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The string containing the month's name
        mListMonthsInLetter = getResources().getStringArray(R.array.months_of_year);

        // Create the 2 hashMap used to create the values for the JSON objects.
        createHashMap();

        // Get the current calendar
        Calendar c = Calendar.getInstance();
        // A favorite with a date fills the calendar from its "yyyy-MM-dd HH:mm:ss" text; if that
        // text does not parse, the current time is kept.
        if (mFavorite instanceof FavoriteRoute && ((FavoriteRoute) mFavorite).getDate() != null) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = formatter.parse(((FavoriteRoute) mFavorite).getDate());
                c.setTime(date);
            } catch (ParseException e) {
                // Do Nothing
            }
        }

        // For each field a value saved in RootActivity wins and -1 means nothing was saved. For
        // example, a saved hour of 8 with no saved minute gives 8 and the clock's (or the
        // favorite's) minute.
        RootActivity rootAct = (RootActivity) getActivity();

        // Here insert the current date into text views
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

        // The year is needed by the date display below
        if (rootAct != null && rootAct.getCurentYear() != -1) {
            // Read before the day block, because that block writes the year into the date text.
            mYear = rootAct.getCurentYear();
        } else {
            mYear = c.get(Calendar.YEAR);
        }

        // The date text is only written when a day was saved; otherwise the view keeps its layout
        // text.
        if (rootAct != null && rootAct.getCurrentDay() != -1) {
            mDay = rootAct.getCurrentDay();
            String monthInLetter = mListMonthsInLetter[mMonth];
            mDateTextView.setText(new StringBuilder(Integer.toString(mDay)).append("  ").append(monthInLetter)
                    .append("  ").append(Integer.toString(mYear)));
        } else {
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Built from the chosen date so checkRouteDates can compare the day.
        mRouteCal = new GregorianCalendar(mYear, mMonth, mDay);

        // Needs mHours and mMinutes, which were set just above.
        updateTimeDisplay();

        // Fill the form from the favorite
        if (mFavorite != null) {
            // Runs before the RouteManager checks below, because handleFav stores the favorite's
            // modes in RouteManager and those checks then pick them up.
            handleFav();
        }

        // Enlarge the touch area of the reverse button
        UIUtils.changeTouchDelegate(mReverseButton, (View) mReverseButton.getParent(),
                (int) getResources().getDimension(R.dimen.reverseTouchSize));

        // Both geoloc buttons and the search button go to the shared onClick, which tells them
        // apart by view id.
        mDepartureGeolocButton.setOnClickListener(this);
        mArrivalGeolocButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);

        // Swaps the two sides, texts and modes, and keeps RouteManager and the city blocs in step.
        mReverseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Clear the focus
                clearFieldsFocus();

                // First save arrival and departure
                EntryPoint tempArrival = mArrival;
                // Both values are saved first because each side is overwritten from the other.
                EntryPoint tempDeparture = mDeparture;

                // A station entry point is only carried across when its side is in station mode
                // with text. For example, station A to station B makes mDeparture B and mArrival
                // A.
                if (mArrivalStationRadio.isChecked() && mArrivalEditText.getText().length() > 0) {
                    mDeparture = tempArrival;
                    mRouteManager.setRouteDeparture(mDeparture, RouteModeType.STATION);
                }
                if (mDepartureStationRadio.isChecked() && mDepartureEditText.getText().length() > 0) {
                    mArrival = tempDeparture;
                    mRouteManager.setRouteArrival(mArrival, RouteModeType.STATION);
                }
                // Then save the departure and arrival string to be switched
                String departure = mDepartureEditText.getText().toString();
                // The texts are read before any setText, since each setText changes the source of
                // a later read.
                String arrival = mArrivalEditText.getText().toString();
                String departureCity = mDepartureCityEditText.getText().toString();
                String arrivalCity = mArrivalCityEditText.getText().toString();

                // Focus was cleared first, so these setText calls fire the watcher without writing
                // anything to RouteManager.
                mArrivalEditText.setText(departure);
                mDepartureEditText.setText(arrival);
                mArrivalCityEditText.setText(departureCity);
                mDepartureCityEditText.setText(arrivalCity);

                // Let's check the state of the radio button
                if (mArrivalAddressRadio.isChecked() && mDepartureAddressRadio.isChecked()) {
                    // Both sides are addresses: after the swap both are stored again from the new
                    // texts.
                    String streetName = mDepartureEditText.getText().toString();
                    String cityName = mDepartureCityEditText.getText().toString();
                    mRouteManager.setRouteDeparture(streetName, cityName, RouteModeType.ADDRESS);

                    streetName = mArrivalEditText.getText().toString();
                    cityName = mArrivalCityEditText.getText().toString();
                    mRouteManager.setRouteArrival(streetName, cityName, RouteModeType.ADDRESS);
                } else if (mArrivalAddressRadio.isChecked()) {
                    // Need to switch button and set departure values in route
                    // manager to arrival values
                    mDepartureAddressRadio.setChecked(true);
                    // Only the arrival was an address; its text is now on the departure side, so
                    // the radios swap and the departure is stored as that address.
                    mArrivalStationRadio.setChecked(true);
                    String streetName = mDepartureEditText.getText().toString();
                    String cityName = mDepartureCityEditText.getText().toString();
                    mRouteManager.setRouteDeparture(streetName, cityName, RouteModeType.ADDRESS);
                } else if (mDepartureAddressRadio.isChecked()) {
                    // Set the arrival values in the route manager to the
                    // departure values
                    mDepartureStationRadio.setChecked(true);
                    // Only the departure was an address; the radios swap so the arrival becomes
                    // the address side.
                    mArrivalAddressRadio.setChecked(true);
                    String streetName = mArrivalEditText.getText().toString();
                    String cityName = mArrivalCityEditText.getText().toString();
                    mRouteManager.setRouteArrival(streetName, cityName, RouteModeType.ADDRESS);
                }

                // Hints and the city bloc follow the radio states now in effect.
                if (mDepartureStationRadio.isChecked()) {
                    mDepartureEditText.setHint("");
                    mDepartureCityEditText.setHint("");
                    mDepartureCityBloc.setVisibility(View.GONE);
                } else {
                    mDepartureEditText.setHint(R.string.search_route_default_street);
                    mDepartureCityEditText.setHint(R.string.search_route_default_city);
                    mDepartureCityBloc.setVisibility(View.VISIBLE);
                }

                if (mArrivalStationRadio.isChecked()) {
                    mArrivalEditText.setHint("");
                    mArrivalCityEditText.setHint("");
                    mArrivalCityBloc.setVisibility(View.GONE);
                } else {
                    mArrivalEditText.setHint(R.string.search_route_default_street);
                    mArrivalCityEditText.setHint(R.string.search_route_default_city);
                    mArrivalCityBloc.setVisibility(View.VISIBLE);
                }

                // The more-criteria panel depends on the mode pair, which may have changed.
                updateMoreCriteria();
            }
        });

        // Restores address mode for each side from RouteManager, so a recreated view shows the
        // mode chosen before.
        if (mRouteManager.getRouteDepartureType() == RouteModeType.ADDRESS) {
            mDepartureAddressRadio.setChecked(true);
            mDepartureCityBloc.setVisibility(View.VISIBLE);
            mDepartureEditText.setHint(R.string.search_route_default_street);
            mDepartureCityEditText.setHint(R.string.search_route_default_city);
        }
        if (mRouteManager.getRouteArrivalType() == RouteModeType.ADDRESS) {
            mArrivalAddressRadio.setChecked(true);
            mArrivalCityBloc.setVisibility(View.VISIBLE);
            mArrivalEditText.setHint(R.string.search_route_default_street);
            mArrivalCityEditText.setHint(R.string.search_route_default_city);
        }

        // A mode already stored in RouteManager is given to the panel; otherwise the panel's
        // defaults are set from the radios.
        if (mRouteManager.getModeRoute() != null) {
            mMoreCriteriaView.setModeRoute(mRouteManager.getModeRoute());
        } else {
            updateMoreCriteria();
        }

        // Opens a time picker seeded with the current time; the result comes back through
        // onTimeSet.
        mTimeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                TimePickerDialogFragment timePickerDialog = new TimePickerDialogFragment(RouteSearchFragment.this,
                        mHours, mMinutes);
                timePickerDialog.show(ft, "dialog");
            }
        });

        // Text views
        mSpinnerDirectionTextView.setOnClickListener(new View.OnClickListener() {
            // The direction label opens its spinner, as the preference label does.
            @Override
            public void onClick(View v) {
                mSpinnerDirection.performClick();
            }
        });

        // The picker is seeded with the chosen date and bounded by mMinCal and mMaxCal; the result
        // comes back through onDateSet.
        mDateTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                mDatePickerDialog = new DatePickerDialogFragment
                        (RouteSearchFragment.this, mDay, mMonth, mYear, mMinCal, mMaxCal);
                mDatePickerDialog.show(ft, "dialog");
            }
        });

        // Switches departure to station mode: empties both fields, stores the mode without an
        // entry point, then asks the host for autocompletion. The pick comes back through
        // setDepartureOrArrivalStation.
        final OnClickListener departureStationListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEraseDepartureImageView.setVisibility(View.INVISIBLE);
                mEraseDepartureCityImageView.setVisibility(View.INVISIBLE);

                // Station names allow up to 1000 characters, against 26 for a street in address
                // mode.
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new LengthFilter(1000);
                mDepartureEditText.setFilters(filterArray);

                mDepartureEditText.setHint("");
                mDepartureCityEditText.setHint("");
                mDepartureEditText.setText("");
                mDepartureCityEditText.setText("");
                mRouteManager.setRouteDeparture(RouteModeType.STATION);

                // Set the completion type
                mStationCompletionType = CompletionType.DEPARTURE;

                // mStationCompletionType was set on the line before, so the returned entry point
                // fills the departure.
                mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, true);

                mDepartureCityBloc.setVisibility(View.GONE);
                updateMoreCriteria();
            }
        };
        // Stored in a final local so the focus-request block below can register the same listener.
        mDepartureStationRadio.setOnClickListener(departureStationListener);

        mDepartureAddressRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the focus
                clearFieldsFocus();

                // Address mode from here on: RouteManager is told first, then the text watcher
                // stores the street and city as they are typed.
                mRouteManager.setRouteDeparture(RouteModeType.ADDRESS);
                mEraseDepartureImageView.setVisibility(View.VISIBLE);
                mEraseDepartureCityImageView.setVisibility(View.VISIBLE);
                // Cleared so setDesembiguatedValues cannot fall back to an older station for this
                // side.
                mDeparture = null;

                InputFilter[] filterArray = new InputFilter[1];
                // Street input is limited to 26 characters.
                filterArray[0] = new LengthFilter(26);
                mDepartureEditText.setFilters(filterArray);

                // Hint AND erase text
                mDepartureEditText.setHint(R.string.search_route_default_street);
                mDepartureCityEditText.setHint(R.string.search_route_default_city);

                mDepartureEditText.setText("");
                mDepartureCityEditText.setText("");
                mDepartureCityBloc.setVisibility(View.VISIBLE);
                updateMoreCriteria();
            }
        });

        mArrivalAddressRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the focus
                clearFieldsFocus();

                // Mirrors the departure address handler for the arrival side.
                mRouteManager.setRouteArrival(RouteModeType.ADDRESS);
                mEraseArrivalImageView.setVisibility(View.VISIBLE);
                mEraseArrivalCityImageView.setVisibility(View.VISIBLE);
                // Cleared so setDesembiguatedValues cannot fall back to an older arrival station.
                mArrival = null;

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new LengthFilter(26);
                mArrivalEditText.setFilters(filterArray);

                // Hint AND erase text
                mArrivalEditText.setHint(R.string.search_route_default_street);
                mArrivalCityEditText.setHint(R.string.search_route_default_city);

                mArrivalEditText.setText("");
                mArrivalCityEditText.setText("");
                mArrivalCityBloc.setVisibility(View.VISIBLE);
                updateMoreCriteria();
            }
        });

        // Focus the departure field when it was requested
        if (needFocusTextEditDepart) {
            // Focuses the departure field, empties it and starts departure autocompletion at once,
            // as a station tap would.
            mDepartureEditText.setFocusable(true);
            mDepartureEditText.setOnClickListener(this);
            mDepartureEditText.requestFocus();
            mDepartureStationRadio.setOnClickListener(departureStationListener);
            mDepartureEditText.setText("");
            mDepartureCityEditText.setText("");
            mStationCompletionType = CompletionType.DEPARTURE;
            mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, true);
            // Reset so a later view creation does not open autocompletion again.
            needFocusTextEditDepart = false;
        }


        // Mirrors the departure station listener: the returned entry point fills the arrival
        // because mStationCompletionType becomes ARRIVAL.
        mArrivalStationRadio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEraseArrivalImageView.setVisibility(View.INVISIBLE);
                mEraseArrivalCityImageView.setVisibility(View.INVISIBLE);

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new LengthFilter(1000);
                mArrivalEditText.setFilters(filterArray);
                mArrivalEditText.setHint("");
                mArrivalCityEditText.setHint("");
                mArrivalEditText.setText("");
                mArrivalCityEditText.setText("");
                mRouteManager.setRouteArrival(RouteModeType.STATION);
                // Set the completion type
                mStationCompletionType = CompletionType.ARRIVAL;

                mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, true);
                mArrivalCityBloc.setVisibility(View.GONE);
                updateMoreCriteria();
            }
        });
        ((RootActivity) getActivity()).setRemoveLinks(false);

        // Runs last so the radio states restored above decide whether the via block is shown.
        initMoreCriteria();

        return v;
    }

    /**
     * Removes the focus listeners; onResume installs them again only after it has refilled the
     * fields with setText.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remove the focus listeners
        mDepartureEditText.setOnFocusChangeListener(null);
        mArrivalEditText.setOnFocusChangeListener(null);
        mDepartureCityEditText.setOnFocusChangeListener(null);
        mArrivalCityEditText.setOnFocusChangeListener(null);

        // The date picker is dismissed rather than left showing over a paused fragment.
        if (mDatePickerDialog != null && mDatePickerDialog.isVisible()) {
            mDatePickerDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The direction label and both spinner selections come from RootActivity, where the
        // spinner listeners saved them.
        mSpinnerDirectionTextView.setText(((RootActivity) getActivity()).getCurrentRouteDirection() == 0 ? R.string.general_from
                : R.string.general_before);
        mSpinnerDirection.setSelection(((RootActivity) getActivity()).getCurrentRouteDirection());
        mSpinnerPref.setSelection(((RootActivity) getActivity()).getCurrentRoutePrefIndex());

        // Set the EditText
        if (mRouteManager.getRouteDeparture().entryPoint != null) {
            // An entry point's name is written first; a street or city stored below overwrites it,
            // so an address side shows its street and city.
            mDeparture = mRouteManager.getRouteDeparture().entryPoint;
            mDepartureEditText.setText(mDeparture.getName());
        }

        if (mRouteManager.getRouteArrival().entryPoint != null) {
            mArrival = mRouteManager.getRouteArrival().entryPoint;
            mArrivalEditText.setText(mArrival.getName());
        }

        // Street and city are written independently, so a null street leaves the field's earlier
        // text in place.
        if (mRouteManager.getRouteDeparture().street != null) {
            mDepartureEditText.setText(mRouteManager.getRouteDeparture().street);
        }
        if (mRouteManager.getRouteDeparture().city != null) {
            mDepartureCityEditText.setText(mRouteManager.getRouteDeparture().city);
        }

        if (mRouteManager.getRouteArrival().street != null) {
            mArrivalEditText.setText(mRouteManager.getRouteArrival().street);
        }
        if (mRouteManager.getRouteArrival().city != null) {
            mArrivalCityEditText.setText(mRouteManager.getRouteArrival().city);
        }

        if (mRouteManager.getRouteVia().entryPoint != null) {
            mMoreCriteriaView.setViaEntryPoint(mRouteManager.getRouteVia().entryPoint);
        }

        // Set the focus listeners
        mDepartureEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            // Fires on both gaining and losing focus; it requests autocompletion only in station
            // mode.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mDepartureStationRadio.isChecked()) {
                    mStationCompletionType = CompletionType.DEPARTURE;
                    mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, true);
                }
            }
        });

        mArrivalEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mArrivalStationRadio.isChecked()) {
                    mStationCompletionType = CompletionType.ARRIVAL;
                    mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, true);
                }
            }
        });
    }

    @Override
    public void onTimeSet(TimePicker arg0, int hour, int minute) {
        // The time is also saved in RootActivity, so onCreateView shows it again after the view is
        // recreated.
        mHours = hour;
        mMinutes = minute;
        updateTimeDisplay();

        // The activity may already be gone when the dialog reports back.
        RootActivity rootAct = (RootActivity) getActivity();
        if (rootAct != null) {
            rootAct.setCurrentHour(hour);
            rootAct.setCurrentMinute(minute);
        }
    }

    /**
     * Update the time displayed in the time text view
     */
    private void updateTimeDisplay() {
        // Pads hours and minutes to two digits before formatting them into the
        // general_time_display string; for example 9:05 gives "09" and "05", and 14:30 gives "14"
        // and "30".
        String hours;

        if (mHours <= 9) {
            hours = new StringBuilder().append(0).append(mHours).toString();
        } else {
            hours = String.valueOf(mHours);
        }

        String minutes;

        if (mMinutes <= 9) {
            minutes = new StringBuilder().append(0).append(mMinutes).toString();
        } else {
            minutes = String.valueOf(mMinutes);
        }

        mTimeTextView.setText(String.format(getActivity().getString(R.string.general_time_display), hours, minutes));

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // The picked date is clamped to the allowed range: a day after mMaxCal becomes mMaxCal's
        // date, a day before mMinCal becomes mMinCal's date.
        GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);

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

        // The clamped date is saved in RootActivity for the next view creation.
        RootActivity rootAct = (RootActivity) getActivity();
        if (rootAct != null) {
            rootAct.setCurrentDay(mDay);
            rootAct.setCurrentMonth(mMonth);
            rootAct.setCurentYear(mYear);
        }

        // Rebuilt from the clamped values so checkRouteDates sees the stored date.
        mRouteCal = new GregorianCalendar(mYear, mMonth, mDay);

        String monthInLetter = mListMonthsInLetter[monthOfYear];
        mDateTextView.setText(new StringBuilder(Integer.toString(dayOfMonth)).append("  ").append(monthInLetter)
                .append("  ").append(Integer.toString(year)));
    }

    /**
     * Set the text and departure arrival variable to the departure or the
     * arrival
     *
     * @param point the chosen entry point
     */
    public void setDepartureOrArrivalStation(EntryPoint point) {

        // Receives an entry point chosen through the host, for the field recorded in
        // mStationCompletionType; if that field is still null, no field is filled. An entry point
        // with no UIC is treated as a place, not a station: its side switches to address mode, the
        // street is emptied and the name goes into the city field.
        mSkipDesembiguity = false;

        if (mStationCompletionType == CompletionType.DEPARTURE) {
            mRouteManager.setRouteDeparture(point, RouteModeType.STATION);
            mDepartureEditText.setText(mRouteManager.getRouteDeparture().entryPoint.getName());
            mDeparture = point;
            mDepartureStationRadio.setChecked(true);
            mDepartureAddressRadio.setChecked(false);

            // For example, picking a point whose getUic() is null moves the departure to address
            // mode with the point's name as city and an empty street.
            if (mDeparture.getUic() == null) {
                mDepartureStationRadio.setChecked(false);
                mDepartureAddressRadio.setChecked(true);
                mRouteManager.setRouteDeparture(point, RouteModeType.ADDRESS);
                mEraseDepartureImageView.setVisibility(View.VISIBLE);
                mEraseDepartureCityImageView.setVisibility(View.VISIBLE);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new LengthFilter(26);
                mDepartureEditText.setFilters(filterArray);
                mDepartureEditText.setHint(R.string.search_route_default_street);
                mDepartureEditText.setText("");
                mDepartureCityEditText.setText(mRouteManager.getRouteDeparture().entryPoint.getName());
                mDepartureCityBloc.setVisibility(View.VISIBLE);
                updateMoreCriteria();
            }
        } else if (mStationCompletionType == CompletionType.ARRIVAL) {
            // Same handling as the departure branch, applied to the arrival fields.
            mRouteManager.setRouteArrival(point, RouteModeType.STATION);
            mArrivalEditText.setText(mRouteManager.getRouteArrival().entryPoint.getName());
            mArrival = point;
            mArrivalStationRadio.setChecked(true);
            mArrivalAddressRadio.setChecked(false);

            if (mArrival.getUic() == null) {
                mArrivalStationRadio.setChecked(false);
                mArrivalAddressRadio.setChecked(true);
                mRouteManager.setRouteArrival(point, RouteModeType.ADDRESS);
                mEraseArrivalImageView.setVisibility(View.VISIBLE);
                mEraseArrivalCityImageView.setVisibility(View.VISIBLE);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new LengthFilter(26);
                mArrivalEditText.setFilters(filterArray);
                mArrivalEditText.setHint(R.string.search_route_default_street);
                mArrivalEditText.setText("");
                mArrivalCityEditText.setText(mRouteManager.getRouteArrival().entryPoint.getName());
                mArrivalCityBloc.setVisibility(View.VISIBLE);
                updateMoreCriteria();
            }
        } else if (mStationCompletionType == CompletionType.VIA) {
            // A via pick goes to the panel, which is then opened.
            mMoreCriteriaView.setViaEntryPoint(point);
           mMoreCriteriaView.expandView();
        }

        // Only enables; a side left null keeps the button's earlier state.
        if (mDeparture != null && mArrival != null) {
            mSearchButton.setEnabled(true);
        }
    }

    @Override
    public void onDetach() {
        mOnAutocompletionRequestedListener = null;
        super.onDetach();
    }

    /**
     * Checks that the route time is not more than five minutes in the past
     */
    private boolean checkRouteDates() {
        // Compares the chosen time with the clock minus five minutes. The time only counts when
        // the day of month and the month both match; then an earlier hour, or the same hour with
        // an earlier minute, fails. For example, at 14:10 the cut-off is 14:05: 14:04 fails, 14:05
        // passes, and any other day passes whatever its time.
        boolean result = false;

        Calendar cal = Calendar.getInstance();
        // The five-minute allowance lets a time set a moment ago still be searched.
        cal.add(Calendar.MINUTE, -5);

        //same date
        boolean sameDay = mRouteCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) ? true : false;
        boolean sameMonth = mRouteCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) ? true : false;
        if (sameDay && sameMonth) {
            boolean sameHour = mHours == cal.get(Calendar.HOUR_OF_DAY) ? true : false;
            // The empty branch leaves result false.
            if (mHours < cal.get(Calendar.HOUR_OF_DAY) || (sameHour && mMinutes < cal.get(Calendar.MINUTE))) {

            } else {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks that both the departure and the arrival fields are filled
     */
    private boolean isFieldsCorrect() {
        // An address side is filled once its city has text, even with an empty street; a station
        // side needs text in its name field.
        boolean isDepatureOK = false;
        boolean isArrivalOK = false;

        if (mDepartureAddressRadio.isChecked()) {
            if (mDepartureCityEditText.getText() != null && mDepartureCityEditText.getText().toString().length() > 0) {
                isDepatureOK = true;
            }
        } else {
            // Station
            if (mDepartureEditText.getText() != null && mDepartureEditText.getText().toString().length() > 0) {
                isDepatureOK = true;
            }
        }

        if (mArrivalAddressRadio.isChecked()) {
            if (mArrivalCityEditText.getText() != null && mArrivalCityEditText.getText().toString().length() > 0) {
                isArrivalOK = true;
            }
        } else {
            // Station
            if (mArrivalEditText.getText() != null && mArrivalEditText.getText().toString().length() > 0) {
                isArrivalOK = true;
            }
        }

        return isDepatureOK && isArrivalOK;
    }

    /**
     * Listener when clicking on button
     */
    @Override
    public void onClick(View v) {
        // Dispatches on view id. A geoloc tap without fine-location permission only requests it,
        // so the user taps again once it is granted. In address mode LookForLocation fills the
        // street and city fields; in station mode the host looks for nearby stations and the pick
        // comes back through setDepartureOrArrivalStation.
        if (v.getId() == mDepartureGeolocButton.getId()) {
            if (!PermissionUtil.hasPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION)){
                PermissionUtil.requestPermission(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }else if (mDepartureAddressRadio.isChecked()) {
                LookForLocation lookForLocation = new LookForLocation(getRootActivity());
                lookForLocation.requestAdress(mDepartureEditText, mDepartureCityEditText, CompletionType.DEPARTURE);
            } else {
                // Set before the request so the returned station fills the departure.
                mStationCompletionType = CompletionType.DEPARTURE;
                mOnGeolocRequestedListener.onGeolocRequested(getUniverse(), R.layout.item_entry_point_purple);
            }
        } else if (v.getId() == mArrivalGeolocButton.getId()) {
            if (!PermissionUtil.hasPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION)){
                PermissionUtil.requestPermission(getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            }else if (mArrivalAddressRadio.isChecked()) {
                LookForLocation lookForLocation = new LookForLocation(getRootActivity());
                lookForLocation.requestAdress(mArrivalEditText, mArrivalCityEditText, CompletionType.ARRIVAL);
            } else {
                mStationCompletionType = CompletionType.ARRIVAL;
                mOnGeolocRequestedListener.onGeolocRequested(getUniverse(), R.layout.item_entry_point_purple);
            }
        } else if (v.getId() == mSearchButton.getId()) {
            // Each search starts from the favorite's proximity parameters; values from an earlier
            // search are dropped by the clear.
            mMoreCriteriaView.updateRouteManager();
            mRouteParams.clear();
            mRouteParams.putAll(mFavParams);

            if (isFieldsCorrect()) {
                // The time check comes before any request, so a past time only shows the error
                // dialog.
                if (!checkRouteDates()) {
                    displayDateErrorMessage();
                } else if (mDepartureAddressRadio.isChecked() || mArrivalAddressRadio.isChecked()) {
                    // Any address side goes through the host's disambiguation, with nulls for a
                    // station side; the host then calls setDesembiguatedValues or
                    // setProximityValues.
                    if (!mSkipDesembiguity) {

                        String departureStreet = null;
                        String departureCity = null;
                        String arrivalStreet = null;
                        String arrivalCity = null;
                        if (mDepartureAddressRadio.isChecked()) {
                            departureStreet = mDepartureEditText.getText().toString();
                            departureCity = mDepartureCityEditText.getText().toString();
                        }
                        if (mArrivalAddressRadio.isChecked()) {
                            arrivalStreet = mArrivalEditText.getText().toString();
                            arrivalCity = mArrivalCityEditText.getText().toString();
                        }
                        mOnDesembiguityRequestedListener.onDesembiguityRequested(departureStreet, departureCity, arrivalStreet, arrivalCity, false, getUniverse());
                    } else {
                        // Uses the entry points handleFav built for address-mode favorites instead
                        // of asking the host again.
                        setDesembiguatedValues(mDepartureCity, mArrivalCity, false);
                    }
                } else {
                    // Station to station: a new map is filled, so the values in mRouteParams,
                    // including those copied from mFavParams, are not sent.
                    HashMap<String, Object> params = new HashMap<>();
                    // Set the departureUic and arrivalUic
                    if (mDeparture != null && mArrival != null) {
                        params.put("departureUic", mDeparture.getUic());
                        params.put("arrivalUic", mArrival.getUic());
                        params.put("departure", mDeparture.getName());
                        params.put("arrival", mArrival.getName());
                    }
                    // Both stations are sent even when the entry points are null; prepareRequest
                    // then drops the null keys.
                    prepareRequest(params);
                }
            }
        } else if (v.getId() == mEraseArrivalImageView.getId()) {
            // The erase buttons empty a single field; the text watcher then updates RouteManager
            // if that side has focus.
            mArrivalEditText.setText("");
        } else if (v.getId() == mEraseDepartureImageView.getId()) {
            mDepartureEditText.setText("");
        } else if (v.getId() == mEraseArrivalCityImageView.getId()) {
            mArrivalCityEditText.setText("");
        } else if (v.getId() == mEraseDepartureCityImageView.getId()) {
            mDepartureCityEditText.setText("");
        }
    }

    /**
     * Create the hashmap to get the correct value for the trip and the
     * direction
     */
    public void createHashMap() {
        // Must run before prepareRequest, which reads both maps; onCreateView calls it.
        mPrefMap = new HashMap<>();
        mPrefMap.put(RoutePref.LE_PLUS_RAPIDE, 1);
        mPrefMap.put(RoutePref.LE_MOINS_DE_CORRESPONDANCE, 2);
        mPrefMap.put(RoutePref.LE_MOINS_DE_MARCHE_A_PIED, 3);

        mDirectionMap = new HashMap<>();
        mDirectionMap.put(RouteDirection.A_PARTIR_DE, 1);
        mDirectionMap.put(RouteDirection.ARRIVER_AVANT, 2);
    }

    /**
     * Launch research with the selected fields
     *
     * @param departureCity desembiguated departure
     * @param arrivalCity   desembiguated arrival
     * @param isStation     whether the desembiguated points are stations
     */
    public void setDesembiguatedValues(EntryPoint departureCity, EntryPoint arrivalCity, boolean isStation) {
        // Writes into mRouteParams, which the search click seeded with the favorite's values. With
        // isStation false, each side takes the resolved point's id, name and coordinates, or falls
        // back to the side's station UIC and name when the point is null. With isStation true, the
        // resolved point becomes that side's station and the other side is filled from its stored
        // entry point.
        HashMap<String, Object> params = mRouteParams;
        mSkipDesembiguity = false;
        if (!isStation) {
            // setting departures params
            if (departureCity != null) {
                params.put("departureId", departureCity.getId());
                params.put("departure", departureCity.getName());
                params.put("departureLongitude", departureCity.getLongitude());
                params.put("departureLatitude", departureCity.getLatitude());
            } else if (mDeparture != null) {
                params.put("departureUic", mDeparture.getUic());
                params.put("departure", mDeparture.getName());
            }
            // setting arrivals params
            if (arrivalCity != null) {
                params.put("arrivalId", arrivalCity.getId());
                params.put("arrival", arrivalCity.getName());
                params.put("arrivalLongitude", arrivalCity.getLongitude());
                params.put("arrivalLatitude", arrivalCity.getLatitude());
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
        // prepareRequest then writes the address city and street over "departure" and "arrival"
        // for address sides.
        prepareRequest(params);

    }

    /**
     * Launch research with the selected fields
     *
     * @param entryPoint    desembiguated point
     * @param proximityCity proximity city / street
     * @param isDeparture   whether the values are for the departure
     */
    public void setProximityValues(EntryPoint entryPoint, EntryPoint proximityCity, boolean isDeparture) {
        // Called by the host once per resolved side. If entryPoint is null the proximity point is
        // used instead, and at least one of the two must be non-null. An arrival call pops the top
        // back-stack entry and launches the request at once; a departure call does so only when an
        // arrival station is already set, otherwise it waits for the arrival call.
        mSkipDesembiguity = false;
        // Fall back to the proximity point when no entry point was given
        if (entryPoint == null && proximityCity != null) {
            entryPoint = proximityCity;
            proximityCity = null;
        }
        if (isDeparture) {
            mRouteParams.put("departureId", entryPoint.getId());
            // The name is URL-encoded here; the station names added below are not.
            mRouteParams.put("departure", URLEncoder.encode(entryPoint.getName()));

            // RouteManager's city and street are updated because prepareRequest reads them for
            // address sides; a null street becomes "".
            mRouteManager.getRouteDeparture().city = entryPoint.getCity();
            mRouteManager.getRouteDeparture().street =
                    entryPoint.getStreet() == null ? "" : entryPoint.getStreet();

            // Coordinates are only added when a separate proximity point was given.
            if (proximityCity != null) {
                mRouteParams.put("departureLongitude", proximityCity.getLongitude());
                mRouteParams.put("departureLatitude", proximityCity.getLatitude());
            }
        } else {
            mRouteParams.put("arrivalId", entryPoint.getId());
            mRouteParams.put("arrival", URLEncoder.encode(entryPoint.getName()));
            mRouteManager.getRouteArrival().city = entryPoint.getCity();
            mRouteManager.getRouteArrival().street =
                    entryPoint.getStreet() == null ? "" : entryPoint.getStreet();
            if (proximityCity != null) {
                mRouteParams.put("arrivalLongitude", proximityCity.getLongitude());
                mRouteParams.put("arrivalLatitude", proximityCity.getLatitude());
            }
        }

        if (!isDeparture) {

            // Returns from the screen on top of this one before the request is sent.
            getFragmentManager().popBackStackImmediate();

            if (mDeparture != null) {

                mRouteParams.put("departureUic", mDeparture.getUic());
                mRouteParams.put("departure", mDeparture.getName());
                // A coordinate of exactly 0 is treated as absent and not sent.
                if (mDeparture.getLongitude() != 0) {
                    mRouteParams.put("departureLongitude", mDeparture.getLongitude());
                }
                if (mDeparture.getLatitude() != 0) {
                    mRouteParams.put("departureLatitude", mDeparture.getLatitude());
                }
            }

            prepareRequest(mRouteParams);
        } else {
            if (mArrival != null) {
                getFragmentManager().popBackStackImmediate();
                mRouteParams.put("arrivalUic", mArrival.getUic());
                mRouteParams.put("arrival", mArrival.getName());

                if (mArrival.getLongitude() != 0) {
                    mRouteParams.put("arrivalLongitude", mArrival.getLongitude());
                }
                if (mArrival.getLatitude() != 0) {
                    mRouteParams.put("arrivalLatitude", mArrival.getLatitude());
                }
                prepareRequest(mRouteParams);
            }
        }
    }

    /*
     * Create the request with the selected fields
     */
    public void prepareRequest(HashMap<String, Object> params) {
        // Completes the map in place and hands it to the host. The spinner values map to their
        // codes; an address side overwrites "departure" or "arrival" with its URL-encoded city and
        // adds the street, and both must be non-null because URLEncoder.encode throws on null.
        // Region, more-criteria parameters and the date follow, then every null-valued key is
        // removed.
        params.put("type", mPrefMap.get(mSpinnerPref.getSelectedItem()));
        params.put("direction", mDirectionMap.get(mSpinnerDirection.getSelectedItem()));

        if (mDepartureAddressRadio.isChecked()) {
            params.put("departure", URLEncoder.encode(mRouteManager.getRouteDeparture().city));
            params.put("departureStreet", URLEncoder.encode(mRouteManager.getRouteDeparture()
                    .street));
        }
        if (mArrivalAddressRadio.isChecked()) {
            params.put("arrival", URLEncoder.encode(mRouteManager.getRouteArrival().city));
            params.put("arrivalStreet", URLEncoder.encode(mRouteManager.getRouteArrival().street));
        }

        // The inherited region id; a null is removed below.
        params.put("region", mFavoriteRegionId);

        // Added after the route keys, so a panel key with the same name replaces them.
        params.putAll(mMoreCriteriaView.getWSParam());

        Calendar c = Calendar.getInstance();
        // The five-argument set leaves the seconds and milliseconds of the current time in c.
        c.set(mYear, mMonth, mDay, mHours, mMinutes);

        params.put("date", ParserUtils.getTimeFormat().format(new Date(c.getTimeInMillis())));
        // Remove all property with a null value
        Iterator<String> it = params.keySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while the keys
        // are walked.
        while (it.hasNext()) {
            if (params.get(it.next()) == null) {
                it.remove();
            }
        }

        // The listener is never cleared in this class, so the host always gets the map here.
        if (mOnRouteChoosenListener != null) {
            mOnRouteChoosenListener.onRouteChoosen(params);
        }
    }

    /**
     * Shows the via block and enables the direct option only when both sides are stations, then
     * hooks the via field to autocompletion; unlike updateMoreCriteria, it leaves the network
     * checkboxes as they are.
     */
    private void initMoreCriteria(){
        if (mDepartureStationRadio.isChecked() && mArrivalStationRadio.isChecked()) {
            mMoreCriteriaView.showViaBlock(true);
            mMoreCriteriaView.enableDirect(true);
        } else {
            mMoreCriteriaView.showViaBlock(false);
            mMoreCriteriaView.enableDirect(false);
        }
        setListenerOnViaTextEdit(mMoreCriteriaView.getEditTextVia());
    }

    /**
     * A tap or any focus change on the via field marks the completion as VIA and asks the host for
     * autocompletion, so the pick reaches the panel through setDepartureOrArrivalStation.
     */
    public void setListenerOnViaTextEdit(final TextView via){
        via.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mStationCompletionType = CompletionType.VIA;
                mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, false);
            }
        });

        via.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mStationCompletionType = CompletionType.VIA;
                mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(), false, false);
            }
        });
    }

    private void updateMoreCriteria(){
        // Resets the network checkboxes from the mode pair. For example, station to station shows
        // the via block with only the first network group checked; any address side hides it and
        // checks both groups.
        mMoreCriteriaView.checkSncfNetworks(true);
        mMoreCriteriaView.checkOtherNetworks(false);
        if (mDepartureStationRadio.isChecked() && mArrivalStationRadio.isChecked()) {
            mMoreCriteriaView.showViaBlock(true);
            mMoreCriteriaView.enableDirect(true);
            mMoreCriteriaView.checkOtherNetworks(false);
        } else {
            mMoreCriteriaView.showViaBlock(false);
            mMoreCriteriaView.enableDirect(false);
        }

        if (mDepartureAddressRadio.isChecked() || mArrivalAddressRadio.isChecked()) {
            mMoreCriteriaView.checkSncfNetworks(true);
            mMoreCriteriaView.checkOtherNetworks(true);
        }
    }

    public void displayDateErrorMessage(){
        // Shows the past-time error with one OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dateErrorMessagePlusTime));
        builder.setTitle(getString(R.string.error));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field, which create() has set by the time the button can be tapped.
                mDateErrorAlert.dismiss();
            }
        });

        mDateErrorAlert = builder.create();
        mDateErrorAlert.show();
    }

    public void handleFav() {
        // Fills both sides from the favorite and stores them in RouteManager; mFavorite must be a
        // FavoriteRoute, or the cast fails. A side with a UIC becomes a station; without one it
        // becomes an address whose city is the favorite's name. Proximity values go to mFavParams,
        // and mFavorite is cleared at the end.
        mSkipDesembiguity = false;
        FavoriteRoute favRoute = (FavoriteRoute) mFavorite;
        mDepartureEditText.setText(favRoute.getDepartureName());
        mArrivalEditText.setText(favRoute.getArrivalName());

        // A failed via lookup is ignored and the via is left empty.
        if (favRoute.getViaUic() != null) {
            try {
                EntryPoint viaEntryPoint = DatabaseHelper.get(EntryPoint.class, "uic", favRoute.getViaUic());
                mMoreCriteriaView.setViaEntryPoint(viaEntryPoint);
            } catch (SQLException e) {
                //do nothing
            }
        }
        if (favRoute.getDepartureUic() != null) {
            mDeparture = new EntryPoint();
            // When the favorite has no name, it is read from the database by UIC; if that lookup
            // fails, the name stays unset.
            if (favRoute.getDepartureName() == null || favRoute.getDepartureName().length() == 0) {
                try {
                    EntryPoint departurePoint = DatabaseHelper.get(EntryPoint.class, "uic", favRoute.getDepartureUic());
                    mDeparture.setName(departurePoint.getName());
                    mDepartureEditText.setText(departurePoint.getName());
                } catch (SQLException e) {
                    //do nothing
                }
            } else {
                mDeparture.setName(favRoute.getDepartureName());
            }
            mDeparture.setCodeuic(favRoute.getDepartureUic());
            mRouteManager.setRouteDeparture(mDeparture, RouteModeType.STATION);
            mDepartureAddressRadio.setChecked(false);
            mDepartureStationRadio.setChecked(true);
        } else {
            // Address favorite: the id and name are kept for searches that skip disambiguation,
            // and RouteManager gets the street with the name as city.
            mDepartureCity = new EntryPoint();
            mDepartureCity.setId(favRoute.getDepartureid());
            mDepartureCity.setName(favRoute.getDepartureName());
            mRouteManager.setRouteDeparture((favRoute.getDepartureStreet()), (favRoute.getDepartureName()), RouteModeType.ADDRESS);
            mDepartureAddressRadio.setChecked(true);
            mDepartureStationRadio.setChecked(false);
        }

        if (favRoute.getArrivalUic() != null) {
            mArrival = new EntryPoint();
            if (favRoute.getArrivalName() == null || favRoute.getArrivalName().length() == 0) {
                try {
                    EntryPoint arrivalPoint = DatabaseHelper.get(EntryPoint.class, "uic", favRoute.getArrivalUic());
                    mArrival.setName(arrivalPoint.getName());
                    mArrivalEditText.setText(arrivalPoint.getName());
                } catch (SQLException e) {
                    //do nothing
                }
            } else {
                mArrival.setName(favRoute.getArrivalName());
            }
            mArrival.setCodeuic(favRoute.getArrivalUic());

            mRouteManager.setRouteArrival(mArrival, RouteModeType.STATION);
            mArrivalAddressRadio.setChecked(false);
            mArrivalStationRadio.setChecked(true);
        } else {
            mArrivalCity = new EntryPoint();
            mArrivalCity.setId(favRoute.getArrivalId());
            mArrivalCity.setName(favRoute.getArrivalName());
            mRouteManager.setRouteArrival((favRoute.getArrivalStreet()), (favRoute.getArrivalName()), RouteModeType.ADDRESS);
            mArrivalAddressRadio.setChecked(true);
            mArrivalStationRadio.setChecked(false);
        }

        // Rebuilt for each favorite so proximity values from an earlier one are not sent again.
        mFavParams.clear();
        // The original name is URL-encoded like the other names sent by setProximityValues.
        if (favRoute.getOriginalDepartureName() != null) {
            mFavParams.put("proximityDepartureId", favRoute.getOriginalDepartureId());
            mFavParams.put("proximityDepartureUic", favRoute.getDepartureUic());

            //encode this one...
            mFavParams.put("proximityDeparture", URLEncoder.encode(favRoute.getOriginalDepartureName()));
        }
        if (favRoute.getOriginalArrivalName() != null) {
            mFavParams.put("proximityArrivalId", favRoute.getOriginalArrivalId());
            mFavParams.put("proximityArrivalUic", favRoute.getArrivalUic());
            mFavParams.put("proximityArrival", URLEncoder.encode(favRoute.getOriginalArrivalName()));
        }
        // Cleared so a later onCreateView does not refill the form from the same favorite.
        mFavorite = null;
    }

    @Override
    public Universe getUniverse() {
        return Universe.ROUTE;
    }

    public void showDepartSearchChamp() {
        // Must be called before the view is created, since onCreateView is where the flag is read.
        needFocusTextEditDepart = true;
    }

    /**
     * Interface which define a listener passing the research parameters to the
     * main activity for the web service
     */
    public interface OnRouteChoosenListener {
        /**
         * Receives the finished parameter map from prepareRequest.
         */
        void onRouteChoosen(HashMap<String, Object> params);
    }

    //clear all editText-s
    private void clearFieldsFocus() {
        // Clears focus from all four fields so the text watcher stops writing to RouteManager,
        // then hides the keyboard.
        mArrivalEditText.clearFocus();
        mDepartureEditText.clearFocus();
        mArrivalCityEditText.clearFocus();
        mDepartureCityEditText.clearFocus();

        //close keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any of the fields' window tokens would do, since they share one window.
        imm.hideSoftInputFromWindow(mDepartureCityEditText.getWindowToken(), 0);
    }

    /**
     * Nothing to refresh on this form.
     */
    @Override
    public void onRefresh(boolean userAction) {
    }

    @Override
    public void resetForm() {
        // Only the base reset runs; the fields and RouteManager are not cleared here.
        super.resetForm();
    }
}
