/*
 * Shows a station search field with suggestions drawn from the local database, in either a popup
 * or a full layout chosen by the fragment arguments. onCreateView wires the listeners and builds
 * mAdapter over mEntryPointsList. An empty field shows up to ten stored SuggestedEntryPoint
 * entries through a separate adapter. Once two or more characters are typed, findStations queries
 * the database and passes the results to mAdapter.updateFilter, and onFilterCompleted switches
 * between the no-match layout, the minimum-characters hint and the dropdown. Picking a suggestion
 * stores it as a SuggestedEntryPoint if no entry with that name exists, then passes it to the
 * activity's OnSelectedStationListener.
 */
package com.renvibex.androidapp.fragments.stations;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.FilterableEfficientListAdapter;
import com.renvibex.androidapp.adapters.FilterableEfficientListAdapter.SuggestionClickListener;
import com.renvibex.androidapp.fragments.AbstractFragment.OnSelectedStationListener;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.Caller.OnCallerResultListener;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.InitializationManager;
import com.renvibex.androidapp.helpers.InitializationManager.InitializerListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.util.TextUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.AutoCompleteTextView;
import com.renvibex.androidapp.view.AutoCompleteTextView.OnFilteringCompletedListener;
import com.renvibex.androidapp.viewholders.SuggestionViewHolder;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.SuggestedEntryPoint;
import com.renvibex.androidlib.util.StringOperation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Autocompletion Fragment for all searching
 */
public class AutoCompletionFragment extends PopupFragment implements TextWatcher, OnClickListener, OnCallerResultListener, OnFilteringCompletedListener, SuggestionClickListener, InitializerListener
{

	/** Debug tag */
	private final static String TAG = "StationsFragment";

	/** Autocompletion textview */
	private AutoCompleteTextView mAutoCompletionTextView;

	/** Image view which allow to erase autocompletionTextView content */
	private ImageView mEraseImageView;

	/** Station request */
	private Request mStationRequest;

	/** Stations list */
	private List<EntryPoint> mEntryPointsList = new ArrayList<EntryPoint>();

	/** Filtered list */
	private List<EntryPoint> mFilteredList;

	/** Call back method */
	private OnDesembiguityRequestedListener mOnDesembiguityRequestedListener;

	/** Selected station listener */
	private WeakReference<OnSelectedStationListener> mSelectedStationListener;

	/** Adapter */
	private FilterableEfficientListAdapter mAdapter;

	/** Boolean to know if showing SNCF stations or other type of stations */
	private boolean mIsShowingForeignStations = false;

	/** Layout displayed when there's no match */
	private RelativeLayout mNoStationTextView;

	/** {@link TextView} which tells the user to type more caracters */
	private TextView mMinSearchCaratersTextView;

	/** Whether the entry grouping all stations is displayed */
	private boolean mDisplayingAllStationsEntry;

