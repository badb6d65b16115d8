/*
 * Shows a station's upcoming trains in a panel or popup with three tabs: departures, arrivals and
 * multimodal departures. Data comes from Caller web-service requests. Their results arrive in
 * onCallResult, which matches each one against the stored request fields, merges it into the
 * shared Station, refills the list behind the adapters and redraws the chosen tab. Train lists
 * show at most ten rows until the "see all" footer is tapped. Multimodal departures can be
 * narrowed by network, mode and line filters built from the departures themselves, and checked
 * states come back through updateMultiModalFiltersLists. A handler re-requests data on a fixed
 * interval between onResume and onPause.
 */
package com.renvibex.androidapp.fragments.stations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.views.RemoteImageView;
import com.solsafen.bkdroid.views.RemoteImageViewListener;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.Constants;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.SelectiveSectionPinnedHeaderForMultiModalTrainListAdapter;
import com.renvibex.androidapp.adapters.SelectiveSectionPinnedHeaderListAdapter;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.LastMinuteFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.MultiModalFilterItem;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.view.PullToRefreshPinnedHeaderListView;
import com.renvibex.androidapp.viewholders.MultiModalTrainViewHolder;
import com.renvibex.androidapp.viewholders.TrainViewHolder;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.EntryPointsEnveloppe;
import com.renvibex.androidlib.model.MultiModalSim;
import com.renvibex.androidlib.model.MultiModalTrain;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.Train;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.TrainsEnveloppe;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteStation;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

@SuppressWarnings({"rawtypes", "unchecked"})
public class StationPanelFragment extends PopupFragment implements View.OnClickListener, Caller.OnCallerResultListener, AdapterView.OnItemClickListener, AbstractFragment.OnViewCreatedListener {
    // Sentinel for "not opened from a widget". onCreateView compares the widget train position
    // argument against it, so a real position must differ from -1.
    private static final int INVALID_TRAIN_POSITION = -1;
    private static final String TAG = "StationPanelFragment";
    // Widgets
    private PullToRefreshPinnedHeaderListView mTrainsListView;
    private TextView mArrivalButtonTextView;
    protected TextView mPracticalButton;
    private TextView mNoMoreTrainsTextView;
    private TextView mTheoreticalTimesTextView;
    private TextView mPTATextView;
    private TextView mMultimodalButtonTextView;
    private TextView mStationTitleTextView;
    private View mRootView;
    private TextView mGoToButton;
    private FrameLayout mPracticalLayout;
    private FrameLayout mGoToLayout;
    private View mFooterView;

    protected TextView mFavoriteButton;
    private ViewGroup mLastMinuteViewGroup;
    // Adapter for mTrainsListView shared by the departures and arrivals tabs. Which of the two it
    // shows depends only on what mTrainsList currently holds.
    private SelectiveSectionPinnedHeaderListAdapter<Train> mAdapter;
    private SelectiveSectionPinnedHeaderForMultiModalTrainListAdapter mMultiModalAdapter;
    private TextView mDepartureButtonTextView;
    private PullToRefreshPinnedHeaderListView mMultimodalTrainsListView;
    private Button mFilterButton;
    private ViewGroup mFilterFooterContainer;

    // Footer area under the multimodal list that holds one image or text link per multimodal sim.
    // It is emptied and rebuilt on every multimodal redraw.
    private LinearLayout mFilterFooterSimsLayout;

    // Requests
    private Request mStationDeparturesRequest;
    // Each request field holds the latest request of its kind. onCallResult and onCallError match
    // an incoming result against these fields, so issuing a new request of a kind replaces the one
    // a result is compared with.
    private Request mStationArrivalsRequest;
    private Request mStationMultiModalsRequest;
    private Request mStationServiceRequest;
    private Request mTrainPopupRequest;
    // Entry-point lookup by station name, sent after each departures response. Its result decides
    // whether the go-to layout stays visible.
    private Request mStationRequest;

    // Others
    protected String mName;
    protected String mUic;
    // Station built from the arguments or from the first web-service response, and updated piece
    // by piece by later responses. Most display methods read from it and skip their list work when
    // it is null.
    private Station mStation;
    private EntryPoint mEntryPoint;
    // Same list instance given to mAdapter. Code clears and refills it in place and then notifies
    // the adapter; replacing the reference would detach it from the adapter.
    private List<Train> mTrainsList = new ArrayList<Train>();
    // Same list instance given to mMultiModalAdapter, refilled in place by
    // displayMultimodaleDepartures and filterMultiModalDepartures.
    private List<MultiModalTrain> mMultiModalTrainsList = new ArrayList<MultiModalTrain>();
    // Tab state: both flags false means the departures tab. onRefresh reads them to choose which
    // request to send, and onCreateView reads them to reopen the same tab on a rebuilt view.
    private boolean mIsDisplayingArrivals = false;
    private boolean mIsDisplayingMultiModals = false;
    // Becomes true once the "see all" footer is tapped and is never reset here. After that, lists
    // are no longer cut to ten rows and onCreateView does not add the footer again.
    private boolean mHasAskedForFullList = false;
    // Passed to both list views through setAutoHandleInitialDisplay when the view is created.
    protected boolean mAutoHandlePTR = false;
    // True when the fragment is shown as a popup. It selects the popup layouts, makes requests and
    // the title use mUic and mName instead of mEntryPoint, and turns off train-detail taps on
    // train rows.
    protected boolean mIsPopup = false;
    // Set in onCreateView when a widget train position argument is present, and cleared at the end
    // of onCreateView once that train's detail has been requested.
    private boolean mIsFromWidget = false;
    // Created with the fragment, so mRefreshRunnable runs on the thread that created it. onResume
    // posts the runnable and onPause removes it.
    private Handler mRefreshHandler = new Handler();
    private Runnable mRefreshRunnable;
    private boolean mIsMultiModal = false;
    // Filter items for networks, modes and lines, each sorted and unique by name. They are rebuilt
    // from the multimodal departures by extractMultiModalFiltersLists and stay null until that
    // first runs.
    private List<MultiModalFilterItem> mNetworksFilter;
    private List<MultiModalFilterItem> mModesFilter;
    private List<MultiModalFilterItem> mLinesFilter;


    // True when at least one filter item is checked after a merge. displayMultimodaleDepartures
    // then shows filtered departures instead of rebuilding the filter lists.
    private boolean mHasAskForFilterMultiModalList;

    private static final long REFRESH_DELAY = Constants.AUTO_REFRESH_INTERVAL;

    // Weak reference to the attached activity as listener, set in onAttach. It is used for taps on
    // multimodal rows and for filter choices made in the dialog.
    private WeakReference<AbstractFragment.OnSelectedMultiModalTrainListener> mOnSelectedMultiModalTrainListener;

