package com.renvibex.androidapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solsafen.bkdroid.webservices.request.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.radio.RadioPlayerFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.StationPanelFragment;
import com.renvibex.androidapp.fragments.stations.StationsSearchFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.share.FaceBookShareManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.InfoNotificationMessageResponse;
import com.renvibex.androidlib.model.PartnerApplication;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.TFTNotificationMessageResponse;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTSubscription;
import com.renvibex.androidlib.model.TFTUnsubscription;
import com.renvibex.androidlib.model.Update;
import com.renvibex.androidlib.model.Widget;
import com.renvibex.androidlib.model.favorites.FavoriteStation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Main screen. It hosts the search and panel fragments in a left panel and, on tablets, a right
 * panel, and receives their callbacks through the listener interfaces it implements.
 */
public class RootActivity extends AbstractActivity implements EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
		AbstractFragment.OnSelectedStationListener, AbstractFragment.OnSelectedCitiesListener,
		AbstractFragment.OnViewCreatedListener, TrainSearchFragment.OnTrainSearchListener,
		AbstractTrainPanelFragment.OnTrainPanelListener, FragmentManager.OnBackStackChangedListener,
		OnAutocompletionRequestedListener, OnGeolocRequestedListener, OnDesembiguityRequestedListener,
		RouteSearchFragment.OnRouteChoosenListener, AbstractFragment.OnStartListener, Caller.OnCallerResultListener,
		AbstractFragment.OnSelectedMultiModalTrainListener, AbstractFragment.OnMultiModalFiltersSelectedListener,
		BulletinDelaySearchFragment.OnBulletinDelayListener, RegionPopupFragment.OnGeolocRegionRequestedListener,
		RegionPopupFragment.OnRegionListRequested, View.OnClickListener,
		CreateTFTAlertFragment.OnTFTRouteChosenListener, AbstractActivity.OnPopupEventsListener,
		DialogInterface.OnClickListener, OnMapReadyCallback {
	private static final String TAG = "RootActivity";


	public static final String TFT_ALERT_COUNT_KEY = "com.renvibex.androidapp.TFT_ALERT_COUNT_KEY";
	public static final String INFO_ALERT_COUNT_KEY = "com.renvibex.androidapp.INFO_ALERT_COUNT_KEY";

	private static final int REQUEST_APP_PERMISSION_SETTINGS = 99;
	private static final int SETTINGS_LAYER_ANIMATION_DURATION = 500;
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	private Request mAlertRequest;
	private View mColorBar;


	/**
	 * Index of the selected tab, passed to setupTabBarColors. 0 goes with the stations search, 2
	 * with trains and 3 with the buy section (see setupTrainsTabHeader).
	 */
	private int mCurrentSection = 0;
	private String mCurrentTrainSearch = null;
	private String mCurrentTrainDate = null;
	private EntryPoint mCurrentStationSearch = null;
	private int mCurrentTrainDateIndex = -1;
	private int mCurrentDelayDateIndex = 0;
	private int mCurrentRouteDirection = 0;
	private int mCurrentRoutePrefIndex = 0;
	private int mCurrentRouteModeIndex = 0;
	private boolean mCurrentDepartureModeIsStation = true;
	private boolean mCurrentArrivalModeIsStation = true;
	private EntryPoint mDelayDepartureEntryPoint = null;
	private EntryPoint mDelayArrivalEntryPoint = null;
	private EntryPoint mRouteDepartureEntryPoint = null;
	private EntryPoint mRouteArrivalEntryPoint = null;

	private String mRouteDeparture = null;
	private String mRouteArrival = null;


	private int mCurrentMinute = -1;
	private int mCurrentHour = -1;

	private int mCurrentDay = -1;
	private int mCurrentMonth = -1;

	private int mDelayCurrentHour = -1;
	private int mDelayCurrentDay = -1;
	private int mDelayCurrentMonth = -1;
	private int mDelayCurrentYear = -1;
	private int mDelayCurrentMinute = -1;
	private int mCurentYear = -1;

	private boolean mCreatingReturn = false;

	private List<InfoNotificationMessageResponse> mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();
	private List<TFTNotificationMessageResponse> mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();
	private List<Region> mListAreaVadEligibility = new ArrayList<Region>();
	private List<Region> mRegionsList;
	private String mFavoriteRegion;
	private boolean noDelayTrainResult;
	private boolean noEligibleRouteResult;
	private List<InfoNotificationMessageResponse> mInfoAlertsFromDBToDIsplay = new ArrayList<InfoNotificationMessageResponse>();
	private BroadcastReceiver mBroadcastReceiver;
	private TextView mAlertCountTextView;
	private int mFavoriteRegionId;
	private View mHeaderView;
	private AlertDialog mFavoriteAlertDialog;
	private SatisfactionStatut mStatusStatisfaction;
	private AbstractFragment mEditorFragment;

	private boolean mWillDisplayWidget = false;
	private TextView mRoutesTabHeader;
	//Alert definition
	private Intent mAlertIntent;
	private ImageView mMenuButton;
	protected List<TFTSubscription> mSubscriptionsToUpdate;
	private TextView mTrainsTabHeader;
	private ViewGroup mTabsLayout;
	private ViewGroup mStatusBarLayout;
	private List<TFTUnsubscription> mSubscriptionsToDelete;
	private boolean mRemovedLinks;

	private View mMapViewContainer;
	private TFTNotificationRegistration mCurrentIRENotif;


	private String[] mListRegion;
	private int mRegion1Position;
	private int mRegion2Position;
	private int mRegion3Position;
	private View mInfoTraficButton;
	private View mSatisfactionButton;

	private SatisfactionStatut.SatisfactionType mSatisfactionTypeState;
	private View mBorderPartnerApllicationList;
	private LinearLayout mPartnerApllicationListView;
	private RelativeLayout mButtonShowMorePartner;
	private ImageView mIcoShowMorePartner;
	private TextView mTextViewShowMoreApplication;
	private View mSatisfactionButtonForStationTablet;
	private boolean mEmptyWSMessage = false;

	private boolean mEditAlerts = false;
	private TextView mMenuStaticTrain = null;
	private boolean mDisplaySectionBuy = false;
	private boolean mdisplayButtonSatisfaction = false;
	private ImageView mImageOmbreHoriz;
	private ImageView mImageOmbreVerticalRight;
	private ImageView mImageOmbreVerticalLeft;
	private ImageView mPlaceHolderImagerView;
	private TextView mStationsTabHeader;
	private Request mMessagesRequest;
	private List<Long> ticketsDownloaded = new ArrayList<Long>();
	private List<Long> otherDownloadedFiles = new ArrayList<Long>();
	private boolean mHideBook;
	private View mAlertButtonHome;
	private ImageView mFavoriteButtonHome;
	private List<PartnerApplication> 				mPartnerApplicationsList 	= new ArrayList<PartnerApplication>();
	private View.OnClickListener					mPartnerApplicationImageClickListener;
	private Request									mSatisfactionStatut;
	private Request									mPartnerapplications;
	private Request									mContactsRequest;
	private Request									mStationRequest;
	private Request									mAreasVadEligibility;
	private Request									mUpdateTFTRequest;
	private Request									mUpdateVersionRequest;
	private Request									mSuspendTrainAlertRequest;
	private Update									mUpdateResult;

	private final HashSet<String> mAlreadyStarted = new HashSet<String>();
	private GoogleMap map;
	SupportMapFragment mapFragment;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait; tablets keep free rotation.
		if(!UIUtils.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		FavoritesManager.getInstance().setupFavoriteList();
		// Inflating this layout is what lets findFragmentById return the map fragment. getMapAsync
		// later hands the GoogleMap to this activity's onMapReady.
		if (mMapViewContainer == null) {
			mMapViewContainer = getLayoutInflater().inflate(R.layout.fragment_geoloc_map, null);
			mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview_geolo)
			);
			mapFragment.getMapAsync(this);
		}
		FaceBookShareManager.getInstance().initialize(getString(R.string.facebookId));
		callAreasVadEligibility();
		callSatisfactionStatut();
		callPartnerapplications();
		setupViews();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		checkHomeButton();
		showTutorial();
		// Add the stations search only on a fresh start. After recreation the fragment manager
		// restores it, so adding it again would leave two copies.
		if (savedInstanceState == null) {
			setupTabBarColors(0);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.leftPanelContainer, new StationsSearchFragment(), "com.renvibex.androidapp.stationfragment").commit();
		}

		// A widget station click carries the widget id as the scheme-specific part of the data
		// URI, for example "widget:12" gives 12. A non-numeric part makes Integer.valueOf throw
		// NumberFormatException.
		if (getIntent() != null && "com.renvibex.androidapp.widgets_station_clicks".equals(getIntent().getAction()) && getIntent().getData() != null){
			int widgetId = Integer.valueOf(getIntent().getData().getSchemeSpecificPart());
			displayStationFromWidget(widgetId);
		}
		// Must run before onNewIntent(getIntent()) below, because that call removes the alert-area
		// extra this tracking reads.
		setTrackFromNotif();
		checkForTrainFromWidget(getIntent());
		// Launch extras go through the same path as intents delivered to a running activity.
		if(getIntent() != null && getIntent().getExtras() != null) {
			onNewIntent(getIntent());
		}
	}

	private void setTrackFromNotif() {
		Bundle b = getIntent().getExtras();
		if(b != null) {
			int areaValue = b.getInt("com.renvibex.androidapp.tag_alert_area",-1);
			int alertType = b.getInt("com.renvibex.androidapp.tag_alert_type",-1);
			// Both extras must be present; -1 marks a missing one. Codes that are not mapped reach
			// the tracker as null labels.
			if (areaValue != -1 && alertType != -1) {
				AsyncGATracker.getInstance().trackEvent(getString(R.string.alert_type_event_cat), getAlertType(alertType), getAreaName(areaValue), 0);
			}
		}
	}

	/**
	 * Only codes 1 to 4 are mapped; any other value returns null.
	 */
	private String getAlertType(int alertType) {
		String category = null;
		switch (alertType) {
			case 1:
				category = getString(R.string.alert_type_event_action_trafic);
				break;
			case 2:
				category = getString(R.string.alert_type_event_action_issue);
				break;
			case 3:
				category = getString(R.string.alert_type_event_action_strike);
				break;
			case 4:
				category = getString(R.string.alert_type_event_action_construction);
				break;
		}
		return category;
	}

	private String getAreaName(int value) {

		// regionsCodes and regionsNames are parallel arrays: the name at index i belongs to the
		// code at index i. The names array must be at least as long as the codes array. An unknown
		// code returns null.
		int[] valueList = getResources().getIntArray(R.array.regionsCodes);
		String[] regionName = getResources().getStringArray(R.array.regionsNames);
		for(int i=0;i<valueList.length;i++) {
			if(value == valueList[i]) {
				return regionName[i];
			}
		}

		return null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		populateListRegion();
		// These checks are independent, so one intent can trigger several of them.
		if (intent.hasExtra("com.renvibex.androidapp.goto_radio_key")) {
			startRadioPlayer();

		}

		if (intent.hasExtra("com.renvibex.androidapp.tag_tft_aler_surv_id")) {
			// Kept so the dialog click handler (this activity) can read the alert extras after the
			// user taps. The last argument tags the action for that handler.
			mAlertIntent = intent;
			displayAlertDialog(
					null,
					mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_message"),
					getString(R.string.general_see),
					true,
					getString(R.string.general_close),
					this,"com.renvibex.androidapp.tft_notif_action_see");
			setAlertButton();
		}
		if (intent.hasExtra("com.renvibex.androidapp.tag_alert_area")) {
			mAlertIntent = intent;
			// read the area first: the intent may be the activity's own intent, whose extra is removed next
			int alertArea = intent.getIntExtra("com.renvibex.androidapp.tag_alert_area",0);
			getIntent().removeExtra("com.renvibex.androidapp.tag_alert_area");
			// The request is kept in a field and the progress dialog is bound to it until it
			// completes.
			mAlertRequest = Caller.getInstance().callInfosWS(alertArea);
			displayProgressDialog(mAlertRequest, "");
			setAlertButton();
		}
		if (intent != null && "com.renvibex.androidapp.widgets_station_clicks".equals(intent.getAction())&& intent.getData() != null) {
			int widgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
			displayStationFromWidget(widgetId);
		}
		checkForTrainFromWidget(intent);

	}

	private void checkForTrainFromWidget(Intent intent) {
		// Intents with this action are expected to carry the widgets bundle and a data URI whose
		// scheme-specific part is the numeric widget id.
		if (intent != null && "com.renvibex.androidapp.widgets_train_clicked".equals(intent.getAction())) {
			Bundle bundle = intent.getBundleExtra("com.renvibex.androidapp.widgets_bundle");
			int clickedTrainPosition = bundle.getInt("com.renvibex.androidapp.widgets_train_position", 0);
			Station station = (Station) bundle.getParcelable("com.renvibex.androidapp.widgets_station_data");
			int widgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
			boolean isDisplayingArrivals = bundle.getBoolean("com.renvibex.androidapp.widgets_displaying_arrivals", false);
			displayTrainFromWidget(station, clickedTrainPosition, widgetId, isDisplayingArrivals);
		}
	}

	private void displayTrainFromWidget(Station station, int clickedTrainPosition, int widgetId, boolean isDisplayingArrivals) {
		if (station != null) {
			try {
				clearRightPanel();
				setupTabBarColors(0);
				// Without a stored Widget row for this id nothing is shown. A SQLException is only
				// logged, after the right panel and tab colors have already been reset.
				Widget widget = DatabaseHelper.get(Widget.class, "widgetId",
						String.valueOf(widgetId));
				if (widget != null){
					// The stations search goes into the left panel first, so the station panel
					// opens on top of it. mWillDisplayWidget is set before either fragment is
					// shown.
					displayFragmentInLeftPanel(new StationsSearchFragment(), "com.renvibex.androidapp.stationfragment", false, true);
					mWillDisplayWidget = true;
					Fragment fragment = new StationPanelFragment();

					Bundle bundle = new Bundle();
					bundle.putParcelable("com.renvibex.androidapp.key_station", station);
					bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.STATION);
					bundle.putString("com.renvibex.androidapp.key_uic", widget.getUic());
					bundle.putString("com.renvibex.androidapp.key_name", widget.getName());
					bundle.putInt("com.renvibex.androidapp.widgets_train_position", clickedTrainPosition);
					bundle.putBoolean("com.renvibex.androidapp.widgets_displaying_arrivals", isDisplayingArrivals);
					EntryPoint entryPoint = new EntryPoint(widget.getUic(), widget.getName());
					bundle.putParcelable("com.renvibex.androidapp.key_entry_point", entryPoint);

					fragment.setArguments(bundle);
					// Phones have no right panel, so there the station panel takes the left panel.
					if (UIUtils.isTablet(this)) {
						displayFragmentInRightPanel(fragment, "com.renvibex.androidapp.StationPanelFragment", false, true);
					} else {
						displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.StationPanelFragment", true, true);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void displayStationFromWidget(int widgetId ) {
		clearRightPanel();
		setupTabBarColors(0);
		try {
			Widget widget = DatabaseHelper.get(Widget.class, "widgetId",
					String.valueOf(widgetId));
			if (widget != null){
				FavoriteStation fast = new FavoriteStation();
				fast.setUic(widget.getUic());
				fast.setName(widget.getName());
				mWillDisplayWidget = true;
				// Passing the favorite to the search fragment lets it open the widget's station
				// directly, without an opened-station panel as in the train case.
				displayFragmentInLeftPanel(new StationsSearchFragment(fast, this), "com.renvibex.androidapp.stationfragment", false, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void startRadioPlayer() {
		// Opens the radio popup only when none is shown, so repeated radio intents do not stack
		// players.
		if (getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.tag_radio_player") == null
				|| !getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.tag_radio_player").isVisible()) {
			Fragment radioFragment = new RadioPlayerFragment();
			Bundle arg = new Bundle();
			radioFragment.setArguments(arg);
			// Needs mRegionsList to be non-null. onNewIntent calls populateListRegion before
			// reaching here.
			displayRadioFragment(((PopupFragment)radioFragment), ApplicationTER.RADIO_POSITION_Y, mRegionsList.size() > 1);
		}

	}

	/**
	 * Besides the per-instance search state, this clears state held by singletons, the contacts
	 * list and the expanded favorite sections, which outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCurrentTrainSearch = null;
		mCurrentStationSearch = null;
		mCurrentTrainDateIndex = 0;
		mCurrentDelayDateIndex = 0;
		mCurrentRouteDirection = 0;
		mCurrentRouteModeIndex = 0;
		mCurrentRoutePrefIndex = 0;
		mCurrentArrivalModeIsStation = true;
		mCurrentDepartureModeIsStation = true;
		mRouteDeparture = null;
		mRouteArrival = null;
		mRouteArrivalEntryPoint = null;
		mRouteDepartureEntryPoint = null;
		mDelayDepartureEntryPoint = null;
		mDelayArrivalEntryPoint = null;

		mCreatingReturn = false;
		Caller.getInstance().setContactsList(null);
		FavoritesManager.getInstance().collapseAllSections();
	}

	private void setupViews() {
		mColorBar = findViewById(R.id.colorBarLayout);
		mStationsTabHeader = (TextView) findViewById(R.id.stationsTabHeader);
		mRoutesTabHeader = (TextView) findViewById(R.id.routesTabHeader);
		mImageOmbreHoriz = (ImageView) findViewById(R.id.ombreHoriz);
		mImageOmbreVerticalRight = (ImageView) findViewById(R.id.ombreVertical2);
		mImageOmbreVerticalLeft = (ImageView) findViewById(R.id.ombreVertical);


		setupTrainsTabHeader();
		mTabsLayout = (ViewGroup) findViewById(R.id.tabsLayout);
		mStatusBarLayout = (ViewGroup) findViewById(R.id.rightStatusBar);
		mPlaceHolderImagerView = (ImageView) findViewById(R.id.fragmentPlaceholder);
		mAlertButtonHome = findViewById(R.id.alertsLayout);
		mAlertButtonHome.setOnClickListener(this);
		mFavoriteButtonHome = (ImageView) findViewById(R.id.favoriteImageView);
		mFavoriteButtonHome.setOnClickListener(this);

		mAlertCountTextView = (TextView) findViewById(R.id.alertCountTextView);
		mHeaderView = findViewById(R.id.header);
		// Only some layouts include a menu button; without one mMenuButton stays null.
		if(findViewById(R.id.menuButton) != null) {
			mMenuButton = (ImageView) findViewById(R.id.menuButton);
			findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuClicked(v);
				}
			});
		}
		setupAlertDisplay();
		// Runs after the headers are looked up, since coloring the tab bar needs those views.
		setupTabBarColors(mCurrentSection);
	}

	/**
	 * The same header is labelled trains or buy depending on mDisplaySectionBuy. The selected tab
	 * is drawn in white, the others in their universe color.
	 */
	public void setupTrainsTabHeader() {
		mTrainsTabHeader = (TextView) findViewById(R.id.trainsTabHeader);
		mMenuStaticTrain = (TextView) findViewById(R.id.menuStaticTrain);
		String newText = "";
		if(mDisplaySectionBuy) {
			// menuStaticTrain is absent from some layouts.
			if(mMenuStaticTrain != null) {
				mMenuStaticTrain.setVisibility(View.VISIBLE);
			}
			newText = getString(R.string.general_buy_section);
			if(mCurrentSection == 3) {
				mTrainsTabHeader.setTextColor(getResources().getColor(R.color.white));
			} else {
				mTrainsTabHeader.setTextColor(getResources().getColor(Universe.BUY.getMainColor()));
			}
		} else {
			if(mMenuStaticTrain != null) {
				mMenuStaticTrain.setVisibility(View.GONE);
			}
			newText = getString(R.string.general_trains_section);
			if(mCurrentSection == 2) {
				mTrainsTabHeader.setTextColor(getResources().getColor(R.color.white));
			} else {
				mTrainsTabHeader.setTextColor(getResources().getColor(Universe.TRAIN.getMainColor()));
			}

		}
		mTrainsTabHeader.setText(newText);
	}

}
