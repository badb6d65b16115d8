/*
 * Shows the train-route results for one search in both directions, an outbound list built from the
 * fragment's search params and a return list built from a reversed copy of them. Requests go
 * through the shared Caller singleton, and each result comes back through onCallResult, where it
 * is matched against one of six stored Request fields. handleWebServiceResult stores the routes
 * for the matching direction, the check* methods recompute that direction's flags (adapted routes,
 * stop messages, stops with services), and refresh() redraws whichever direction is selected. The
 * adapter holds mListRouteToDisplay by reference, so displayWayTo and displayWayBack clear and
 * refill that list rather than replacing it. Paging and refresh change the params maps in place,
 * and the fragment registers as a Caller listener in onCreateView and onResume and unregisters in
 * onPause and onDetach.
 */
package com.renvibex.androidapp.fragments.routes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.views.RemoteImageView;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.SelectiveSectionPinnedHeaderListAdapter;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.PullToRefreshPinnedHeaderListView;
import com.renvibex.androidapp.viewholders.RouteViewHolder;
import com.renvibex.androidlib.model.Message;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.RoutesEnveloppe;
import com.renvibex.androidlib.model.Sim;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.util.ParserUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutePanelFragment extends AbstractFragment implements Caller.OnCallerResultListener, View.OnClickListener,
		PullToRefreshPinnedHeaderListView.OnRefreshListener, AdapterView.OnItemClickListener,
		AbstractFragment.OnViewCreatedListener {
	private static final String TAG = "RoutePanelFragment";


	/**
	 * Analytics and popup label built in onCreateView from the URL-decoded departure, prefixed by
	 * the decoded street and ", " when a street is present. For example, street "Rue+A" and
	 * departure "Town" give "Rue A, Town"; with no departure at all it stays empty.
	 */
	private String departureTag = "";

	/**
	 * Same as departureTag, built from the arrival and arrival street params.
	 */
	private String arrivalTag = "";

	/**
	 * Kept only when needHideSelf was set at view creation, so that a later displayWayTo can make
	 * the hidden view visible again.
	 */
	private View mRootView;

	private PullToRefreshPinnedHeaderListView mRouteListView;

	/**
	 * Built over mListRouteToDisplay, so it only sees changes made to that one list object.
	 */
	private SelectiveSectionPinnedHeaderListAdapter<Route> mAdapter;
	/**
	 * Outbound results: replaced by the envelope's list on first load and on refresh, and appended
	 * to when a next-page result arrives.
	 */
	private List<Route> mListRouteWayTo = new ArrayList<Route>();
	/**
	 * Return results, loaded the first time the return tab is shown; they follow the same replace
	 * and append rules as the outbound list.
	 */
	private List<Route> mListRouteWayBack = new ArrayList<Route>();
	/**
	 * The list instance the adapter was created with; it is never reassigned, only cleared and
	 * refilled from one direction's list, which lets notifyDataSetChanged pick up the switch.
	 */
	private List<Route> mListRouteToDisplay = new ArrayList<Route>();
	/**
	 * Selected tab; onCreateView reads it to decide which list to request and which tab to select,
	 * and every redraw goes through it.
	 */
	private boolean mIsDisplayingWayTo = true;
	/**
	 * Sims from the latest outbound result and from next-page results in either direction;
	 * return-direction first-load and refresh results leave it unchanged.
	 */
	private List<Sim> mListSims = new ArrayList<Sim>();

	private TextView mWayToButtonTextView, mWayBackButtonTextView, mNoRoutesTextView, // "Aucun train" TextView
	mRouteTitleTextView;

	private TextView mTheoricalTextView, mAdaptableTextView, mRouteDate;

	/**
	 * Search date parsed from the params; when it is set, the date header shows it instead of the
	 * first route's date.
	 */
	private Date mFromDate;

	private View mFooterView, mDisclaimerView, mPracticalButton, mFavoriteButton;
	/**
	 * Rows that addSimToLinear put into mSimsLayout, tracked so that cleanSimsFromLinear removes
	 * exactly those rows and leaves the layout's other children in place.
	 */
	private List<LinearLayout> mSimsAddedViews;

	private FrameLayout mPracticalLayout;

	/**
	 * Per-direction flags recomputed by the check* methods and read only when displayWayTo or
	 * displayWayBack shows the banners.
	 */
	private boolean mIsDisclaimerWayTo = false, mIsDisclaimerWayBack = false,
			mIsAdaptableWayTo = false, mIsAdaptableWayBack = false;

	/**
	 * Set by hideFragmentInLoadingCall before the view exists; the view then stays invisible until
	 * displayWayTo runs after mRootView has been stored.
	 */
	private boolean needHideSelf;

	private LinearLayout mSimsLayout;

	/**
	 * Messages keyed by stop name, taken from the first route's first departure and last arrival,
	 * and passed to the disruption popup for the selected direction.
	 */
	private Map<String, List<Message>> mWayToMessageList = new HashMap<String, List<Message>>();
	private Map<String, List<Message>> mWayBackMessageList = new HashMap<String, List<Message>>();
	/**
	 * Stops whose services are non-null, collected across every step of every route; a stop is
	 * added once per appearance, so duplicates are possible.
	 */
	private List<Stop> mServicesEnabledWayTo = new ArrayList<Stop>(),
			mServicesEnabledWayBack = new ArrayList<Stop>();
	/**
	 * Outbound params come from the fragment arguments and the reversed copy is computed from them
	 * once; both maps are then changed in place by paging and refresh.
	 */
	private HashMap<String, Object> mParams, mReversedParams;
	/**
	 * One request per direction for each of first load, next page and refresh; incoming results
	 * and errors are routed by equality with these fields.
	 */
	private Request mRoutesRequest, mReverseRouteRequest, mRoutesNextRequest, mReverseRouteNextRequest, mRoutesRefreshRequest, mReverseRouteRefreshRequest;
	/**
	 * Set when the footer asks for the next page, and cleared again when a refresh result for that
	 * direction arrives.
	 */
	private boolean mHasAskedForFullWayToList = false, mHasAskedForFullWayBackList = false;
	/**
	 * Original search date, kept because displayFullRoutesList overwrites "date" in the params;
	 * onRefresh puts this value back.
	 */
	private String mInitialDepartureDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast below requires the host activity to be a RootActivity.
		super.onCreateView(inflater, container, savedInstanceState);
		((RootActivity) getActivity()).displayStatusBar();
		View v = inflater.inflate(R.layout.fragment_route_panel, container, false);

		mWayToButtonTextView = (TextView) v.findViewById(R.id.wayToTitle);
		mWayBackButtonTextView = (TextView) v.findViewById(R.id.wayBackTitle);
		mRouteListView = (PullToRefreshPinnedHeaderListView) v.findViewById(R.id.listViewRoutes);
		mNoRoutesTextView = (TextView) v.findViewById(R.id.noRoutesTextView);
		mRouteTitleTextView = (TextView) v.findViewById(R.id.routeTitle);
		mRouteTitleTextView.setSelected(true);
		mAdaptableTextView = (TextView) v.findViewById(R.id.adaptableTextView);
		mTheoricalTextView = (TextView) v.findViewById(R.id.theoreticalTimesTextView);
		mDisclaimerView = v.findViewById(R.id.disclaimer);
		mSimsAddedViews = new ArrayList<LinearLayout>();
		mRouteDate = (TextView) v.findViewById(R.id.routeDate);

		// Unchecked cast of the serialized params; onItemClick passes the same key when it opens
		// the detail popup.
		mParams = (HashMap<String, Object>) getArguments().getSerializable("com.renvibex.androidapp.route_key_params");
		if (mParams != null) {
			mReversedParams = RouteUtils.computeReversedParams(mParams);
			mInitialDepartureDate = (String) mParams.get("date");
			// If parsing fails, mFromDate keeps its previous value and the date header falls back
			// to the first route's date.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				mFromDate = df.parse((String) mParams.get("date"));
			} catch (ParseException e) {
				Log.w(TAG, e);
			}
		}

		mWayToButtonTextView.setOnClickListener(this);
		mWayBackButtonTextView.setOnClickListener(this);

		mDisclaimerView.setOnClickListener(this);

		mRouteListView.setOnRefreshListener(this);
		mRouteListView.setOnItemClickListener(this);

		// The footer holds the "see all" row and the sims layout; onItemClick treats the row
		// position equal to the displayed list size as this footer.
		mFooterView = inflater.inflate(R.layout.include_footer_see_all_with_sims, null);
		mFooterView.findViewById(R.id.footerBackground).setBackgroundResource(getUniverse().getMainColorBackgound());
		mRouteListView.addFooterView(mFooterView);

		String decodedDepartureStreet = (String) mParams.get("departureStreet");
		String decodedArrivalStreet = (String) mParams.get("arrivalStreet");

		// With a street on either end the footer background is hidden; onRefresh applies the same
		// rule again.
		if (decodedDepartureStreet != null || decodedArrivalStreet != null) {
			mFooterView.findViewById(R.id.footerBackground).setVisibility(View.GONE);
		}

		// Only a null street selects the street-prefixed form, and both params are decoded before
		// joining.
		if (decodedDepartureStreet != null) {
			departureTag = URLDecoder.decode((String) mParams
					.get("departureStreet"))
					+ ", "
					+ URLDecoder.decode((String) mParams.get("departure"));
		} else if (mParams.get("departure") != null) {
			departureTag = URLDecoder.decode((String) mParams
					.get("departure"));
		} else {
			departureTag = "";
		}

		if (decodedArrivalStreet != null) {
			arrivalTag = URLDecoder.decode((String) mParams.get("arrivalStreet"))
					+ ", " + URLDecoder.decode((String) mParams.get("arrival"));
		} else if (mParams.get("arrival") != null) {
			arrivalTag = URLDecoder.decode((String) mParams.get("arrival"));
		} else {
			arrivalTag = "";
		}

		mSimsLayout = (LinearLayout) mFooterView.findViewById(R.id.simsLayout);

		// These checks only have an effect when the fragment's lists are already filled from an
		// earlier view, because on first creation both lists are empty.
		if (mListRouteWayTo != null && mListRouteWayTo.size() == 4 && mIsDisplayingWayTo) {
			mFooterView.setVisibility(View.VISIBLE);
		}
		if (mListRouteWayBack != null && mListRouteWayBack.size() == 4 && !mIsDisplayingWayTo) {
			mFooterView.setVisibility(View.VISIBLE);
		}

		// The adapter is also registered as the scroll listener so it can drive the pinned date
		// header.
		mRouteListView.setAutoHandleInitialDisplay(true);
		mAdapter = new SelectiveSectionPinnedHeaderListAdapter<Route>(getActivity(),
				R.layout.item_route, RouteViewHolder.class, mListRouteToDisplay, false);
		mAdapter.setPinnedHeaderBackgroundColor(getUniverse().getMainColor());
		mAdapter.setShouldDisplayFirstSection(true);
		mRouteListView.setAdapter(mAdapter);
		mRouteListView.setOnScrollListener(mAdapter);
		mRouteListView.setPinnedHeaderView(inflater.inflate(R.layout.include_train_date_header,
				mRouteListView, false));

		// On tablets the action buttons come from the activity's layout, and they are looked up
		// only when this layout contains a status bar view; on phones they come from the
		// fragment's own layout.
		if (UIUtils.isTablet(getActivity())) {
			View statusBarView = v.findViewById(R.id.statusBarLayout);

			if (statusBarView != null) {
				statusBarView.setVisibility(View.GONE);
				getActivity().findViewById(R.id.shareButtonLayout).setVisibility(View.GONE);

				// Modifying top right button handling
				mPracticalButton = getActivity().findViewById(R.id.practicalButton);
				mPracticalButton.setOnClickListener(this);
				mFavoriteButton = getActivity().findViewById(R.id.favoriteButton);
				mFavoriteButton.setOnClickListener(this);

				mPracticalLayout = (FrameLayout) getActivity().findViewById(R.id.practicalButtonLayout);
			}
		} else {
			v.findViewById(R.id.shareButtonLayout).setVisibility(View.GONE);
			mPracticalButton = v.findViewById(R.id.practicalButton);
			mPracticalButton.setOnClickListener(this);
			mFavoriteButton = v.findViewById(R.id.favoriteButton);
			mFavoriteButton.setOnClickListener(this);

			mPracticalLayout = (FrameLayout) v.findViewById(R.id.practicalButtonLayout);
		}

		// The heart icon starts from the outbound favorite state; updateFavButton changes it when
		// the direction changes.
		if (FavoritesManager.getInstance().isFavoriteInDb(RouteUtils.createNewFavObject(mParams))) {
			((TextView) mFavoriteButton).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_coeur_rouge, 0);
		} else {
			((TextView) mFavoriteButton).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_coeur_blanc, 0);
		}

		displayAutoScrollTitle();

		// Registering before the requests below are issued lets their results reach onCallResult.
		Caller.getInstance().addOnCallerResultListener(this);

		// check if no data already in list

		if (mIsDisplayingWayTo && mListRouteWayTo.size() == 0) {
			mRoutesRequest = Caller.getInstance().callRouteWS(mParams);
			displayProgressDialog(mRoutesRequest, getString(R.string.searching_routes));
		} else if (!mIsDisplayingWayTo && mListRouteWayBack.size() == 0) {
			mReverseRouteRequest = Caller.getInstance().callRouteWS(mReversedParams);
			displayProgressDialog(mReverseRouteRequest, getString(R.string.searching_routes));
		} else {
			mRouteListView.setVisibility(View.VISIBLE);
		}

		// Routing through onClick applies the tab colors and backgrounds and shows the selected
		// direction; while the list is still empty this displays the no-results view until
		// refresh() redraws it.
		if (mIsDisplayingWayTo) {
			onClick(mWayToButtonTextView);
		} else {
			onClick(mWayBackButtonTextView);
		}

		// displayWayTo has already run above with mRootView still null, so the view stays
		// invisible until the next displayWayTo, which normally comes from refresh() after the
		// first result.
		if (needHideSelf) {
			v.setVisibility(View.INVISIBLE);
			mRootView = v;
		}

		return v;
	}

	/**
	 * Update the scroll title
	 */
	private void displayAutoScrollTitle() {
		// Each name is decoded and passed through RouteUtils.firstLetterToUppercase, and then
		// prefixed by the decoded street and ", " when the street is non-empty; an empty street
		// string is treated like a missing one here.
		String decodedDeparture = (String) mParams.get("departure");
		String decodedDepartureStreet = (String) mParams.get("departureStreet");
		if (decodedDeparture != null) {
			decodedDeparture = RouteUtils.firstLetterToUppercase(URLDecoder.decode(decodedDeparture));
		}
		if (decodedDepartureStreet != null && !decodedDepartureStreet.equals("")) {
			decodedDeparture = URLDecoder.decode(decodedDepartureStreet) + ", "
					+ RouteUtils.firstLetterToUppercase(decodedDeparture);
		}

		String decodedArrival = (String) mParams.get("arrival");
		String decodedArrivalStreet = (String) mParams.get("arrivalStreet");
		if (decodedArrival != null) {
			decodedArrival = RouteUtils.firstLetterToUppercase(URLDecoder.decode(decodedArrival));
		}

		if (decodedArrivalStreet != null && !decodedArrivalStreet.equals("")) {
			decodedArrival = URLDecoder.decode(decodedArrivalStreet) + ", "
					+ RouteUtils.firstLetterToUppercase(decodedArrival);
		}

		if (decodedArrivalStreet == null && decodedDepartureStreet == null) {
			mTheoricalTextView.setVisibility(View.GONE);
		} else {
			mTheoricalTextView.setVisibility(View.GONE);
		}

		// The return direction swaps the two names in the same title format.
		if (mIsDisplayingWayTo) {
			mRouteTitleTextView.setText(String.format(getString(R.string.titleTrajet), decodedDeparture,
					decodedArrival));
		} else {
			mRouteTitleTextView.setText(String.format(getString(R.string.titleTrajet), decodedArrival,
					decodedDeparture));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// on met le callback en pause pour minimiser son appel, et on le
		// remet en marche dans onResume
		Caller.getInstance().removeOnCallerResultListener(this);
		// The progress dialog is dismissed here because results that arrive while paused are no
		// longer delivered to this fragment.
		dismissProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers again and rebuilds the sim rows from mListSims.
		Caller.getInstance().addOnCallerResultListener(this);

		updateListSim();
	}

	@Override
	public boolean onCallResult(Request request, Object result) {
		// Only the six stored requests are handled; results for any other request are ignored
		// here.
		if (request.equals(mRoutesRequest) || request.equals(mReverseRouteRequest) || request.equals(mRoutesRefreshRequest) || request.equals(mReverseRouteRefreshRequest) || request.equals(mReverseRouteNextRequest)
				|| request.equals(mRoutesNextRequest)) {
			handleWebServiceResult(request, result);
		}
		return false;
	}

	@Override
	public boolean onCallError(Request request, RequestError error) {
		if (request.equals(mRoutesRequest) || request.equals(mReverseRouteRequest) || request.equals(mRoutesRefreshRequest) || request.equals(mReverseRouteRefreshRequest) || request.equals(mReverseRouteNextRequest)
				|| request.equals(mRoutesNextRequest)) {
			dismissProgressDialog();
			// Refresh requests also end the pull-to-refresh spinner, and every matched error then
			// goes to displayNetworkError.
			if (request.equals(mRoutesRefreshRequest) || request.equals(mReverseRouteRefreshRequest)) {
				mRouteListView.onRefreshComplete();
			}
			displayNetworkError(request, error);
		}
		return false;
	}

	private void updateCurrentDate(Date date) {
		if (date != null) {
			// The pattern wraps day/month/year and hour:minute in literal text; a null date hides
			// the header instead.
			SimpleDateFormat sdf = new SimpleDateFormat("'Le 'dd/MM/yyyy' \u00e0 partir de 'HH:mm");
			mRouteDate.setText(sdf.format(date));
			mRouteDate.setVisibility(View.VISIBLE);
		} else {
			mRouteDate.setVisibility(View.GONE);
		}
	}

	private void addSimToLinear(Sim sim) {
		// Each row shows either the sim image, when an image path is set, or the sim name, and
		// always keeps the sim URL in its URL text view.
		LinearLayout simView = (LinearLayout) View.inflate(getActivity(), R.layout.item_sim, null);

		RemoteImageView imgView = (RemoteImageView) simView.findViewById(R.id.itemSimImageView);
		TextView textView = (TextView) simView.findViewById(R.id.itemSimTextView);
		TextView urlTextView = (TextView) simView.findViewById(R.id.itemSimURL);
		textView.setVisibility(View.GONE);
		imgView.setVisibility(View.GONE);

		if (sim.getImage() != null && !sim.getImage().isEmpty()) {
			String encodedUrl = null;
			try {
				// only the file name part of the image URL is encoded
				int indexLastSlash = sim.getImage().lastIndexOf("/");
				// If the URL has no slash, lastIndexOf returns -1, the base is empty and the whole
				// string is encoded. For example, "/img/a b.png" becomes "/img/" plus "a%20b.png":
				// URLEncoder turns spaces into plus signs, which a path reads literally.
				String baseUrl = sim.getImage().substring(0, indexLastSlash + 1);
				String partToEncode = sim.getImage().substring(indexLastSlash + 1);
				encodedUrl = baseUrl + URLEncoder.encode(partToEncode, "utf-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			imgView.startLoading(encodedUrl, true);
			imgView.setVisibility(View.VISIBLE);
		} else {
			textView.setText(sim.getName());
			textView.setVisibility(View.VISIBLE);
		}
		urlTextView.setText(sim.getUrl());

		simView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click reads the URL back from the row's own text view; an empty URL starts
				// no activity.
				String URL = ((TextView) v.findViewById(R.id.itemSimURL)).getText().toString();
				if (!URL.isEmpty()) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
					startActivity(myIntent);
				}

			}
		});

		// Tracking the row here is what lets cleanSimsFromLinear remove it later.
		mSimsAddedViews.add(simView);
		mSimsLayout.addView(simView);
	}

	private void updateListSim() {

		// Old rows are removed first so that repeated calls from onResume and from each result
		// don't stack duplicate rows.
		cleanSimsFromLinear();

		if (mListSims.isEmpty()) {
			mSimsLayout.setVisibility(View.GONE);
		} else {
			for (Sim sim : mListSims) {
				addSimToLinear(sim);
			}
			// The sims live inside the list footer, so the adapter is notified after rows are
			// added.
			mAdapter.notifyDataSetChanged();
			mSimsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void cleanSimsFromLinear() {
		for (View v : mSimsAddedViews) {
			mSimsLayout.removeView(v);
		}
		mSimsAddedViews.clear();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * This method handle all data flows from the web service
	 */
	public void handleWebServiceResult(Request request, Object result) {
		// Outbound refresh: the "asked for full list" flag resets, the sims are replaced, and the
		// field now points at the envelope's list, into which later next-page results are
		// appended.
		if (request.equals(mRoutesRefreshRequest) && result != null) {
			mListRouteWayTo.clear();
			mHasAskedForFullWayToList = false;
			mFooterView.setVisibility(View.VISIBLE);
			mListRouteWayTo = ((RoutesEnveloppe) result).getRoutes();
			mListSims = ((RoutesEnveloppe) result).getSimsList();
			updateListSim();

			if (!mListRouteWayTo.isEmpty()) {
				if (mFromDate != null) {
					updateCurrentDate(mFromDate);
				} else {
					updateCurrentDate(mListRouteWayTo.get(0).getDate());
				}
			} else {
				updateCurrentDate(null);
			}

			// The adapter still shows the previous copy until refresh() calls displayWayTo, which
			// copies the new list into mListRouteToDisplay.
			mAdapter.notifyDataSetChanged();

			checkAdaptableWayTo(mListRouteWayTo);
			checkPracticalOptionsWayTo();

			// end the pull to refresh
			mRouteListView.onRefreshComplete();

			// refresh() redraws whichever tab is selected, which is the return tab if the user
			// switched after pulling.
			refresh();
		}

		// Return refresh leaves the sims alone, and its disclaimer flags are recomputed when
		// refresh() reaches displayWayBack.
		if (request.equals(mReverseRouteRefreshRequest) && result != null) {
			mListRouteWayBack.clear();
			mHasAskedForFullWayBackList = false;
			mFooterView.setVisibility(View.VISIBLE);
			mListRouteWayBack = ((RoutesEnveloppe) result).getRoutes();
			mAdapter.notifyDataSetChanged();

			checkAdaptableWayBack(mListRouteWayBack);
			checkPracticalOptionsWayBack();

			// end the pull to refresh
			mRouteListView.onRefreshComplete();
			if (!mListRouteWayBack.isEmpty()) {
				if (mFromDate != null) {
					updateCurrentDate(mFromDate);
				} else {
					updateCurrentDate(mListRouteWayBack.get(0).getDate());
				}
				mRouteDate.setVisibility(View.VISIBLE);
			} else {
				mRouteDate.setVisibility(View.GONE);
			}
			refresh();
		}
		// The two refresh checks above are separate ifs, while from here first-load and next-page
		// requests form one chain, so a result that matches one of these fields runs only that
		// branch.
		if (request.equals(mRoutesRequest)) {
			if (result != null) {
				RoutesEnveloppe enveloppe = (RoutesEnveloppe) result;
				mListRouteWayTo = enveloppe.getRoutes();
				mListSims = ((RoutesEnveloppe) result).getSimsList();
				updateListSim();

				// if there is 4 results, add the footer to display more
				if (mListRouteWayTo != null && mListRouteWayTo.size() == 4) {
					mFooterView.setVisibility(View.VISIBLE);
				}

				if (!mListRouteWayTo.isEmpty()) {
					if (mFromDate != null) {
						updateCurrentDate(mFromDate);
					} else {
						updateCurrentDate(mListRouteWayTo.get(0).getDate());
					}
				} else {
					updateCurrentDate(null);
				}
				// The page view label combines the region, tagType() and both tags.
				AsyncGATracker.getInstance().trackPageView(
						String.format(getString(R.string.routes_results_form), mFavoriteRegion,
								tagType(), departureTag, arrivalTag));
				checkAdaptableWayTo(mListRouteWayTo);
				checkDisclaimerWayTo(mListRouteWayTo);
				checkPracticalOptionsWayTo();
			}
			// refresh() runs even for a null result, so the dialog is dismissed and the empty
			// direction shows the no-results view.
			refresh();
		} else if (request.equals(mReverseRouteRequest)) {
			if (result != null) {
				mListRouteWayBack = ((RoutesEnveloppe) result).getRoutes();
				if (mListRouteWayBack.size() == 4) {
					mFooterView.setVisibility(View.VISIBLE);
				}

				if (!mListRouteWayBack.isEmpty()) {

					if (mFromDate != null) {
						updateCurrentDate(mFromDate);
					} else {
						updateCurrentDate(mListRouteWayBack.get(0).getDate());
					}
				} else {
					updateCurrentDate(null);
				}

				AsyncGATracker.getInstance().trackPageView(
						String.format(getString(R.string.routes_results_form), mFavoriteRegion,
								tagType(), departureTag, arrivalTag));
				checkAdaptableWayBack(mListRouteWayBack);
				checkDisclaimerWayBack(mListRouteWayBack);
				checkPracticalOptionsWayBack();
			}
			refresh();
		} else if (request.equals(mRoutesNextRequest)) {
			if (result != null) {
				RoutesEnveloppe enveloppe = (RoutesEnveloppe) result;
				mListRouteWayTo.addAll(enveloppe.getRoutes());
				mListSims = ((RoutesEnveloppe) result).getSimsList();
				updateListSim();

				checkAdaptableWayTo(mListRouteWayTo);
				checkDisclaimerWayTo(mListRouteWayTo);
				checkPracticalOptionsWayTo();
				refresh();
			}
		} else if (request.equals(mReverseRouteNextRequest)) {
			if (result != null) {
				RoutesEnveloppe enveloppe = (RoutesEnveloppe) result;
				mListRouteWayBack.addAll(enveloppe.getRoutes());
				mListSims = ((RoutesEnveloppe) result).getSimsList();
				updateListSim();

				checkAdaptableWayBack(mListRouteWayBack);
				checkDisclaimerWayBack(mListRouteWayBack);
				checkPracticalOptionsWayBack();
				refresh();
			}
		}
	}

	/**
	 * Display error message in the time table when no results has been found
	 * for the search request
	 */
	public void displayNoResults() {
		// displayWayTo and displayWayBack choose between this and displayResults depending on
		// whether the selected direction has any routes.
		mNoRoutesTextView.setVisibility(View.VISIBLE);
		mRouteListView.setVisibility(View.GONE);
	}

	/**
	 * Enable time table display if there are time to display
	 */
	public void displayResults() {
		mNoRoutesTextView.setVisibility(View.GONE);
		mRouteListView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onFinishAllRequest() {
		return false;
	}

	@Override
	public void onDetach() {
		// Final unregistration, so the singleton no longer holds this fragment after it is
		// detached.
		Caller.getInstance().removeOnCallerResultListener(this);
		super.onDetach();
	}

	@Override
	public void onClick(View v) {

		// Dispatches by view id in this order: the two tabs, the disclaimer, the practical button,
		// then the favorite button.
		if (v.getId() == mWayToButtonTextView.getId()) {
			mWayToButtonTextView.setTextColor(getResources().getColor(getUniverse().getMainColor()));
			mWayBackButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));

			v.setBackgroundResource(getUniverse().getTabLeftSelected());
			mWayBackButtonTextView.setBackgroundResource(getUniverse().getTabRightUnselected());
			displayWayTo();

		} else if (v.getId() == mWayBackButtonTextView.getId()) {
			mWayBackButtonTextView.setTextColor(getResources().getColor(getUniverse().getMainColor()));
			mWayToButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
			mWayBackButtonTextView.setBackgroundResource(getUniverse().getTabRightSelected());
			mWayToButtonTextView.setBackgroundResource(getUniverse().getTabLeftUnselected());
			displayWayBack();

			// The return list is requested lazily, the first time its tab is shown while it is
			// still empty, and the no-results text is hidden while that load runs.
			if (mListRouteWayBack.size() == 0) {
				mReverseRouteRequest = Caller.getInstance().callRouteWS(mReversedParams);
				displayProgressDialog(mReverseRouteRequest, getString(R.string.searching_routes));
				mNoRoutesTextView.setVisibility(View.GONE);
			}

		} else if (v.getId() == mDisclaimerView.getId()) {
			// we display disruption popin
			Bundle bundle = new Bundle();
			// The disruption popup receives the universe, the selected direction's message map
			// and, when available, the stops of the first displayed route.
			StationListForLastMinuteFragment popupFragment = new StationListForLastMinuteFragment();
			bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);
			if (mIsDisplayingWayTo) {
				// Only the outbound direction tracks this page view.
				AsyncGATracker.getInstance().trackPageView(
						getString(R.string.routes_detail_station_disruption));
				bundle.putSerializable("com.renvibex.androidapp.tag_message_list", (Serializable) mWayToMessageList);
			} else {
				bundle.putSerializable("com.renvibex.androidapp.tag_message_list", (Serializable) mWayBackMessageList);
			}

			try {
				ArrayList<Stop> stopsList = new ArrayList<Stop>();
				// For a first route with steps A→B and B→C, the list becomes [A, C]: the first
				// step's departure followed by the last step's arrival.
				stopsList.add(mListRouteToDisplay.get(0).getSteps().get(0).getDepatureStop());
				stopsList.add(mListRouteToDisplay.get(0).getSteps()
						.get(mListRouteToDisplay.get(0).getSteps().size() - 1).getArrivalStop());

				bundle.putParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops", stopsList);
			} catch (Exception e) {
				// no route or step to take the stops from
			}

			popupFragment.setArguments(bundle);

			// set Coordinates for tablet arrow alignments
			if (UIUtils.isTablet(getActivity())) {
				// On tablets the popup anchors its arrow to this view, and onViewCreated then
				// positions the popup content.
				popupFragment.setTargetX(UIUtils.findRawX(v) + v.getPaddingLeft());
				popupFragment.setTargetY(UIUtils.findRawY(v) + v.getHeight() / 2);
				popupFragment.setOnViewCreatedListener(this);
				popupFragment.setAnchor(v);
			}

			bundle.putString("com.renvibex.androidapp.key_tag_type", tagType());
			bundle.putString("com.renvibex.androidapp.key_tag_departure", departureTag);
			bundle.putString("com.renvibex.androidapp.key_tag_arrival", arrivalTag);

			displayPopup(popupFragment, false);
		} else if (v.getId() == mPracticalButton.getId()) {
			handlePracticalClick(v);
		} else if (v.getId() == mFavoriteButton.getId()) {
			// here is the code to add to favorites.

			// add or remove to favs depending on state
			String mDeparture;
			String mArrival;
			boolean hasBeenAdded;
			// The favorite is toggled for the selected direction's params; the returned flag says
			// whether it was added, which selects the add or remove tracking event.
			if (mIsDisplayingWayTo) {
				mDeparture = (String) mParams.get("departure");
				mArrival = (String) mParams.get("arrival");
				hasBeenAdded = FavoritesManager.getInstance().handleFavoriteButtonClick(
						(RootActivity) getActivity(), (TextView) v,
						RouteUtils.createNewFavObject(mParams));
			} else {
				mDeparture = (String) mReversedParams.get("departure");
				mArrival = (String) mReversedParams.get("arrival");
				hasBeenAdded = FavoritesManager.getInstance().handleFavoriteButtonClick(
						(RootActivity) getActivity(), (TextView) v,
						RouteUtils.createNewFavObject(mReversedParams));
			}

			if (hasBeenAdded) {
				AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category),
						getString(R.string.routes_add_to_favorites),
						String.format(getString(R.string.routes_action_label), mDeparture, mArrival),
						0);
			} else {
				AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category),
						getString(R.string.routes_remove_favorite),
						String.format(getString(R.string.routes_action_label), mDeparture, mArrival),
						0);
			}

		}

	}

	public void displayWayTo() {

		// This is the only place a view hidden by needHideSelf is made visible again;
		// displayWayBack does not do it.
		if (needHideSelf && mRootView != null) {
			mRootView.setVisibility(View.VISIBLE);
			needHideSelf = false;
		}

		// The flag is set first because updatePractivalButtonAppearance and displayAutoScrollTitle
		// read it.
		mIsDisplayingWayTo = true;

		updateFavButton(mParams);
		updatePractivalButtonAppearance();

		mAdaptableTextView.setVisibility(View.GONE);
		mDisclaimerView.setVisibility(View.GONE);

		if (mListRouteWayTo != null && mListRouteWayTo.size() > 0) {
			displayResults();
			// Copying into the adapter's own list, rather than reassigning the field, keeps the
			// adapter bound to the same list object.
			mListRouteToDisplay.clear();
			mListRouteToDisplay.addAll(mListRouteWayTo);
			// The disclaimer is recomputed on every display because the message map depends only
			// on the first route of this list.
			checkDisclaimerWayTo(mListRouteWayTo);
			mAdapter.notifyDataSetChanged();

			if (mIsAdaptableWayTo) {
				mAdaptableTextView.setVisibility(View.VISIBLE);
			} else {
				mAdaptableTextView.setVisibility(View.GONE);
			}

			if (mIsDisclaimerWayTo) {
				mDisclaimerView.setVisibility(View.VISIBLE);
			} else {
				mDisclaimerView.setVisibility(View.GONE);

			}

			if (!mHasAskedForFullWayToList) {
				mFooterView.setVisibility(View.VISIBLE);
			} else {
				mFooterView.setVisibility(View.VISIBLE);
			}

			if (!mListRouteWayTo.isEmpty()) {
				if (mFromDate != null) {
					updateCurrentDate(mFromDate);
				} else {
					updateCurrentDate(mListRouteWayTo.get(0).getDate());
				}
			} else {
				updateCurrentDate(null);
			}
		} else {
			// A null or empty list shows the no-results view, but the title is still updated
			// below.
			displayNoResults();
		}

		displayAutoScrollTitle();
	}

	public void displayWayBack() {

		// Mirror of displayWayTo for the return lists and reversed params.
		mIsDisplayingWayTo = false;
		updatePractivalButtonAppearance();
		updateFavButton(mReversedParams);

		mAdaptableTextView.setVisibility(View.GONE);
		mDisclaimerView.setVisibility(View.GONE);

		if (mListRouteWayBack != null && mListRouteWayBack.size() > 0) {
			displayResults();
			mListRouteToDisplay.clear();
			mListRouteToDisplay.addAll(mListRouteWayBack);
			checkDisclaimerWayBack(mListRouteWayBack);
			mAdapter.notifyDataSetChanged();

			if (mIsAdaptableWayBack) {
				mAdaptableTextView.setVisibility(View.VISIBLE);
			} else {
				mAdaptableTextView.setVisibility(View.GONE);
			}

			if (mIsDisclaimerWayBack) {
				mDisclaimerView.setVisibility(View.VISIBLE);
			} else {
				mDisclaimerView.setVisibility(View.GONE);

			}

			if (!mHasAskedForFullWayBackList) {
				mFooterView.setVisibility(View.VISIBLE);
			} else {
				mFooterView.setVisibility(View.VISIBLE);
			}

			if (!mListRouteWayBack.isEmpty()) {
				if (mFromDate != null) {
					updateCurrentDate(mFromDate);
				} else {
					updateCurrentDate(mListRouteWayBack.get(0).getDate());
				}
			} else {
				updateCurrentDate(null);
			}
		} else {
			displayNoResults();
		}

		displayAutoScrollTitle();
	}

	public void updatePractivalButtonAppearance() {
		// The practical layout is shown when the selected direction has at least one stop with
		// services.
		if (mIsDisplayingWayTo) {
			if (mServicesEnabledWayTo != null && mServicesEnabledWayTo.size() != 0) {
				mPracticalLayout.setVisibility(View.VISIBLE);
			} else {
				mPracticalLayout.setVisibility(View.GONE);
			}
		} else {
			if (mServicesEnabledWayBack != null && mServicesEnabledWayBack.size() != 0) {
				mPracticalLayout.setVisibility(View.VISIBLE);
			} else {
				mPracticalLayout.setVisibility(View.GONE);
			}
		}
	}

	public void checkAdaptableWayTo(List<Route> routeList) {
		// Resets the flag, then sets it on the first adapted route; an empty list leaves it false.
		mIsAdaptableWayTo = false;
		for (Route route : routeList) {
			if (route.isAdapted()) {
				mIsAdaptableWayTo = true;
				break;
			}
		}
	}

	public void checkAdaptableWayBack(List<Route> routeList) {
		// Same rule as checkAdaptableWayTo, applied to the return flag.
		mIsAdaptableWayBack = false;
		for (Route route : routeList) {
			if (route.isAdapted()) {
				mIsAdaptableWayBack = true;
				break;
			}
		}
	}

	public void checkDisclaimerWayTo(List<Route> routeList) {
		// Only the first route is inspected. Both branches below end up checking the last step's
		// arrival, because with one step the first step is also the last. Since keys are stop
		// names, an arrival with the same name as the departure replaces the departure's messages.
		mWayToMessageList.clear();
		mIsDisclaimerWayTo = false;
		if (routeList != null && routeList.size() > 0) {
			List<Step> stepsList = routeList.get(0).getSteps();
			if (stepsList != null && stepsList.size() > 0) {
				// check first step departure message present
				Step firstStep = stepsList.get(0);
				if (firstStep.getDepatureStop().getMessagesList() != null
						&& firstStep.getDepatureStop().getMessagesList().size() > 0) {
					mWayToMessageList.put(firstStep.getDepatureStop().getName(), firstStep
							.getDepatureStop().getMessagesList());
					mIsDisclaimerWayTo = true;
				}

				// check LastStep Arrival message present

				if (stepsList.size() > 1) {
					Step lastStep = stepsList.get(stepsList.size() - 1);
					if (lastStep.getArrivalStop().getMessagesList() != null
							&& lastStep.getArrivalStop().getMessagesList().size() > 0) {
						mWayToMessageList.put(lastStep.getArrivalStop().getName(), lastStep
								.getArrivalStop().getMessagesList());
						mIsDisclaimerWayTo = true;
					}
				} else {
					// only one step, check the unique arrival
					if (firstStep.getArrivalStop().getMessagesList() != null
							&& firstStep.getArrivalStop().getMessagesList().size() > 0) {
						mWayToMessageList.put(firstStep.getArrivalStop().getName(),
								firstStep.getArrivalStop().getMessagesList());
						mIsDisclaimerWayTo = true;
					}
				}
			}
		}
	}

	public void checkDisclaimerWayBack(List<Route> routeList) {
		// Mirror of checkDisclaimerWayTo, writing into the return map and flag.
		mWayBackMessageList.clear();
		mIsDisclaimerWayBack = false;
		if (routeList != null && routeList.size() > 0) {
			List<Step> stepsList = routeList.get(0).getSteps();
			if (stepsList != null && stepsList.size() > 0) {
				// check first step departure message present
				Step firstStep = stepsList.get(0);
				if (firstStep.getDepatureStop().getMessagesList() != null
						&& firstStep.getDepatureStop().getMessagesList().size() > 0) {

					mWayBackMessageList.put(firstStep.getDepatureStop().getName(), firstStep
							.getDepatureStop().getMessagesList());
					mIsDisclaimerWayBack = true;
				}

				// check LastStep Arrival message present
				if (stepsList.size() > 1) {
					Step lastStep = stepsList.get(stepsList.size() - 1);
					if (lastStep.getArrivalStop().getMessagesList() != null
							&& lastStep.getArrivalStop().getMessagesList().size() > 0) {
						mWayBackMessageList.put(lastStep.getArrivalStop().getName(), lastStep
								.getArrivalStop().getMessagesList());
						mIsDisclaimerWayBack = true;
					}
				} else {
					// only one step, check the unique arrival
					if (firstStep.getArrivalStop().getMessagesList() != null
							&& firstStep.getArrivalStop().getMessagesList().size() > 0) {
						mWayBackMessageList.put(firstStep.getArrivalStop().getName(),
								firstStep.getArrivalStop().getMessagesList());
						mIsDisclaimerWayBack = true;
					}
				}
			}
		}
	}

	/**
	 * Common redraw after every handled result: it removes the progress dialog, makes the list
	 * visible and shows the selected direction.
	 */
	public void refresh() {
		// no loading
		dismissProgressDialog();

		mRouteListView.setVisibility(View.VISIBLE);

		if (mIsDisplayingWayTo) {
			displayWayTo();
		} else {
			displayWayBack();
		}
	}

	public void checkPracticalOptionsWayTo() {
		// Every step of every route adds its stops when their services are non-null, so two routes
		// through the same stop add it twice; handlePracticalClick passes the list through
		// RouteUtils.getUniqueStopsList before display.
		mServicesEnabledWayTo.clear();
		if (mListRouteWayTo != null && mListRouteWayTo.size() > 0) {
			for (Route route : mListRouteWayTo) {
				for (Step step : route.getSteps()) {
					if (step.getDepatureStop().getServices() != null) {
						mServicesEnabledWayTo.add(step.getDepatureStop());
					}
					if (step.getArrivalStop().getServices() != null) {
						mServicesEnabledWayTo.add(step.getArrivalStop());
					}
				}
			}
		}
	}

	public void checkPracticalOptionsWayBack() {
		// Same collection as checkPracticalOptionsWayTo, over the return list.
		mServicesEnabledWayBack.clear();
		if (mListRouteWayBack != null && mListRouteWayBack.size() > 0) {
			for (Route route : mListRouteWayBack) {
				for (Step step : route.getSteps()) {
					if (step.getDepatureStop().getServices() != null) {
						mServicesEnabledWayBack.add(step.getDepatureStop());
					}
					if (step.getArrivalStop().getServices() != null) {
						mServicesEnabledWayBack.add(step.getArrivalStop());
					}
				}
			}
		}
	}

	public void handlePracticalClick(View v) {
		// Tracks the page, then asks the activity to show the service popup for the selected
		// direction's stops and params.
		AsyncGATracker.getInstance().trackPageView(
				String.format(getString(R.string.routes_pratique), mFavoriteRegion, tagType(),
						departureTag, arrivalTag));

		if (mIsDisplayingWayTo) {
			((RootActivity) getActivity()).displayUniversifiedStopListForServicePopup(
					RouteUtils.getUniqueStopsList(mServicesEnabledWayTo), v,
					(String) mParams.get("departure"),
					(String) mParams.get("arrival"),
					(String) mParams.get("departureStreet"),
					(String) mParams.get("arrivalStreet"));
		} else {
			((RootActivity) getActivity()).displayUniversifiedStopListForServicePopup(
					RouteUtils.getUniqueStopsList(mServicesEnabledWayBack), v,
					(String) mReversedParams.get("departure"),
					(String) mReversedParams.get("arrival"),
					(String) mReversedParams.get("departureStreet"),
					(String) mReversedParams.get("arrivalStreet"));

		}
	}

	// ////////////////////////////
	// Handling pull down event
	@Override
	public void onRefresh(boolean frommPullTorefresh) {

		// The footer background follows the same street rule used in onCreateView.
		String decodedDepartureStreet = (String) mParams.get("departureStreet");
		String decodedArrivalStreet = (String) mParams.get("arrivalStreet");

		if (decodedDepartureStreet == null && decodedArrivalStreet == null) {
			mFooterView.findViewById(R.id.footerBackground).setVisibility(View.VISIBLE);
		} else {
			mFooterView.findViewById(R.id.footerBackground).setVisibility(View.GONE);
		}

		if (mIsDisplayingWayTo) {
			// Removing the paging flag and restoring the original date restarts the search from
			// its first page; for example, after "see all" moved the date to the last departure,
			// the refresh asks again from the initial date.
			mParams.remove("forNext");
			mParams.put("date", mInitialDepartureDate);
			mRoutesRefreshRequest = Caller.getInstance().callRouteWS(mParams);
			// A pull gesture shows its own indicator, so the dialog appears only for refreshes
			// started in code.
			if (!frommPullTorefresh) {
				displayProgressDialog(mRoutesRefreshRequest, getString(R.string.searching_routes));
			}
		} else {
			// The return refresh also restores the date taken from the outbound params.
			mReversedParams.remove("forNext");
			mReversedParams.put("date", mInitialDepartureDate);
			mReverseRouteRefreshRequest = Caller.getInstance().callRouteWS(mReversedParams);
			if (!frommPullTorefresh) {
				displayProgressDialog(mReverseRouteRefreshRequest, getString(R.string.searching_routes));
			}
		}
	}

	// ////////////////////////////
	// Handling route item click event
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Rows before the footer map one to one onto mListRouteToDisplay; with 4 routes, positions
		// 0 to 3 open details and position 4 is the footer.
		if (position >= 0) {
			// handle footer clicks
			if (position == (mListRouteToDisplay.size())) {
				displayFullRoutesList();
			} else if (position < mListRouteToDisplay.size()) {
				// normal train list click
				Route route = mListRouteToDisplay.get(position);
				AsyncGATracker.getInstance().trackPageView(
						String.format(getString(R.string.routes_detail), mFavoriteRegion, tagType(),
								departureTag, arrivalTag));

				// user clicked on one item, we show him detail
				PopupFragment popupFragment = new RouteDetailPopupFragment();
				Bundle bundle = new Bundle();
				popupFragment.setArguments(bundle);
				bundle.putParcelable("com.renvibex.androidapp.route_key", route);

				if (mIsDisplayingWayTo) {
					bundle.putSerializable("com.renvibex.androidapp.route_key_params", mParams);
				} else {
					bundle.putSerializable("com.renvibex.androidapp.route_key_params", mReversedParams);
				}

				if (UIUtils.isTablet(getActivity())) {
					// add fragment in tablet Popup
					displayPopup(popupFragment);
				} else {
					// we replace the whole content of the left panel with the
					// detail
					((RootActivity) getActivity()).displayFragmentInLeftPanel(popupFragment,
							"train_detail_tag", true);
				}
			}
		}

	}

	public void updateFavButton(HashMap<String, Object> params) {

		// One heart drawable is shown when the params' favorite is in the database, and the other
		// otherwise.
		if (FavoritesManager.getInstance().isFavoriteInDb(RouteUtils.createNewFavObject(params))) {
			((TextView) mFavoriteButton).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_coeur_rouge, 0);
		} else {
			((TextView) mFavoriteButton).setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ico_coeur_blanc, 0);
		}
	}

	/**
	 * This method set correct x,y coordinates for the arrow alignement by passing to the popup fragment created
	 * reference to the view and the x, y coordinates
	 */
	@Override
	public void onViewCreated(View v, int targetX, int targetY) {
		// Places the popup to the left of the target: x = targetX - width - arrow width, so 800 -
		// 500 - 20 gives 280. A negative x falls back to the view's left padding. The y value
		// centers the popup on the target, so 400 - 300 / 2 gives 250.
		int width = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth);
		int height = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight);

		// computing position that will accomodate for arrows size
		int destinationX = targetX - width
				- getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();

		// taking into account popup size restrictions
		if (destinationX < 0) {// fail safe to drag popup to the right if it goes off screen
			destinationX = v.getPaddingLeft();
		}

		v.findViewById(R.id.popupContentLayout).setX(destinationX);
		v.findViewById(R.id.popupContentLayout).setY(targetY - height / 2);
		// end computing X/Y coordinates
	}

	private void displayFullRoutesList() {
		// remove footer backGround
		mFooterView.findViewById(R.id.footerBackground).setVisibility(View.GONE);

		// Here we change the params of the search to trigger the next call.
		Date lastDepartureDate = new Date();

		for (int i = 0; i < mListRouteToDisplay.size(); i++) {
			if (mListRouteToDisplay.get(i).getDepartureDate().after(lastDepartureDate)) {
				lastDepartureDate = mListRouteToDisplay.get(i).getDepartureDate();
			}

		}

		// The selected direction's params are changed in place: the date becomes that departure,
		// the departure name is decoded, and forNext is set before the next-page call.
		if (mIsDisplayingWayTo) {
			mParams.put("date",
					ParserUtils.getTimeFormat().format(lastDepartureDate));
			mParams.put("departure",
					URLDecoder.decode((String) mParams.get("departure")));
			mParams.put("forNext", 1);
			mHasAskedForFullWayToList = true;
			mRoutesNextRequest = Caller.getInstance().callRouteWS(mParams);
			displayProgressDialog(mRoutesNextRequest, getString(R.string.searching_routes));
		} else {
			mReversedParams.put("date",
					ParserUtils.getTimeFormat().format(lastDepartureDate));
			mReversedParams.put("departure",
					URLDecoder.decode((String) mReversedParams
							.get("departure")));
			mReversedParams.put("forNext", 1);
			mHasAskedForFullWayBackList = true;
			mReverseRouteNextRequest = Caller.getInstance().callRouteWS(mReversedParams);
			displayProgressDialog(mReverseRouteNextRequest, getString(R.string.searching_routes));
		}
	}

	@Override
	public Universe getUniverse() {
		// Fixed universe; it supplies the colors and tab backgrounds used throughout.
		return Universe.ROUTE;
	}

	public void hideFragmentInLoadingCall() {
		// Only has an effect if called before onCreateView reads needHideSelf.
		needHideSelf = true;
	}

	private String tagType() {
		// Reads only the outbound params and returns the first label when neither street is set,
		// the other label when either is.
		String decodedDepartureStreet = (String) mParams.get("departureStreet");
		String decodedArrivalStreet = (String) mParams.get("arrivalStreet");

		return decodedDepartureStreet == null && decodedArrivalStreet == null ? "SNCF" : "multi";
	}
}