    // Flag handed to the listener along with a filter choice. It is set to true by an unfiltered
    // multimodal rebuild; otherwise it holds what updateMultiModalFiltersLists last received.
    private boolean mInitializeCheckedFilters;
    // When true, the root view stays invisible from onCreateView until the next onCallResult call.
    private boolean needHideSelf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = null;
        // Arguments are read only while mStation is null, so a view rebuilt for a fragment that
        // already holds a station keeps its current fields. An explicit UIC argument wins; the
        // entry point's UIC is used only when that argument is absent.
        if (mStation == null) {
            mEntryPoint = (EntryPoint) getArguments().getParcelable("com.renvibex.androidapp.key_entry_point");
            mUic = getArguments().getString("com.renvibex.androidapp.key_uic");
            if (mUic == null && mEntryPoint != null) {
                mUic = mEntryPoint.getUic();
            }
            mName = getArguments().getString("com.renvibex.androidapp.key_name");
            mStation = getArguments().getParcelable("com.renvibex.androidapp.key_station");
            setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));
        }
        // Any widget train position other than -1 marks a launch from a widget. The arrivals flag
        // then also comes from the arguments, and it decides which tab is opened further down.
        if (getArguments().getInt("com.renvibex.androidapp.widgets_train_position", INVALID_TRAIN_POSITION) != INVALID_TRAIN_POSITION) {
            mIsFromWidget = true;
            mIsDisplayingArrivals = getArguments().getBoolean("com.renvibex.androidapp.widgets_displaying_arrivals", false);
        }
        // Auto refresh: it calls onRefresh(true), so the request for the current tab goes out
        // without onRefresh's own dialog. It then shows a progress dialog tied to the departures
        // request field, whatever the tab, and posts itself again, so it repeats every
        // REFRESH_DELAY until onPause removes it. It reads mEntryPoint's name.
        mRefreshRunnable = new Runnable() {
            public void run() {
                onRefresh(true);
                displayProgressDialog(mStationDeparturesRequest, mEntryPoint.getName());

                mRefreshHandler.postDelayed(mRefreshRunnable, REFRESH_DELAY);
            }
        };

        // A popup titles itself with mName from the arguments, and on tablets it gets its own
        // layout. The non-popup path reads mEntryPoint, so it needs an entry point argument.
        if (mIsPopup) {
            if (UIUtils.isTablet(getActivity())) {
                v = inflater.inflate(R.layout.fragment_station_popup, container, false);
            } else {
                v = inflater.inflate(R.layout.fragment_station_panel, container, false);
            }
            mStationTitleTextView = (TextView) v.findViewById(R.id.stationTitle);
            mStationTitleTextView.setText(mName);
        } else {
            v = inflater.inflate(R.layout.fragment_station_panel, container, false);
            mStationTitleTextView = (TextView) v.findViewById(R.id.stationTitle);
            mStationTitleTextView.setText(mEntryPoint.getName());
        }

        mNoMoreTrainsTextView = (TextView) v.findViewById(R.id.noMoreTrainsTodayTextView);
        mTheoreticalTimesTextView = (TextView) v.findViewById(R.id.theoreticalTimesTextView);

        // On tablets, when the activity reports a PROCH_DEP satisfaction status, the activity's
        // satisfaction button is shown and that type is made the current one.
        if (UIUtils.isTablet(getActivity()) && ((RootActivity) getActivity()).getSatusSatisfaction(SatisfactionStatut.SatisfactionType.PROCH_DEP)) {
            ((RootActivity) getActivity()).showButtonSatisfactionInStation(true);
            getRootActivity().setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.PROCH_DEP);
        }
        // Phones and popups show their own status bar and hide the share button.
        if (!UIUtils.isTablet(getActivity()) || mIsPopup) {
            v.findViewById(R.id.statusBarLayout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.shareButtonLayout).setVisibility(View.GONE); // hide share button
        }
        // A tablet panel that is not a popup takes its practical and favorite buttons and layouts
        // from the activity's views rather than its own, and registers itself as their click
        // listener.
        if (UIUtils.isTablet(getActivity()) && !mIsPopup) {
            mPracticalLayout = (FrameLayout) getActivity().findViewById(R.id.practicalButtonLayout);
            mGoToLayout = (FrameLayout) getActivity().findViewById(R.id.goToButtonLayout);
            mPracticalButton = (TextView) getActivity().findViewById(R.id.practicalButton);
            mPracticalButton.setOnClickListener(this);
            mFavoriteButton = (TextView) getActivity().findViewById(R.id.favoriteButton);
            mFavoriteButton.setOnClickListener(this);
        } else {
            mPracticalLayout = (FrameLayout) v.findViewById(R.id.practicalButtonLayout);
            mGoToLayout = (FrameLayout) v.findViewById(R.id.goToButtonLayout);
            mPracticalButton = (TextView) v.findViewById(R.id.practicalButton);
            mPracticalButton.setOnClickListener(this);
            mFavoriteButton = (TextView) v.findViewById(R.id.favoriteButton);
            mFavoriteButton.setOnClickListener(this);
        }

        // Practical info shows only when services are already known. When mStation is still null,
        // the departures response sets this layout's visibility instead.
        if (mStation != null) {
            if ((mStation.getServices() != null))
            {
                mPracticalLayout.setVisibility(View.VISIBLE);
            } else {
                mPracticalLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Also registered in onResume; onPause removes the listener again.
        Caller.getInstance().addOnCallerResultListener(this);

        // last minute
        mLastMinuteViewGroup = (ViewGroup) v.findViewById(R.id.lastMinuteLayout);
        mLastMinuteViewGroup.setOnClickListener(this);
        // The last-minute banner starts visible only outside the multimodal view and only when the
        // station has at least one message.
        if (!mIsDisplayingMultiModals && (mStation != null) && (mStation.getMessagesList() != null) && (mStation.getMessagesList().size() > 0)) {
            mLastMinuteViewGroup.setVisibility(View.VISIBLE);
        }
        mPTATextView = (TextView) v.findViewById(R.id.ptaTextView);
        if ((!mIsDisplayingMultiModals) && (mStation != null) && (mStation.isAdapted())) {
            mPTATextView.setVisibility(View.VISIBLE);
        }
        // titles
        mDepartureButtonTextView = (TextView) v.findViewById(R.id.departuresTitle);
        mDepartureButtonTextView.setOnClickListener(this);
        // The departures tab starts styled as the selected one.
        mDepartureButtonTextView.setBackgroundResource(getUniverse().getTabLeftSelected());
        mArrivalButtonTextView = (TextView) v.findViewById(R.id.arrivalsTitle);
        mArrivalButtonTextView.setOnClickListener(this);


        //detail
        mTrainsListView = (PullToRefreshPinnedHeaderListView) v.findViewById(R.id.trainsListView);
        // Both lists report row taps to onItemClick; they are told apart there by the tab flags.
        mTrainsListView.setAutoHandleInitialDisplay(mAutoHandlePTR);
        mTrainsListView.setOnItemClickListener(this);

        mMultimodalTrainsListView = (PullToRefreshPinnedHeaderListView) v.findViewById(R.id.multiModaltrainsListView);
        mMultimodalTrainsListView.setAutoHandleInitialDisplay(mAutoHandlePTR);
        mMultimodalTrainsListView.setOnItemClickListener(this);

        mMultimodalButtonTextView = (TextView) v.findViewById(R.id.multimodalTitle);
        mMultimodalButtonTextView.setOnClickListener(this);

        // Popup mode uses a different row layout for trains. Both variants share mTrainsList.
        if (!mIsPopup) {
            mAdapter = new SelectiveSectionPinnedHeaderListAdapter<Train>(getActivity(), R.layout.item_train_summary, TrainViewHolder.class, mTrainsList,
                    false);
        } else {
            mAdapter = new SelectiveSectionPinnedHeaderListAdapter<Train>(getActivity(), R.layout.item_train_summary_popup, TrainViewHolder.class,
                    mTrainsList, false);
        }

        mMultiModalAdapter = new SelectiveSectionPinnedHeaderForMultiModalTrainListAdapter(getActivity(), R.layout.item_train_multimodal_summary,
                MultiModalTrainViewHolder.class, mMultiModalTrainsList, true, getUniverse());

        mAdapter.setPinnedHeaderBackgroundColor(getUniverse().getMainColorBackgound());
        mMultiModalAdapter.setPinnedHeaderBackgroundColor(getUniverse().getMainColorBackgound());

        // The "see all" footer is added only while the full list has not been requested.
        // onItemClick recognises a tap on it because its position equals mTrainsList.size().
        mFooterView = inflater.inflate(R.layout.include_footer_see_all, null);
        mFooterView.findViewById(R.id.footerBackground).setBackgroundResource(getUniverse().getMainColor());

        if (!mHasAskedForFullList) {
            mTrainsListView.addFooterView(mFooterView);
        }


        mTrainsListView.setAdapter(mAdapter);
        mTrainsListView.setOnScrollListener(mAdapter);
        // Each list pins its own header view: dates for trains, networks for multimodal
        // departures.
        mTrainsListView.setPinnedHeaderView(inflater.inflate(R.layout.include_train_date_header, mTrainsListView, false));

        mMultimodalTrainsListView.setAdapter(mMultiModalAdapter);
        mMultimodalTrainsListView.setOnScrollListener(mMultiModalAdapter);
        mMultimodalTrainsListView.setPinnedHeaderView(inflater.inflate(R.layout.include_train_network_header, mMultimodalTrainsListView, false));

        // Pull to refresh on either list calls onRefresh, which picks the request from the tab
        // flags.
        mTrainsListView.setOnRefreshListener(this);
        mMultimodalTrainsListView.setOnRefreshListener(this);

        // In a popup or widget launch the station came with the arguments, so the first ten
        // departures show at once without a request, and the footer is dropped when there are ten
        // or fewer. For example, 25 departures show rows 0 to 9 and keep the footer. This path
        // needs a station argument. Otherwise departures are fetched only when mTrainsList is
        // empty.
        if (mIsPopup || mIsFromWidget) {
            mTrainsList.clear();
            if ((mStation.getDepartures() != null) && (mStation.getDepartures().size() > 10)) {
                mTrainsList.addAll(mStation.getDepartures().subList(0, 10));
            } else {
                mTrainsList.addAll(mStation.getDepartures());
            }
            checkNextTrainsButton();
        } else {
            if (mTrainsList.size() == 0) {
                mName = mEntryPoint.getName();
                mUic = mEntryPoint.getUic();
                mStationDeparturesRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataDepartures));
                displayProgressDialog(mStationDeparturesRequest, mEntryPoint.getName());
            }
        }

        // The heart icon shows whether the pair (mUic, mName) is already stored as a favorite
        // station.
        if (FavoritesManager.getInstance().isFavoriteInDb(new FavoriteStation(mUic, mName))) {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_rouge, 0);
        } else {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
        }

        // Only a tablet popup uses the popup-top background for the header; every other case uses
        // the main color.
        if (mIsPopup && UIUtils.isTablet(getActivity())) {
            v.findViewById(R.id.headerLayout).setBackgroundResource(getUniverse().getPopupTop());
        } else {
            v.findViewById(R.id.headerLayout).setBackgroundResource(getUniverse().getMainColor());
        }

        mDepartureButtonTextView.setTextColor(getResources().getColor(getUniverse().getMainColor()));
        mArrivalButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));


        // The filter footer is added to the multimodal list. Its padding is set later by
        // displayMultiModalFooter.
        mFilterFooterContainer = (ViewGroup) inflater.inflate(R.layout.include_footer_multi_modal_filter, null, false);
        mFilterButton = (Button) mFilterFooterContainer.findViewById(R.id.filterButton);
        mFilterButton.setOnClickListener(this);
        mFilterFooterSimsLayout = (LinearLayout) mFilterFooterContainer.findViewById(R.id.simsLinks);

        mMultimodalTrainsListView.addFooterView(mFilterFooterContainer);

        // Init Multi modal
        showTabMultimodal();

        // On tablets the go-to button is taken from the activity. Its layout is made visible here,
        // and the entry-point lookup may hide it later.
        if (UIUtils.isTablet(getActivity())) {
            mGoToButton = (TextView) getActivity().findViewById(R.id.goToButton);
        } else {
            mGoToButton = (TextView) v.findViewById(R.id.goToButton);
        }
        mGoToLayout.setVisibility(View.VISIBLE);
        mGoToButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onGoToClicked();
            }
        });

        // Opens the tab that matches the restored flags by running the same click path a user tap
        // would. Departures is the default.
        if ((!mIsDisplayingArrivals && !mIsDisplayingMultiModals))
        {
            onClick(mDepartureButtonTextView);
        } else {
            if (!mIsDisplayingMultiModals) {
                onClick(mArrivalButtonTextView);
            } else {
                onClick(mMultimodalButtonTextView);
            }
        }

        // When hideFragmentInLoadingCall was called first, the view stays invisible and is kept so
        // that onCallResult can reveal it.
        if (needHideSelf) {
            v.setVisibility(View.INVISIBLE);
            mRootView = v;
        }

        // display Train details from Widget
        if (mIsFromWidget) {
            // Opens the widget's chosen train as if its row had been tapped. The null row view
            // passes the map-icon check in onItemClick. The argument is then removed so a rebuilt
            // view does not open the train again.
            onItemClick(mTrainsListView, null, getArguments().getInt("com.renvibex.androidapp.widgets_train_position", 0), 0);
            getArguments().remove("com.renvibex.androidapp.widgets_train_position");
            mIsFromWidget = false;
        }
        return v;
    }

    /**
     * On go to clicked.
     */
    private void onGoToClicked() {
        // Passes the station, name and universe to GoToStationMapFragment. Phones show it in the
        // left panel with the back-stack flag set; tablets show it as a popup.
        PopupFragment f = new GoToStationMapFragment();

        Bundle b = new Bundle();
        b.putParcelable("com.renvibex.androidapp.key_station", mStation);
        b.putString("com.renvibex.androidapp.key_name", mName);
        b.putSerializable("com.renvibex.androidapp.key_universe", mUniverse);
        f.setArguments(b);

        if (!UIUtils.isTablet(getActivity())) {
            ((RootActivity) getActivity()).displayFragmentInLeftPanel(f, "com.renvibex.androidapp.GoToStationsMapFragment", true);
        } else {
            displayPopup(f, "com.renvibex.androidapp.GoToStationsMapFragment", false);
        }
    }

    private void showTabMultimodal() {
        // Enable Multimodal tab when the station has multimodal departures
        if ((mStation != null) && (mStation.getHasMMDepartures())) {
            mMultimodalButtonTextView.setVisibility(View.VISIBLE);
            mDepartureButtonTextView.setSingleLine(false);
            mArrivalButtonTextView.setSingleLine(false);
            mDepartureButtonTextView.setText(R.string.station_next_departures_two_lines);
            mArrivalButtonTextView.setText(R.string.station_next_arrivals_two_lines);
            mIsMultiModal = true;
            updateFilterButtonText();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto refresh and result delivery while paused; onResume restores both.
        if (mRefreshRunnable != null) {
            mRefreshHandler.removeCallbacks(mRefreshRunnable);
        }
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RootActivity) (getActivity())).displayStatusBar();
        // A panel that is not a popup turns off the activity's share state on each resume.
        if (!mIsPopup) {
            ((RootActivity) (getActivity())).setShareable(false);
        }
        Caller.getInstance().addOnCallerResultListener(this);
        // Restarts auto refresh. The first run comes after REFRESH_DELAY, not at once. The
        // runnable exists by now because onCreateView, which creates it, runs before onResume.
        mRefreshHandler.postDelayed(mRefreshRunnable, REFRESH_DELAY);
    }

    // Drops the "see all" footer when there are ten or fewer departures, since every row is then
    // already shown, and returns true in that case. Null departures leave the footer in place. The
    // test reads the departures list only.
    private boolean checkNextTrainsButton() {
        if ((mStation.getDepartures() != null) && (mStation.getDepartures().size() <= 10)) {
            mTrainsListView.removeFooterView(mFooterView);
            return true;
        }
        return false;
    }

    // Missing or empty departures count as none today: the adapter is told to show its first
    // section header and false is returned. Callers turn false into the "no more departures today"
    // notice.
    private boolean hasDeparturesToday() {
        if ((mStation == null) || (mStation.getDepartures() == null) || (mStation.getDepartures().size() == 0)) {
            mAdapter.setShouldDisplayFirstSection(true);
            return false;
        }

        return hasTrainsToday(mStation.getDepartures());
    }

    // Same rule as hasDeparturesToday, applied to arrivals.
    private boolean hasArrivalsToday() {
        if ((mStation == null) || (mStation.getArrivals() == null) || (mStation.getArrivals().size() == 0)) {
            mAdapter.setShouldDisplayFirstSection(true);
            return false;
        }
        return hasTrainsToday(mStation.getArrivals());
    }

    // Compares only the day of month of the first train (Date.getDate) with today's day of month.
    // For example, if today is the 14th and the first train is dated the 15th, the result is false
    // and the first section header is shown. The list must not be empty and the first train's date
    // must not be null.
    private boolean hasTrainsToday(List<Train> trainsList) {
        Train firstTrain = trainsList.get(0);
        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        if (currentDay != (firstTrain.getDate().getDate())) {
            mAdapter.setShouldDisplayFirstSection(true);
            return false;
        }

        mAdapter.setShouldDisplayFirstSection(false);
        return true;
    }

    public void onClick(View v) {
        // Departures tab: cached departures are styled and shown at once. Otherwise a request is
        // sent, and the departures branch of onCallResult styles and fills the tab when the
        // response arrives. The go-to button is visible on both train tabs.
        if (v.getId() == mDepartureButtonTextView.getId()) {
            // Callback Departures WS
            if ((mStation != null) && (mStation.getDepartures() != null) && (!mStation.getDepartures().isEmpty())) {
                ((TextView) v).setTextColor(getResources().getColor(getUniverse().getMainColor()));
                v.setBackgroundResource(getUniverse().getTabLeftSelected());
                displayDepartures();
            } else {
                mStationDeparturesRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataDepartures));
                displayProgressDialog(mStationDeparturesRequest, getString(R.string.general_loading));
            }
            mGoToButton.setVisibility(View.VISIBLE);
        } else if (v.getId() == mArrivalButtonTextView.getId()) {
            // Callback Arrivals WS
            if ((mStation != null) && (mStation.getArrivals() != null) && (!mStation.getArrivals().isEmpty())) {
                ((TextView) v).setTextColor(getResources().getColor(getUniverse().getMainColor()));
                v.setBackgroundResource(getUniverse().getTabRightSelected());
                displayArrivals();
            } else {
                // No cached arrivals: the arrivals branch of onCallResult styles the tab and fills
                // the list.
                mStationArrivalsRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataArrivals));
                displayProgressDialog(mStationArrivalsRequest, getString(R.string.general_loading));
            }
            mGoToButton.setVisibility(View.VISIBLE);
        } else
        /* Last minute */
        if (v.getId() == mLastMinuteViewGroup.getId()) {
            // The banner records a page view and opens LastMinuteFragment with the station's
            // messages, so mStation must be set.
            AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_disruption), mFavoriteRegion, mName));
            PopupFragment p = new LastMinuteFragment();

            Bundle args = new Bundle();
            args.putParcelableArrayList("com.renvibex.androidapp.tag_message_list", (ArrayList) mStation.getMessagesList());
            args.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
            p.setArguments(args);

            // On tablets the popup is anchored to the banner: in popup mode at its center, and in
            // a panel at its left edge minus padding and at its vertical middle. onViewCreated
            // then places the content from these coordinates.
            if (UIUtils.isTablet(getActivity())) {
                if (mIsPopup) {
                    p.setTargetX(UIUtils.findRawX(v) + v.getWidth() / 2);
                    p.setTargetY(UIUtils.findRawY(v) + v.getHeight() / 2);
                } else {
                    p.setTargetX(UIUtils.findRawX(v) - v.getPaddingLeft());
                    p.setTargetY(UIUtils.findRawY(v) + v.getHeight() / 2);
                }
                p.setOnViewCreatedListener(this);
            }

            displayPopup(p, false);
        } else
        /* Practical info */
        if ((v.getId() == mPracticalButton.getId()) && (mStation != null)) {
            // Services are shown when they are known, or when there is no entry point to request
            // them from, in which case null services are passed. Otherwise a services request is
            // sent, and the services popup opens from onCallResult.
            if ((mStation != null) && ((mStation.getServices() != null) || mEntryPoint == null)) {
                ((RootActivity) getActivity()).displayServicesPopup(mStation.getServices(), v, getUniverse());
            } else {
                mStationServiceRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataServices));
            }

        } else
        /* Favorites */
        if (v.getId() == mFavoriteButton.getId()) {
            // The favorite manager returns true when this click added the favorite and false when
            // it removed it; the tracked event name follows that result.
            Favorite fav = new FavoriteStation(mUic, mName);
            boolean hasBeenAdded = FavoritesManager.getInstance().handleFavoriteButtonClick((RootActivity) this.getActivity(), (TextView) v, fav);
            if (hasBeenAdded) {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_add_to_favorites), mName, 0);
            } else {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_remove_favorite), mName, 0);
            }
        } else if (v.getId() == mMultimodalButtonTextView.getId()) {
            // Multimodal tab: cached departures set the flags and show at once. Otherwise a
            // request goes out, and the multimodal branch of onCallResult sets the flags. The
            // go-to button is hidden on this tab.
            if ((mStation != null) && (mStation.getMultiModalDepartures() != null) && (!mStation.getMultiModalDepartures().isEmpty())) {
                mIsDisplayingArrivals = false;
                mIsDisplayingMultiModals = true;
                displayMultimodaleDepartures();
                ((TextView) v).setTextColor(getResources().getColor(getUniverse().getMainColor()));
                v.setBackgroundResource(getUniverse().getTabCenterSelected());
            } else {
                mStationMultiModalsRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataMmdepartures));
                displayProgressDialog(mStationMultiModalsRequest, getString(R.string.general_loading));
            }
            mGoToButton.setVisibility(View.INVISIBLE);
            AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_multi_modal_departures), mFavoriteRegion, mName));
        } else if (v.getId() == mFilterButton.getId()) {
            displayFiltersDialog();
        }
    }

    private void displayMultiModalFooter() {
        // Pads the filter footer 10dp above and 30dp below, converted to pixels for the current
        // screen density.
        mFilterFooterContainer.setPadding(0, UIUtils.dipToPx(getResources(), 10), 0, UIUtils.dipToPx(getResources(), 30));
    }

    private void displayFiltersDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.multi_modal_filter_by);

        // Nothing is preselected (-1) and taps on items have no listener, so the choice is read
        // only when OK is pressed.
        builder.setSingleChoiceItems(getFilters(), -1, null);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Labels are rebuilt with getFilters to turn the checked position into a label, so
                // the filter lists must not change while the dialog is open. The "no filter" label
                // unchecks everything and passes the fragment's own lists back in, which merges
                // them onto themselves, so all stay unchecked and filtering switches off. Any
                // other label goes to the activity listener with the current lists and departures.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (selectedPosition != -1) {
                    String[] itemsFilter = getFilters();
                    String item = itemsFilter[selectedPosition];
                    if (item.equals(getString(R.string.multi_modal_no_filter))) {
                        uncheckAllFilters();
                        updateMultiModalFiltersLists(mNetworksFilter, mModesFilter, mLinesFilter, true);
                    } else {
                        mOnSelectedMultiModalTrainListener.get().onChangeMultiModalTrainFilter(item, mNetworksFilter, mModesFilter, mLinesFilter,
                                mStation.getMultiModalDepartures(), mInitializeCheckedFilters, getUniverse(), mName);
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private String[] getFilters() {
        // Starts from the resource array and drops entries 3, 2 and 1 when lines, modes or
        // networks have at most one item, since a category with a single value cannot narrow the
        // list. Example: 1 network, 3 modes and 1 line leave entries 0 and 2. The filter lists
        // must already be built.
        String[] itemsFilter = getResources().getStringArray(R.array.multi_modal_items);
        List<String> itemsList = new ArrayList<String>(Arrays.asList(itemsFilter));
        if (mLinesFilter.size() <= 1) {
            itemsList.remove(itemsFilter[3]);
        }
        if (mModesFilter.size() <= 1) {
            itemsList.remove(itemsFilter[2]);
        }
        if (mNetworksFilter.size() <= 1) {
            itemsList.remove(itemsFilter[1]);
        }
        return (String[]) itemsList.toArray(new String[0]);
    }

    // Switches to the multimodal view: unselects the two train tabs, swaps which list is visible,
    // hides the banner and the PTA text, and shows the theoretical-times note. Styling of the
    // multimodal tab itself is left to the callers.
    private void displayMultimodaleDepartures() {
        mArrivalButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
        mDepartureButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
        mDepartureButtonTextView.setBackgroundResource(getUniverse().getTabLeftUnselected());
        mArrivalButtonTextView.setBackgroundResource(getUniverse().getTabRightUnselected());
        mMultimodalTrainsListView.setVisibility(View.VISIBLE);
        mTrainsListView.setVisibility(View.GONE);
        mLastMinuteViewGroup.setVisibility(View.GONE);
        mTheoreticalTimesTextView.setVisibility(View.VISIBLE);
        mPTATextView.setVisibility(View.GONE);
        displayMultiModalFooter();
        if (mStation != null) {

            mMultiModalTrainsList.clear();

            // With a filter active, matching departures are appended by
            // filterMultiModalDepartures. Otherwise every departure is copied, other-day flags are
            // set, and the filter lists are rebuilt, carrying over any names that were checked.
            if (mHasAskForFilterMultiModalList) {
                mMultiModalTrainsList.addAll(filterMultiModalDepartures());
            } else {
                mInitializeCheckedFilters = true;
                List<MultiModalTrain> multiModalTrains = mStation.getMultiModalDepartures();
                updateIsOtherDayDateDeparture(multiModalTrains);

                for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                    mMultiModalTrainsList.add(train);
                }

                extractMultiModalFiltersLists();
            }
            mMultiModalAdapter.notifyDataSetChanged();
            updateFilterButtonText();
            mNoMoreTrainsTextView.setVisibility(View.GONE);

            // The sims footer is cleared first because this method runs on every redraw and would
            // otherwise stack duplicate entries.
            mFilterFooterSimsLayout.removeAllViews();
            if ((mStation != null) && (mStation.getMultiModalSims() != null)) {
                for (final MultiModalSim sim : mStation.getMultiModalSims()) {
                    // Each sim becomes a remote image. The click that opens the sim URL in a
                    // browser is attached only once the image has loaded, and a failed load swaps
                    // the image for a centered HTML text link with the sim's name and URL. If this
                    // block throws MalformedURLException, the same kind of text link is added
                    // instead.
                    try {
                        sim.getImageURL();
                        final RemoteImageView simView = new RemoteImageView(getActivity());
                        simView.setListener(new RemoteImageViewListener() {
                            @Override
                            public void onImageLoaded() {
                                simView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sim.getUrl()));
                                        startActivity(browserIntent);
                                    }
                                });
                            }

                            @Override
                            public void onImageLoadingFailed() {
                                mFilterFooterSimsLayout.removeView(simView);
                                TextView simView = new TextView(getActivity());
                                simView.setMovementMethod(LinkMovementMethod.getInstance());
                                simView.setGravity(Gravity.CENTER);
                                simView.setText(Html.fromHtml(getString(R.string.multi_modal_sim_textview_link_no_image, sim.getName(), sim.getUrl())));
                                mFilterFooterSimsLayout.addView(simView);
                            }
                        });
                        simView.setDefaultImageResource(R.color.lightGrey);
                        String url = null;

                        try {
                            // Only the last path segment is URL-encoded. The rest of the address
                            // is kept as it is. For example, ".../img/a b.png" becomes
                            // ".../img/a%20b.png". With no slash, the index is -1 and the whole
                            // string is encoded. If encoding throws, url stays null.
                            int indexLastSlash = sim.getImageUrl().lastIndexOf("/");
                            url = sim.getImageUrl().substring(0, indexLastSlash + 1) + URLEncoder.encode(sim.getImageUrl().substring(indexLastSlash + 1), "utf-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        simView.startLoading(url, false);
                        simView.setAdjustViewBounds(true);
                        // The image is bounded to at most 600 by 200 pixels and scaled to fit
                        // inside without cropping; setAdjustViewBounds makes the maximum sizes
                        // take effect.
                        simView.setMaxWidth(600);
                        simView.setMaxHeight(200);
                        simView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mFilterFooterSimsLayout.addView(simView, lp);
                    } catch (MalformedURLException e) {
                        TextView simView = new TextView(getActivity());
                        simView.setMovementMethod(LinkMovementMethod.getInstance());
                        simView.setGravity(Gravity.CENTER);
                        simView.setText(Html.fromHtml(getString(R.string.multi_modal_sim_textview_link_no_image, sim.getName(), sim.getUrl())));
                        mFilterFooterSimsLayout.addView(simView);
                    }
                }
            }
        }
    }

    // Sets otherDay on each train whose first departure time falls on a different calendar day
    // from now. Every train needs a non-empty departures list whose first element is a Date.
    // Example: at 23:00 on 31 December, a train leaving at 00:10 on 1 January is marked.
    private void updateIsOtherDayDateDeparture(List<MultiModalTrain> multiModalTrains) {
        final Date currentDate = new Date();
        if (multiModalTrains != null) {
            for (MultiModalTrain multiModalTrain : multiModalTrains) {

                final Date departureDateTime = (Date) multiModalTrain.getDepartures().get(0); // depart
                if (isOtherDay(departureDateTime, currentDate)) {
                    multiModalTrain.setOtherDay(true);
                } else {
                    multiModalTrain.setOtherDay(false);
                }
            }
        }
    }

    // Two dates are on the same day only when both the year and the day of year match in the
    // default calendar and time zone; the same day of year in different years counts as another
    // day.
    private boolean isOtherDay(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(d1);
        cal2.setTime(d2);
        return cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) || cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR);
    }

    // Linear search by exact name; it returns the first match, or null when none matches.
    private MultiModalFilterItem getMultiModalFilterItem(List<MultiModalFilterItem> filtersList, String search) {
        for (MultiModalFilterItem item : filtersList) {
            if (item.getName().equals(search)) {
                return item;
            }
        }
        return null;
    }

    private void mergeNetworkFilters(List<MultiModalFilterItem> networksFilter) {
        for (MultiModalFilterItem item : mNetworksFilter) {
            MultiModalFilterItem filter = getMultiModalFilterItem(networksFilter, item.getName());
            if (filter != null) {
                item.setChecked(filter.isChecked());
                if (filter.isJustChecked()) {
                    for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                        if (train.getNetwork().equals(filter.getName())) {
                            MultiModalFilterItem itemFilter = getMultiModalFilterItem(mModesFilter, train.getMode());
                            if (itemFilter != null) {
                                itemFilter.setChecked(true);
                            }
                            itemFilter = getMultiModalFilterItem(mLinesFilter, train.getLine());
                            if (itemFilter != null) {
                                itemFilter.setChecked(true);
                            }
                        }
                    }
                }
            } else {
                item.setChecked(false);
            }
        }
    }

    // A mode keeps its incoming check state only while it belongs to a checked network; otherwise
    // it is unchecked. A just-checked mode also checks the lines of its trains. This must run
    // after mergeNetworkFilters so the network checks it tests are already current.
    private void mergeModeFilters(List<MultiModalFilterItem> modesFilter) {
        for (MultiModalFilterItem item : mModesFilter) {
            MultiModalFilterItem filter = getMultiModalFilterItem(modesFilter, item.getName());
            if (filter != null) {
                if (isFilterModeMatchNetworkFilterChecked(filter)) {
                    item.setChecked(filter.isChecked());
                } else {
                    item.setChecked(false);
                }
                if (filter.isJustChecked()) {
                    for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                        if (train.getMode().equals(filter.getName())) {
                            MultiModalFilterItem itemFilter = getMultiModalFilterItem(mLinesFilter, train.getLine());
                            if (itemFilter != null) {
                                itemFilter.setChecked(true);
                            }
                        }
                    }
                }
            } else {
                item.setChecked(false);
            }
        }
    }

    // A line keeps its incoming check state only while it belongs to a checked mode, tested
    // against the modes just merged; lines missing from the incoming list are unchecked.
    private void mergeLineFilters(List<MultiModalFilterItem> linesFilter) {
        for (MultiModalFilterItem item : mLinesFilter) {
            MultiModalFilterItem filter = getMultiModalFilterItem(linesFilter, item.getName());
            if (filter != null) {
                if (isFilterLineMatchModeFilterChecked(filter)) {
                    item.setChecked(filter.isChecked());
                } else {
                    item.setChecked(false);
                }
            } else {
                item.setChecked(false);
            }
        }
    }

    // With one network or none, every mode passes. With more, a mode passes only if some checked
    // network has a train of that mode, so when no network is checked every mode fails. Example:
    // networks N1 and N2 with only N1 checked, and N1 runs buses only, so tram fails.
    private boolean isFilterModeMatchNetworkFilterChecked(MultiModalFilterItem filterMode) {
        if (mNetworksFilter.size() > 1) {
            for (MultiModalFilterItem network : mNetworksFilter) {
                if (network.isChecked()) {
                    for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                        if (train.getNetwork().equals(network.getName())) {
                            if (train.getMode().equals(filterMode.getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    // Same test as for modes, applied to lines against checked modes. It runs when either the
    // network list or the mode list has more than one item; otherwise every line passes.
    private boolean isFilterLineMatchModeFilterChecked(MultiModalFilterItem filterLine) {
        if ((mNetworksFilter.size() > 1) || (mModesFilter.size() > 1)) {
            for (MultiModalFilterItem mode : mModesFilter) {
                if (mode.isChecked()) {
                    for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                        if (train.getMode().equals(mode.getName())) {
                            if (train.getLine().equals(filterLine.getName())) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    // Takes filter state from the dialog or from outside. If any list is null, the merge is
    // skipped and current checks stay, but the display is still refreshed. Merging must go
    // networks, then modes, then lines, because each step tests the one before it. Filtering is on
    // when anything is left checked. The scroll to the top is posted so it runs after the list has
    // taken the new data.
    public void updateMultiModalFiltersLists(List<MultiModalFilterItem> networksFilter, List<MultiModalFilterItem> modesFilter,
                                             List<MultiModalFilterItem> linesFilter, boolean initializeCheckedFilters) {
        if ((networksFilter != null) && (modesFilter != null) && (linesFilter != null)) {
            mergeNetworkFilters(networksFilter);
            mergeModeFilters(modesFilter);
            mergeLineFilters(linesFilter);

            mHasAskForFilterMultiModalList = hasNetworksFilterChecked() || hasModesFilterChecked() || hasLinesFilterChecked();
            mInitializeCheckedFilters = initializeCheckedFilters;
        }
        displayMultimodaleDepartures();
        mMultimodalTrainsListView.post(new Runnable() {
            public void run() {
                mMultimodalTrainsListView.setSelection(0);
            }
        });
    }

    private void updateFilterButtonText() {
        ArrayList<String> list = new ArrayList<String>();

        if (hasNetworksFilterChecked()) {
            for (MultiModalFilterItem item : mNetworksFilter) {
                if (item.isChecked()) {
                    list.add(item.getName());
                }
            }
        }

        if (hasModesFilterChecked()) {
            for (MultiModalFilterItem item : mModesFilter) {
                if (item.isChecked()) {
                    list.add(item.getName());
                }
            }
        }

        if (hasLinesFilterChecked()) {
            for (MultiModalFilterItem item : mLinesFilter) {
                if (item.isChecked()) {
                    list.add(item.getName());
                }
            }
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            if (list.get(i) != null) {
                sb.append(list.get(i));
            }
        }
        if ("".equals(sb.toString())) {
            mFilterButton.setText(getString(R.string.multi_modal_no_filter));
        } else {
            mFilterButton.setText(sb.toString());
        }
    }

    private void extractMultiModalFiltersLists() {
        if (mStation.getMultiModalDepartures() != null) {
            TreeSet<String> networksFilter = new TreeSet<String>();
            TreeSet<String> modesFilter = new TreeSet<String>();
            TreeSet<String> linesFilter = new TreeSet<String>();

            for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                networksFilter.add(train.getNetwork());
                modesFilter.add(train.getMode());
                linesFilter.add(train.getLine());
            }

            // Checked names are read before the fields are replaced, so choices survive a refresh;
            // read afterwards, they would find only new unchecked items.
            List<String> stringNetworksFilter = getNetworksFilterChecked();
            List<String> stringModesFilter = getModesFilterChecked();
            List<String> stringLinesFilter = getLinesFilterChecked();

            mNetworksFilter = new ArrayList<MultiModalFilterItem>();
            mModesFilter = new ArrayList<MultiModalFilterItem>();
            mLinesFilter = new ArrayList<MultiModalFilterItem>();

            for (String network : networksFilter) {
                mNetworksFilter.add(new MultiModalFilterItem(network, stringNetworksFilter.contains(network)));
            }
            for (String mode : modesFilter) {
                mModesFilter.add(new MultiModalFilterItem(mode, stringModesFilter.contains(mode)));

            }
            for (String line : linesFilter) {
                mLinesFilter.add(new MultiModalFilterItem(line, stringLinesFilter.contains(line)));
            }
        }
    }

    // The has, get-checked and check helpers for the three categories follow one pattern: a null
    // list counts as nothing checked, yields an empty name list, or is left alone.
    private boolean hasNetworksFilterChecked() {
        if (mNetworksFilter != null) {
            for (MultiModalFilterItem filter : mNetworksFilter) {
                if (filter.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> getNetworksFilterChecked() {
        List<String> res = new ArrayList<String>();
        if (mNetworksFilter != null) {
            for (MultiModalFilterItem filter : mNetworksFilter) {
                if (filter.isChecked()) {
                    res.add(filter.getName());
                }
            }
        }
        return res;
    }

    private void checkNetworksFilter(boolean toCheck) {
        if (mNetworksFilter != null) {
            for (MultiModalFilterItem filter : mNetworksFilter) {
                filter.setChecked(toCheck);
            }
        }
    }

    private boolean hasModesFilterChecked() {
        if (mModesFilter != null) {
            for (MultiModalFilterItem filter : mModesFilter) {
                if (filter.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> getModesFilterChecked() {
        List<String> res = new ArrayList<String>();
        if (mModesFilter != null) {
            for (MultiModalFilterItem filter : mModesFilter) {
                if (filter.isChecked()) {
                    res.add(filter.getName());
                }
            }
        }
        return res;
    }

    private void checkModesFilter(boolean toCheck) {
        if (mModesFilter != null) {
            for (MultiModalFilterItem filter : mModesFilter) {
                filter.setChecked(toCheck);
            }
        }
    }

    private boolean hasLinesFilterChecked() {
        if (mLinesFilter != null) {
            for (MultiModalFilterItem filter : mLinesFilter) {
                if (filter.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> getLinesFilterChecked() {
        List<String> res = new ArrayList<String>();
        if (mLinesFilter != null) {
            for (MultiModalFilterItem filter : mLinesFilter) {
                if (filter.isChecked()) {
                    res.add(filter.getName());
                }
            }
        }
        return res;
    }

    private void checkLinesFilter(boolean toCheck) {
        if (mLinesFilter != null) {
            for (MultiModalFilterItem filter : mLinesFilter) {
                filter.setChecked(toCheck);
            }
        }
    }

    // Clears every category. The "no filter" dialog choice calls it before merging the same lists
    // back.
    private void uncheckAllFilters() {
        checkNetworksFilter(false);
        checkModesFilter(false);
        checkLinesFilter(false);
    }

    private List<MultiModalTrain> filterMultiModalDepartures() {
        List<MultiModalTrain> res = new ArrayList<MultiModalTrain>();
        if ((mStation.getMultiModalDepartures() != null) && ((mNetworksFilter != null) || (mModesFilter != null) || (mLinesFilter != null))) {
            // Get the filters
            List<String> networksFilterChecked = getNetworksFilterChecked();
            List<String> modesFilterChecked = getModesFilterChecked();
            List<String> linesFilterChecked = getLinesFilterChecked();

            boolean hasNetworksFilterChecked = hasNetworksFilterChecked();
            boolean hasModesFilterChecked = hasModesFilterChecked();
            boolean hasLinesFilterChecked = hasLinesFilterChecked();

            boolean isNetworkOk, isModeOk, isLineOk;
            for (MultiModalTrain train : mStation.getMultiModalDepartures()) {
                isNetworkOk = !hasNetworksFilterChecked || ((hasNetworksFilterChecked) && (networksFilterChecked.contains(train.getNetwork())));
                isModeOk = !hasModesFilterChecked || ((hasModesFilterChecked) && (modesFilterChecked.contains(train.getMode())));
                isLineOk = !hasLinesFilterChecked || ((hasLinesFilterChecked) && (linesFilterChecked.contains(train.getLine())));
                if ((isNetworkOk) && (isModeOk) && (isLineOk)) {
                    mMultiModalTrainsList.add(train);
                }
            }
        }
        return res;
    }

    // Does not style its own tab; callers do that before calling. The banner and PTA text are only
    // ever turned visible here, never hidden.
    private void displayDepartures() {
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_departures), mFavoriteRegion, mName));
        mArrivalButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
        mMultimodalButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
        mArrivalButtonTextView.setBackgroundResource(getUniverse().getTabRightUnselected());
        mMultimodalButtonTextView.setBackgroundResource(getUniverse().getTabCenterUnselected());
        mMultimodalTrainsListView.setVisibility(View.GONE);
        mTrainsListView.setVisibility(View.VISIBLE);
        mTheoreticalTimesTextView.setVisibility(View.GONE);
        if (mStation != null) {
            mIsDisplayingArrivals = false;
            mIsDisplayingMultiModals = false;
            mTrainsList.clear();
            // Without the full list, more than ten departures are cut to the first ten, and null
            // departures leave the list empty. For example, 25 departures show 10 rows, and 25
            // once the footer is tapped.
            if ((!mHasAskedForFullList && ((mStation.getDepartures() == null) || (mStation.getDepartures().size() > 10)))) {
                if (mStation.getDepartures() != null) {
                    mTrainsList.addAll(mStation.getDepartures().subList(0, 10));
                }
            } else {
                mTrainsList.addAll(mStation.getDepartures());
            }
            mAdapter.notifyDataSetChanged();
            mNoMoreTrainsTextView.setText(R.string.no_more_departures_today);
            if (hasDeparturesToday()) {
                mNoMoreTrainsTextView.setVisibility(View.GONE);

            } else {
                mNoMoreTrainsTextView.setVisibility(View.VISIBLE);
            }
            if ((mStation.getMessagesList() != null) && (mStation.getMessagesList().size() > 0)) {
                mLastMinuteViewGroup.setVisibility(View.VISIBLE);
            }
            if (mStation.isAdapted()) {
                mPTATextView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Mirrors displayDepartures for arrivals. Null arrivals leave the list empty whether or not
    // the full list was requested.
    private void displayArrivals() {
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stations_arrivals), mFavoriteRegion, mName));
        mDepartureButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
        mMultimodalButtonTextView.setTextColor(getResources().getColor(getUniverse().getLightColor()));
        mDepartureButtonTextView.setBackgroundResource(getUniverse().getTabLeftUnselected());
        mMultimodalButtonTextView.setBackgroundResource(getUniverse().getTabCenterUnselected());
        mMultimodalTrainsListView.setVisibility(View.GONE);
        mTrainsListView.setVisibility(View.VISIBLE);
        mTheoreticalTimesTextView.setVisibility(View.GONE);
        if (mStation != null) {
            mIsDisplayingArrivals = true;
            mIsDisplayingMultiModals = false;
            mTrainsList.clear();
            if (mStation.getArrivals() != null) {
                if (!mHasAskedForFullList && (mStation.getArrivals().size() > 10)) {
                    mTrainsList.addAll(mStation.getArrivals().subList(0, 10));
                } else {
                    mTrainsList.addAll(mStation.getArrivals());
                }
            }
            mAdapter.notifyDataSetChanged();
            mNoMoreTrainsTextView.setText(R.string.no_more_arrivals_today);
            if (hasArrivalsToday()) {
                mNoMoreTrainsTextView.setVisibility(View.GONE);
            } else {
                mNoMoreTrainsTextView.setVisibility(View.VISIBLE);
            }
            if ((mStation.getMessagesList() != null) && (mStation.getMessagesList().size() > 0)) {
                mLastMinuteViewGroup.setVisibility(View.VISIBLE);
            }
            if (mStation.isAdapted()) {
                mPTATextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCallResult(Request request, Object content) {
        // The hidden root view is revealed on any result that reaches this listener, before the
        // request is matched.
        if (needHideSelf) {
            mRootView.setVisibility(View.VISIBLE);
            needHideSelf = false;
        }

        // Returning true tells Caller the result was handled; results for requests this fragment
        // does not hold return false.
        boolean res = false;
        // Null content goes down the error path. The first response is adopted as the station.
        // Later responses replace only departures and messages, keeping arrivals, multimodal data
        // and services.
        if (request.equals(mStationDeparturesRequest)) {
            if (content == null) {
                onCallError(request, null);
                res = true;
            } else {
                final Station station = (Station) content;
                if (mStation == null) {
                    mStation = station;
                    if (((Station) content).getServices() != null) {
                        mPracticalLayout.setVisibility(View.VISIBLE);
                    } else {
                        mPracticalLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mStation.setDepartures(station.getDepartures());
                    mStation.setMessagesList(station.getMessagesList());
                }
                if ((!mIsDisplayingMultiModals) && (mStation != null) && (mStation.isAdapted())) {
                    mPTATextView.setVisibility(View.VISIBLE);
                }
                if ((!mIsDisplayingMultiModals) && (mStation != null) && (mStation.getMessagesList() != null) && (mStation.getMessagesList().size() > 0)) {
                    mLastMinuteViewGroup.setVisibility(View.VISIBLE);
                }

                // Multimodal init
                showTabMultimodal();

                mTrainsList.clear();

                // The ten-row cut tests the response's departures but copies from mStation, which
                // holds the same list after the merge above.
                if ((((Station) content).getDepartures() != null) && (((Station) content).getDepartures().size() > 10) && !mHasAskedForFullList) {
                    mTrainsList.addAll(mStation.getDepartures().subList(0, 10));
                } else {
                    mTrainsList.addAll(mStation.getDepartures());
                }

                if ((hasDeparturesToday())) {
                    mNoMoreTrainsTextView.setVisibility(View.GONE);
                } else {
                    mNoMoreTrainsTextView.setVisibility(View.VISIBLE);
                }
                checkNextTrainsButton();
                mTrainsListView.onRefreshComplete();
                mAdapter.notifyDataSetChanged();

                mDepartureButtonTextView.setTextColor(getResources().getColor(getUniverse().getMainColor()));
                mDepartureButtonTextView.setBackgroundResource(getUniverse().getTabLeftSelected());
                // displayDepartures fills mTrainsList again and updates the notices. The
                // entry-point lookup then sends the name with spaces written as %20, so mName must
                // be set. The progress dialog is not dismissed here but in the lookup's branch or
                // in onCallError.
                displayDepartures();
                mStationRequest = Caller.getInstance().callEntryPointsWS(mName.replace(" ", "%20"));
                mTrainsListView.displayInitialHeader();
                // Tablets tell the activity whether practical info exists for this station.
                if (UIUtils.isTablet(getActivity()) && !request.equals(mStationMultiModalsRequest)) {
                    ((RootActivity) getActivity()).setHasPracticalInfo(mStation.getServices() != null);
                }
                res = true;
            }
        }
        /* On arrivals strategy */
        else if (request.equals(mStationArrivalsRequest)) {
            if (content == null) {
                onCallError(request, null);
                res = true;
            } else {
                // Arrivals responses merge only arrivals and messages, and this branch dismisses
                // the progress dialog itself.
                Station tmpStation = (Station) content;
                if (mStation == null) {
                    mStation = tmpStation;
                } else {
                    mStation.setArrivals(tmpStation.getArrivals());
                    mStation.setMessagesList(tmpStation.getMessagesList());
                }
                mArrivalButtonTextView.setTextColor(getResources().getColor(getUniverse().getMainColor()));
                mArrivalButtonTextView.setBackgroundResource(getUniverse().getTabRightSelected());
                mTrainsList.clear();
                if ((((Station) content).getArrivals() != null) && (((Station) content).getArrivals().size() > 10) && !mHasAskedForFullList) {
                    mTrainsList.addAll(mStation.getArrivals().subList(0, 10));
                } else {
                    mTrainsList.addAll(mStation.getArrivals());
                }
                if ((hasArrivalsToday())) {
                    mNoMoreTrainsTextView.setVisibility(View.GONE);
                } else {
                    mNoMoreTrainsTextView.setVisibility(View.VISIBLE);
                }
                checkNextTrainsButton();
                mTrainsListView.onRefreshComplete();
                mAdapter.notifyDataSetChanged();
                displayArrivals();
                dismissProgressDialog();
                mTrainsListView.displayInitialHeader();
                res = true;
            }
        } else if (request.equals(mStationMultiModalsRequest)) {
            if (content == null) {
                onCallError(request, null);
                res = true;
            } else {
                // Multimodal responses merge departures, messages and sims; the flags are then set
                // as if the tab had been tapped.
                Station tmpStation = (Station) content;
                if (mStation == null) {
                    mStation = tmpStation;
                } else {
                    mStation.setMultiModalDepartures(tmpStation.getMultiModalDepartures());
                    mStation.setMessagesList(tmpStation.getMessagesList());
                    mStation.setMultiModalSims(tmpStation.getMultiModalSims());
                }
                mIsDisplayingArrivals = false;
                mIsDisplayingMultiModals = true;
                displayMultimodaleDepartures();
                mMultimodalButtonTextView.setTextColor(getResources().getColor(getUniverse().getMainColor()));
                mMultimodalButtonTextView.setBackgroundResource(getUniverse().getTabCenterSelected());
                mMultimodalTrainsListView.onRefreshComplete();
                mMultiModalAdapter.notifyDataSetChanged();
                mMultimodalTrainsListView.displayInitialHeader();
                if (!mIsPopup) {
                    ((RootActivity) getActivity()).setHasPracticalInfo(mStation.getServices() != null);
                }
                dismissProgressDialog();
                res = true;
            }
        }
        /* on station service (for practical stuff) */
        else if (request.equals(mStationServiceRequest)) {
            if (content == null) {
                onCallError(request, null);
                res = true;
            } else {
                // Services responses merge only services, then open the services popup anchored on
                // the practical button.
                if (mStation == null) {
                    mStation = (Station) content;
                } else {
                    mStation.setServices(((Station) content).getServices());
                }
                dismissProgressDialog();

                // show
                ((RootActivity) getActivity()).displayServicesPopup(mStation.getServices(), mPracticalButton, getUniverse());
                res = true;
            }
        } /* on train popup */
        else if (request.equals(mTrainPopupRequest)) {
            // The dialog is dismissed first, so null content just closes it, while an envelope
            // with no trains shows a network error. Only the first train is used. The request
            // field is cleared so that a later result cannot match it.
            dismissProgressDialog();
            if (content == null) {
                res = true;
            } else {
                TrainsEnveloppe trainsEvelope = (TrainsEnveloppe) content;

                if (trainsEvelope.getTrains() != null && trainsEvelope.getTrains().size() > 0) {
                    List<TrainExtended> trainsList = ((TrainsEnveloppe) content).getTrains();
                    if (trainsList == null || trainsList.size() == 0) {
                        onCallError(request, null);
                        return true;
                    }

                    TrainExtended train = trainsList.get(0);

                    if (train != null) {
                        // The detail arguments include the entry point's name and UIC, so
                        // mEntryPoint must be set. Tablets show the detail as a popup; phones show
                        // it in the left panel.
                        PopupFragment f = new TrainPopupFragment();

                        Bundle b = new Bundle();
                        b.putParcelable("com.renvibex.androidapp.key_train", train);
                        b.putParcelable("com.renvibex.androidapp.key_entry_point", mEntryPoint);
                        b.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
                        b.putBoolean("com.renvibex.androidapp.display_arrivals_key", mIsDisplayingArrivals);
                        b.putString("com.renvibex.androidapp.key_station_name", mEntryPoint.getName());
                        b.putString("com.renvibex.androidapp.key_station_index", mEntryPoint.getUic());
                        f.setArguments(b);

                        if (UIUtils.isTablet(getActivity())) {
                            displayPopup(f, "train_detail_tag", false);
                        } else {
                            ((RootActivity) getActivity()).displayFragmentInLeftPanel(f, "train_detail_tag", true);
                        }

                    }
                } else {
                    onCallError(request, null);
                }
                mTrainPopupRequest = null;
                res = true;
            }
        } else if (request.equals(mStationRequest)) {
            /* on entry point lookup (station coordinates) */
            EntryPointsEnveloppe mList = (EntryPointsEnveloppe) content;
            // Only the first returned entry point is used. An empty list leaves the go-to layout
            // as it is, and the progress dialog is dismissed either way.
            if ((mList.getEntryPoints() != null) && (mList.getEntryPoints().size() > 0)) {
                EntryPoint mEntry = (EntryPoint) mList.getEntryPoints().get(0);

                double mStationLatitude = mEntry.getLatitude();
                double mStationLongitude = mEntry.getLongitude();

                // Stations with longitude or latitude = 0 have no go-to

                if ((mStationLatitude == 0) || (mStationLongitude == 0)) {
                    mGoToLayout.setVisibility(View.INVISIBLE);
                } else {
                    mGoToLayout.setVisibility(View.VISIBLE);
                }
            }
            dismissProgressDialog();
        }
        return res;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // Claims only errors for requests this fragment holds, dismissing progress and showing the
        // network error. onCallResult also calls it with a null error when content is null.
        boolean res = false;
        if ((request.equals(mStationDeparturesRequest)) || (request.equals(mTrainPopupRequest)) || (request.equals(mStationArrivalsRequest))
                || (request.equals(mStationServiceRequest)) || (request.equals(mStationRequest)) || (request.equals(mStationMultiModalsRequest))) {
            dismissProgressDialog();
            displayNetworkError(request, error);
            res = true;
        }
        return res;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    public Station getCurrentStation() {
        return mStation;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored when the activity reports that links must be removed, or when the
        // position is negative. A position equal to the row count is the footer; for example, with
        // ten rows the footer sits at position 10 and opens the full list.
        if (!((RootActivity) getActivity()).needsToRemoveLinks() && (position >= 0)) {
            if (position == mTrainsList.size()) {
                displayFullTrainsList();
            }
            else if ((view == null) || (view.findViewById(R.id.imageViewMap) == null) || (view.findViewById(R.id.imageViewMap).getVisibility() != View.INVISIBLE)) {


                // A row goes on unless its map image exists and is INVISIBLE. Train details are
                // requested only outside popups and on the train tabs, and a page view is recorded
                // for the current tab.
                if (!mIsPopup && !mIsDisplayingMultiModals) {
                    String trainDisplay = String.format(getString(R.string.trainNumberTrajet), mTrainsList.get(position).getMode(), mTrainsList.get(position).getNumber());
                    displayTrainPopup(mTrainsList.get(position), trainDisplay);
                    if (mIsDisplayingArrivals) {
                        AsyncGATracker.getInstance().trackPageView(
                                String.format(getString(R.string.stations_arrivals_train_details), mFavoriteRegion, mName, mTrainsList.get(position).getNumber()));
                    } else {
                        AsyncGATracker.getInstance().trackPageView(
                                String.format(getString(R.string.stations_departures_train_details), mFavoriteRegion, mName, mTrainsList.get(position).getNumber()));
                    }
                }

                // A multimodal row passes the chosen train, the universe and the station name to
                // the activity listener.
                if (mIsDisplayingMultiModals) {
                    mOnSelectedMultiModalTrainListener.get().onSelectedMultiModalTrain(mMultiModalTrainsList.get(position), getUniverse(), mName);
                }
            }
        }
    }

    // Drops the footer, sets the full-list flag for good, and refills the list with every train of
    // the current train tab.
    private void displayFullTrainsList() {
        mTrainsListView.removeFooterView(mFooterView);
        mHasAskedForFullList = true;
        mTrainsList.clear();
        if (mStation != null) {
            if (mIsDisplayingArrivals) {
                mTrainsList.addAll(mStation.getArrivals());
            } else {
                mTrainsList.addAll(mStation.getDepartures());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void displayTrainPopup(final Train trainData, final String name) {
        // Requests train details by train number, station UIC, train code and region id.
        // onCallResult opens the detail, and the dialog title is the formatted mode and number.
        mTrainPopupRequest = Caller.getInstance().callTrainWS(trainData.getNumber(), mEntryPoint.getUic(), trainData.getCode(), mFavoriteRegionId);
        displayProgressDialog(mTrainPopupRequest, name);
    }

    @Override
    public void onRefresh(boolean fromPullTorefresh) {
        // Popups use mUic and mName; panels use the entry point. The request kind follows the tab
        // flags. Pull to refresh passes true and skips the dialog, and onCallResult ends the
        // list's refresh state with onRefreshComplete.
        if (mIsPopup) {
            if (mIsDisplayingArrivals) {
                mStationArrivalsRequest = Caller.getInstance().callStationWS(mUic, getString(R.string.wsDataArrivals));
                if (!fromPullTorefresh) {
                    displayProgressDialog(mStationArrivalsRequest, mName);
                }
            } else if (mIsDisplayingMultiModals) {
                mStationMultiModalsRequest = Caller.getInstance().callStationWS(mUic, getString(R.string.wsDataMmdepartures));
                if (!fromPullTorefresh) {
                    displayProgressDialog(mStationMultiModalsRequest, mName);
                }
            } else {
                mStationDeparturesRequest = Caller.getInstance().callStationWS(mUic, getString(R.string.wsDataDepartures));
                if (!fromPullTorefresh) {
                    displayProgressDialog(mStationDeparturesRequest, mName);
                }
            }
        } else if (mIsDisplayingArrivals) {
            mStationArrivalsRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataArrivals));
            if (!fromPullTorefresh) {
                displayProgressDialog(mStationArrivalsRequest, mEntryPoint.getName());
            }
        } else if (mIsDisplayingMultiModals) {
            mStationMultiModalsRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataMmdepartures));
            if (!fromPullTorefresh) {
                displayProgressDialog(mStationMultiModalsRequest, mEntryPoint.getName());
            }
        } else {
            mStationDeparturesRequest = Caller.getInstance().callStationWS(mEntryPoint.getUic(), getString(R.string.wsDataDepartures));
            if (!fromPullTorefresh) {
                displayProgressDialog(mStationDeparturesRequest, mEntryPoint.getName());
            }
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUic() {
        return mUic;
    }

    public void setUic(String uic) {
        this.mUic = uic;
    }

    /**
     * Positions the last minute popup content next to its target.
     *
     * @param v       the popup view
     * @param targetX the target x
     * @param targetY the target y
     */
    public void onViewCreated(View v, int targetX, int targetY) {
        // Popup case: X equals targetX minus half the popup width minus the arrow width, and a
        // negative value falls back to the left padding. Example: targetX 300, width 400 and arrow
        // 20 give 80. Y is targetY unchanged.
        if (mIsPopup) {
            // we offset the view to manage its position and center it within the
            // targetX and the screen border
            int screenMargin = targetX - getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth) / 2 - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
            if (screenMargin < 0) {
                screenMargin = v.getPaddingLeft();
            }
            v.findViewById(R.id.popupContentLayout).setX(screenMargin);
            v.findViewById(R.id.popupContentLayout).setY(targetY);
        } else {
            // we offset the view to manage its position and center it within the
            // targetX and the screen border
            int screenMargin = targetX - getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth) - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
            if (screenMargin < 0) {
                screenMargin = v.getPaddingLeft();
            }
            v.findViewById(R.id.popupContentLayout).setX(screenMargin);
            v.findViewById(R.id.popupContentLayout).setY(targetY - getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight) / 2);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity must implement OnSelectedMultiModalTrainListener, or attaching fails with a
        // message naming it. It is held weakly, so this reference alone does not keep the activity
        // alive.
        super.onAttach(activity);
        try {
            mOnSelectedMultiModalTrainListener = new WeakReference<AbstractFragment.OnSelectedMultiModalTrainListener>((AbstractFragment.OnSelectedMultiModalTrainListener) activity);
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectedMultiModalTrainListener");
        }
    }

    public Universe getUniverse() {
        // Returns the inherited field that onCreateView sets from the universe argument.
        return mUniverse;
    }

    public void hideFragmentInLoadingCall() {
        // Takes effect only if called before onCreateView; the view then stays invisible until the
        // next onCallResult.
        this.needHideSelf = true;

    }
}