	/**
	 * Caps the stored suggestions shown while the field is empty; only the last ten entries of the
	 * stored list are kept.
	 */
	private final int MAX_RESULTS_NUMBER = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// getArguments() must be non-null here. The universe is set first because the background,
		// the row layout and the dropdown adapters below all read getUniverse().
		setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));
		mDisplayingAllStationsEntry = getArguments().getBoolean("com.renvibex.androidapp.autocompletion_from_via");

		View v;
		if (getArguments().getBoolean("com.renvibex.androidapp.key_pop_up_autocompletion"))
		{
			v = inflater.inflate(R.layout.fragment_autocompletion_popup, container, false);
		}
		else
		{
			v = inflater.inflate(R.layout.fragment_autocompletion, container, false);
		}

		// The fragment stays registered with Caller until onPause removes it; every Caller
		// callback here returns false and does nothing.
		Caller.getInstance().addOnCallerResultListener(this);
		mAutoCompletionTextView = (AutoCompleteTextView) v.findViewById(R.id.autocompletionTextView);
		mAutoCompletionTextView.setOnFilteringCompletedListener(this);
		// Only a RootActivity host supplies the disambiguation listener; in any other host it
		// stays null and tapping the no-match layout does nothing.
		if (getActivity() instanceof RootActivity)
		{
			mOnDesembiguityRequestedListener = (OnDesembiguityRequestedListener) getActivity();
		}
		mAutoCompletionTextView.setBackgroundResource(getUniverse().getEditTextBackground());
		mAutoCompletionTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.standardPadding), 0, 0, 0);
		mAutoCompletionTextView.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				/* If key is KEYCODE_MENU: close keyboard */
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					mAutoCompletionTextView.clearFocus();
					final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mAutoCompletionTextView.getWindowToken(), 0);

				}
				// Returning false leaves every key, MENU included, to the view's default handling
				// after the keyboard is hidden.
				return false;
			}
		});
		mEraseImageView = (ImageView) v.findViewById(R.id.eraseImageView);
		mNoStationTextView = (RelativeLayout) v.findViewById(R.id.no_station_found);
		mNoStationTextView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mOnDesembiguityRequestedListener != null)
				{
					// Sends the typed text as the second argument, with empty strings for the
					// others and the flag set to true.
					mOnDesembiguityRequestedListener.onDesembiguityRequested("", mAutoCompletionTextView.getText().toString(), "", "", true, getUniverse());
				}
			}
		});
		mMinSearchCaratersTextView = (TextView) v.findViewById(R.id.min_shearch_caracters);
		mAutoCompletionTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showKeyboard();
			}
		});
		// Three is the default threshold; onTextChanged lowers it to two only when exactly two
		// typed characters have matches.
		mAutoCompletionTextView.setThreshold(3);
		mEraseImageView.setOnClickListener(this);
		mAutoCompletionTextView.addTextChangedListener(this);

		if (!UIUtils.isHoneycombOrSuperior())
		{
			mAutoCompletionTextView.setDropDownVerticalOffset(getResources().getDimensionPixelSize(R.dimen.dropDownOffset));
		}

		// Stays 0 for any universe not listed in the switch.
		int layoutId = 0;

		switch (getUniverse())
		{
			case STATION:
				layoutId = R.layout.item_suggested_field;
				break;
			case ROUTE:
				layoutId = R.layout.item_suggested_field_route;
				break;
			case TFT:
				layoutId = R.layout.item_suggested_field_tft;
				break;
			case RETARD:
				layoutId = R.layout.item_suggested_field_delay;
				break;
			default:
				break;
		}

		// mEntryPointsList is still empty here. This adapter is attached to the text view only
		// once text is inserted, and it is fed through updateFilter rather than through the list.
		mAdapter = new FilterableEfficientListAdapter(getActivity(), layoutId, SuggestionViewHolder.class, mEntryPointsList, mIsShowingForeignStations, mDisplayingAllStationsEntry);
		mAdapter.setSuggestionClickListener(this);

		// A null text with zero counts takes the empty-field branch and shows stored suggestions;
		// the null text also skips the search part of onTextChanged.
		onTextChanged(null, 0, 0, 0);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!UIUtils.isTablet(getActivity()) && getActivity() instanceof RootActivity)
		{
			((RootActivity) getActivity()).hideHeader();
		}
		showKeyboard();
		// With an empty station list, the fragment registers for initialization callbacks and asks
		// for an update. Both onRefresh and onFinishUpdating are empty, so nothing here fills the
		// list.
		if (mEntryPointsList.size() == 0)
		{
			InitializationManager.getInstance().setInitializerListener(this);
			InitializationManager.getInstance().update();
		}
	}

	private void showKeyboard()
	{
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which onPause and
		// onItemClick do.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		mAutoCompletionTextView.post(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mAutoCompletionTextView.dismissDropDown();
		// Pairs with the registration in onCreateView.
		Caller.getInstance().removeOnCallerResultListener(this);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAutoCompletionTextView.getWindowToken(), 0);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (!UIUtils.isTablet(getActivity()) && getActivity() instanceof RootActivity)
		{
			((RootActivity) getActivity()).showHeader();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		// The cast throws ClassCastException if the host does not implement
		// OnSelectedStationListener. The weak reference does not keep the activity reachable, so
		// onItemClick checks get() for null.
		mSelectedStationListener = new WeakReference<OnSelectedStationListener>((OnSelectedStationListener) activity);
		super.onAttach(activity);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Every edit closes the dropdown; onFilterCompleted reopens it when the filter finds
		// results.
		mAutoCompletionTextView.dismissDropDown();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Both counts being zero is the case produced by the direct call in onCreateView.
		if (before == 0 && count == 0)
		{
			List<SuggestedEntryPoint> listAutoSuggested = DatabaseHelper.getList(SuggestedEntryPoint.class);

			if (listAutoSuggested != null && listAutoSuggested.size() > 0)
			{
				mMinSearchCaratersTextView.setVisibility(View.GONE);

				if (listAutoSuggested.size() > MAX_RESULTS_NUMBER)
				{
					// Keeps the tail of the list; with 14 stored entries the view covers indices 4
					// to 13.
					listAutoSuggested = listAutoSuggested.subList(listAutoSuggested.size() - MAX_RESULTS_NUMBER, listAutoSuggested.size());
				}

				for (int i = 0; i < listAutoSuggested.size(); i++)
				{
					// Entries with the all-stations code are dropped unless that entry is wanted.
					// i-- revisits the index that the next element shifted into, so consecutive
					// matches are all removed.
					if (!mDisplayingAllStationsEntry && listAutoSuggested.get(i).getUic().equalsIgnoreCase("city0000"))
					{
						listAutoSuggested.remove(i);
						i--;
					}
				}
				// The size of this copy becomes the position given to the next saved suggestion in
				// onItemClick.
				mFilteredList = new ArrayList<EntryPoint>(listAutoSuggested);

				int layoutId = 0;
				if (getUniverse() == Universe.STATION)
				{
					layoutId = R.layout.item_suggested_field;
				}
				else if (getUniverse() == Universe.ROUTE)
				{
					layoutId = R.layout.item_suggested_field_route;
				}
				else if (getUniverse() == Universe.RETARD)
				{
					layoutId = R.layout.item_suggested_field_delay;
				}
				else if (getUniverse() == Universe.TFT)
				{
					layoutId = R.layout.item_suggested_field_tft;
				}

				// A fresh adapter is used instead of mAdapter, so the next insertion sees a
				// different adapter and switches back to mAdapter.
				FilterableEfficientListAdapter adapter = new FilterableEfficientListAdapter(getActivity(), layoutId, SuggestionViewHolder.class, mFilteredList, mIsShowingForeignStations,
						mDisplayingAllStationsEntry);
				mAutoCompletionTextView.setAdapter(adapter);
				adapter.setSuggestionClickListener(this);

				// The dropdown is opened only when the host is a RootActivity.
				if (getActivity() instanceof RootActivity)
				{
					displayDropDown();
				}
			}
			else
			{
				mMinSearchCaratersTextView.setVisibility(View.VISIBLE);
			}
			mAutoCompletionTextView.requestFocus();
		}
		else if (count >= 1 && (mAutoCompletionTextView.getAdapter() == null || !mAutoCompletionTextView.getAdapter().equals(mAdapter)))
		{
			// When text is inserted while the suggestions adapter (or no adapter) is attached,
			// mAdapter is swapped in and the hint is shown until enough characters are typed.
			mAutoCompletionTextView.setAdapter(mAdapter);
			mMinSearchCaratersTextView.setVisibility(View.VISIBLE);
		}
		else if (s.length() > 2)
		{
			// Reached only when the adapter is already mAdapter and no characters were inserted,
			// for example on deletion, and more than two characters remain.
			mMinSearchCaratersTextView.setVisibility(View.GONE);
		}

		if (s != null)
		{
			String value = TextUtil.convertInput(s);

			if (s.length() >= 2)
			{
				// Searching starts at two characters. The text is first passed through
				// StringOperation.transform with 16 and then lowercased in findStations.
				List<EntryPoint> stations = findStations(StringOperation.transform(s.toString(), 16), value);
				// For "ly" with matches the threshold becomes 2 and the dropdown can open at two
				// characters; any other length resets it to 3.
				if (stations.isEmpty() == false && s.length() == 2)
				{
					mAutoCompletionTextView.setThreshold(2);
				}
				else
				{
					mAutoCompletionTextView.setThreshold(3);
				}
				mAdapter.updateFilter(stations);
			}
		}

		mAutoCompletionTextView.requestLayout();
	}

	/** Method which get all stations which can match by different request */

	public List<EntryPoint> findStations(String typed, String value)
	{
		String s = typed.toLowerCase();

		// param is derived before the "st" rewrite below, so the queries receive the unrewritten
		// text.
		String param = TextUtil.convertWithoutReplace(s);
		List<EntryPoint> containsPred = new ArrayList<EntryPoint>();
		List<EntryPoint> beginsPred = new ArrayList<EntryPoint>();
		List<EntryPoint> stations = new ArrayList<EntryPoint>();

		if (s.length() == 2)
		{
			if (s.equals("st"))
			{
				// "st" becomes "st-", which has length 3. It therefore skips the two-letter block
				// and reaches the St2 queries further down.
				s = s.replaceAll("st", "st-");
			}
		}

		if (s.length() == 2)
		{
			if (s.equals("st"))
			{
				containsPred = DatabaseHelper.containsPredicateSt(param);
				beginsPred = DatabaseHelper.beginsPredicateSt(param);
				stations.addAll(containsPred);
				stations.addAll(beginsPred);
			}
			else
			{
				// Any other two-letter input uses the dedicated two-letter query.
				stations.addAll(DatabaseHelper.stations2Letters(param));
			}
		}
		else if (s.length() >= 3 && !s.isEmpty())
		{
			// "sainte" must be tested before "saint" because every string containing "sainte" also
			// contains "saint".
			if (s.indexOf("sainte") != -1)
			{
				beginsPred = DatabaseHelper.beginsPredicateSainte(param);
				containsPred = DatabaseHelper.containsPredicateSainte(param);
				stations.addAll(containsPred);
				stations.addAll(beginsPred);
			}
			else if (s.indexOf("saint") != -1)
			{
				beginsPred = DatabaseHelper.beginsPredicateSaint(param);
				containsPred = DatabaseHelper.containsPredicateSaint(param);
				stations.addAll(containsPred);
				stations.addAll(beginsPred);
			}
			else if (s.indexOf("ste") == -1 && s.indexOf("ste ") == -1 && s.indexOf("st-e") == -1)
			{
				// Input without "st" uses the generic queries, which are the only ones to take the
				// raw text and the all-stations flag. Here the prefix matches are listed before
				// the contains matches, the reverse of the other branches.
				if (s.indexOf("st") == -1 && s.indexOf("st-") == -1)
				{
					if (mDisplayingAllStationsEntry)
					{
						beginsPred = DatabaseHelper.beginsPredicateStAll(param, s);
					}
					else
					{
						beginsPred = DatabaseHelper.beginsPredicateStNotAll(param, s);
					}

					containsPred = DatabaseHelper.containsPredicate(param, s, mDisplayingAllStationsEntry);
					stations.addAll(beginsPred);
					stations.addAll(containsPred);
				}
				else
				{
					beginsPred = DatabaseHelper.beginsPredicateSt2(param);
					containsPred = DatabaseHelper.containsPredicateSt2(param);
					stations.addAll(containsPred);
					stations.addAll(beginsPred);
				}
			}
			else
			{
				// Any remaining input containing "ste" or "st-e" lands here. "ste marie" starts
				// with it and uses beginsPredicateSte, while "trieste" does not and uses
				// beginsPredicateSteEble.
				if (beginWithSte(s))
				{
					beginsPred = DatabaseHelper.beginsPredicateSte(param);
				}
				else
				{
					beginsPred = DatabaseHelper.beginsPredicateSteEble(param);
				}
				containsPred = DatabaseHelper.containsPredicateSte(param);
				stations.addAll(containsPred);
				stations.addAll(beginsPred);
			}
		}

		// The result is the two query results appended in order, with no deduplication at this
		// point; two-letter input other than "st" uses a single query.
		return stations;
	}

	public boolean beginWithSte(String s)
	{
		return s.startsWith("ste") || s.startsWith("ste ") || s.startsWith("st-e");
	}

	@Override
	public void onItemClick(EntryPoint point)
	{
		// An id of -2 is ignored. An id of -3 turns on foreign-stations mode and reruns the filter
		// on the current text instead of selecting anything.
		if (point.getId() != -2)
		{
			if (point.getId() == -3)
			{
				mIsShowingForeignStations = true;
				mAdapter.setShowingForeignStations(true);
				mAdapter.notifyDataSetChanged();
				mAdapter.getFilter().filter(mAutoCompletionTextView.getText().toString());
			}
			else
			{
				// The point is saved as a suggestion unless an entry with the same name is already
				// saved. Its position is 1 when mFilteredList is null, otherwise size + 1;
				// four entries give 5.
				boolean isAlreadyInDb = false;
				List<SuggestedEntryPoint> savedList = DatabaseHelper.getList(SuggestedEntryPoint.class);
				if (savedList != null)
				{
					for (int i = 0; i < savedList.size(); i++)
					{
						// Names are compared case-sensitively, so "Lyon" and "lyon" would both be
						// stored.
						if (savedList.get(i).getName().equals(point.getName()))
						{
							isAlreadyInDb = true;
							break;
						}
					}
				}
				if (!isAlreadyInDb)
				{
					SuggestedEntryPoint suggestedEntryPoint = new SuggestedEntryPoint(point, mFilteredList == null ? 1 : mFilteredList.size() + 1);
					DatabaseHelper.save(suggestedEntryPoint);
				}
				// The listener is called only while the activity is still reachable through the
				// weak reference; the keyboard is hidden first.
				if (mSelectedStationListener != null && mSelectedStationListener.get() != null)
				{
					if (getActivity() != null && (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) != null)
					{
						final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mAutoCompletionTextView.getWindowToken(), 0);
					}

					mSelectedStationListener.get().onSelectedStation(point, getUniverse(), true);

				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == mEraseImageView.getId())
		{
			// Clearing the text triggers onTextChanged with zero inserted characters, which leaves
			// the hint unchanged, so it is made visible here.
			mAutoCompletionTextView.setText("");
			mMinSearchCaratersTextView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onCallResult(Request request, Object result)
	{
		return false;
	}

	@Override
	public boolean onCallError(Request request, RequestError error)
	{
		return false;

	}

	@Override
	public boolean onFinishAllRequest()
	{
		return false;
	}

	@Override
	public void onFilterCompleted(int nbResult)
	{
		if (nbResult == 0)
		{
			// With no results, more than two characters shows the no-match layout; shorter text
			// shows the hint instead.
			if (mAutoCompletionTextView.getText().length() > 2)
			{
				mNoStationTextView.setVisibility(View.VISIBLE);
				mMinSearchCaratersTextView.setVisibility(View.GONE);
			}
			else
			{
				mMinSearchCaratersTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Any result hides both messages and reopens the dropdown that afterTextChanged
			// closed.
			mNoStationTextView.setVisibility(View.GONE);
			mMinSearchCaratersTextView.setVisibility(View.GONE);
			mAutoCompletionTextView.showDropDown();
		}
	}

	@Override
	public Universe getUniverse()
	{
		// Returns the value stored by setUniverse in onCreateView.
		return mUniverse;
	}

	@Override
	public void onRefresh(boolean isRefreshed)
	{

	}

	@Override
	public void onFinishUpdating()
	{
	}

	public void dismissDropDown()
	{
		// The guard covers calls made before onCreateView has assigned the view.
		if (mAutoCompletionTextView != null)
		{
			mAutoCompletionTextView.dismissDropDown();
		}
	}

	@Override
	public void onNoNetwork(Request request, RequestError error)
	{

	}

	public void displayDropDown()
	{
		// The dropdown is skipped once the fragment has lost its activity or is detached.
		if (getActivity() != null && !isDetached())
		{
			mAutoCompletionTextView.showDropDown();
		}
	}

	@Override
	public void onFilteringDismissed()
	{
		// Closing the filtering pops the back stack at once, which removes this fragment when it
		// is the top entry.
		getFragmentManager().popBackStackImmediate();
	}
}
