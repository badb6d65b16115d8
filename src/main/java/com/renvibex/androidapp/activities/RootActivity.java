/*
 * Hosts the app's main screen: a tab bar for stations, routes and trains (or a buy section), a
 * left panel, and on tablets a right panel and a popup layer. It swaps fragments into these places
 * in answer to callbacks from those fragments, from home screen widgets and from notification
 * intents. Fragments reach back into it through many listener interfaces, and through getters and
 * setters that keep search state across screens. Web service calls start through the Caller
 * singleton and their Request handles are kept in fields. onCallResult and onCallError match
 * replies against those handles to decide what to show. The back stack, phone or tablet layout and
 * shared preferences (favorite regions, alert counts, last open time) decide which header buttons,
 * tabs and info banners appear; onBackStackChanged and onResume run those checks again.
 */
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
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.maps.model.LatLng;
import com.renvibex.androidapp.fragments.geoloc.GeolocFragment;
import com.renvibex.androidapp.fragments.geoloc.GeolocMapFragment;
import com.renvibex.androidapp.fragments.region.RegionFindGeolocFragment;
import com.renvibex.androidapp.fragments.region.RegionListFragment;
import com.renvibex.androidapp.fragments.routes.CityDesembiguityFragment;
import com.renvibex.androidapp.fragments.routes.RoutePanelFragment;
import com.renvibex.androidapp.fragments.stations.TrainPopupFragment;
import com.renvibex.androidapp.fragments.trains.RouteMapFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidlib.model.ParcelableLatLng;
import com.renvibex.androidlib.model.TrainExtended;
import java.util.HashMap;
import android.support.v4.app.FragmentTransaction;
import com.solsafen.bkdroid.util.BkLog;
import com.renvibex.androidapp.fragments.alert.TFTRoutePanelFragment;
import com.renvibex.androidapp.fragments.routes.PopupMoreCriteria;
import com.renvibex.androidapp.fragments.stations.AutoCompletionFragment;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidlib.model.favorites.Favorite;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import com.renvibex.androidapp.fragments.InfoFragment;
import com.renvibex.androidapp.fragments.buy.BuyAreaListFragment;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.fragments.routes.RouteDetailPopupFragment;
import com.renvibex.androidapp.fragments.routes.StationListForOnBoardServiceFragment;
import com.renvibex.androidapp.fragments.stations.ServicesFragment;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidapp.util.DecommissionUtils;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Services;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.util.ParserUtils;
import com.renvibex.androidapp.fragments.WebViewSectionSatisfactionFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficListFragment;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.StepType;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.renvibex.androidapp.fragments.AboutFragment;
import com.renvibex.androidapp.fragments.alert.MyAlertsInfoTraficFragment;
import com.renvibex.androidapp.fragments.alert.MyAlertsTFTFragment;
import com.renvibex.androidapp.fragments.favorites.FavoritesFragment;
import com.renvibex.androidapp.fragments.region.MyRegionFragment;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;
import com.renvibex.androidlib.util.StringOperation;
import android.os.Build;
import android.widget.Toast;
import com.renvibex.androidapp.fragments.LegalFragment;
import com.renvibex.androidapp.fragments.alert.SuspendSMSAlertFragment;
import com.renvibex.androidapp.fragments.contacts.ContactsListFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficConstructionDetailFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficIssueFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficStrikeDetailFragment;
import com.renvibex.androidlib.model.AreasEligibility;
import com.renvibex.androidlib.model.AreasEligibilityEnveloppe;
import com.renvibex.androidlib.model.Contact;
import com.renvibex.androidlib.model.ContactsEnveloppe;
import com.renvibex.androidlib.model.InfoFlashNotificationMessageEnveloppe;
import com.renvibex.androidlib.model.InfoTraficEnveloppe;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationMessageEnveloppe;
import com.renvibex.androidlib.model.PartnerApplicationEnveloppe;
import com.renvibex.androidlib.model.TFTNotificationResponse;
import com.renvibex.androidlib.model.TFTNotificationResponseEnveloppe;
import com.renvibex.androidlib.model.UpdateWrapper;
import java.util.Iterator;
import android.widget.FrameLayout;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.fragments.delay.BulletinDelayFragment;
import com.renvibex.androidapp.fragments.radio.RadioListFragment;
import com.renvibex.androidapp.fragments.stations.FiltersFragment;
import com.renvibex.androidapp.fragments.stations.StationsMapFragment;
import com.renvibex.androidapp.util.MultiModalFilterItem;
import com.renvibex.androidlib.model.MultiModalTrain;
import android.view.KeyEvent;
import android.widget.Button;
import com.solsafen.bkdroid.views.RemoteImageView;
import com.renvibex.androidapp.fragments.alert.CreateTrainTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.MyLastAlertsFragment;
import com.renvibex.androidapp.fragments.alert.TFTRouteDetailFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficSummaryFragment;
import com.renvibex.androidapp.fragments.stations.StationPopupFragment;
import java.util.Arrays;
import android.Manifest;
import android.content.ComponentName;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The activity is the single listener for the fragments it hosts. Most of the interface methods
 * below build the next fragment with a Bundle of string keys and place it with
 * displayFragmentInLeftPanel, displayFragmentInRightPanel or displayPopup, chosen by
 * UIUtils.isTablet. Changing a key string here changes what the receiving fragment is handed.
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


	/**
	 * Preference key for the unread TFT alert count. handleTFTAlertMessagesNotifications writes it
	 * capped at five, and setupAlertDisplay adds it to the info count for the header badge; those
	 * methods spell out the same text as a literal.
	 */
	public static final String TFT_ALERT_COUNT_KEY = "com.renvibex.androidapp.TFT_ALERT_COUNT_KEY";
	/**
	 * Preference key for the unread info alert count, written capped at five by
	 * handleInfoAlertMessagesNotifications and summed with the TFT count by setupAlertDisplay.
	 */
	public static final String INFO_ALERT_COUNT_KEY = "com.renvibex.androidapp.INFO_ALERT_COUNT_KEY";

	/**
	 * Request code 99, the same value showSettingsLayer passes as a literal to
	 * startActivityForResult when it opens the app's system settings page.
	 */
	private static final int REQUEST_APP_PERMISSION_SETTINGS = 99;
	/**
	 * 500 ms, the duration that showSettingsLayer sets as a literal on both its slide-in and
	 * slide-out animations.
	 */
	private static final int SETTINGS_LAYER_ANIMATION_DURATION = 500;
	/**
	 * Request code 0; onActivityResult forwards results with this code to
	 * FaceBookShareManager.authorizeCallback.
	 */
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	/**
	 * Info web service call started from an alert-area notification intent. onCallResult matches
	 * its reply with equals and builds the alert detail screen from the reply and mAlertIntent.
	 */
	private Request mAlertRequest;
	/**
	 * Bar under the tabs, recolored to the current universe's background by setupTabBarColors and
	 * goToTrains.
	 */
	private View mColorBar;


	/**
	 * Selected section: 0 stations, 1 routes, 2 trains, 3 buy, 4 no tab highlighted and no
	 * shadows, -1 set by noSelectedTabs. setupTabBarColors stores whatever number it was given.
	 * menuClicked treats -1 with a non-empty back stack as a request to go back to stations.
	 */
	private int mCurrentSection = 0;
	/**
	 * Train search state kept across fragment recreations. Fragments read and write it through the
	 * accessors near the end of the class, and showTrainDetailsFromNotif fills it before opening
	 * the trains section.
	 */
	private String mCurrentTrainSearch = null;
	private String mCurrentTrainDate = null;
	/**
	 * Station last searched. goToStations clears it when a favorite is opened, so the favorite's
	 * station is used instead.
	 */
	private EntryPoint mCurrentStationSearch = null;
	/**
	 * Starts at -1, but onDestroy puts it back to 0, not to -1.
	 */
	private int mCurrentTrainDateIndex = -1;
	// keep a track of the index of the current displayed date for the bulletin result page
	private int mCurrentDelayDateIndex = 0;
	/**
	 * Route form state: direction, preference and mode indexes, and whether each end is a station
	 * or an address. Route fragments share it through the accessors, and onDestroy resets each
	 * value to its initial one.
	 */
	private int mCurrentRouteDirection = 0;
	private int mCurrentRoutePrefIndex = 0;
	private int mCurrentRouteModeIndex = 0;
	private boolean mCurrentDepartureModeIsStation = true;
	private boolean mCurrentArrivalModeIsStation = true;
	/**
	 * Departure and arrival picked in the delay bulletin form. goToRoutesFocusTextEdit clears them
	 * along with the route endpoints when a favorite opens.
	 */
	private EntryPoint mDelayDepartureEntryPoint = null;
	private EntryPoint mDelayArrivalEntryPoint = null;
	//route
	private EntryPoint mRouteDepartureEntryPoint = null;
	private EntryPoint mRouteArrivalEntryPoint = null;

	/**
	 * Route endpoints as text. displayCreateReturnTFTAlert swaps them with the entry points to
	 * prefill a return alert, and each of the four route endpoint setters clears mCreatingReturn.
	 */
	private String mRouteDeparture = null;
	private String mRouteArrival = null;


	/**
	 * Date and time chosen in the search forms, -1 meaning not chosen yet; they are only stored
	 * and handed back here.
	 */
	private int mCurrentMinute = -1;
	private int mCurrentHour = -1;

	private int mCurrentDay = -1;
	private int mCurrentMonth = -1;

	/**
	 * Separate date and time for the delay bulletin form, also -1 until a fragment sets them.
	 */
	private int mDelayCurrentHour = -1;
	private int mDelayCurrentDay = -1;
	private int mDelayCurrentMonth = -1;
	private int mDelayCurrentYear = -1;
	private int mDelayCurrentMinute = -1;
	private int mCurentYear = -1;

	/**
	 * Tells wether we're creating or "validating" the return inside multi modal
	 * fragment
	 */
	private boolean mCreatingReturn = false;

	/**
	 * Info alerts from the latest messages reply. handleInfoAlertMessagesNotifications narrows the
	 * list to the favorite regions before saving and counting it.
	 */
	private List<InfoNotificationMessageResponse> mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();
	/**
	 * TFT alerts from the same reply; they are saved and counted without any region filter.
	 */
	private List<TFTNotificationMessageResponse> mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();
	/**
	 * Favorite regions that have an eligibility entry with vad "true" and the same id. The list is
	 * rebuilt on each eligibility reply, and it decides mDisplaySectionBuy and what goToBuy shows.
	 */
	private List<Region> mListAreaVadEligibility = new ArrayList<Region>();
	// /////////////////////////////////// GEOLOC ///////////////////
	/** List for regions **/
	private List<Region> mRegionsList;
	/** String for Default Region **/
	private String mFavoriteRegion;
	// same with delays
	private boolean noDelayTrainResult;
	// flag which indicates that the result of the route search
	// was null
	private boolean noEligibleRouteResult;
	private List<InfoNotificationMessageResponse> mInfoAlertsFromDBToDIsplay = new ArrayList<InfoNotificationMessageResponse>();
	/**
	 * Created and registered in onResume and unregistered in onPause. While the activity is
	 * resumed, any UPDATE_MESSAGES broadcast reloads the alert messages through setAlertButton.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * text view indicating the number of alerts *
	 */
	private TextView mAlertCountTextView;
	/**
	 * Id of the favorite region, set together with its name by setFavoriteRegion. showNotif puts
	 * it into the route search parameters.
	 */
	private int mFavoriteRegionId;
	private View mHeaderView;
	// ////////////////////////// FAVORITES //////////////////
	/**
	 * Dialog displayed on favorite removal
	 */
	private AlertDialog mFavoriteAlertDialog;
	/**
	 * Survey settings from the satisfaction web service. The field is null until the reply
	 * arrives, and getSatusSatisfaction treats null as every survey being off.
	 */
	private SatisfactionStatut mStatusStatisfaction;
	/**
	 * the edition fragment, can be null *
	 */
	private AbstractFragment mEditorFragment;

	// Set this to true when displaying a widget fragment related to calls made
	// while the app was closed.
	// So, that the result will be displayed even if the app has been open for a
	// long time after the call
	// To still be displayed after the onResume
	private boolean mWillDisplayWidget = false;
	private TextView mRoutesTabHeader;
	//Alert definition
	private Intent mAlertIntent;
	/**
	 * MenuButton
	 */
	private ImageView mMenuButton;
	/**
	 * Built in onClikedOk when the user keeps a train notification on. When the update reply
	 * reports success, it is handed to the registration helper to record the new state.
	 */
	protected List<TFTSubscription> mSubscriptionsToUpdate;
	private TextView mTrainsTabHeader;
	/**
	 * the tab buttons
	 */
	private ViewGroup mTabsLayout;
	/**
	 * the status bar *
	 */
	private ViewGroup mStatusBarLayout;
	private List<TFTUnsubscription> mSubscriptionsToDelete;
	/**
	 * Returned by both needsToRemoveLinks methods; only setRemoveLinks changes it.
	 */
	private boolean mRemovedLinks;

	/**
	 * FrameLayout where map will be displayed
	 */
	private View mMapViewContainer;
	/**
	 * Registration behind the keep-notification dialog that showNotif opens. onClikedOk and
	 * onClickedCancel read it, so it must be set before that dialog's buttons are pressed;
	 * showNotif sets it back to null for each new notification.
	 */
	private TFTNotificationRegistration mCurrentIRENotif;


	/**
	 * Last region names loaded by getListRegion or copied in by setListRegion.
	 */
	private String[] mListRegion;
	/**
	 * Index into the parallel regionsNames and regionsCodes arrays for each of the three favorite
	 * region slots, with -1 for an empty slot. populateListRegion reads them from shared
	 * preferences.
	 */
	private int mRegion1Position;
	private int mRegion2Position;
	private int mRegion3Position;
	/**
	 * BUTTONS
	 */
	/**
	 * InfoTraficButton
	 */
	private View mInfoTraficButton;
	/**
	 * SatisfactionButton
	 */
	private View mSatisfactionButton;

	/**
	 * Survey type picked by displayButtonSatisfactionFragment from the fragment on screen;
	 * satisfactionClicked opens the survey of this type.
	 */
	private SatisfactionStatut.SatisfactionType mSatisfactionTypeState;
	private View mBorderPartnerApllicationList;
	/**
	 * Partner applications list
	 */
	private LinearLayout mPartnerApllicationListView;
	private RelativeLayout mButtonShowMorePartner;
	/**
	 * Arrow icon toggling the partner applications list
	 */
	private ImageView mIcoShowMorePartner;
	private TextView mTextViewShowMoreApplication;
	private View mSatisfactionButtonForStationTablet;
	/**
	 * Set by onCallError when the alert messages call fails.
	 */
	private boolean mEmptyWSMessage = false;

	/**
	 * Edit mode of the alert lists. onClick flips it; while it is on and an editor fragment is
	 * registered, onBackPressed cancels the edit instead of going back.
	 */
	private boolean mEditAlerts = false;
	private TextView mMenuStaticTrain = null;
	/**
	 * True when at least one favorite region is eligible for buying. The third tab then reads and
	 * acts as buy instead of trains.
	 */
	private boolean mDisplaySectionBuy = false;
	/**
	 * True for one shot when you want to keep satisfaction button visible
	 */
	private boolean mdisplayButtonSatisfaction = false;
	private ImageView mImageOmbreHoriz;
	private ImageView mImageOmbreVerticalRight;
	private ImageView mImageOmbreVerticalLeft;
	private ImageView mPlaceHolderImagerView;
	private TextView mStationsTabHeader;
	/**
	 * Request Tft
	 */
	private Request mMessagesRequest;
	/**
	 * Download ids recorded by addTicketDownloadId and addOtherFileDownloadId.
	 */
	private List<Long> ticketsDownloaded = new ArrayList<Long>();
	private List<Long> otherDownloadedFiles = new ArrayList<Long>();
	/**
	 * Set when the user closes the book banner. From then on setupInfo keeps that banner hidden
	 * for this activity instance.
	 */
	private boolean mHideBook;
	private View mAlertButtonHome;
	// ///////////////////// FRAGMENTS & UI //////////////////
	/**
	 * Favorite Button in header
	 */
	private ImageView mFavoriteButtonHome;
	/**
	 * Partner apps from the web service. callPartnerapplications only calls the service while this
	 * list is empty, and the icon click listener uses a view's tag as an index into it.
	 */
	private List<PartnerApplication> 				mPartnerApplicationsList 	= new ArrayList<PartnerApplication>();
	/**
	 * One listener shared by all partner icons; it tells them apart by the Integer tag set on each
	 * view.
	 */
	private View.OnClickListener					mPartnerApplicationImageClickListener;
	/**
	 * Handles of pending web service calls. onCallResult and onCallError compare each incoming
	 * request with these through equals to route the reply.
	 */
	private Request									mSatisfactionStatut;
	private Request									mPartnerapplications;
	private Request									mContactsRequest;
	private Request									mStationRequest;
	private Request									mAreasVadEligibility;
	private Request									mUpdateTFTRequest;
	private Request									mUpdateVersionRequest;
	private Request									mSuspendTrainAlertRequest;
	// ///////////////////////UPDATE////////////////////////
	/**
	 * Upadte checker
	 */
	private Update									mUpdateResult;

	/**
	 * Regions that already showed the lvl2 notifications.<br/>
	 * Notifications should be shown only once.
	 */
	private final HashSet<String> mAlreadyStarted = new HashSet<String>();
	// /////////////////// MAP ///////////////////
	/**
	 * Map view
	 */
	private GoogleMap map;
	/**
	 * Map fragment found by id in the activity's own layout. getMapAsync on it leads to
	 * onMapReady, which fills map.
	 */
	SupportMapFragment mapFragment;



	/**
	 * Startup order: favorites load, the shared map is requested, three background calls start,
	 * views are bound, then the home fragment and any widget or notification intent are handled.
	 * setupViews must run before setupTabBarColors and checkHomeButton, because they use the
	 * header views it finds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are held in portrait; tablets may rotate.
		if(!UIUtils.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		FavoritesManager.getInstance().setupFavoriteList();
		// The field is null on a new instance. map stays null until onMapReady is called back, so
		// code reading it must accept null.
		if (mMapViewContainer == null) {
			mMapViewContainer = getLayoutInflater().inflate(R.layout.fragment_geoloc_map, null);
			mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview_geolo)
			);
			mapFragment.getMapAsync(this);
		}
		FaceBookShareManager.getInstance().initialize(getString(R.string.facebookId));
		// Eligibility, satisfaction and partner calls. Each one registers this activity with the
		// Caller first, so the replies reach onCallResult.
		callAreasVadEligibility();
		callSatisfactionStatut();
		callPartnerapplications();
		setupViews();
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		checkHomeButton();
		showTutorial();
		// The station search is added only on a fresh start; after recreation the fragment manager
		// restores the previous fragments itself.
		if (savedInstanceState == null) {
			setupTabBarColors(0);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.leftPanelContainer, new StationsSearchFragment(), "com.renvibex.androidapp.stationfragment").commit();
		}

		// Station widget click: no extras, the widget action, and a data URI whose scheme-specific
		// part is the widget id. Integer.valueOf throws NumberFormatException if that part is not
		// a number.
		if (getIntent() != null && getIntent().getExtras() == null && "com.renvibex.androidapp.widgets_station_clicks".equals(getIntent().getAction()) && getIntent().getData() != null){
			int widgetId = Integer.valueOf(getIntent().getData().getSchemeSpecificPart());
			displayStationFromWidget(widgetId);
		}
		// Analytics event for launches that come from an alert notification.
		setTrackFromNotif();
		// Intents with extras (notifications, radio) go through onNewIntent. Otherwise only a
		// train widget click is checked, since the station widget case was handled just above.
		if(getIntent() != null && getIntent().getExtras() != null) {
			onNewIntent(getIntent());
		} else {
			checkForTrainFromWidget(getIntent());
		}
	}

	/**
	 * Reads the area code and alert type, both -1 when absent, and sends the event only when both
	 * are present. getAlertType or getAreaName may give null for a value they do not know.
	 */
	private void setTrackFromNotif() {
		Bundle b = getIntent().getExtras();
		if(b != null) {
			int areaValue = b.getInt("com.renvibex.androidapp.tag_alert_area",-1);
			int alertType = b.getInt("com.renvibex.androidapp.tag_alert_type",-1);
			if (areaValue != -1 && alertType != -1) {
				AsyncGATracker.getInstance().trackEvent(getString(R.string.alert_type_event_cat), getAlertType(alertType), getAreaName(areaValue), 0);
			}
		}
	}

	/**
	 * Types 1 to 4 map to the trafic, issue, strike and construction labels, the same numbering
	 * getInfoType uses; any other type gives null.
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

		// Parallel arrays: the name at the index of the matching code is returned, so a code found
		// at index 2 gives the third name. No match gives null.
		int[] valueList = getResources().getIntArray(R.array.regionsCodes);
		String[] regionName = getResources().getStringArray(R.array.regionsNames);
		for(int i=0;i<valueList.length;i++) {
			if(value == valueList[i]) {
				return regionName[i];
			}
		}

		return null;
	}

	/**
	 * Handles intents delivered to the running activity. The checks are independent, so one intent
	 * can trigger several actions. populateListRegion runs first because startRadioPlayer reads
	 * the size of mRegionsList.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		populateListRegion();
		if (intent.hasExtra("com.renvibex.androidapp.goto_radio_key")) {
			startRadioPlayer();

		}

		// TFT alert notification. The intent is kept for onClikedOk, which reads the survey id,
		// type, train and date from it if the user chooses to see the alert.
		if (intent.hasExtra("com.renvibex.androidapp.tag_tft_aler_surv_id")) {
			mAlertIntent = intent;
			displayAlertDialog(
					null,
					mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_message"),
					getString(R.string.general_see),
					true,
					getString(R.string.general_close),
					this,"com.renvibex.androidapp.tft_notif_action_see");
			// Also reloads the alert messages so the header badge counts the new alert.
			setAlertButton();
		}
		if (intent.hasExtra("com.renvibex.androidapp.tag_alert_area")) {
			// a copy: the intent may be the activity's own intent, whose extra is removed next
			mAlertIntent = new Intent(intent);
			int alertArea = intent.getIntExtra("com.renvibex.androidapp.tag_alert_area",0);
			// onResume looks for this same extra on getIntent(). Removing it stops a second info
			// request when this intent is the activity's own.
			getIntent().removeExtra("com.renvibex.androidapp.tag_alert_area");
			// The reply is matched in onCallResult; the progress dialog is tied to this request.
			mAlertRequest = Caller.getInstance().callInfosWS(alertArea);
			displayProgressDialog(mAlertRequest, "");
			setAlertButton();
		}
		// Station widget click reaching an activity that is already running.
		if (intent != null && "com.renvibex.androidapp.widgets_station_clicks".equals(intent.getAction())&& intent.getData() != null) {
			int widgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
			displayStationFromWidget(widgetId);
		}
		// A train widget click may also arrive here while the activity runs.
		checkForTrainFromWidget(intent);

	}

	/**
	 * A train widget click keeps its details in a nested bundle: the train position (0 if
	 * missing), the station, and whether arrivals were shown. The widget id comes from the data
	 * URI, as for station clicks. The nested bundle must be present for this action.
	 */
	private void checkForTrainFromWidget(Intent intent) {
		if (intent != null && "com.renvibex.androidapp.widgets_train_clicked".equals(intent.getAction())) {
			Bundle bundle = intent.getBundleExtra("com.renvibex.androidapp.widgets_bundle");
			int clickedTrainPosition = bundle.getInt("com.renvibex.androidapp.widgets_train_position", 0);
			Station station = (Station) bundle.getParcelable("com.renvibex.androidapp.widgets_station_data");
			int widgetId = Integer.valueOf(intent.getData().getSchemeSpecificPart());
			boolean isDisplayingArrivals = bundle.getBoolean("com.renvibex.androidapp.widgets_displaying_arrivals", false);
			displayTrainFromWidget(station, clickedTrainPosition, widgetId, isDisplayingArrivals);
		}
	}

	/**
	 * Opens the station panel for a train tapped in a widget. Nothing happens when the station is
	 * null or no widget row has that id; a database error is only printed.
	 */
	private void displayTrainFromWidget(Station station, int clickedTrainPosition, int widgetId, boolean isDisplayingArrivals) {
		if (station != null) {
			try {
				clearRightPanel();
				setupTabBarColors(0);
				Widget widget = DatabaseHelper.get(Widget.class, "widgetId",
						String.valueOf(widgetId));
				if (widget != null){
					// The station search goes in first, without a back stack entry, so on phones
					// back from the panel returns to it. Both commits allow state loss, so they do
					// not throw if the activity's state is already saved.
					displayFragmentInLeftPanel(new StationsSearchFragment(), "com.renvibex.androidapp.stationfragment", false, true);
					// Makes the next onResume pass true to the panels' onRefresh; onResume clears
					// the flag afterwards.
					mWillDisplayWidget = true;
					Fragment fragment = new StationPanelFragment();

					Bundle bundle = new Bundle();
					bundle.putParcelable("com.renvibex.androidapp.key_station", station);
					bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.STATION);
					bundle.putString("com.renvibex.androidapp.key_uic", widget.getUic());
					bundle.putString("com.renvibex.androidapp.key_name", widget.getName());
					bundle.putInt("com.renvibex.androidapp.widgets_train_position", clickedTrainPosition);
					bundle.putBoolean("com.renvibex.androidapp.widgets_displaying_arrivals", isDisplayingArrivals);
					// uic and name come from the stored widget row, not from the parceled station.
					EntryPoint entryPoint = new EntryPoint(widget.getUic(), widget.getName());
					bundle.putParcelable("com.renvibex.androidapp.key_entry_point", entryPoint);

					fragment.setArguments(bundle);
					// Tablets show the panel on the right without a back stack entry; phones stack
					// it over the station search in the left panel.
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

	/**
	 * Opens the station search prefilled with the widget's station. The fragment gets a
	 * FavoriteStation built from the widget row and this activity as start listener, so onStart
	 * runs the search for STATION favorites once the fragment starts.
	 */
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
				displayFragmentInLeftPanel(new StationsSearchFragment(fast, this), "com.renvibex.androidapp.stationfragment", false, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the radio player unless a visible player fragment already has its tag. mRegionsList
	 * must be filled first; both callers run populateListRegion before this. With more than one
	 * favorite region, the phone player goes on the back stack.
	 */
	private void startRadioPlayer() {
		if (getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.tag_radio_player") == null
				|| !getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.tag_radio_player").isVisible()) {
			Fragment radioFragment = new RadioPlayerFragment();
			Bundle arg = new Bundle();
			radioFragment.setArguments(arg);
			displayRadioFragment(((PopupFragment)radioFragment), ApplicationTER.RADIO_POSITION_Y, mRegionsList.size() > 1);
		}

	}

	/**
	 * Resets the search state to its start values, except mCurrentTrainDateIndex, which goes to 0
	 * and not -1. Clearing the cached contacts in the Caller singleton makes the next
	 * fetchContacts call the web service again.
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

	/**
	 * Binds the header, tab and shadow views. onConfigurationChanged runs it again, because the
	 * new layout holds new view objects. Only some layouts have a menu button, hence the null
	 * check.
	 */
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
		if(findViewById(R.id.menuButton) != null) {
			mMenuButton = (ImageView) findViewById(R.id.menuButton);
			findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuClicked(v);
				}
			});
		}
		// The alert badge and tab colors are refreshed last, once their views are bound.
		setupAlertDisplay();
		setupTabBarColors(mCurrentSection);
	}

	/**
	 * The third tab reads buy when mDisplaySectionBuy is set and trains otherwise. Its text is
	 * white when that tab is the current section (3 for buy, 2 for trains) and the universe color
	 * otherwise. The static trains menu entry shows only in buy mode.
	 */
	public void setupTrainsTabHeader() {
		mTrainsTabHeader = (TextView) findViewById(R.id.trainsTabHeader);
		mMenuStaticTrain = (TextView) findViewById(R.id.menuStaticTrain);
		String newText = "";
		if(mDisplaySectionBuy) {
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


    /**
     * Setup the alert display on the home
     */
    private void setupAlertDisplay() {
        // Only setup the alert button if the home fragment is displayed
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mAlertButtonHome.setVisibility(View.GONE);
        } else {
            mAlertButtonHome.setVisibility(View.VISIBLE);

            // The badge number is the sum of both counts, each capped at five by the handlers, so
            // it ranges from 0 to 10. For example, 3 info and 5 TFT alerts show 8 with the on
            // icon; 0 hides the number and shows the off icon.
            int nbAlert = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY", 0);
            nbAlert += PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY",
                    0);

            if (nbAlert > 0) {
                mAlertCountTextView.setText(String.valueOf(nbAlert));
                mAlertCountTextView.setVisibility(View.VISIBLE);
                ((ImageView) mAlertButtonHome
                        .findViewById(R.id.alertImageView))
                        .setImageResource(R.drawable.btn_alerte_on_header);
            } else {
                mAlertCountTextView.setVisibility(View.INVISIBLE);
                ((ImageView) mAlertButtonHome
                        .findViewById(R.id.alertImageView))
                        .setImageResource(R.drawable.btn_alerte_off_header);
            }
        }
    }

    /**
     * Reset the views on a configuration changed
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Runs only when the activity handles the change itself instead of being recreated, so
        // views are rebound and header state is recomputed by hand.
        super.onConfigurationChanged(newConfig);

        setupViews();

        // Parent view can be null for a ViewGroup, when Activity internal
        // mechanic has mechanically removed the layout
        if (mMapViewContainer.getParent() != null) {
            ((ViewGroup) mMapViewContainer.getParent())
                    .removeView(mMapViewContainer);
        }

        // The same checks as onBackStackChanged, run on the fresh views.
        handleTabsVisibility();
        checkInfoButton();
        checkMenuButton();
        checkHomeButton();
        setupInfo();
    }

    /**
     * Undoes what onResume sets up: pending analytics are sent, Caller replies stop coming to this
     * activity, the favorite dialog is closed and the receiver is unregistered. The pause time is
     * saved for onResume's one-day check.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GoogleAnalyticsTracker.getInstance().dispatch();
        Caller.getInstance().removeOnCallerResultListener(this);

        if (mFavoriteAlertDialog != null) {
            mFavoriteAlertDialog.dismiss();
        }

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        SharedPreferences.Editor edit = SharedPreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();
        edit.putLong("com.renvibex.androidapp.key_last_open_time", System.currentTimeMillis());
        SharedPreferenceManager.apply(edit);
    }

    /**
     * Registers a fresh receiver, checks the app version, reloads regions, handles a pending radio
     * or alert-area extra, re-adds the Caller listener and reloads alert messages. After more than
     * a day away it restarts through the splash screen; finally it lets the visible fragments
     * refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // set receiver
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                setAlertButton();
            }
        };
        // While the activity is resumed, each broadcast with this action reloads the alert
        // messages.
        IntentFilter intentFilter = new IntentFilter(
                "com.renvibex.androidapp.broadcast.UPDATE_MESSAGES");
        registerReceiver(mBroadcastReceiver, intentFilter);

        // The first resume calls the update service; later resumes only look at the stored result.
        checkVersion();

        // Set up region array
        populateListRegion();

        // Check if we launched for radio player
        if (getIntent().hasExtra("com.renvibex.androidapp.goto_radio_key")) {
            startRadioPlayer();
        }

        if (getIntent().hasExtra("com.renvibex.androidapp.tag_alert_area")) {
            mAlertIntent = new Intent(getIntent());
            int alertArea = getIntent().getIntExtra("com.renvibex.androidapp.tag_alert_area", 0);
            // The extra is removed after reading so that a later onResume on the same intent does
            // not request the alert area again; mAlertIntent keeps a copy with it for later use.
            getIntent().removeExtra("com.renvibex.androidapp.tag_alert_area");
            // Load the infos of the alert area
            mAlertRequest = Caller.getInstance().callInfosWS(alertArea);
            displayProgressDialog(mAlertRequest, "");
        }

        checkMenuButton();

        // Paired with the removal in onPause.
        Caller.getInstance().addOnCallerResultListener(this);


        // Setup alert button displayed on home page
        setAlertButton();

        // If the app has been opened for longer than one day
        // we have to reload the splash activity
        // To check if the cache files aren't too old.
        if (System.currentTimeMillis()
                - SharedPreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getLong(
                        "com.renvibex.androidapp.key_last_open_time", System.currentTimeMillis()) > 86400000L) {
            // Time since the pause saved in onPause, compared with one day in milliseconds. Paused
            // at 08:00 and resumed at 09:00 the next day gives 25 hours, so the splash activity
            // starts and this one finishes. With no saved time the default is now, so the
            // difference is about zero.
            startActivity(
                    new Intent(getApplicationContext(), SplashActivity.class));
            finish();
        }

        // Fragment can have stopped on a background task
        // For the case where the app was sent to the background
        // onResume will be called when we come back to the app
        // And our fragment will continue their task

        Fragment ft = getSupportFragmentManager().findFragmentById(
                R.id.popupLayout);
        // The popup fragment refreshes with false; the panel fragments get mWillDisplayWidget,
        // which is true only right after a widget launch.
        if (ft != null && ft instanceof AbstractFragment) {
            ((AbstractFragment) ft).onRefresh(false);
        }

        ft = getSupportFragmentManager().findFragmentById(
                R.id.rightPanelContainer);
        if (ft != null && ft instanceof AbstractFragment) {
            ((AbstractFragment) ft).onRefresh(mWillDisplayWidget);
        }

        ft = getSupportFragmentManager().findFragmentById(
                R.id.leftPanelContainer);
        if (ft != null && ft instanceof AbstractFragment) {
            ((AbstractFragment) ft).onRefresh(mWillDisplayWidget);
        }
        // Cleared so only the first resume after a widget launch passes true.
        mWillDisplayWidget = false;
    }

    /**
     * Tells whether neither a second nor a third favorite region is
     * registered in shared preferences.
     */
    private boolean isOnlyOneRegionFavorite() {
        // Reads slots 2 and 3 fresh from preferences and stores them in the fields as a side
        // effect; slot 1 is not checked.
        mRegion2Position = SharedPreferenceManager
                .getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
        mRegion3Position = SharedPreferenceManager
                .getDefaultSharedPreferences(this).getInt("com.renvibex.androidapp.ter_region_position_3", -1);
        return (mRegion2Position == -1 && mRegion3Position == -1);
    }

    /**
     * Populate the list of favorite regions from shared preferences.
     */
    public Region[] populateListRegion() {
        // Récupérer la liste des 3 régions enregistrées en favorites
        mRegion1Position = SharedPreferenceManager.getDefaultSharedPreferences(
                this).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
        mRegion2Position = SharedPreferenceManager.getDefaultSharedPreferences(
                this).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
        mRegion3Position = SharedPreferenceManager.getDefaultSharedPreferences(
                this).getInt("com.renvibex.androidapp.ter_region_position_3", -1);

        // region names and codes
        String[] array = getResources().getStringArray(R.array.regionsNames);
        int[] codesArray = getResources()
                .getIntArray(R.array.regionsCodes);
        // Rebuilt on each call, in slot order. Each loop only looks for the index equal to the
        // stored position, so a position outside the names array adds nothing. For example, slots
        // -1, 4, -1 give the array {null, region 4, null} and a one-element list.
        mRegionsList = new ArrayList<Region>();
        Region[] listRegion = new Region[3];

        if (mRegion1Position != -1) {
            for (int i = 0; i < array.length; i++) {
                if (mRegion1Position == i) {
                    listRegion[0] = new Region(array[i], codesArray[i]);
                    mRegionsList.add(listRegion[0]);
                    break;
                }
            }
        }
        if (mRegion2Position != -1) {
            for (int i = 0; i < array.length; i++) {
                if (mRegion2Position == i) {
                    listRegion[1] = new Region(array[i], codesArray[i]);
                    mRegionsList.add(listRegion[1]);
                    break;
                }
            }
        }
        if (mRegion3Position != -1) {
            for (int i = 0; i < array.length; i++) {
                if (mRegion3Position == i) {
                    listRegion[2] = new Region(array[i], codesArray[i]);
                    mRegionsList.add(listRegion[2]);
                    break;
                }
            }
        }
        // The first filled slot becomes the favorite region. With all three slots at -1, the
        // previous favorite stays as it was. The returned array always has three entries, with
        // null for empty slots, so callers check each entry.
        if (listRegion[0] != null) {
            setFavoriteRegion(listRegion[0].getName(), listRegion[0].getId());
        } else if (listRegion[1] != null) {
            setFavoriteRegion(listRegion[1].getName(), listRegion[1].getId());
        } else if (listRegion[2] != null) {
            setFavoriteRegion(listRegion[2].getName(), listRegion[2].getId());
        }

        return listRegion;
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        // workaround for bug 19917
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(bundle);

        // Section and tab visibility are saved after the super call and read back in
        // onRestoreInstanceState.
        bundle.putInt("section_bundle_key", mCurrentSection);

        if (mTabsLayout != null) {
            bundle.putBoolean("com.renvibex.androidapp.tag_tabs_visibility",
                    mTabsLayout.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives section 0. The tabs are hidden again only if they were saved as not
        // visible and the view is bound.
        mCurrentSection = savedInstanceState.getInt("section_bundle_key");
        setupTabBarColors(mCurrentSection);

        if (!savedInstanceState.getBoolean("com.renvibex.androidapp.tag_tabs_visibility")
                && mTabsLayout != null) {
            mTabsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the geolocation map and opens the tapped station. On tablets the map is the popup and
     * gets removed; on phones it is found by tag. The shared map container is detached from its
     * parent so getMapContainer can place it in another screen, since a view can have only one
     * parent. Then the top back stack entry is popped and the point is handled as a selected
     * station.
     */
    @Override
    public void onEntryPointOverlayTaped(EntryPoint entryPoint) {
        if (entryPoint != null && entryPoint.getUic() != null) {
            GeolocMapFragment geolocMapFragment = null;
            if (UIUtils.isTablet(this)) {
                geolocMapFragment = (GeolocMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.popupLayout);
                getSupportFragmentManager().beginTransaction()
                        .remove(geolocMapFragment).commit();
            } else {
                geolocMapFragment = (GeolocMapFragment) getSupportFragmentManager()
                        .findFragmentByTag("com.renvibex.androidapp.geolocfragment");
            }

            if (geolocMapFragment != null) {
                View container = geolocMapFragment.getMapViewContainer();
                ((ViewGroup) container.getParent()).removeView(container);
            }

            getSupportFragmentManager().popBackStackImmediate();
            onSelectedStation(entryPoint);
        }
    }

    @Override
    public boolean needsToRemoveLinksOnOverlay() {
        return mRemovedLinks;
    }

    /**
     * Tablets fetch departures for the point and show them in a popup. The entry point travels on
     * the request as an extra object, and onCallResult reads it back to call displayConnections.
     * Phones open the station panel directly.
     */
    @Override
    public void onEntryPointOverlayTapedToNextStop(EntryPoint entryPoint) {
        if ((entryPoint != null) && (entryPoint.getUic() != null)) {
            // if we're on a tablet use the popup fragment to display entry
            // points' information
            if (UIUtils.isTablet(this.getApplication())) {

                mStationRequest = Caller.getInstance().callStationWS(
                        entryPoint.getUic(),
                        getString(R.string.wsDataDepartures));
                mStationRequest.addExtraObject("com.renvibex.androidapp.key_entry_point", entryPoint);

                displayProgressDialog(mStationRequest, entryPoint.getName());
            } else {
                // otherwise we should directly switch on departure tab.
                onStationSearchRequested(entryPoint);
            }
        }
    }

    /**
     * Forwards a tapped stop index to the train panel as if the list row at that index had been
     * clicked. Tablets first remove the map popup, then look for the panel by the train_detail_tag
     * tag and then by the TrainPanelFragment tag.
     */
    @Override
    public void onUniversifiedStopOverlayTaped(String uic, int index) {

        if (UIUtils.isTablet(this)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(
                            getSupportFragmentManager().findFragmentById(
                                    R.id.popupLayout)).commit();

            Fragment ft = getSupportFragmentManager().findFragmentByTag(
                    "train_detail_tag");
            if (ft == null) {
                ft = getSupportFragmentManager().findFragmentByTag(
                        "com.renvibex.androidapp.TrainPanelFragment");
            }
            if (ft instanceof AbstractTrainPanelFragment) {
                ((AbstractTrainPanelFragment) ft).onItemClick(null, null,
                        index, 0);
            }
        } else {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.leftPanelContainer);
            if (currentFragment instanceof RouteMapFragment) {
                // Leaving the route map returns to the panel below it. currentFragment still
                // refers to the popped map, so the tag lookups in the else branch below are what
                // find the panel.
                getSupportFragmentManager().popBackStackImmediate();

                Fragment trainDetailFt = getSupportFragmentManager()
                        .findFragmentByTag("com.renvibex.androidapp.TrainPanelFragment");

                if (trainDetailFt == null) {
                    getSupportFragmentManager().findFragmentByTag(
                            "train_detail_tag");
                }
            }

            if (currentFragment instanceof AbstractTrainPanelFragment) {
                ((AbstractTrainPanelFragment) currentFragment).onItemClick(
                        null, null, index, 0);
            } else {
                currentFragment = getSupportFragmentManager().findFragmentByTag(
                        "train_detail_tag");

                if (currentFragment instanceof AbstractTrainPanelFragment) {
                    ((AbstractTrainPanelFragment) currentFragment).onItemClick(
                            null, null, index, 0);
                } else if (currentFragment == null) {
                    currentFragment = getSupportFragmentManager()
                            .findFragmentByTag("com.renvibex.androidapp.TrainPanelFragment");
                    if (currentFragment instanceof AbstractTrainPanelFragment) {
                        ((AbstractTrainPanelFragment) currentFragment)
                                .onItemClick(null, null, index, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onDesembiguityRequested(String departureStreet,
            String departureCity, String arrivalStreet, String arrivalCity,
            boolean requestFromAutocomplete, Universe universe) {
        // Opens the city disambiguation list on the back stack with both ends and the universe the
        // request came from; onSelectedCities receives the answer.
        Fragment ft = new CityDesembiguityFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.renvibex.androidapp.key_departure_street_desemb", departureStreet);
        bundle.putString("com.renvibex.androidapp.key_departure_city_desemb", departureCity);
        bundle.putString("com.renvibex.androidapp.key_arrival_street_desemb", arrivalStreet);
        bundle.putString("com.renvibex.androidapp.key_arrival_city_desemb", arrivalCity);
        bundle.putBoolean("com.renvibex.androidapp.key_desemb_fromautocomplete", requestFromAutocomplete);
        bundle.putSerializable("com.renvibex.androidapp.key_universe_desemb", universe);
        ft.setArguments(bundle);

        displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.CityDesembiguityFragment", true);
    }

    @Override
    public void onGeolocRegionRequested(Universe universe,
            int viewHolderLayoutId, View viewToRemove) {
        // The universe and layout id are passed on to a region geolocation popup.
        Bundle b = new Bundle();
        b.putSerializable("com.renvibex.androidapp.key_universe", universe);
        b.putInt("com.renvibex.androidapp.tag_layout_id", viewHolderLayoutId);

        Fragment ft = new RegionFindGeolocFragment();
        ft.setArguments(b);

        displayPopup(ft, true);
    }

    @Override
    public RegionListFragment onRegionListRequested(Universe universe,
            int viewHolderLayoutId, View viewToRemove,
            boolean fromFavoriteRegion) {
        // Returns the popup so the caller can keep a reference. mRegionsList is only ever assigned
        // an ArrayList, in populateListRegion, so the cast holds once that method has run.
        RegionListFragment ft = new RegionListFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("com.renvibex.androidapp.tag_regions_list",
                (ArrayList<Region>) mRegionsList);
        bundle.putBoolean("com.renvibex.androidapp.key_from_favorite_region", fromFavoriteRegion);
        ft.setArguments(bundle);

        displayPopup(ft, true);

        return ft;
    }

    @Override
    public void onGeolocRequested(Universe universe, int viewHolderLayoutId) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
        bundle.putInt("com.renvibex.androidapp.tag_layout_id", viewHolderLayoutId);

        // The geolocation screen is stacked in the left panel on every device.
        Fragment ft = new GeolocFragment();
        ft.setArguments(bundle);

        displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.geolocfragment", true);
    }

    @Override
    public void onTapGeolocMap(LatLng myLocation, Universe universe, int radius) {
        // The radius and the tapped point go to the map fragment, the point as a parcelable
        // LatLng. On tablets the popup flag is added after setArguments; it still reaches the
        // fragment because Fragment.setArguments keeps the Bundle object itself. On phones only
        // the station universe pushes the map onto the back stack; a ROUTE tap places it without
        // an entry.
        boolean popBackToStation = true;
        Bundle bundle = new Bundle();
        double lat = myLocation.latitude;
        double lon = myLocation.longitude;
        bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
        bundle.putInt("com.renvibex.androidapp.key_radius", radius);
        bundle.putParcelable("com.renvibex.androidapp.tag_geopoint", new ParcelableLatLng(lat, lon));
        Fragment ft = new GeolocMapFragment();
        ft.setArguments(bundle);

        if (UIUtils.isTablet(this)) {
            bundle.putBoolean("com.renvibex.androidapp.key_popup", true);
            displayPopup(ft);
        } else {
            if (universe.getId() != Universe.STATION.getId()) {
                popBackToStation = false;
            }

            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.geolocfragment",
                    popBackToStation);
        }
    }

    @Override
    public void onTrainChosen(TrainExtended train, String uic) {
        // A null train does nothing. Tablets show the panel on the right without a back stack
        // entry; phones stack it in the left panel so back returns to the list.
        if (train != null) {
            TrainPanelForTrainsFragment ft = new TrainPanelForTrainsFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putString("com.renvibex.androidapp.key_uic", uic);
            ft.setArguments(bundle);

            if (UIUtils.isTablet(this)) {
                displayFragmentInRightPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", false);
            } else {
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
            }
        }
    }

    @Override
    public void onTrainChosenWithoutLinks(TrainExtended train, String uic) {
        // Tablets show a train popup in the ROUTE universe; phones get a full train panel flagged
        // to remove links, with the ROUTE universe as well.
        if (UIUtils.isTablet(getApplicationContext())) {
            PopupFragment popupFragment = new TrainPopupFragment();

            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);
            popupFragment.setArguments(bundle);
            displayPopup(popupFragment, "com.renvibex.androidapp.TrainPanelFragment", false);
        } else {
            TrainPanelForTrainsFragment ft = new TrainPanelForTrainsFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("com.renvibex.androidapp.key_remove_link", true);
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putString("com.renvibex.androidapp.key_uic", uic);

            // To get back to map when up is pressed
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);

            ft.setArguments(bundle);
            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
        }
    }

    @Override
    public void onRouteChoosen(HashMap<String, Object> params) {
        // params travels as a Serializable HashMap. On tablets hideFragmentInLoadingCall runs on
        // the new panel right after its commit is queued.
        if (params != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.renvibex.androidapp.route_key_params", params);

            if (UIUtils.isTablet(this)) {
                RoutePanelFragment ft = new RoutePanelFragment();
                ft.setArguments(bundle);

                displayFragmentInRightPanel(ft, "com.renvibex.androidapp.RoutePanelFragment",
                        false);
                ft.hideFragmentInLoadingCall();
            } else {
                Fragment ft = new RoutePanelFragment();
                ft.setArguments(bundle);

                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.RoutePanelFragment",
                        true);
            }
        }
    }

    @Override
    public void onTFTRouteChosen(HashMap<String, Object> params) {
        // The boolean key has the same text as the fragment tag. Tablets use a popup; phones stack
        // the panel.
        if (params != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.renvibex.androidapp.route_key_params", params);
            bundle.putBoolean("com.renvibex.androidapp.TFTRoutePanelFragment", true);
            TFTRoutePanelFragment ft = new TFTRoutePanelFragment();
            ft.setArguments(bundle);
            if(UIUtils.isTablet(this)){
                displayPopup(ft);
                ft.hideFragmentInLoadingCall();
            }else{
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TFTRoutePanelFragment", true);
            }
        }
    }

    //=========================
    // Listener
    //=========================
    @Override
    public void onSelectedStation(EntryPoint entryPoint) {

        // Without a universe, every open search fragment found by tag gets the station: station
        // search, delay bulletin and route search, in that order. Each helper pops the back stack
        // or popup in its own way.
        BulletinDelaySearchFragment bulletinDelayFragment = (BulletinDelaySearchFragment)getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.BulletinDelayFragment");
        StationsSearchFragment stationSearchfragment = (StationsSearchFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.stationfragment");
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");

        if (stationSearchfragment != null) {
            searchSelectedStation(entryPoint, stationSearchfragment, false);
        }
        if (bulletinDelayFragment != null) {
            bulletinSelectedStation(entryPoint, bulletinDelayFragment, false);
        }
        if (routeSearchFragment != null) {
            routeSelectedStation(entryPoint, routeSearchFragment, false);
        }
    }

    @Override
    public void onSelectedStation(EntryPoint entryPoint, Universe universe, boolean fromAutocomplete) {

        BulletinDelaySearchFragment bulletinDelayFragment = (BulletinDelaySearchFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.BulletinDelayFragment");
        StationsSearchFragment stationSearchfragment = (StationsSearchFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.stationfragment");
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        CreateTFTAlertFragment createTFTAlertFragment = (CreateTFTAlertFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.CreateTFTAlertFragment");
        PopupMoreCriteria popupMoreCriteriaFragment = (PopupMoreCriteria) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.fragments.routes.PopupMoreCriteria");


        // The first match wins. The via popup is tested before route search because both use
        // ROUTE, so while that popup is open a ROUTE pick fills the via field, not an endpoint.
        if (popupMoreCriteriaFragment != null && (universe.equals(Universe.ROUTE))) {
            createViaStation(entryPoint, popupMoreCriteriaFragment, fromAutocomplete);
        } else if (stationSearchfragment != null && (universe.equals(Universe.STATION))) {
            searchSelectedStation(entryPoint, stationSearchfragment, fromAutocomplete);
        } else if (bulletinDelayFragment != null && (universe.equals(Universe.RETARD))) {
            bulletinSelectedStation(entryPoint, bulletinDelayFragment, fromAutocomplete);
        } else if (routeSearchFragment != null && (universe.equals(Universe.ROUTE))) {
            routeSelectedStation(entryPoint, routeSearchFragment, fromAutocomplete);
        } else if (createTFTAlertFragment != null && (universe.equals(Universe.TFT))) {
            createTFTAlertSelectedStation(entryPoint, createTFTAlertFragment, fromAutocomplete);
        }
    }

    /**
     * The first pop leaves the picker screen; picks made through autocompletion pop once more
     * before the station is handed over.
     */
    private void routeSelectedStation(EntryPoint entryPoint, RouteSearchFragment routeSearchFragment, boolean fromAutocomplete) {
        getSupportFragmentManager().popBackStackImmediate();
        if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        routeSearchFragment.setDepartureOrArrivalStation(entryPoint);
    }

    /**
     * Tablets close the popup the picker was shown in; phones pop only for autocompletion picks.
     */
    private void createViaStation(EntryPoint entryPoint, PopupMoreCriteria popupMoreCriteria, boolean fromAutocomplete) {
        if(UIUtils.isTablet(this)){
            removePopupFragment(true);
        }else if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        popupMoreCriteria.setViaEntry(entryPoint);
    }

    private void createTFTAlertSelectedStation(EntryPoint entryPoint, CreateTFTAlertFragment createTFTAlertFragment, boolean fromAutocomplete) {
        if(UIUtils.isTablet(this)){
            removePopupFragment(true);
        }else if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        createTFTAlertFragment.setDepartureOrArrivalStation(entryPoint);
    }

    private void bulletinSelectedStation(EntryPoint entryPoint, BulletinDelaySearchFragment bulletinDelayFragment, boolean fromAutocomplete) {
        if(UIUtils.isTablet(this)){
            removePopupFragment(true);
        }else if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        bulletinDelayFragment.setDelayDepartureOrArrivalStation(entryPoint);
    }

    private void searchSelectedStation(EntryPoint entryPoint, StationsSearchFragment stationSearchfragment, boolean fromAutocomplete) {
        // The station is set before popping, so the search fragment already holds it when it comes
        // back on top. Then the search starts with the station's uic and name.
        stationSearchfragment.setCurrentStation(entryPoint);
        getSupportFragmentManager().popBackStackImmediate();
        if(fromAutocomplete){
            getSupportFragmentManager().popBackStackImmediate();
        }
        stationSearchfragment.startSearch(entryPoint.getUic(), entryPoint.getName());
    }

    @Override
    public void onProximitySelectedStation(EntryPoint entryPoint, EntryPoint proximityPoint, boolean isdeparture) {
        // Proximity choices are passed straight to the route search, without changing the back
        // stack.
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        if(routeSearchFragment != null) {
            routeSearchFragment.setProximityValues(entryPoint, proximityPoint, isdeparture);
        }
    }

    @Override
    public void onSelectedCities(EntryPoint departurePoint, EntryPoint arrivalPoint) {
        // Pops the disambiguation list before passing both points to the route search.
        getSupportFragmentManager().popBackStackImmediate();
        RouteSearchFragment routeSearchFragment = (RouteSearchFragment) getSupportFragmentManager().findFragmentByTag("routesSearchFragment");
        if (routeSearchFragment != null) {
            routeSearchFragment.setDesembiguatedValues(departurePoint, arrivalPoint, false);
        }
    }

    public void onStationSearchRequested(EntryPoint point) {
        if (point != null) {

            // A null point does nothing. Tablets show the station panel on the right and call
            // hideFragmentInLoadingCall; phones stack it in the left panel.
            Fragment ft = new StationPanelFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_entry_point", point);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.STATION);
            ft.setArguments(bundle);
            if(UIUtils.isTablet(this)) {
                StationPanelFragment aFt = (StationPanelFragment) ft;
                displayFragmentInRightPanel(aFt, "com.renvibex.androidapp.StationPanelFragment", false);
                aFt.hideFragmentInLoadingCall();
            }else{
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.StationPanelFragment", true);
            }
        }
    }

    @Override
    public void onRouteMapClicked(TrainExtended train, boolean removeLink) {
        if (train != null) {
            // The route map gets the train, the TRAIN universe and the remove-link flag. Tablets
            // show it as a popup flagged as such; phones stack it.
            Fragment ft = new RouteMapFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_train", train);
            bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.TRAIN);
            bundle.putBoolean("com.renvibex.androidapp.key_remove_link", removeLink);
            ft.setArguments(bundle);
            if(UIUtils.isTablet(this)) {
                bundle.putBoolean("com.renvibex.androidapp.key_popup", true);
                displayPopup(ft);
            }else{
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.RouteMapFragment", true);
            }
        }
    }

    @Override
    public void onAutoCompletionRequested(Universe universe, boolean isPopUp, boolean displayAllStationsEntry) {
        // The popup variant is used when the form itself is a popup. Both variants pass
        // displayAllStationsEntry under the via key.
        AutoCompletionFragment ft = new AutoCompletionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
        if (isPopUp) {
            bundle.putBoolean("com.renvibex.androidapp.key_pop_up_autocompletion", true);
            bundle.putBoolean("com.renvibex.androidapp.autocompletion_from_via", displayAllStationsEntry);
            ft.setArguments(bundle);
            displayPopup(ft, "com.renvibex.androidapp.autocompletionfragment", true);
        } else {
            bundle.putBoolean("com.renvibex.androidapp.autocompletion_from_via", displayAllStationsEntry);
            ft.setArguments(bundle);
            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.autocompletionfragment", true);
        }
    }

    public void displayFragmentInLeftPanel(Fragment ft, String tag, boolean addToBackStack) {
        // Commits without allowing state loss.
        displayFragmentInLeftPanel(ft, tag, addToBackStack, false);
    }

    public void displayFragmentInLeftPanel(Fragment ft, String tag, boolean addToBackStack, boolean allowStateLoss) {
        displayFragment(ft, tag, R.id.leftPanelContainer, addToBackStack, allowStateLoss);
    }

    private void displayFragmentInRightPanel(Fragment ft, String tag, boolean addToBackStack) {
        displayFragmentInRightPanel(ft, tag, addToBackStack, false);
    }

    private void displayFragmentInRightPanel(Fragment ft, String tag, boolean addToBackStack, boolean allowStateLoss) {
        displayFragment(ft, tag, R.id.rightPanelContainer, addToBackStack, allowStateLoss);
        // setupTabBarColors hides the status bar, so putting a fragment on the right makes it
        // visible again.
        if(mStatusBarLayout != null) {
            mStatusBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places a fragment by add, after removing the fragment already in the container in the same
     * transaction. A fragment in the full-width container is removed whenever another container is
     * used, and its view is hidden at once because the transaction runs later. Showing in the
     * full-width container closes any popup other than the region popup. A commit after the state
     * is saved throws IllegalStateException, which is caught and only logged.
     */
    public void displayFragment(Fragment ft, String tag, int container, boolean addToBackStack, boolean allowStateLoss) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(container);
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }

        Fragment fragmentAllPanelContainer = getSupportFragmentManager().findFragmentById(R.id.allPanelContainer);

        if (fragmentAllPanelContainer != null) {
            if (container != R.id.allPanelContainer) {
                transaction.remove(fragmentAllPanelContainer);
                fragmentAllPanelContainer.getView().setVisibility(View.GONE);
            }
        } else if (container == R.id.allPanelContainer) {
            PopupFragment currentPopup = (PopupFragment) getSupportFragmentManager().findFragmentById(R.id.popupLayout);
            if (currentPopup != null && !(currentPopup instanceof RegionPopupFragment)) {
                removePopupFragment(true);
            }
        }
        transaction.add(container, ft, tag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                BkLog.i("RootActivity", "IllegalStateException on exit");
            }
        }
        // setupInfo gets ft itself because the queued transaction has not run yet, so a lookup by
        // container id would still find the old fragment.
        if(container == R.id.allPanelContainer || container == R.id.leftPanelContainer){
            setupInfo(ft);
        }
    }

    private void showShadow(boolean show) {
        // GONE rather than INVISIBLE, so the shadows free their space.
        int stautVisibility = show ? View.VISIBLE : View.GONE;
        if (mImageOmbreVerticalLeft != null) {
            mImageOmbreVerticalLeft.setVisibility(stautVisibility);
        }
        if (mImageOmbreVerticalRight != null) {
            mImageOmbreVerticalRight.setVisibility(stautVisibility);
        }
        if (mImageOmbreHoriz != null) {
            mImageOmbreHoriz.setVisibility(stautVisibility);
        }
    }

    public void displayInfoTraficFragment(Fragment ft, boolean addToBackStack) {

        // Tablets show info trafic screens as popups; phones use the left panel.
        if (UIUtils.isTablet(this)) {
            displayPopup(ft);
        } else {
            displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.InfoTraficFragment", addToBackStack);
        }
    }

    @Override
    public void menuClicked(View v) {
        // With a back stack and no section selected (-1 from noSelectedTabs), the menu button
        // leads back to stations; otherwise the superclass handles it.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0 && mCurrentSection == -1) {
            stationsTabClicked(v);
        } else {
            super.menuClicked(v);
        }
    }

    public void stationsTabClicked(View v) {
        if (mCurrentSection != 0) {
            goToStations(null, null);
        }
    }

    public void goToStations(Favorite fav, AbstractFragment.OnStartListener listener) {
        // Opening a favorite clears the remembered station first. The back stack count is read
        // once before popping, because each pop lowers it: 3 entries give 3 pops. The new search
        // fragment is not stacked, so it becomes the root screen.
        if (fav != null) {
            mCurrentStationSearch = null;
        }
        clearRightPanel();
        setupTabBarColors(0);
        int historySize = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < historySize; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        displayFragmentInLeftPanel(new StationsSearchFragment(fav, listener), "com.renvibex.androidapp.stationfragment", false);
    }

    public void goToRoutes(Favorite fav, AbstractFragment.OnStartListener listener) {
        goToRoutesFocusTextEdit(fav, listener, false);
    }

    public void goToRoutesFocusTextEdit(Favorite fav, AbstractFragment.OnStartListener listener, boolean needFocus) {

        // Opening a favorite clears both route ends, their text, and the delay bulletin ends.
        if (fav != null) {
            mRouteDepartureEntryPoint = null;
            mRouteArrivalEntryPoint = null;
            mRouteDeparture = null;
            mRouteArrival = null;
            mDelayDepartureEntryPoint = null;
            mDelayArrivalEntryPoint = null;
        }

        clearRightPanel();

        int historySize = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < historySize; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        RouteSearchFragment ft =  new RouteSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_favorite", fav);
        ft.setArguments(bundle);
        displayFragmentInLeftPanel(ft, "routesSearchFragment",false);
        // With needFocus, the departure field is opened right after the fragment is queued.
        if(needFocus){
            ft.showDepartSearchChamp();
        }
        setupTabBarColors(1);
    }

    public void routesTabClicked(View v) {
        if (mCurrentSection != 1) {
            goToRoutes(null, null);
        }
    }

    public void trainsTabClicked(View v) {
        // In buy mode the storage write permission is needed first. Without it a request starts
        // and the tab does nothing more until it is tapped again. Without buy mode the tab opens
        // trains, unless section 2 is already current.
        TFTNotificationRegistrationHelper.getAllRegistrationsWithType(1);

        if(mDisplaySectionBuy){
            if(!PermissionUtil.hasPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")){
                // WRITE_EXTERNAL_STORAGE permission missing
                String[] parameters = new String[1];
                parameters[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                PermissionUtil.requestPermission(this, parameters);
            }else{
                goToBuy();
            }
        }else {
            if (mCurrentSection != 2) {
                goToTrains(null, null, true);
            }
        }
    }

    /**
	 * Met à jour les onglets pour le mode Buy <br />
	 */
	public void goToBuy() {
        clearRightPanel();

        /* Retour à la racine pour bien clear l'history des Fragments */
        for (int i = 0, backLimit = getSupportFragmentManager().getBackStackEntryCount() ; i < backLimit ; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        // The shown caller reaches this only when mDisplaySectionBuy is set, and onCallResult sets
        // it only when this list has an entry, so the get(0) calls below find an element. Several
        // eligible regions show a region list; a single one opens its store directly. All three
        // screens use one tag string.
        if (mListAreaVadEligibility.size() > 1) {
            Fragment ft = new BuyAreaListFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_vad_area_list", (ArrayList) mListAreaVadEligibility);
            ft.setArguments(bundle);

            if (UIUtils.isTablet(RootActivity.this)) {
                displayFragment(ft, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, false, false);
            } else {
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsListFragment", false);
            }
            setupTabBarColors(3);

        } else {
            // The store area falls back to the region name when the service gave none.
            String areaVad = mListAreaVadEligibility.get(0).getVadArea();
            if (areaVad == null) {
                areaVad = mListAreaVadEligibility.get(0).getName();
            }
            AsyncGATracker.getInstance().trackEvent(RootActivity.this.getString(R.string.tab_home_buy_category), RootActivity.this.getString(R.string.tab_home_buy_action), areaVad, 0);

            /* Contrôle si l'ecommerce de la région est décommissionné */
            Region region = mListAreaVadEligibility.get(0);
            String message = DecommissionUtils.getStoreMessage(DecommissionResponse.sInstance, region);
            String type = DecommissionUtils.getStoreType(DecommissionResponse.sInstance, region);

            // A blocking store state shows an info screen instead of the store. Any other type
            // opens the store web view; on phones it is stacked without recoloring the tabs.
            if ("blocking".equals(type)) {
                Bundle args = InfoFragment.createArguments(RootActivity.this.getString(R.string.info_store_moved), message, false, false, true, mListAreaVadEligibility.get(0));
                Fragment fragment = new InfoFragment();
                fragment.setArguments(args);

                if (UIUtils.isTablet(RootActivity.this)) {
                    displayFragment(fragment, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, false, false);
                } else {
                    displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.ContactsListFragment", false);
                }

                setupTabBarColors(3);
            } else {
                Bundle args = new Bundle();
                args.putString("com.renvibex.androidapp.tag_vad_area", areaVad);
                Fragment fragment = new WebViewSectionBuyFragment();
                fragment.setArguments(args);

                if (UIUtils.isTablet(RootActivity.this)) {
                    displayFragment(fragment, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, false, false);
                    setupTabBarColors(3);
                } else {
                    displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.ContactsListFragment", true);
                }
            }
        }
	}

    public void trainsMenuClicked(View v) {
        goToTrains(null,null,true);
    }

    /**
	 * Met à jour les onglets pour le mode Train <br/>
	 */
    public void goToTrains(Favorite fav, AbstractFragment.OnStartListener listener, boolean showMenu) {
        // Clears the right panel and back stack, then shows the train search as the root screen,
        // prefilled with fav. In buy mode with showMenu, phones open the menu and no tab is
        // selected, since the third tab then means buy; otherwise tab 2 is highlighted.
        clearRightPanel();

        /* Retour à la racine pour bien clear l'history des Fragments (pour SE Panel et Routes Panel)*/
        for (int i = 0, backLimit = getSupportFragmentManager().getBackStackEntryCount() ; i < backLimit ; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        Fragment ft = new TrainSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_favorite", fav);
        ft.setArguments(bundle);
        displayFragmentInLeftPanel(ft, "trainsSearchFragment", false);

        if(mDisplaySectionBuy && showMenu){
            if (!UIUtils.isTablet(RootActivity.this)) {
                RootActivity.this.menuClicked(null);
            }

            noSelectedTabs();
            mColorBar.setBackgroundResource(Universe.TRAIN.getMainColorBackgound());

        } else {
            setupTabBarColors(2);
        }

    }

    public void noSelectedTabs(){
        // Leaves every tab in its plain colors and marks the section as -1.
        resetTabs();
        scrollMenuToTop();
        mCurrentSection = -1;
    }

    private void clearRightPanel(){
        // Only tablets have a right panel. The commit allows state loss because this also runs
        // from intent handling in onCreate and onNewIntent.
        if (UIUtils.isTablet(getApplicationContext())) {
            Fragment ft = getSupportFragmentManager().findFragmentById(R.id.rightPanelContainer);

            /* On retire le Fragment du panneau droit */
            if (ft != null) {
                getSupportFragmentManager().beginTransaction().remove(ft).commitAllowingStateLoss();
            }
        }
    }

    /**
	 * Met à jour les couleurs des onglets selon la section sélectionnée
	 */
	public void setupTabBarColors(int tabNumber) {
		// All tabs go back to universe-colored text on white, shadows show and the status bar is
		// hidden; then the chosen tab gets white text on its universe background. Case 3 paints
		// the third tab in buy colors and hides the shadows; case 4 highlights nothing. An unknown
		// number highlights nothing but is still stored as the section.
		resetTabs();
		scrollMenuToTop();
		showShadow(true);
		if (mStatusBarLayout != null) {
			mStatusBarLayout.setVisibility(View.INVISIBLE);
		}

		switch (tabNumber) {
			case 0 :
				mColorBar.setBackgroundResource(Universe.STATION.getMainColorBackgound());
				mStationsTabHeader.setTextColor(getResources().getColor(R.color.white));
				mStationsTabHeader.setBackgroundResource(Universe.STATION.getMainColorBackgound());
				break;

			case 1 :
				mColorBar.setBackgroundResource(Universe.ROUTE.getMainColorBackgound());
				mRoutesTabHeader.setTextColor(getResources().getColor(R.color.white));
				mRoutesTabHeader.setBackgroundResource(Universe.ROUTE.getMainColorBackgound());
				if (mPlaceHolderImagerView != null) {
					mPlaceHolderImagerView.setImageResource(R.drawable.img_placeholder_itineraire);
				}
				// Sections 1 to 4 hide the tablet station survey button; section 0 leaves it as it
				// is.
				showButtonSatisfactionInStation(false);
				break;

			case 2 :
				mColorBar.setBackgroundResource(Universe.TRAIN.getMainColorBackgound());
				mTrainsTabHeader.setTextColor(getResources().getColor(R.color.white));
				mTrainsTabHeader.setBackgroundResource(Universe.TRAIN.getMainColorBackgound());
				if (mPlaceHolderImagerView != null) {
					mPlaceHolderImagerView.setImageResource(R.drawable.img_placeholder_train);
				}
				showButtonSatisfactionInStation(false);
				break;

			case 3 :
				mColorBar.setBackgroundResource(Universe.BUY.getMainColorBackgound());
				mTrainsTabHeader.setTextColor(getResources().getColor(R.color.white));
				mTrainsTabHeader.setBackgroundResource(Universe.BUY.getMainColorBackgound());
				if (mPlaceHolderImagerView != null) {
					mPlaceHolderImagerView.setImageResource(R.drawable.img_placeholder_train);
				}
				showButtonSatisfactionInStation(false);
                showShadow(false);
				break;

			case 4 :
				showButtonSatisfactionInStation(false);
                showShadow(false);
				break;

            default :
                break;
		}

		// Stored last, after the switch has run.
		mCurrentSection = tabNumber;
	}

	private void resetTabs() {
		// The third tab's text takes the buy or train color according to mDisplaySectionBuy. The
		// placeholder goes back to the station image.
		mStationsTabHeader.setTextColor(getResources().getColor(Universe.STATION.getMainColor()));
		mRoutesTabHeader.setTextColor(getResources().getColor(Universe.ROUTE.getMainColor()));

		if (mDisplaySectionBuy) {
			mTrainsTabHeader.setTextColor(getResources().getColor(Universe.BUY.getMainColor()));
		} else {
			mTrainsTabHeader.setTextColor(getResources().getColor(Universe.TRAIN.getMainColor()));
		}

		mStationsTabHeader.setBackgroundColor(getResources().getColor(R.color.white));
		mRoutesTabHeader.setBackgroundColor(getResources().getColor(R.color.white));
		mTrainsTabHeader.setBackgroundColor(getResources().getColor(R.color.white));
		if (mPlaceHolderImagerView != null) {
			mPlaceHolderImagerView.setImageResource(R.drawable.img_placeholder_gare);
		}
	}

	private void checkVersion() {
		// The first resume calls the update service; onCallResult stores mUpdateResult and calls
		// handleUpdatePopup. After that, only a mandatory update opens the dialog again, and it
		// does so on every return to the app.
		if (mUpdateResult == null) {
			mUpdateVersionRequest = Caller.getInstance().callUpdateWS();
			displayProgressDialog(mUpdateVersionRequest, getString(R.string.general_loading));
		}
		else {
			if (mUpdateResult.isMandatory()) {
				handleUpdatePopup();
			}
		}
	}

	private void showUpdateAppDialog(final boolean isMandatory, final String MARKET_URI) {
		// Mandatory updates give a dialog that cannot be cancelled and has only the update button;
		// optional ones add a later button. The update button opens MARKET_URI with ACTION_VIEW.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_version);
		builder.setCancelable(!isMandatory);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI));
				startActivity(intent);
			}
		});
		
		if (!isMandatory) {
			builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setMessage(R.string.new_version_not_mandatory);
		}
		else {
			builder.setMessage(R.string.new_version_mandatory);
		}
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Display tutorial
	 */
	private void showTutorial() {
		// The tutorial shows on a first visit, or when the stored tutorial version differs from
		// the app's versionCode. The version is stored only in the non-first-visit branch, so a
		// later launch still compares against the default 0. If package info cannot be read,
		// currentVersion keeps its fallback value.
		final SharedPreferences sharedPref = SharedPreferenceManager.getDefaultSharedPreferences(this);
		int tutorialSavedVersion = sharedPref.getInt("com.renvibex.androidapp.tutorial.version", 0);

		int currentVersion = 1000;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		boolean firstVisit = SharedPreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.renvibex.androidapp.ter_first_visit", true);

		if (firstVisit || tutorialSavedVersion != currentVersion) {
			// A first visit also queues the region choice popup before the tutorial starts.
			if (firstVisit) {
                //Display pop up region to choose by its logic
                showChooseRegionPopupIfNeeded();

                Intent intent = new Intent(this,TutorialActivity.class);
                startActivity(intent);
            } else {
                SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putInt("com.renvibex.androidapp.tutorial.version", currentVersion);
                SharedPreferenceManager.apply(editor);

                Intent intent = new Intent(this,TutorialActivity.class);
                startActivity(intent);
            }
		}
	}

	public void displayServicesPopup(Services services, View anchor, Universe universe) {
		// Tablets point the popup at the anchor: x at its horizontal center, y at its top;
		// onViewCreated then places the content. Phones go through displayPopup without targets.
		if (services != null) {
			PopupFragment popupFragment = new ServicesFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.renvibex.androidapp.key_services", services);
			bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
			popupFragment.setArguments(bundle);

			if (UIUtils.isTablet(getApplicationContext())) {
				popupFragment.setTargetX(UIUtils.findRawX(anchor) + anchor.getWidth()/2);
				popupFragment.setTargetY(UIUtils.findRawY(anchor));
				popupFragment.setOnViewCreatedListener(this);
			}
			
			displayPopup(popupFragment, "com.renvibex.androidapp.servicesdialogfragment", false);
			
		}
	}
	
	public void displayUniversifiedStopListForServicePopup(List<Stop> UniversifiedStopList, View anchor, String departure, String arrival, String departureStreet, String arrivalStreet) {
		// An empty or null stop list is only logged. The bundle is filled after setArguments,
		// which still reaches the fragment since it holds the same Bundle object.
		if (UniversifiedStopList != null && UniversifiedStopList.size() != 0) {
			
			StationListForOnBoardServiceFragment popupFragment = new StationListForOnBoardServiceFragment();
			popupFragment.setAnchor(anchor);
			Bundle bundle = new Bundle();
			popupFragment.setArguments(bundle);
			
			bundle.putParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops", (ArrayList) UniversifiedStopList);
			bundle.putString("com.renvibex.androidapp.key_departure", departure);
			bundle.putString("com.renvibex.androidapp.key_arrival", arrival);

			if (UIUtils.isTablet(getApplicationContext())) {
				popupFragment.setTargetX(UIUtils.findRawX(anchor) + anchor.getWidth()/2);
				popupFragment.setTargetY(UIUtils.findRawY(anchor));
				popupFragment.setOnViewCreatedListener(this);
			}
			
			// Tags join street and city with a comma when a street is given: street S and city C
			// give "S,C". Without a street the city alone is used.
			String tagDeparture;
			if (departureStreet != null) {
				tagDeparture = departureStreet + "," + departure;
			} else {
				tagDeparture = departure;
			}
			
			String tagArrival;
			if (arrivalStreet != null) {
				tagArrival = arrivalStreet + "," + arrival;
			} else {
				tagArrival = arrival;
			}
			bundle.putString("com.renvibex.androidapp.key_tag_departure", tagDeparture);
			bundle.putString("com.renvibex.androidapp.key_tag_arrival", tagArrival);
			
			// The type key gets one fixed value when neither end has a street, and "multi" when
			// either one has.
			if (departureStreet == null && arrivalStreet == null) {
				bundle.putString("com.renvibex.androidapp.key_tag_type", "SNCF");
			}
			else {
				bundle.putString("com.renvibex.androidapp.key_tag_type", "multi");
			}
			
			displayPopup(popupFragment, false);
		}
		else {
			BkLog.d("RootActivity","No services");
		}
	}
	
	public void onShareClicked(View v) {
		Fragment currentFragment;
		
		// The detail being shared is in the right panel on tablets and the left one on phones.
		// Only train panels and route detail fragments have anything to share.
		if (UIUtils.isTablet(RootActivity.this)) {
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.rightPanelContainer);
		}
		else {
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
		}

		if (currentFragment instanceof TrainPanelForTrainsFragment) {
			TrainExtended train = ((TrainPanelForTrainsFragment)currentFragment).getCurrentTrain();
			shareTrain(train, v, Universe.TRAIN);
		}
		 if (currentFragment instanceof RouteDetailPopupFragment) {
			Route route = ((RouteDetailPopupFragment)currentFragment).getCurrentRoute();
			shareRoute(route, v, Universe.ROUTE);
		}
	}


    /**
     * Display share popup for train syncro (operating train)
     */
    public Object shareTrain(final TrainExtended train, View anchor, Universe universe) {
        // The order of the train_share array fixes the actions: the first entry shares through the
        // system chooser, the second through FaceBookShareManager, any other by SMS. Newer systems
        // show a ListPopupWindow anchored to the anchor's grandparent and return it. Older ones
        // show a dialog and return null, as does a null train.
        final String[] choices = getResources().getStringArray(R.array.train_share);

        if (train != null) {
            if (UIUtils.isHoneycombOrSuperior()) {
                final ListPopupWindow popup = new ListPopupWindow(this);
                popup.setAnchorView((View)anchor.getParent().getParent());
                popup.setAdapter(new ArrayAdapter<String>(this, universe.getShareLayout(), choices));
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                        // Popup clicks are matched by item text against choices; the dialog below
                        // matches by position.
                        if (parent.getItemAtPosition(position).equals(choices[0])) {
                            shareTrainOnNetwork(train);
                        } else if (parent.getItemAtPosition(position).equals(choices[1])) {
                            sendTrainByFB(train);
                        } else  {
                            sendTrainBySMS(train);
                        }

                        popup.dismiss();
                    }
                });
                popup.show();
                return popup;

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.shareAlert);

                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            shareTrainOnNetwork(train);
                        } else if (which == 1) {
                            sendTrainByFB(train);
                        } else {
                            sendTrainBySMS(train);
                        }
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        return null;
    }

    public void shareTrainOnNetwork(final TrainExtended train) {
        if (train != null) {
            // The message is the train number, the departure, one line per stop with its time, the
            // arrival, then the mode. The subject holds the departure date formatted by
            // ParserUtils.
            AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_share_train_detail), train.getNumber(), 0);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_Object), ParserUtils.getShareTimeFormat().format(train.getDepartureDate())) );

            StringBuilder text = new StringBuilder();

            text.append(String.format(getString(R.string.trainNumberFormat), train.getNumber()));
            text.append(String.format(getString(R.string.departure), train.getOrigin(), train.getStringifiedDepartureDate()));

            for (int i = 0; i < train.getStops().size(); i++) {
                text.append(String.format(getString(R.string.email_Train_UniversifiedStop), ((Stop) train.getStops().get(i)).getName(), ((Stop) train.getStops().get(i)).getStringifiedDate()));
            }

            text.append(String.format(getString(R.string.arrival), train.getDestination(), train.getStringifiedArrivalDate()));
            text.append(String.format(getString(R.string.mode), train.getMode()));

            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        }
    }

    /**
     * send the train via Facebook
     *
     * @param train
     */
    public void sendTrainByFB(TrainExtended train) {
        if (train != null) {
            // Analytics
            String label = train.getNumber();
            AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category),
                    getString(R.string.stations_share_train_detail_facebook), label, 0);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String name = String.format(
                    getString(R.string.email_Object),
                    ParserUtils.getShareTimeFormat().format(train.getDepartureDate())
            );
            StringBuilder text = new StringBuilder();
            text.append(String.format(getString(R.string.trainNumberFormat), train.getNumber()));
            text.append(String.format(getString(R.string.departure), train.getOrigin(), train.getStringifiedDepartureDate()));
            for (int i = 0; i < train.getStops().size(); i++) {
                text.append(String.format(getString(R.string.email_Train_UniversifiedStop), train.getStops().get(i).getName(), train.getStops().get(i).getStringifiedDate()));
            }
            text.append(String.format(getString(R.string.arrival), train.getDestination(), train.getStringifiedArrivalDate()));
            text.append(String.format(getString(R.string.mode), train.getMode()));
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            // Posts the same text as shareTrainOnNetwork, with the site link, an icon URL made of
            // the base URL plus the icon path, and the subject-style name as title.
            FaceBookShareManager.getInstance().postOnWall(
                    this,
                    0,
                    getString(R.string.websiteUrl),
                    text.toString(),
                    getString(R.string.baseURL) + getString(R.string.facebookIconUrl),
                    name);
        }
    }

    /**
     * send the train via SMS
     *
     * @param train
     */
    public void sendTrainBySMS(TrainExtended train) {
        // Analytics
        String label = train.getNumber();
        // Short form without stops. smsto: with no recipient opens the messaging app with only the
        // body filled. train must not be null, because its number is read first.
        AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_share_train_sms), label, 0);
        Uri uri = Uri.parse("smsto:");

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", String.format(getString(R.string.trainNumberFormat), train.getNumber()) + String.format(getString(R.string.departure), train.getOrigin(), train.getStringifiedDepartureDate())
                + String.format(getString(R.string.arrival), train.getDestination(), train.getStringifiedArrivalDate()) + String.format(getString(R.string.mode), train.getMode()));
        startActivity(intent);
    }

    /**
     * share the route
     *
     * @param route
     * @param anchoredView
     * @param universe
     */
    public Object shareRoute(final Route route, View anchoredView, final Universe universe) {
        // Four actions in route_share order: calendar, system chooser, FaceBookShareManager, SMS.
        // The popup-or-dialog choice and the return value work as in shareTrain.
        final String[] choices = getResources().getStringArray(R.array.route_share);
        if (route != null) {
            if (UIUtils.isHoneycombOrSuperior()) {
                final ListPopupWindow popup = new ListPopupWindow(this);
                popup.setAnchorView((View) anchoredView.getParent().getParent());
                popup.setAdapter(new ArrayAdapter<String>(this, universe.getShareLayout(),
                        choices));

                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                            long arg3) {
                        if (parent.getItemAtPosition(position).equals(choices[0])) {
                            addRouteToCalendar(route);
                        } else if (parent.getItemAtPosition(position).equals(choices[1])) {
                            shareRouteOnNetwork(route);
                        } else if (parent.getItemAtPosition(position).equals(choices[2])) {
                            sendRouteByFB(route);
                        } else {
                            sendRouteBySMS(route);
                        }
                        popup.dismiss();
                    }
                });
                popup.show();
                return popup;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.shareAlert);
                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            addRouteToCalendar(route);
                        } else if (which == 1) {
                            shareRouteOnNetwork(route);
                        } else if (which == 2) {
                            sendRouteByFB(route);
                        } else {
                            sendRouteBySMS(route);
                        }
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            }
        }
        return null;
    }

    /**
     * use the onboard android networks to share the route
     *
     * @param route
     */
    public void shareRouteOnNetwork(Route route) {
        // Analytics
        String label = String.format(getString(R.string.routes_action_label), route.getSteps().get(0).getDepatureStop().getName(), route.getSteps().get(route.getSteps().size() - 1).getArrivalStop().getName());
        // The label names the first step's departure and the last step's arrival, so the route
        // needs at least one step; with 3 steps, steps 0 and 2 are read.
        AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category), getString(R.string.routes_share), label, 0);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_Object_Route), ParserUtils.getShareTimeFormat().format(route.getDepartureDate())));
        StringBuilder description = new StringBuilder();
        setDescriptionForRoute(route, description);
        intent.putExtra(Intent.EXTRA_TEXT, description.toString());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * share the route by Facebook
     *
     * @param route
     */
    public void sendRouteByFB(Route route) {
        // Analytics
        String label = String.format(getString(R.string.routes_action_label), route.getSteps().get(0).getDepatureStop().getName(), route.getSteps().get(route.getSteps().size() - 1).getArrivalStop().getName());
        // Uses the FB description, with its own date, duration and connection formats.
        AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category), getString(R.string.routes_share), label, 0);
        String name = String.format(getString(R.string.email_Object_Route),
                ParserUtils.getShareTimeFormat().format(route.getDepartureDate())
        );

        StringBuilder description = new StringBuilder();
        setDescriptionForRouteForFB(route, description);

        FaceBookShareManager.getInstance().postOnWall(this,
                0,
                getString(R.string.websiteUrl),
                description.toString(),
                getString(R.string.baseURL) + getString(R.string.facebookIconUrl),
                name);
    }

    /**
     * share route by SMS
     *
     * @param route
     */
    public void sendRouteBySMS(Route route) {
        // Analytics
        String label = String.format(getString(R.string.routes_action_label), route.getSteps().get(0).getDepatureStop().getName(), route.getSteps().get(route.getSteps().size() - 1).getArrivalStop().getName());
        // The SMS body is the light description, without the stop list.
        AsyncGATracker.getInstance().trackEvent(
                getString(R.string.routes_action_category),
                getString(R.string.routes_share_sms),
                label,
                0);

        Uri uri = Uri.parse("smsto:");

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        StringBuilder description = new StringBuilder();
        setLightDescriptionForRoute(route, description);
        intent.putExtra("sms_body", description.toString());
        startActivity(intent);
    }

    private void setDescriptionForRouteForFB(Route route,
                                             StringBuilder description) {
        // Destination, dates and duration, then the number of connection steps when above zero.
        // Connections are counted here with the step type enum, while the other builders compare
        // type strings.
        description.append(String.format(getString(R.string.routes_shared_destination),
                route.getSteps().get(0).getDepatureStop().getName(),
                route.getSteps().get(route.getSteps().size() - 1)
                        .getArrivalStop().getName()));

        description.append(String.format(getString(R.string.routes_shared_dates_fb),
                route.getStringifiedDepartureDate(), route.getStringifiedArrivalDate()));
        description.append(String.format(getString(R.string.routes_shared_duration_fb),
                RouteUtils.computeStepTrajectDuration(getString(R.string.general_time_display_long),
                        route.getDepartureDate(), route.getArrivalDate())));
        int correspNum = 0;
        for (Step step : route.getSteps()) {
            if (StepType.CORRESPONDANCE == step.getStepTypeEnum()) {
                correspNum++;
            }
        }
        if (correspNum > 0) {
            description.append(String.format(getString(R.string.routes_shared_connection_fb),
                    correspNum));
        }
    }

    /**
     * create the universified route description
     *
     * @param route
     * @param description
     */
    private void setDescriptionForRoute(Route route, StringBuilder description) {
        description.append(String.format(getString(R.string.routes_shared_destination),
                route.getSteps().get(0).getDepatureStop().getName(),
                route.getSteps().get(route.getSteps().size() - 1)
                        .getArrivalStop().getName()));

        description.append(String.format(getString(R.string.routes_shared_dates),
                route.getStringifiedDepartureDate(), route.getStringifiedArrivalDate()));
        description.append(String.format(getString(R.string.routes_shared_duration),
                RouteUtils.computeStepTrajectDuration(getString(R.string.general_time_display_long),
                        route.getDepartureDate(), route.getArrivalDate())));
        // Each stop name is listed once, in order. A mode and number line follows each transport
        // step's departure, and the last step adds its arrival with the route's arrival time.
        // Steps A to B transport, B to C connection and C to D transport give A, mode line, B, C,
        // mode line, D and 1 connection.
        int correspNum = 0;
        ArrayList<String> addedSteps = new ArrayList<String>();
        for (Step step : route.getSteps()) {
            if (step.getStepType().equals("CORRESPONDANCE")) {
                correspNum++;
            }
            String UniversifiedStopName = step.getDepatureStop().getName();
            if (!addedSteps.contains(UniversifiedStopName)) {
                description.append(String.format(getString(R.string.email_Train_UniversifiedStop), UniversifiedStopName, step.getDepatureStop().getStringifiedDate()));
                addedSteps.add(UniversifiedStopName);
            }
            if (step.getStepType().equals("TRANSPORT")) {
                description.append(step.getStepMode() + " " + step.getDepatureStop().getNumber() + "\n");
            }
            if (step.equals(route.getSteps().get(route.getSteps().size() - 1))) {
                String arrivalName = step.getArrivalStop().getName();
                if (!addedSteps.contains(arrivalName)) {
                    description.append(String.format(getString(R.string.email_Train_UniversifiedStop), arrivalName, route.getStringifiedArrivalDate()));
                    addedSteps.add(arrivalName);
                }
            }
        }
        if (correspNum > 0) {
            description.append(String.format(getString(R.string.routes_shared_connection),
                    correspNum));
        }
    }

    /**
     * create the short route description, without the stops
     *
     * @param route
     * @param description
     */
    private void setLightDescriptionForRoute(Route route,
                                             StringBuilder description) {
        // Same header lines and connection count as setDescriptionForRoute, without the stop
        // lines.
        description.append(String.format(getString(R.string.routes_shared_destination),
                route.getSteps().get(0).getDepatureStop().getName(),
                route.getSteps().get(route.getSteps().size() - 1)
                        .getArrivalStop().getName()));

        description.append(String.format(getString(R.string.routes_shared_dates),
                route.getStringifiedDepartureDate(), route.getStringifiedArrivalDate()));
        description.append(String.format(getString(R.string.routes_shared_duration),
                RouteUtils.computeStepTrajectDuration(getString(R.string.general_time_display_long),
                        route.getDepartureDate(), route.getArrivalDate())));
        int correspNum = 0;
        for (Step step : route.getSteps()) {
            if (step.getStepType().equals("CORRESPONDANCE")) {
                correspNum++;
            }
        }
        if (correspNum > 0) {
            description.append(String.format(getString(R.string.routes_shared_connection),
                    correspNum));
        }
    }

    public void addRouteToCalendar(Route route) {
        // Analytics
        String label = String.format(getString(R.string.routes_action_label), route.getSteps().get(0).getDepatureStop().getName(), route.getSteps().get(route.getSteps().size() - 1).getArrivalStop().getName());
        AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category), getString(R.string.routes_add_to_calendar), label, 0);

        // Opens the calendar editor through ACTION_EDIT with the event item type. Begin and end
        // are the route times in epoch milliseconds, the title is the destination line, and the
        // description is the full route text.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", route.getDepartureDate().getTime());
        intent.putExtra("endTime", route.getArrivalDate().getTime());
        intent.putExtra("allDay", false);
        intent.putExtra("title", String.format(getString(R.string.routes_shared_destination),
                route.getSteps().get(0).getDepatureStop().getName(),
                route.getSteps().get(route.getSteps().size() - 1)
                        .getArrivalStop().getName()));

        StringBuilder description = new StringBuilder();
        setDescriptionForRoute(route, description);
        intent.putExtra("description", description.toString());
        startActivity(intent);
    }

    /**
     * move the popup on tablets, centered above the target point *
     *
     * @param v          the view of the popup
     * @param thresholdX the x of the point the popup points at
     * @param thresholdY the y of the point the popup points at
     */
    @Override
    public void onViewCreated(View v, int thresholdX, int thresholdY) {
        // The content is lifted by its own height plus the arrow image height, so it sits above
        // the anchor point. If centering would push it past the left edge, the content moves to
        // the left padding and the arrow's right margin takes up the gap: width 400 and target x
        // 150 give destination -50, so the margin is 50.
        if (UIUtils.isTablet(getApplicationContext())) {
            int width = getResources().getDimensionPixelSize(R.dimen.servicePopupWidth);
            int height = getResources().getDimensionPixelSize(R.dimen.servicePopupHeight);

            int destinationX = thresholdX - width / 2;
            if (destinationX < 0) {
                View arrow = v.findViewById(R.id.arrowPopOver);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
                params.rightMargin = -destinationX;
                destinationX = v.getPaddingLeft();
            }
            v.findViewById(R.id.popupContentLayout).setX(destinationX);
            v.findViewById(R.id.popupContentLayout).setY(thresholdY - height - getResources().getDrawable(R.drawable.img_fleche_popup).getIntrinsicHeight());
        }
    }

    public void displayStatusBar() {
        if (mStatusBarLayout != null) {
            mStatusBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setShareable(boolean isShareable) {
        if (mStatusBarLayout != null) {
            // Only some layouts have the status bar, hence the null check.
            if (!isShareable) {
                mStatusBarLayout.findViewById(R.id.shareButtonLayout).setVisibility(View.GONE);
            } else {
                mStatusBarLayout.findViewById(R.id.shareButtonLayout).setVisibility(View.VISIBLE);
            }

        }
    }

    public void setHasPracticalInfo(boolean isPractical) {
        // Tablets only. INVISIBLE keeps the button's space in the bar.
        if (UIUtils.isTablet(getApplicationContext())) {
            if (isPractical) {
                mStatusBarLayout.findViewById(R.id.practicalButtonLayout).setVisibility(View.VISIBLE);
            } else {
                mStatusBarLayout.findViewById(R.id.practicalButtonLayout).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * open the info trafic list; on phones, hide the infotrafic button
     *
     * @param v
     */
    public void infoTraficClicked(View v) {
        // The button stays hidden while the list is stacked; onBackStackChanged runs
        // checkInfoButton, which decides its visibility again.
        if (!UIUtils.isTablet(this)) {
            findViewById(R.id.infoTraficButton).setVisibility(View.INVISIBLE);
        }

        // open the list of alerts
        Region[] r = populateListRegion();
        // The regions array may hold nulls for empty slots.
        PopupFragment infoTraficListFragment = new InfoTraficListFragment();
        Bundle b = new Bundle();
        b.putParcelableArray("com.renvibex.androidapp.tag_regions_list", r);
        infoTraficListFragment.setArguments(b);
        if (UIUtils.isTablet(getApplicationContext())) {
            displayPopup(infoTraficListFragment);
        } else {
            displayFragmentInLeftPanel(infoTraficListFragment,
                    "com.renvibex.androidapp.InfoTraficFragment",
                    true);
        }
    }

    /**
     * close the popup when clicked on *
     *
     * @param v
     */
    public void closePopup(View v) {
        removePopupFragment(true);
    }

    /**
     * close the Satisfaction
     *
     * @param v
     */
    public void closeSatisfaction(View v) {
        // The survey is a popup on tablets and a stacked screen on phones.
        if (UIUtils.isTablet(getApplicationContext())) {
            removePopupFragment(true);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the settings layer slides out, then alert edit mode
        // is cancelled, then a popup closes unless it is the region popup or the survey web view.
        // A buy or survey web view first goes back in its own history, and only leaves when
        // goBackWebView returns false. Back does not close the region popup itself.
        if (isSettingsShowing()) {
            showSettingsLayer(false, 0);
        } else if (isEditAlerts() && mEditorFragment != null) {
            mEditorFragment.onEditModeCancelled();
        } else {
            PopupFragment currentPopup = (PopupFragment) getSupportFragmentManager().findFragmentById(
                    R.id.popupLayout);
            Fragment currentWebViewPanel;
            if (!UIUtils.isTablet(getApplicationContext())) {
                currentWebViewPanel = getSupportFragmentManager().findFragmentById(
                        R.id.leftPanelContainer);
            } else {
                currentWebViewPanel = getSupportFragmentManager().findFragmentById(
                        R.id.allPanelContainer);
            }
            if (currentPopup != null && !(currentPopup instanceof RegionPopupFragment) &&
                    !(currentPopup instanceof WebViewSectionSatisfactionFragment)) {
                removePopupFragment(true);
            } else if (currentWebViewPanel != null && currentWebViewPanel instanceof WebViewSectionBuyFragment) {
                if (!((WebViewSectionBuyFragment) currentWebViewPanel).goBackWebView()) {
                    super.onBackPressed();
                }
            } else if (currentPopup instanceof WebViewSectionSatisfactionFragment) {
                if (!((WebViewSectionSatisfactionFragment) currentPopup).goBackWebView()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * close the tutorial and show the region choice popup if it is the first visit
     *
     * @param v
     */
    public void removeTutorialPopup(View v) {
        removeAllPopups(v);
        showChooseRegionPopupIfNeeded();
    }

    /**
     * on first visit, display the region choice popup
     */
    private void showChooseRegionPopupIfNeeded() {
        // Shows while the stored first-visit flag is true or missing.
        boolean firstVisit = SharedPreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "com.renvibex.androidapp.ter_first_visit", true);
        if (firstVisit) {
            RegionPopupFragment rpf = new RegionPopupFragment();
            Bundle b = new Bundle();
            rpf.setArguments(b);
            displayPopup(rpf, true);
        }
    }

    /**
     * on phones, display or not the tabs if back stack is empty or not
     */
    private void handleTabsVisibility() {
        if (!UIUtils.isTablet(getApplicationContext())) {
            if (mTabsLayout != null) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    mTabsLayout.setVisibility(View.VISIBLE);
                } else {
                    mTabsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * set the header accordingly to the webView displayed
     */
    public void setupHeaderWebView() {
        // Header for web view screens: logo and info button visible, with tabs, favorites and the
        // alert badge hidden.
        if (mTabsLayout != null) {
            mTabsLayout.setVisibility(View.GONE);
        }
        mFavoriteButtonHome.setVisibility(View.INVISIBLE);
        findViewById(R.id.alertImageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.headerLogo).setVisibility(View.VISIBLE);
        mAlertCountTextView.setVisibility(View.INVISIBLE);
        findViewById(R.id.infoTraficButton).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackStackChanged() {
        // On each back stack change, the header state is derived again: tabs, menu icon, info or
        // survey button, home buttons, alert badge and info banner.
        handleTabsVisibility();
        checkMenuButton();
        checkInfoButton();
        checkHomeButton();

        setupAlertDisplay();
        setupInfo();
    }


	/**
	 * Checks if button in header is Satisfaction or InfoTrafic and sets the one
	 * that needs to be set
	 */
	private void checkInfoButton() {

		// displayButtonSatisfactionFragment first decides whether the survey button is due for the
		// left fragment. On phones the survey button then takes the info button's place, and while
		// the info list is stacked the info button stays hidden. Tablets hide the station survey
		// button outside the stations section. The flag is cleared at the end.
		displayButtonSatisfactionFragment();

		mSatisfactionButton = findViewById(R.id.satisfactionButton);

		mInfoTraficButton = findViewById(R.id.infoTraficButton);

		if (!UIUtils.isTablet(this)) {
			if (getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.InfoTraficFragment") != null
					&& getSupportFragmentManager().getBackStackEntryCount() > 0) {

				mInfoTraficButton.setVisibility(View.INVISIBLE);
				if (mdisplayButtonSatisfaction) {
					displayButtonSatisfactionOrInfo(true);
				} else if (mSatisfactionButton != null) {
					mSatisfactionButton.setVisibility(View.GONE);
				}
			} else {
				if (mdisplayButtonSatisfaction) {
					displayButtonSatisfactionOrInfo(true);
				} else {
					displayButtonSatisfactionOrInfo(false);
				}
			}
		} else {
			if (mCurrentSection != 0) {
				showButtonSatisfactionInStation(false);
			}
		}

		mdisplayButtonSatisfaction = false;
	}

	/**
	 * Changes the header: logo & menu or favorites & alerts
	 */
	private void checkHomeButton() {
		// Phones show favorites and alerts on home and the logo on other screens; tablets show all
		// three.
		if (!UIUtils.isTablet(this)) {

			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				setFavoriteButton();
				findViewById(R.id.alertImageView).setVisibility(View.VISIBLE);
				findViewById(R.id.headerLogo).setVisibility(View.GONE);
			} else {
				mFavoriteButtonHome.setVisibility(View.INVISIBLE);
				findViewById(R.id.alertImageView).setVisibility(View.INVISIBLE);
				findViewById(R.id.headerLogo).setVisibility(View.VISIBLE);
				mAlertCountTextView.setVisibility(View.INVISIBLE);
			}
		} else {
			setFavoriteButton();
			mFavoriteButtonHome.setVisibility(View.VISIBLE);
			findViewById(R.id.alertImageView).setVisibility(View.VISIBLE);
			findViewById(R.id.headerLogo).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the favorite button depending on whether we have favorites or not
	 */
	private void setFavoriteButton() {
		if (mFavoriteButtonHome != null) {
			mFavoriteButtonHome.setVisibility(View.VISIBLE);
			if (FavoritesManager.getInstance().isFavoritesInDb()) {
				mFavoriteButtonHome.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_favoris_on_header));
			} else {
				mFavoriteButtonHome.setImageDrawable(getResources()
						.getDrawable(R.drawable.btn_favoris_off_header));
			}
		}
	}


	/**
	 * Set the alert button
	 */
	private void setAlertButton() {
		// Starts the messages call unless one is pending. onCallResult and onCallError clear the
		// field, so repeated broadcasts during a call start nothing new.
		if (mMessagesRequest == null) {
			mMessagesRequest = Caller.getInstance().callListPushTFTMessages();
			displayProgressDialog(mMessagesRequest, "");
		}
	}

	/**
	 * Sets the appropriate icon on the menu button
	 */
	private void checkMenuButton() {
		// Phones and portrait tablets only: menu icon on home, back-to-home icon once the back
		// stack has entries.
		if (!UIUtils.isTablet(getApplicationContext())
				|| !UIUtils.isInLandscapeMode(this)) {
			if (mMenuButton == null) {
				mMenuButton = (ImageView) findViewById(R.id.menuButton);
			}

			if (mMenuButton != null) {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					mMenuButton
							.setBackgroundResource(R.drawable.btn_menu_selector);
				} else {
					mMenuButton
							.setBackgroundResource(R.drawable.btn_retour_home_header);
				}
			}
		}
	}

	/**
	 * Returns a reference on the mapview
	 */
	public GoogleMap getMapView() {
		// Hands out the one shared map. The container is created once and detached from any
		// previous parent so a new screen can attach it, and old markers are cleared. Returns null
		// until onMapReady has run.
		if (mMapViewContainer == null) {
			// Inflate layout
			mMapViewContainer = this.getLayoutInflater().inflate(
					R.layout.fragment_geoloc_map, null);
			// get map fragment
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview_geolo);
			// get map from fragment
			mapFragment.getMapAsync(this);
		}
		// remove from parent (if any)
		if (mMapViewContainer.getParent() != null) {
			((ViewGroup) mMapViewContainer.getParent())
					.removeView(mMapViewContainer);
		}
		// remove markers from map
		if (map != null) {
			map.clear();
		}
		return map;
	}

	/**
	 * Returns a reference on the mapview container that holds the map and his
	 * parent
	 */
	public View getMapContainer() {
		// Same lazy setup and detaching as getMapView, but it returns the container and leaves
		// markers alone.
		if (mMapViewContainer == null) {
			// Inflate layout
			mMapViewContainer = this.getLayoutInflater().inflate(
					R.layout.fragment_geoloc_map, null);

			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview_geolo);

			// get map from fragment
			mapFragment.getMapAsync(this);
		}
		// remove from parent (if any)
		if (mMapViewContainer.getParent() != null) {
			((ViewGroup) mMapViewContainer.getParent())
					.removeView(mMapViewContainer);
		}
		return mMapViewContainer;
	}

	// /////////////////////// FAVORITES ///////////////////////////
	/**
	 * Display confirmation dialog when a Favorite is added
	 */
	public void onFavoriteAdded(final Favorite favorite) {
		// The tablet header icon turns on right away; phones update it through setFavoriteButton
		// when home is shown.
		displayFavoriteDialog(favorite);
		if (UIUtils.isTablet(this)) {
			mFavoriteButtonHome.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_favoris_on_header));
		}
	}

	/**
	 * 
	 * Display confirmation dialog when a favorite is removed and change button
	 * if needed
	 * 
	 * @param favorite
	 * @param nbFavoriteInDb
	 */
	public void onFavoriteRemoved(Favorite favorite, int nbFavoriteInDb) {
		// Route favorites use their dialog text, other favorites their name. On tablets the header
		// icon turns off when the count passed in is 1.
		if (favorite.getType() == Favorite.FavoriteType.ROUTE) {
			FavoriteRoute aFav = (FavoriteRoute) favorite;
			displayFavoriteDeletionDialog(favorite.getType(),
					aFav.toStringForDialog());
		} else {
			displayFavoriteDeletionDialog(favorite.getType(),
					favorite.getName());
		}

		if (UIUtils.isTablet(this)) {
			if (nbFavoriteInDb == 1) {
				mFavoriteButtonHome.setImageDrawable(getResources()
						.getDrawable(R.drawable.btn_favoris_off_header));
			}
		}
	}

	/**
	 * Displays a dialog letting the user know a favorite has been removed
	 * 
	 * @param type
	 *            Type of removed favorite
	 */
	private void displayFavoriteDeletionDialog(Favorite.FavoriteType type, String name) {
		// The message format depends on the favorite type; other types leave the layout's default
		// text.
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.dialog_remove_favorite, null);

		// Displays the name of the favorite being deleted
		TextView text = (TextView) layout
				.findViewById(R.id.dialogTextView);
		switch (type) {
			case STATION:
				text.setText(String.format(
						getString(R.string.favorite_remove_station_dialog),
						name));
				break;
			case ROUTE:
				text.setText(String.format(
						getString(R.string.favorite_remove_route_dialog), name));
				break;
			case TRAIN:
				text.setText(String.format(
						getString(R.string.favorite_remove_train_dialog), name));
				break;
			default:
				break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// No listener, so OK just closes the dialog. It is kept in mFavoriteAlertDialog so onPause
		// can dismiss it.
		builder.setPositiveButton(R.string.general_ok, null);
		builder.setView(layout);

		// New ALertDialog
		mFavoriteAlertDialog = builder.create();
		mFavoriteAlertDialog.show();
	}

	/**
	 * Display favorite dialog when a favorite is added and save it in DB
	 * 
	 * @param fav
	 *            The favorite to choose a name for
	 */
	private void displayFavoriteDialog(final Favorite fav) {
		// The dialog cannot be cancelled, so the favorite is saved only through OK, with the typed
		// name, possibly empty, as custom name.
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.dialog_add_favorite, null);

		TextView text = (TextView) layout
				.findViewById(R.id.dialogTextView);
		final EditText edit = (EditText) layout
				.findViewById(R.id.favoriteNameEditText);

		// Sets the dialog text depending on the type of the favorite added
		switch (fav.getType()) {
		case STATION:
			text.setText(String.format(
					getString(R.string.favorite_add_station_dialog),
					fav.getName()));
			break;
		case ROUTE:
			FavoriteRoute aFav = (FavoriteRoute) fav;
			text.setText(String.format(
					getString(R.string.favorite_add_route_dialog),
					aFav.toStringForDialog()));
			break;
		case TRAIN:
			text.setText(String.format(
					getString(R.string.favorite_add_train_dialog),
					fav.getName()));
			break;
		default:
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.general_ok,
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sets the custom name and saves the favorite in DB
						fav.setCustomName(edit.getText().toString());
						// Saved first, then FavoritesManager is notified; the keyboard is hidden
						// last.
						DatabaseHelper.save(fav);

						// Notifies favorites manager that a favorite was added
						FavoritesManager.getInstance().notifyFavoriteAdded();

						// Hide keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

					}
				});
		builder.setView(layout);
		builder.setCancelable(false);

		// New ALertDialog
		mFavoriteAlertDialog = builder.create();
		mFavoriteAlertDialog.show();
	}

	// /////////////////////// UPDATE CHECKER ///////////
	/**
	 * Manages the update popup (if needed)
	 */
	private void handleUpdatePopup() {
		// Gets current app version
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			BkLog.e("RootActivity", "Version name not found");
		}
		if (StringOperation.compareVersions(mUpdateResult.getVersion(),
				version) > 0) {
			// Current app version is older than returned one => Update
			// available
			showUpdateAppDialog(mUpdateResult.isMandatory(),
					mUpdateResult.getStore());
		}
	}

	// //////////////////// ONCLICK METHODS //////////
	
	
	
	
	public void displayFavoriteStation(FavoriteStation fav) {
		// Passing this as start listener makes onStart run the station search once the new
		// fragment starts.
		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.stations_action_category),
				getString(R.string.stations_open_favorite), fav.getName(), 0);
		goToStations(fav, this);
	}

	public void displayFavoriteRoute(FavoriteRoute fav) {
		// Tracks the opening, then opens the route search with the favorite and this activity as
		// start listener.
		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.routes_action_category),
				getString(R.string.routes_open_favorites),
				String.format(getString(R.string.routes_action_label),
						fav.getDepartureName(), fav.getDepartureName()), 0);
		goToRoutes(fav, this);
	}

	public void displayFavoriteTrain(FavoriteTrain fav) {
		// showMenu is true, so in buy mode phones open the menu as well.
		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.train_action_category),
				getString(R.string.train_open_favorite), fav.getNumber(), 0);
		goToTrains(fav, this, true);
	}

	@Override
	public void onStart(Favorite fav) {
		// Called by a search fragment opened from a favorite. Station favorites search by uic and
		// name, train favorites by number; route favorites do nothing here.
		Fragment fragment;
		switch (fav.getType()) {
		case STATION:
			fragment = getSupportFragmentManager().findFragmentByTag(
					"com.renvibex.androidapp.stationfragment");
			if (fragment instanceof StationsSearchFragment) {
				((StationsSearchFragment) fragment).startSearch(
						((FavoriteStation) fav).getUic(), fav.getName());
			}
			break;
		case TRAIN:
			fragment = getSupportFragmentManager().findFragmentByTag(
					"trainsSearchFragment");
			if (fragment instanceof TrainSearchFragment) {
				((TrainSearchFragment) fragment).startSearch(((FavoriteTrain) fav).getNumber());
			}
			break;
		default:
			break;
		}
	}

	
	// ////////SHARE///////////
	
	/**
	 * Launches share application dialog
	 * 
	 * @param anchor
	 */
	public Object shareApplication(View anchor) {
		// The first choice shares through the system chooser, any other through
		// FaceBookShareManager. Always returns null.
		String[] choices = getResources().getStringArray(R.array.app_share);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the dialog title
		builder.setTitle(R.string.shareAlert).setItems(choices,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							shareApplicationOnNetwork();
						} else {
							shareApplicationByFB();
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
		return null;
	}

	public void shareApplicationByFB() {
		// Posts the share message with share_url as link and the base-plus-icon URL as picture,
		// then tracks the share with the app version.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String objet = getString(R.string.share_application_object);
		String link = getString(R.string.share_application_message);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + link);

		FaceBookShareManager.getInstance().postOnWall(this, 0,
				getString(R.string.share_url), link.toString(), getString(R.string.baseURL)+getString(R.string.facebookIconUrl), objet);

		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.application_action_category),
				getString(R.string.facebook_share),  ApplicationTER.sVersionName, 0);
	}

	public void shareApplicationOnNetwork() {
		// Any exception is ignored. The analytics event is sent only after the chooser has
		// started.
		try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.share_application_object));
			String shareMessage = getString(R.string.share_application_message);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ""
					+ shareMessage);
			startActivity(Intent.createChooser(sharingIntent,
					getString(R.string.general_share_through)));
			AsyncGATracker.getInstance().trackEvent(getString(R.string.application_action_category),
					getString(R.string.application_share), ApplicationTER.sVersionName, 0);
		} catch (Exception e) {
		}
	}

	// ////////HEADER FRAGMENTS DISPLAY METHODS//////////
	
	public void displayAbout(View v) {
		// Tablets show About as a popup, flagged so it is recognized after rotation. Phones close
		// the menu and stack it.
		if (UIUtils.isTablet(getApplicationContext())) {
			PopupFragment popupFragment = new AboutFragment();
			// give argument to recognize fragment on screen rotation
			Bundle bundle = new Bundle();
			bundle.putBoolean("com.renvibex.androidapp.tag_about_popup", true);
			popupFragment.setArguments(bundle);
			displayPopup(popupFragment);

		} else {
			menuClicked(null);
			PopupFragment popupFragment = new AboutFragment();
			displayFragmentInLeftPanel(popupFragment,
					"com.renvibex.androidapp.AboutFragment", true);

		}

	}

	public void displayBulletinDelay(View v) {
		// The page view names the favorite region; String.format prints null when none is set yet.
		BulletinDelaySearchFragment popupFragment = new BulletinDelaySearchFragment();
		// give argument to recognize fragment on screen rotation
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.renvibex.androidapp.BulletinDelayFragment", true);
		popupFragment.setArguments(bundle);

		AsyncGATracker.getInstance().trackPageView(
				String.format(getString(R.string.delay_form), mFavoriteRegion));

		if (UIUtils.isTablet(getApplicationContext())) {
			displayPopup(popupFragment, "com.renvibex.androidapp.BulletinDelayFragment", false);
		} else {
			menuClicked(null);
			displayFragmentInLeftPanel(popupFragment,
					"com.renvibex.androidapp.BulletinDelayFragment", true);
		}
	}

	public void displayFavorites(View v) {
		if (UIUtils.isTablet(getApplicationContext())) {
			// Favorites open as a flagged popup on tablets; phones close the menu first.
			FavoritesFragment favFragment = new FavoritesFragment();
			// give argument to recognize fragment on screen rotation
			Bundle bundle = new Bundle();
			bundle.putBoolean("com.renvibex.androidapp.FavoritesFragment", true);
			favFragment.setArguments(bundle);
			displayPopup(favFragment);
		} else {
			menuClicked(null);
			FavoritesFragment favoritesFragment = new FavoritesFragment();
			displayFragmentInLeftPanel(favoritesFragment,
					"com.renvibex.androidapp.FavoritesFragment", true);
		}

	}

	/**
	 * Display my Regions Popup
	 * 
	 * @param v
	 */
	public void displayMyRegions(View v) {
		// populateListRegion refreshes mRegionsList from preferences before it is put into the
		// arguments.
		MyRegionFragment regFragment = new MyRegionFragment();
		// Populate Region
		populateListRegion();

		// give argument to recognize fragment on screen rotation
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.renvibex.androidapp.MyRegionFragment", true);
		bundle.putParcelableArrayList("com.renvibex.androidapp.tag_regions_list",
				(ArrayList) mRegionsList);
		regFragment.setArguments(bundle);
		if (UIUtils.isTablet(getApplicationContext())) {
			displayPopup(regFragment);
		} else {
			menuClicked(null);
			displayFragmentInLeftPanel(regFragment,
					"com.renvibex.androidapp.MyRegionFragment", true);
		}
	}

	/**
	 * Shows or hides the alert sub-menu
	 * 
	 * @param v
	 */
	public void showOrHideAlertSubMenu(View v) {
		showOrHideAlertSubMenu();
	}

	/**
	 * Display my AlertsInfoTrafic
	 * 
	 * @param v
	 */
	public void displayMyAlertsInfoTrafic(View v) {
		MyAlertsInfoTraficFragment alertFragment = new MyAlertsInfoTraficFragment();
		// Populate Region
		populateListRegion();
		if (UIUtils.isTablet(getApplicationContext())) {
			displayPopup(alertFragment);
		} else {
			menuClicked(null);
			displayFragmentInLeftPanel(alertFragment,
					"com.renvibex.androidapp.MyAlertsInfoTraficFragment", true);
		}
		// Toggles the alert sub-menu after the screen opens.
		showOrHideAlertSubMenu();
	}

	/**
	 * Display AlertsTerFlash (Ter Flash / push)
	 * 
	 * @param v
	 */
	public void displayMyAlertsTerFlashTrafic(View v) {
		MyAlertsTFTFragment alertFragment = new MyAlertsTFTFragment();
		// Populate Region
		populateListRegion();

		if (UIUtils.isTablet(getApplicationContext())) {
			displayPopup(alertFragment);
		} else {
			menuClicked(null);
			displayFragmentInLeftPanel(alertFragment,
					"com.renvibex.androidapp.MyAlertsTFTFragment", true);
		}
		showOrHideAlertSubMenu();
	}

	/**
	 * Go back to MyAlertsTerFlashTrafic from the create depending on device
	 */
	public void goBackToMyAlertsTerFlashTrafic() {
		// Returning from alert creation: the return flag is cleared, the whole back stack is
		// popped and the alert list shows again, as a popup after closing the others on tablets.
		mCreatingReturn = false;
		int historySize = getSupportFragmentManager().getBackStackEntryCount();

		for (int i = 0; i < historySize; i++) {
			getSupportFragmentManager().popBackStackImmediate();
		}

		MyAlertsTFTFragment alertFragment = new MyAlertsTFTFragment();

		if (UIUtils.isTablet(getApplicationContext())) {
			removeAllPopups(null);
			displayPopup(alertFragment);
		} else {
			displayFragmentInLeftPanel(alertFragment,
					"com.renvibex.androidapp.MyAlertsTFTFragment", true);
		}
	}

	/**
	 * Displays creation alert terFlash Trafic
	 */
	public void displayCreateTFTAlert() {
		CreateTFTAlertFragment fragment = new CreateTFTAlertFragment();
		// The page view label is built from the favorite region and the form name; regions are
		// refreshed before the form opens.
		AsyncGATracker.getInstance().trackPageView(
				String.format(getString(R.string.tft_generic_tag), mFavoriteRegion,
						getString(R.string.tft_survey_form)));
		// give argument to recognize fragment on screen rotation
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.renvibex.androidapp.CreateTFTAlertFragment", true);
		fragment.setArguments(bundle);
		populateListRegion();
		if (UIUtils.isTablet(getApplicationContext())) {
			displayPopup(fragment, "com.renvibex.androidapp.CreateTFTAlertFragment", false);
		} else {
			displayFragmentInLeftPanel(fragment,
					"com.renvibex.androidapp.CreateTFTAlertFragment", true);
		}
	}

    public void displayCreateReturnTFTAlert() {
        // Swaps departure and arrival, text and entry points, through temporaries, so A to B
        // becomes B to A. The fields are written directly, because the setters would clear
        // mCreatingReturn, which is set true here for callers of isCreatingReturn.
        String tempRoute = mRouteDeparture;
        EntryPoint tempEP = mRouteDepartureEntryPoint;
        mRouteDeparture = mRouteArrival;
        mRouteDepartureEntryPoint = mRouteArrivalEntryPoint;
        mRouteArrival = tempRoute;
        mRouteArrivalEntryPoint = tempEP;
        mCreatingReturn = true;
        removeAllPopups(null);
        int historySize = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < historySize; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        displayCreateTFTAlert();
    }

    public void displaySuspendSMSTFTAlert() {
        // Opens the SMS suspension screen, as a flagged popup on tablets and stacked on phones.
        SuspendSMSAlertFragment fragment = new SuspendSMSAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.renvibex.androidapp.SuspendSMSTFTAlertFragment", true);
        fragment.setArguments(bundle);
        if (UIUtils.isTablet(getApplicationContext())) {
            displayPopup(fragment, "com.renvibex.androidapp.SuspendSMSTFTAlertFragment", false);
        } else {
            displayFragmentInLeftPanel(fragment, "com.renvibex.androidapp.SuspendSMSTFTAlertFragment", true);
        }
    }

    /**
     * Shows the contacts of the selected regions in a {@link ContactsListFragment}, fetching them first if needed
     * 
     * @param v View clicked
     */
    public void fetchContacts(View v) {
        // Cached contacts are kept when their region name matches a favorite slot, ignoring case,
        // grouped in slot order: favorites A and B keep contacts of A, then of B. Without a cache
        // the contacts call starts; its reply fills the cache and calls this method again.
        List<Contact> contacts = Caller.getInstance().getContactsList();
        if (contacts != null) {

            Region[] regions = populateListRegion();
            List<Contact> contactRegionalized = new ArrayList<Contact>();
            for (Region region : regions) {
                for (Contact contact : contacts) {
                    if (region != null && region.getName().equalsIgnoreCase(contact.getRegion()))
                        contactRegionalized.add(contact);
                }
            }

            ContactsListFragment ft = new ContactsListFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_contact_list",
                    (ArrayList) contactRegionalized);
            ft.setArguments(bundle);
            if (UIUtils.isTablet(getApplicationContext())) {
                displayPopup(ft);
            } else {
                menuClicked(null);
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsListFragment", true);
            }
        } else {
            mContactsRequest = Caller.getInstance().callContactsWS();
            displayProgressDialog(mContactsRequest, getString(R.string.menu_static_contacts));
        }
    }

    public void displayLegal(View v) {
        // Tablets show the legal screen as a flagged popup; phones close the menu and stack it.
        PopupFragment popupFragment;
        if (UIUtils.isTablet(getApplicationContext())) {
            popupFragment = new LegalFragment();
            // Set popup flag
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.renvibex.androidapp.tag_legal_popup", true);
            popupFragment.setArguments(bundle);

            displayPopup(popupFragment);
        } else {
            menuClicked(null);

            popupFragment = new LegalFragment();

            displayFragmentInLeftPanel(popupFragment, "com.renvibex.androidapp.LegalFragment", true);
        }
    }

    /**
     * appelle le webservice qui retourne la liste de region eligibles au
     * zones concernees par les vads (Bandeaux publicitaires)
     */
    public void callAreasVadEligibility() {
        // Registers for the reply, which decides mDisplaySectionBuy and the third tab's label.
        Caller.getInstance().addOnCallerResultListener(this);
        mAreasVadEligibility = Caller.getInstance().callAreasVadEligibilityWs();
        displayProgressDialog(mAreasVadEligibility, "");
    }

    /**
     * appelle le webservice qui retourne le satisfaction results {@link SatisfactionStatut}
     */
    public void callSatisfactionStatut() {
        Caller.getInstance().addOnCallerResultListener(this);
        mSatisfactionStatut = Caller.getInstance().callSatisfactionStatutWs();
        displayProgressDialog(mSatisfactionStatut, "");
    }

    /**
     * appelle le webservice qui retourne la liste de partner applications {@link PartnerApplication}
     */
    public void callPartnerapplications() {
        // Skipped once partner apps are loaded, so they are fetched once per activity.
        if (mPartnerApplicationsList.size() <= 0) {
            Caller.getInstance().addOnCallerResultListener(this);
            mPartnerapplications = Caller.getInstance().callPartnerapplicationsWs();
            displayProgressDialog(mPartnerapplications, "");
        }
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        // Routes each reply by comparing the request with the stored handles. Returns true for the
        // requests it handles to the end; satisfaction, eligibility and partner replies, unknown
        // requests and null input give false.
        if (request != null && result != null) {
            if (request.equals(mSuspendTrainAlertRequest)) {
                // The suspension reply needs no UI.
                return true;
            } else if (request.equals(mUpdateTFTRequest)) {
                if (result instanceof TFTNotificationResponseEnveloppe
                        && ((TFTNotificationResponseEnveloppe) result).getNotificationResponse() != null) {
                    TFTNotificationResponse notif = ((TFTNotificationResponseEnveloppe) result)
                            .getNotificationResponse();
                    // Only a reply with status true records the update, with the train number of
                    // the dialog's registration or null.
                    if (notif != null && notif.getStatus()) {
                        String s = mCurrentIRENotif == null ? null : mCurrentIRENotif.getTrainNumber();
                        TFTNotificationRegistrationHelper.getInstance().updateTFTSubscriptionState(
                                mSubscriptionsToUpdate, s);
                    }
                }
                return true;
            } else if (request.equals(mStationRequest)) {
                // Cleared so a later reply is not taken for this one.
                mStationRequest = null;
                dismissProgressDialog();
                displayConnections((Station) result,
                        (EntryPoint) request.getExtraObject("com.renvibex.androidapp.key_entry_point"));
                return true;
            } else if (request.equals(mContactsRequest)) {
                dismissProgressDialog();
                Caller.getInstance().setContactsList(
                        (ArrayList<Contact>) ((ContactsEnveloppe) result).getContacts());
                // The view argument is not read, so a throwaway view is enough to reopen the list
                // once the cache is filled. An answer without a list opens nothing.
                if (Caller.getInstance().getContactsList() != null)
                    fetchContacts(new View(this));
                return true;
            } else if (request.equals(mUpdateVersionRequest)) {
                dismissProgressDialog();
                // Stored, so checkVersion on later resumes can show a mandatory update again
                // without calling the service.
                mUpdateResult = ((UpdateWrapper) result).getUpdate();
                handleUpdatePopup();
                return true;
            } else if (request.equals(mSatisfactionStatut)) {
                dismissProgressDialog();
                SatisfactionStatut satisfactionStatutResult = (SatisfactionStatut) result;
                mStatusStatisfaction = satisfactionStatutResult;
            } else if (request.equals(mAreasVadEligibility)) {
                dismissProgressDialog();
                // Rebuilt from scratch. A favorite region is added when an entry with vad "true"
                // has its id; otherwise its eligibility stays false. With favorite ids 5 and 9 and
                // entries {9, "true"} and {5, "false"}, only region 9 is added, so the buy section
                // shows.
                mListAreaVadEligibility = new ArrayList<Region>();
                AreasEligibilityEnveloppe areasEligibilityResult = (AreasEligibilityEnveloppe) result;
                Region[] regions = populateListRegion();

                // teste pour chaque region si elle est presente dans la list des eligible areas
                // constitution de nouvelle liste de areas eligibles a vad
                if (areasEligibilityResult.getAreasEligibility() != null && regions.length >= 1
                        && areasEligibilityResult.getAreasEligibility().size() >= 1) {
                    for (Region area : regions) {
                        if (area != null) {
                            area.setVadEligibility(false);
                            for (AreasEligibility value : areasEligibilityResult.getAreasEligibility()) {
                                if (value != null) {
                                    if("true".equals(value.getVad())){
                                        if (value.getIdArea() == area.getId()) {
                                            area.setVadEligibility(true);
                                            area.setVadArea(value.getAreaVad());
                                            mListAreaVadEligibility.add(area);
                                            break;
                                        }
                                    }
                                    area.setVadEligibility(false);
                                    
                                } else
                                    area.setVadEligibility(false);
                            }
                        }
                    }
                }

                // attribut permettant d'afficher ou non la section achat dans la page train
                if (mListAreaVadEligibility.size() >= 1)
                    mDisplaySectionBuy = true;
                else
                    mDisplaySectionBuy = false;

                // Relabels the third tab and refreshes the info banner for the new buy state.
                setupTrainsTabHeader();
                setupInfo();
            } else if (request.equals(mMessagesRequest)) {
                if (result == null) {
                    onCallError(request, null);
                    return false;
                } else if (result != null) {
                    // The request is cleared so setAlertButton can start the next one. Info alerts
                    // are handled before TFT alerts.
                    dismissProgressDialog();
                    mMessagesRequest = null;
                    NotificationMessageEnveloppe notifEnveloppe = (NotificationMessageEnveloppe) result;
                    InfoFlashNotificationMessageEnveloppe notifsEnveloppe = notifEnveloppe
                            .getNotificationsEnveloppe();
                    if (notifsEnveloppe != null) {
                        mInfoNotificationList = notifsEnveloppe
                                .getInfoNotifications();
                        mTFTNotificationList = notifsEnveloppe
                                .getFlashNotifications();
                        handleInfoAlertMessagesNotifications();
                        handleTFTAlertMessagesNotifications();
                    }

                    return true;
                }
            } else if (request.equals(mPartnerapplications)) {
                PartnerApplicationEnveloppe partnerApplicationsResult = (PartnerApplicationEnveloppe) result;
                // The list is shown in the activity's own layout; the return value stays false.
                mPartnerApplicationsList = partnerApplicationsResult.getPartnerApplication();
                displayListPartnerApplication(null);
                dismissProgressDialog();
            } else if (request.equals(mAlertRequest)) {
                // Builds the alert detail from the reply and the saved notification intent.
                // Construction alerts are found by their link URL; other types take the first
                // message of the notification's type.
                dismissProgressDialog();
                InfoTraficEnveloppe infoTrafic = (InfoTraficEnveloppe) result;

                Fragment ft = null;
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.renvibex.androidapp.from.alert", true);

                int type = mAlertIntent.getIntExtra("com.renvibex.androidapp.tag_alert_type", 0);
                if (type == InfoType.CONSTRUCTION.getNotifType()) {
                    List<InfoTraficMessage> infoTraficConstructions = infoTrafic.getConstructionsMessages();

                    if (infoTraficConstructions != null) {
                        for (InfoTraficMessage itm : infoTraficConstructions) {
                            if (itm.getUrl().equals(mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_alert_link"))) {
                                // Index of the area code in regionsCodes, keeping the last match
                                // and 0 when there is none; the name at that index labels the
                                // message.
                                Integer[] regions = getListCode();
                                int position = 0;
                                for (int i = 0; i < regions.length; i++) {
                                    if (regions[i] == mAlertIntent.getIntExtra("com.renvibex.androidapp.tag_alert_area", 0)) {
                                        position = i;
                                    }
                                }
                                itm.setRegionName(getRegionNameByPosition(position));
                                itm.setIsRegistered(true);
                                ft = new InfoTraficConstructionDetailFragment();
                                bundle.putParcelable("com.renvibex.androidapp.tag_info_message", itm);
                            }
                        }
                    }

                } else {
                    List<InfoTraficMessage> infoTraficMessages = infoTrafic.getInformationsMessages();
                    InfoTraficMessage alert = null;

                    if (infoTraficMessages != null) {
                        for (int i = 0; i < infoTraficMessages.size(); i++) {
                            if (infoTraficMessages.get(i).getType().getNotifType() == type) {
                                alert = infoTraficMessages.get(i);
                                break;
                            }
                        }
                    }

                    Integer[] regions = getListCode();
                    int position = 0;
                    for (int i = 0; i < regions.length; i++) {
                        if (regions[i] == mAlertIntent.getIntExtra("com.renvibex.androidapp.tag_alert_area", 0)) {
                            position = i;
                        }
                    }
                    if (alert != null) {
                        if (getRegionNameByPosition(position) != null)
                            alert.setRegionName(getRegionNameByPosition(position));
                        else
                            alert.setRegionName("");

                        // Issue and trafic use one fragment, told apart by the issue flag; strike
                        // has its own fragment.
                        if (type == InfoType.ISSUE.getNotifType()) {
                            ft = new InfoTraficIssueFragment();
                            bundle.putBoolean("com.renvibex.androidapp.tag_alert_type_issue", true);
                        }
                        if (type == InfoType.STRIKE.getNotifType()) {
                            ft = new InfoTraficStrikeDetailFragment();
                        }
                        if (type == InfoType.TRAFIC.getNotifType()) {
                            ft = new InfoTraficIssueFragment();
                            bundle.putBoolean("com.renvibex.androidapp.tag_alert_type_issue", false);
                        }
                        bundle.putParcelable("com.renvibex.androidapp.tag_info_message", alert);
                    } else {
                        ft = null;
                    }
                }

                if (ft != null) {
                    ft.setArguments(bundle);
                    displayInfoTraficFragment(ft, true);
                } else {
                    // Nothing matched the notification, so a network error toast is shown.
                    Toast.makeText(this, getString(R.string.general_network_error_toast), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Fordward info alerts to UI.
     */
    public void handleInfoAlertMessagesNotifications() {
        // The last alert's date, with spaces removed, is stored as the last call date.
        if (mInfoNotificationList != null && !mInfoNotificationList.isEmpty()) {
            String lastDateCall = mInfoNotificationList.get(mInfoNotificationList.size() - 1).getDate()
                    .replace(" ", "");

            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).edit();
            editor.putString("com.renvibex.androidapp.last_date_call", lastDateCall);
            SharedPreferenceManager.apply(editor);
        }

        if (mInfoNotificationList == null)
            mInfoNotificationList = new ArrayList<InfoNotificationMessageResponse>();

        // keep only the alerts of the selected regions
        Iterator<InfoNotificationMessageResponse> it = mInfoNotificationList
                .iterator();
        // An empty slot gives -1 from getRegionAreaByPosition, so it matches only an area of -1.
        // An area that is not a number throws before remove is reached, so that alert is kept.
        while (it.hasNext()) {
            try {
                int area = Integer.parseInt(it.next().getArea());
                if (area == getRegionAreaByPosition(mRegion1Position))
                    continue;
                if (area == getRegionAreaByPosition(mRegion2Position))
                    continue;
                if (area == getRegionAreaByPosition(mRegion3Position))
                    continue;
                it.remove();
            } catch (NumberFormatException e) {
            }
        }
        int nbAlert = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY",
                0);

        // The new count is the stored count plus the kept alerts, capped at five: 4 stored and 3
        // new give 7, saved as 5. The alerts go to the database before the cap is applied.
        nbAlert += mInfoNotificationList.size();

        DatabaseHelper.save(mInfoNotificationList);

        if (nbAlert > 5)
            nbAlert = 5;

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putInt("com.renvibex.androidapp.INFO_ALERT_COUNT_KEY", nbAlert);
        // apply exists from API 9 on; older systems commit synchronously.
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }

        setupAlertDisplay();
    }

    /**
     * Fordward TFT alerts to UI.
     */
    public void handleTFTAlertMessagesNotifications() {

        // Works like the info handler, without the region filter. It writes the same last date key
        // and runs second, so its date is the one kept when both lists have alerts.
        if (mTFTNotificationList != null && !mTFTNotificationList.isEmpty()) {
            String lastDateCall = mTFTNotificationList.get(mTFTNotificationList.size() - 1).getDate()
                    .replace(" ", "");

            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).edit();
            editor.putString("com.renvibex.androidapp.last_date_call", lastDateCall);
            if (Build.VERSION.SDK_INT >= 9) {
                editor.apply();
            } else {
                editor.commit();
            }

        }

        if (mTFTNotificationList == null)
            mTFTNotificationList = new ArrayList<TFTNotificationMessageResponse>();

        int nbAlert = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY",
                0);

        nbAlert += mTFTNotificationList.size();

        DatabaseHelper.save(mTFTNotificationList);

        if (nbAlert > 5)
            nbAlert = 5;

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putInt("com.renvibex.androidapp.TFT_ALERT_COUNT_KEY", nbAlert);
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }

        setupAlertDisplay();
    }

    public InfoType getInfoType(String stringType) {
        // Parses the type string, so a non-numeric value throws NumberFormatException. 1 to 4 map
        // as in getAlertType, and any other number gives CONSTRUCTION.
        int type = Integer.parseInt(stringType);
        InfoType infoType = InfoType.CONSTRUCTION;
        switch (type) {
            case 1:
                infoType = InfoType.TRAFIC;
                break;
            case 2:
                infoType = InfoType.ISSUE;
                break;
            case 3:
                infoType = InfoType.STRIKE;
                break;
            case 4:
                infoType = InfoType.CONSTRUCTION;
                break;
            default:
                break;
        }

        return infoType;
    }

	/**
	 * Handle webservice callback errors
	 */
	public boolean onCallError(Request request, RequestError error) {
		// Returns true when the failure is dealt with here. Contacts errors are shown by the
		// fragment in the menu container. A failed messages call is cleared so it can be tried
		// again. TFT update or suspension failures show a generic dialog for a parsing error and a
		// network error otherwise.
		boolean shouldStopProcess = false;
		// Callback when webservice didn't answer
		if (request.equals(mContactsRequest)) {

			dismissProgressDialog();
			FragmentManager m = getSupportFragmentManager();
			Fragment ft = m.findFragmentById(R.id.menuContainer);

			((AbstractFragment) ft).displayNetworkError(mContactsRequest, error);
			shouldStopProcess = true;

		} else if (request.equals(mUpdateVersionRequest)) {
			dismissProgressDialog();
			// Request to ask for a new version of the application
			shouldStopProcess = true;
		} else if (request.equals(mMessagesRequest)) {

			dismissProgressDialog();
			mMessagesRequest = null;
			mEmptyWSMessage = true;
			shouldStopProcess = true;
		} else if (request.equals(mUpdateTFTRequest) || request.equals(mSuspendTrainAlertRequest)) {
			dismissProgressDialog();
			if (error.getException() instanceof ParsingException) {
				displayDialog(getString( R.string.notif_generic_nok));
			} else {
				displayNetworkError(request, error);
			}

			shouldStopProcess = true;
		} else if (request.equals(mAreasVadEligibility)) {
			dismissProgressDialog();
			// The call is not stopped here; info is set up without eligibility data
			setupInfo();

		}
		return shouldStopProcess;
	}

	/**
	 * RootActivity does nothing when all requests are finished
	 */
	public boolean onFinishAllRequest() {
		return false;
	}

	public void displayRadioFragment(PopupFragment ft, int marginTop, boolean addToBackStack) {

		// Tablets place the player at the position saved by displayRadio, where an x of -1 means
		// the menu edge, and move the arrow down by marginTop. Phones use the left panel and allow
		// state loss, since this runs from intent handling.
		if (UIUtils.isTablet(getApplicationContext())) {
			ft.setTargetX(ApplicationTER.RADIO_POSITION_X == -1 ? getMenuWidth() : ApplicationTER.RADIO_POSITION_X);
			ft.setTargetY(ApplicationTER.RADIO_POSITION_Y);

			ft.setOnViewCreatedListener(new AbstractFragment.OnViewCreatedListener() {

				@Override
				public void onViewCreated(View v, int targetX, int targetY) {

					v.findViewById(R.id.popupContentLayout).setX(targetX);
					v.findViewById(R.id.popupContentLayout).setY(targetY);

					View arrow = v.findViewById(R.id.arrowPopOver);
					((FrameLayout.LayoutParams) arrow.getLayoutParams()).topMargin = marginTop;
				}
			});

			displayPopup(ft, "com.renvibex.androidapp.tag_radio_player", true);

		} else { //Smartphone GUI
			displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.tag_radio_player", addToBackStack, true);
		}
	}

	public void displayRadio(final View view) {

		//Avoid two identical radio lists at the same time
		boolean isAlreadyThere = getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.tag_radio_list") != null;
		// The regions array goes to the list as it is, null slots included.
		if (!isAlreadyThere) {

			final Region regions [] = populateListRegion();

			final PopupFragment ft = new RadioListFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelableArray("com.renvibex.androidapp.tag_regions_list", regions);
			ft.setArguments(bundle);

			if (UIUtils.isTablet(getApplicationContext())) {

				// The popup starts at the menu edge, vertically at the anchor's middle.
				ft.setTargetX(getMenuWidth());
				ft.setTargetY(UIUtils.findRawY(view) + view.getHeight() / 2);

				//Positions the popup beside the anchor and keeps it inside the screen
				ft.setOnViewCreatedListener(new AbstractFragment.OnViewCreatedListener() {

					@Override
					public void onViewCreated(View v, int targetX, int targetY) {
						final int height = getResources().getDimensionPixelSize(R.dimen.radioHeight);
						final int width = getResources().getDimensionPixelSize(R.dimen.radioWidth);

						v.findViewById(R.id.popupContentLayout).setX(targetX);
						// The content is centered on targetY, and its position is saved in
						// ApplicationTER for the player popup.
						v.findViewById(R.id.popupContentLayout).setY(targetY - (height / 2));

						ApplicationTER.RADIO_POSITION_Y = targetY - (height / 2);
						ApplicationTER.RADIO_POSITION_X = targetX - (width / 2);

						//Shift up when overflowing the bottom of the screen
						if (targetY + height > UIUtils.getScreenHeight(RootActivity.this)) {
							// Screen 1000, height 400, target 900, padding 16: 900+400 is more
							// than 1000, the shift is (900+200)-1000+16 = 116, so y becomes
							// 700-116 = 584 and the arrow margin 116.
							int trocDiff = ((targetY + height / 2) - UIUtils.getScreenHeight(RootActivity.this)) + getResources().getDimensionPixelSize(R.dimen.standardPadding);
							ApplicationTER.RADIO_POSITION_Y -= trocDiff;
							View arrow = v.findViewById(R.id.arrowPopOver);
							((FrameLayout.LayoutParams) arrow.getLayoutParams()).topMargin = trocDiff;
							v.findViewById(R.id.popupContentLayout).setY(ApplicationTER.RADIO_POSITION_Y);
						}
						// Right overflow shifts x left by the excess plus padding. Otherwise x is
						// stored as -1, so the player uses the menu edge.
						if (targetX + width > UIUtils.getScreenWidth(RootActivity.this)) {
							int troc = (targetX + width / 2) - UIUtils.getScreenWidth(RootActivity.this) + getResources().getDimensionPixelSize(R.dimen.standardPadding);
							ApplicationTER.RADIO_POSITION_X -= troc;
							v.findViewById(R.id.popupContentLayout).setX(ApplicationTER.RADIO_POSITION_X);
						} else {
							ApplicationTER.RADIO_POSITION_X = -1;
						}
					}
				});

				displayPopup(ft, "com.renvibex.androidapp.tag_radio_list", true);

			} else { //Smartphone GUI

				menuClicked(null);
				// regions.length is 3 here, since populateListRegion returns a three-slot array,
				// so the phone list goes on the back stack.
				displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.tag_radio_list", regions.length > 1);
			}
		}
	}

	public void satisfactionClicked(final View aView) {
		// Opens the survey chosen for the current screen.
		goToSatisfactionClicked(mSatisfactionTypeState);
	}

	public void goToSatisfactionClicked(SatisfactionStatut.SatisfactionType satisfactionType) {

		// Phones stack the survey web view; tablets replace the current popup with it.
		Fragment ft = new WebViewSectionSatisfactionFragment();
		Bundle aBundle = new Bundle();
		aBundle.putSerializable("com.renvibex.androidapp.key_satisfaction_type", satisfactionType);
		ft.setArguments(aBundle);

		//Smartphone GUI
		if (!UIUtils.isTablet(this) ) {
			//Display page in left panel
			displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsListFragment", true);
		} else {
			//Display page in popup
			replacePopup(ft);
		}
	}

	public void showHeader() {
		// Make header visible
		if (mHeaderView != null) {
			mHeaderView.setVisibility(View.VISIBLE);
		}
	}

	public void hideHeader() {
		// Hide header
		if (mHeaderView != null) {
			mHeaderView.setVisibility(View.GONE);
		}
	}

	/**
	 * Current train search of the user
	 * @return
	 */
	public String getCurrentTrainSearch() {
		return mCurrentTrainSearch;
	}

	public void setCurrentTrainSearch(String mCurrentTrainSearch) {
		this.mCurrentTrainSearch = mCurrentTrainSearch;
	}

	public String getCurrentTrainDate() {
		return mCurrentTrainDate;
	}

	public void setCurrentTrainDate(String mCurrentTrainDate) {
		this.mCurrentTrainDate = mCurrentTrainDate;
	}

	public EntryPoint getCurrentStationSearch() {
		return mCurrentStationSearch;
	}

	public void setCurrentStationSearch(EntryPoint mCurrentStationSearch) {
		this.mCurrentStationSearch = mCurrentStationSearch;
	}

	public int getCurrentTrainDateIndex() {
		return mCurrentTrainDateIndex;
	}

	public void setCurrentTrainDateIndex(int mCurrentTrainDateIndex) {
		this.mCurrentTrainDateIndex = mCurrentTrainDateIndex;
	}

	public int getCurrentRouteDirection() {
		return mCurrentRouteDirection;
	}

	public void setCurrentRouteDirection(int mCurrentRouteDirection) {
		this.mCurrentRouteDirection = mCurrentRouteDirection;
	}

	public int getCurrentRoutePrefIndex() {
		return mCurrentRoutePrefIndex;
	}

	public void setCurrentRoutePrefIndex(int mCurrentRoutePrefIndex) {
		this.mCurrentRoutePrefIndex = mCurrentRoutePrefIndex;
	}

	public int getCurrentRouteModeIndex() {
		return mCurrentRouteModeIndex;
	}

	public void setCurrentRouteModeIndex(int mCurrentRouteModeIndex) {
		this.mCurrentRouteModeIndex = mCurrentRouteModeIndex;
	}

	public boolean isCurrentDepartureModeIsStation() {
		return mCurrentDepartureModeIsStation;
	}

	public void setCurrentDepartureModeIsStation(boolean mCurrentDepartureModeIsStation) {
		this.mCurrentDepartureModeIsStation = mCurrentDepartureModeIsStation;
	}

	public boolean isCurrentArrivalModeIsStation() {
		return mCurrentArrivalModeIsStation;
	}

	public void setCurrentArrivalModeIsStation(boolean mCurrentArrivalModeIsStation) {
		this.mCurrentArrivalModeIsStation = mCurrentArrivalModeIsStation;
	}

	public EntryPoint getDelayArrivalEntryPoint() {
		return mDelayArrivalEntryPoint;
	}

	public void setDelayArrivalEntryPoint(EntryPoint delayArrivalEntryPoint) {
		mDelayArrivalEntryPoint = delayArrivalEntryPoint;
	}

	public EntryPoint getDelayDepartureEntryPoint() {
		return mDelayDepartureEntryPoint;
	}

	public void setDelayDepartureEntryPoint(EntryPoint delayDepartureEntryPoint) {
		mDelayDepartureEntryPoint = delayDepartureEntryPoint;
	}

	public EntryPoint getRouteDepartureEntryPoint() {
		return mRouteDepartureEntryPoint;
	}

	/**
	 * Each of the four route endpoint setters clears mCreatingReturn, so any edit of an endpoint
	 * ends return mode.
	 */
	public void setRouteDepartureEntryPoint(EntryPoint mRouteDepartureEntryPoint) {
		this.mRouteDepartureEntryPoint = mRouteDepartureEntryPoint;
		mCreatingReturn = false;
	}

	public EntryPoint getRouteArrivalEntryPoint() {
		return mRouteArrivalEntryPoint;
	}

	public void setRouteArrivalEntryPoint(EntryPoint mRouteArrivalEntryPoint) {
		this.mRouteArrivalEntryPoint = mRouteArrivalEntryPoint;
		mCreatingReturn = false;
	}

	public String getRouteDeparture() {
		return mRouteDeparture;
	}

	public void setRouteDeparture(String mRouteDeparture) {
		this.mRouteDeparture = mRouteDeparture;
		mCreatingReturn = false;
	}

	public String getRouteArrival() {
		return mRouteArrival;
	}

	public void setRouteArrival(String mRouteArrival) {
		this.mRouteArrival = mRouteArrival;
		mCreatingReturn = false;
	}


	/**
	 * True only between displayCreateReturnTFTAlert and the next endpoint edit or
	 * goBackToMyAlertsTerFlashTrafic.
	 */
	public boolean isCreatingReturn() {
		return mCreatingReturn;
	}

	public int getCurrentMinute() {
		return mCurrentMinute;
	}

	public void setCurrentMinute(int mCurrentMinute) {
		this.mCurrentMinute = mCurrentMinute;
	}

	public int getCurrentHour() {
		return mCurrentHour;
	}

	public void setCurrentHour(int mCurrentHour) {
		this.mCurrentHour = mCurrentHour;
	}

	public int getCurrentDay() {
		return mCurrentDay;
	}

	public void setCurrentDay(int mCurrentDay) {
		this.mCurrentDay = mCurrentDay;
	}

	public int getCurrentMonth() {
		return mCurrentMonth;
	}

	public void setCurrentMonth(int mCurrentMonth) {
		this.mCurrentMonth = mCurrentMonth;
	}

	public int getCurentYear() {
		return mCurentYear;
	}

	public void setCurentYear(int mCurentYear) {
		this.mCurentYear = mCurentYear;
	}

	public int getDelayCurrentHour() {
		return mDelayCurrentHour;
	}

	public void setDelayCurrentHour(int delayCurrentHour) {
		this.mDelayCurrentHour = delayCurrentHour;
	}

	public int getDelayCurrentDay() {
		return mDelayCurrentDay;
	}

	public void setDelayCurrentDay(int delayCurrentDay) {
		this.mDelayCurrentDay = delayCurrentDay;
	}

	public int getDelayCurrentMonth() {
		return mDelayCurrentMonth;
	}

	public void setDelayCurrentMonth(int delayCurrentMonth) {
		this.mDelayCurrentMonth = delayCurrentMonth;
	}

	public int getDelayCurrentYear() {
		return mDelayCurrentYear;
	}

	public void setDelayCurrentYear(int delayCurrentYear) {
		this.mDelayCurrentYear = delayCurrentYear;
	}

	public int getDelayCurrentMinute() {
		return mDelayCurrentMinute;
	}

	public void setDelayCurrentMinute(int delayCurrentMinute) {
		this.mDelayCurrentMinute = delayCurrentMinute;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 goes to the share manager's authorization callback; other codes are
		// ignored.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			FaceBookShareManager.getInstance().authorizeCallback(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the filter screen. When initializeCheckedFilters is set, every item of each list with
	 * more than one entry is checked; a list with one item keeps its state. The lists are cast to
	 * ArrayList for the bundle, so callers must pass ArrayList instances.
	 */
	public void onChangeMultiModalTrainFilter(String selectedFilter, List<MultiModalFilterItem> networksFilter, List<MultiModalFilterItem> modesFilter, List<MultiModalFilterItem> linesFilter,
											  List<MultiModalTrain> multiModalTrainsList, boolean initializeCheckedFilters, Universe universe, String stationName) {

		//On relance le fragment de filtre
		PopupFragment ft = new FiltersFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.renvibex.androidapp.key_selected_filter", selectedFilter);

		bundle.putString("com.renvibex.androidapp.key_name", stationName);

		if(initializeCheckedFilters){
			if(networksFilter != null && networksFilter.size() > 1){
				for(MultiModalFilterItem filter : networksFilter){
					filter.setChecked(true);
				}
			}

			if(modesFilter != null && modesFilter.size() > 1){
				for(MultiModalFilterItem filter : modesFilter){
					filter.setChecked(true);
				}
			}

			if(linesFilter != null && linesFilter.size() > 1){
				for(MultiModalFilterItem filter : linesFilter){
					filter.setChecked(true);
				}
			}
		}

		bundle.putParcelableArrayList("com.renvibex.androidapp.key_trains_list", (ArrayList) multiModalTrainsList);
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_networks_list", (ArrayList) networksFilter);
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_modes_list", (ArrayList) modesFilter);
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_lines_list", (ArrayList) linesFilter);
		bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);

		ft.setArguments(bundle);

		if(!UIUtils.isTablet(this)){
			displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.FiltersFragment", true);
		}else{
			displayPopup(ft, "com.renvibex.androidapp.FiltersFragment", false);
		}
	}

	@Override
	public void onMultiModalFiltersSelected(List<MultiModalFilterItem> networksFilter, List<MultiModalFilterItem> modesFilter, List<MultiModalFilterItem> linesFilter) {
		// Applies the filters to the station panel found by tag and closes the popup, then pops
		// the back stack either way, which on phones leaves the filter screen.
		StationPanelFragment ft = (StationPanelFragment) getSupportFragmentManager().findFragmentByTag("com.renvibex.androidapp.StationPanelFragment");

		if(ft != null){
			//Update the station panel with the selected filters
			ft.updateMultiModalFiltersLists(networksFilter, modesFilter, linesFilter, false);
			removePopupFragment(true);
		}
		//Backstack
		getSupportFragmentManager().popBackStackImmediate();
	}

	@Override
	public void onSelectedMultiModalTrain(MultiModalTrain train, Universe universe, String stationName) {

		// The train map gets the train, universe and station name, stacked on phones and as a
		// popup on tablets.
		PopupFragment ft = new StationsMapFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.renvibex.androidapp.key_train", train);

		bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
		bundle.putString("com.renvibex.androidapp.key_name", stationName);

		ft.setArguments(bundle);

		if(!UIUtils.isTablet(this)){
			displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.StationsMapFragment", true);
		}else{
			displayPopup(ft, "com.renvibex.androidapp.StationsMapFragment", false);
		}
	}

	public boolean needsToRemoveLinks() {
		return mRemovedLinks;
	}

	public void setRemoveLinks(boolean isRemovedLinks) {
		this.mRemovedLinks = isRemovedLinks;
	}

	@Override
	public void onBulletinDelayChoosen(HashMap<String, Object> params) {
		// Tablets add a false detail flag after setArguments and show a popup; phones stack the
		// result.
		if (params != null) {
			BulletinDelayFragment ft = new BulletinDelayFragment();
			Bundle args = new Bundle();
			args.putSerializable("com.renvibex.androidapp.bulletin_delay_key_params", params);
			ft.setArguments(args);

			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.delay_form_result), mFavoriteRegion));

			if (UIUtils.isTablet(this)) {
				args.putBoolean("com.renvibex.androidapp.BulletinDelayDetailFragment", false);
				displayPopup(ft);
			} else {
				displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.BulletinDelayDetailFragment", true);
			}
		}
	}

	public boolean isNoDelayTrainResult() {
		return noDelayTrainResult;
	}
	
	
	
	public boolean isNoEligibleRouteResult()
	{
		return noEligibleRouteResult;
	}
	
	public void setNoEligibleRouteResult(boolean noEligibleRouteResult)
	{
		this.noEligibleRouteResult = noEligibleRouteResult;
	}
	
	public void setNoDelayTrainResult(boolean noDelayResult)
	{
		this.noDelayTrainResult = noDelayResult;
	}
	
	
	public String[] getListRegion() {
		// Reloads the names on each call, replacing any array set through setListRegion.
		mListRegion = getResources().getStringArray(R.array.regionsNames);
		return mListRegion;
	}
	
	public void setListRegion(String[] listRegion) {
		// Stores a copy, so later changes to the caller's array do not show here.
		if(listRegion==null) {
			this.mListRegion = null ;
		}else{
			this.mListRegion = Arrays.copyOf(listRegion, listRegion.length);
		}
	}
	
	public Integer [] getListCode() {
		// Boxes the codes; comparing them with an int in the callers unboxes them.
		int[] arrayCode = getResources().getIntArray(R.array.regionsCodes);
		Integer[] newArray = new Integer[arrayCode.length];
		int i=0;
		for (int value: arrayCode){
		    newArray[i++] = value;
		}
		return newArray;
	}
	
	public int getRegionPosition(){
		return mRegion1Position;
	}
	
	public void setRegionPosition(int region1Position){
		this.mRegion1Position = region1Position;
	}
	
	public String getRegionNameByPosition(int position){
		// position must be a valid index into regionsNames; -1 is not handled.
		String[] tabRegionNames = getResources().getStringArray(R.array.regionsNames);
		return tabRegionNames[position];
	}

	public int getRegionAreaByPosition(int position){
		// Turns a slot position into its region code: position 2 gives the third code. A negative
		// position, meaning an empty slot, is returned unchanged, so -1 stays -1.
		if(position>=0){	
			int[] tabRegionCodes = getResources().getIntArray(R.array.regionsCodes);
			position = tabRegionCodes[position];
		}
		return position;
	}
	
	/**
	 * Get the position of a region in the region list from its name
	 * @param name
	 * @return region position, or 0 when the name is not found
	 */
	public int getPositionByName(String name){
		// Exact, case-sensitive match; an unknown name and the first region both give 0.
		String[] tabRegionNames = getResources().getStringArray(R.array.regionsNames);
		int position = 0;
		for(int i = 0; i < tabRegionNames.length;i++){
			if(tabRegionNames[i].equals(name))
			{
				position = i;
				break;
			}
		}
		return position;
	}
	
	/* Alerts */
	
	public boolean isEditAlerts() {
		return mEditAlerts;
	}

	public void setEditAlerts(boolean isEditAlerts, AbstractFragment editorFragment) {
		// The editor is kept only while editing, for onBackPressed to cancel.
		this.mEditAlerts = isEditAlerts;
		if(isEditAlerts)
			mEditorFragment = editorFragment;
		else
			mEditorFragment = null;
		
		
	}

	public int getCurrentDelayDateIndex() {
		return mCurrentDelayDateIndex;
	}

	public void setCurrentDelayDateIndex(int mCurrentDelayDateIndex) {
		this.mCurrentDelayDateIndex = mCurrentDelayDateIndex;
	}
	
	
	/**
	 * Display the TFT alert creation fragment for the route detail or the train panel currently shown
	 */
	public void showAddAlertFragment()
	{
		// On tablets a popup takes priority over the right panel. A route detail passes both the
		// route and its search parameters. Other popups are closed before the form opens. On
		// phones the train form is not stacked.
		PopupFragment currentPopup = null;
		Fragment currentFragment;
		
		if(UIUtils.isTablet(this))
		{
			currentPopup = (PopupFragment) getSupportFragmentManager().findFragmentById(R.id.popupLayout);
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.rightPanelContainer);
		}
		else
		{
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
		}
		
		if(currentPopup != null)
		{
			currentFragment = currentPopup;
		}
		if(currentFragment instanceof RouteDetailPopupFragment)
		{
			
			Route route = ((RouteDetailPopupFragment)currentFragment).getCurrentRoute();
			HashMap<String, Object> routeParams = ((RouteDetailPopupFragment)currentFragment).getCurrentRouteParams();
			TFTRouteDetailFragment fragment = new  TFTRouteDetailFragment();
			Bundle b = new Bundle();
			b.putParcelable("com.renvibex.androidapp.route_key", route);
			b.putSerializable("com.renvibex.androidapp.route_key_params", routeParams);
			b.putBoolean("create_tft_route_detail_tag", true);
			
			fragment.setArguments(b);
			
			removeAllPopups(null);
			

			if(UIUtils.isTablet(this))
			{
				displayPopup(fragment, "create_tft_route_detail_tag", false);
			}
			else
			{
				displayFragmentInLeftPanel(fragment, "create_tft_route_detail_tag", true);
			}	
		}
		else if (currentFragment instanceof AbstractTrainPanelFragment)
		{
			TrainExtended train =((AbstractTrainPanelFragment)currentFragment).getCurrentTrain();
			CreateTrainTFTAlertFragment fragment = new  CreateTrainTFTAlertFragment();
			Bundle b = new Bundle();
			b.putParcelable("com.renvibex.androidapp.key_train", train);
			fragment.setArguments(b);
			
			removeAllPopups(null);
			
			if(UIUtils.isTablet(this))
			{
				displayPopup(fragment);
			}
			else
			{
				displayFragmentInLeftPanel(fragment, "create_tft_train_detail_tag", false);
			}	
		}
		
	}

	@Override
	public void onClick(View v)
	{
		// The favorites button opens favorites, and the alert button opens the latest alerts with
		// the favorites key and tag reused. Any other view sent here toggles alert edit mode.
		if(v.getId()==mFavoriteButtonHome.getId()){
			FavoritesFragment favFragment = new FavoritesFragment();
			if(UIUtils.isTablet(getApplicationContext()))
			{
				Bundle bundle = new Bundle();
				bundle.putBoolean("com.renvibex.androidapp.FavoritesFragment", true);
				favFragment.setArguments(bundle);
				displayPopup(favFragment);
			}
			else
			{
				displayFragmentInLeftPanel(favFragment, "com.renvibex.androidapp.FavoritesFragment",true);
			}
		}
		else if(v.getId()==mAlertButtonHome.getId()){
			MyLastAlertsFragment alertMessagesFragment = new MyLastAlertsFragment();
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("com.renvibex.androidapp.FavoritesFragment", true);
			alertMessagesFragment.setArguments(bundle);
			
			if(UIUtils.isTablet(getApplicationContext()))
			{
				displayPopup(alertMessagesFragment);
			}
			else
			{
				displayFragmentInLeftPanel(alertMessagesFragment, "com.renvibex.androidapp.FavoritesFragment",true);
			}
		}
		else
		{
			if(mEditAlerts)
			{
				mEditAlerts = !mEditAlerts;
				onEditModeFinished(v);
			}
			else
			{
				mEditAlerts = !mEditAlerts;
				onEditModeRequested(v);
			}
				
		}
	}
	
	private void onEditModeRequested(View v)
	{
		// Switches the button label and redraws the info summary list.
		Fragment ft = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
		((Button)v.findViewById(R.id.modifyBtn)).setText(getString(R.string.button_modify_label_accept));
		if(ft instanceof InfoTraficSummaryFragment)
		{
			((InfoTraficSummaryFragment)ft).getAdapter().notifyDataSetChanged();
			
			((InfoTraficSummaryFragment)ft).getListView().requestLayout();
		}		
	}
	
	private void onEditModeFinished(View v)
	{
	}
	
	
	public String getFavoriteRegion() {
		// Loads the regions on first use; stays null when no slot is set.
		if(mFavoriteRegion==null){
			populateListRegion();
		}
		return mFavoriteRegion;
	}

	public int getFavoriteRegionId() {
		return mFavoriteRegionId;
	}

	public void setFavoriteRegion(String favoriteStation, int favoriteStationId) {
		this.mFavoriteRegion = favoriteStation;
		this.mFavoriteRegionId = favoriteStationId;
	}
	
	
	public void displayConnections(Station st, EntryPoint et) {
		// Reads the popup content's current size before replacing it, so the new station popup
		// gets the same width and height. A station popup already shown is removed first.
		int currentWidth = (int) this.findViewById(R.id.popupContentLayout).getWidth(); 
		int currentHeight = (int)this.findViewById(R.id.popupContentLayout).getHeight();
		
		/* If there is a fragment already associated with the popup, remove it */ 
		Fragment oldFt = getSupportFragmentManager().findFragmentById(R.id.popupLayout);
		if(oldFt!=null && oldFt instanceof StationPopupFragment){ getSupportFragmentManager().beginTransaction().remove(oldFt).commit(); }
		
		
		StationPopupFragment ft = new StationPopupFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.renvibex.androidapp.key_station", st);
		bundle.putParcelable("com.renvibex.androidapp.key_entry_point", et);
		bundle.putSerializable("com.renvibex.androidapp.key_universe", Universe.ROUTE);
		bundle.putInt("com.renvibex.androidapp.key_width",currentWidth);
		bundle.putInt("com.renvibex.androidapp.key_height",currentHeight);
		ft.setArguments(bundle);
		
		
		displayPopup(ft);
	}

	
	public boolean displaySectionBuy(){
		return mDisplaySectionBuy;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public boolean getSatusSatisfaction(SatisfactionStatut.SatisfactionType task)
	{
		// False while no settings have arrived.
		return (mStatusStatisfaction == null)?false:mStatusStatisfaction.getStatus(task);
	}

	public String getUrlSatisfaction(SatisfactionStatut.SatisfactionType task)
	{
		// Valid only after the settings have arrived; a null mStatusStatisfaction throws here.
		return mStatusStatisfaction.getUrl(task);
	}

	public void displayButtonSatisfactionFragment() {

		// Phones only, with settings loaded. The survey type follows the left panel fragment, and
		// the flag says whether that survey is on. Other fragments leave the flag false and the
		// type unchanged.
		mdisplayButtonSatisfaction = false;
		if(!UIUtils.isTablet(this) && mStatusStatisfaction != null)
		{
			Fragment currentLeftFragment = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
			BkLog.d("RootActivity","CLASS FRAGMENT = "+String.valueOf(currentLeftFragment != null ? currentLeftFragment.getClass() : null));
			if(currentLeftFragment != null)
			{
				if(currentLeftFragment instanceof StationPanelFragment)
				{
					mdisplayButtonSatisfaction = getSatusSatisfaction(SatisfactionStatut.SatisfactionType.PROCH_DEP);
					setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.PROCH_DEP);
				}
				else if(currentLeftFragment instanceof InfoTraficSummaryFragment)
				{
					mdisplayButtonSatisfaction = getSatusSatisfaction(SatisfactionStatut.SatisfactionType.INFO_TRAFIC);
					setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.INFO_TRAFIC);
				}
				else if(currentLeftFragment instanceof RouteDetailPopupFragment)
				{
					mdisplayButtonSatisfaction = getSatusSatisfaction(SatisfactionStatut.SatisfactionType.ROUTE_DETAIL);
					setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.ROUTE_DETAIL);
				}
				else if(currentLeftFragment instanceof MyAlertsTFTFragment || 
						currentLeftFragment instanceof TFTRoutePanelFragment || 
						currentLeftFragment instanceof SuspendSMSAlertFragment)
				{
					mdisplayButtonSatisfaction = getSatusSatisfaction(SatisfactionStatut.SatisfactionType.TFT_ALERT);
					setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.TFT_ALERT);
				}
			}
		}
	}
	
	public void setSatisfactionTypeState(SatisfactionStatut.SatisfactionType task)
	{
		mSatisfactionTypeState = task;
	}
	
	public void showButtonSatisfactionInStation(boolean displayButton)
	{
		// Looked up on each call, since only some layouts have this button.
		mSatisfactionButtonForStationTablet = findViewById(R.id.satisfactionButtonForStationTablet);
		if(mSatisfactionButtonForStationTablet != null)
		{
			if(displayButton)
			{
				mSatisfactionButtonForStationTablet.setVisibility(View.VISIBLE);
			}
			else
			{
				mSatisfactionButtonForStationTablet.setVisibility(View.GONE);
			}
		}
	}
	public void displayButtonSatisfactionOrInfo(boolean displayButton)
	{	
		// The two header buttons exclude each other. Nothing changes when the survey button is
		// missing from the layout.
		mSatisfactionButton = findViewById(R.id.satisfactionButton);
		mInfoTraficButton = findViewById(R.id.infoTraficButton);
		
		if(mSatisfactionButton != null)
		{
			if(displayButton)
			{
				mSatisfactionButton.setVisibility(View.VISIBLE);
				
				if(mInfoTraficButton != null)
					mInfoTraficButton.setVisibility(View.GONE);
			}
			else
			{
				mSatisfactionButton.setVisibility(View.GONE);		
				
				if(mInfoTraficButton != null)
					mInfoTraficButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public boolean displayButtonSatisfactionPopUp(SatisfactionStatut.SatisfactionType task)
	{
		// True only if a popup is shown, the survey for task is on, and that popup is the info
		// summary or a route detail.
		boolean haveToDisplaySatisfaction = false;
		Fragment currentPopFragment = getSupportFragmentManager().findFragmentById(R.id.popupLayout);
		if(currentPopFragment != null)
		{
			if(getSatusSatisfaction(task))
			{
				if(currentPopFragment instanceof InfoTraficSummaryFragment || currentPopFragment instanceof RouteDetailPopupFragment)
				{
					haveToDisplaySatisfaction = true;
				}
			}				
		}
		
		return haveToDisplaySatisfaction;
	}

	public void addTicketDownloadId(Long downloadId) {
		ticketsDownloaded.add(downloadId);
	}
	
	public List<PartnerApplication> getmPartnerApplicationsList()
	{
		return mPartnerApplicationsList;
	}

	public void addOtherFileDownloadId(Long downloadId) {
		otherDownloadedFiles.add(downloadId);
	}
	
	public void displayListPartnerApplication(View parentLayout)
	{
		// Fills the partner bar in parentLayout, or in the activity layout when that is null.
		// Nothing happens when no apps are loaded or the bar is missing.
		if(mPartnerApplicationsList.size() > 0)
		{	
			if(parentLayout != null)
			{
				mButtonShowMorePartner = (RelativeLayout) parentLayout.findViewById(R.id.buttonShowMorePartner);
				mIcoShowMorePartner = (ImageView) parentLayout.findViewById(R.id.icoShowMorePartner);
				mPartnerApllicationListView = (LinearLayout) parentLayout.findViewById(R.id.partnerApllicationList);
				mBorderPartnerApllicationList = parentLayout.findViewById(R.id.borderPartnerApllicationList);
			}
			else
			{
				mButtonShowMorePartner = (RelativeLayout) findViewById(R.id.buttonShowMorePartner);
				mIcoShowMorePartner = (ImageView) findViewById(R.id.icoShowMorePartner);
				mPartnerApllicationListView = (LinearLayout) findViewById(R.id.partnerApllicationList);
				mBorderPartnerApllicationList = findViewById(R.id.borderPartnerApllicationList);
			}	
			if(mButtonShowMorePartner != null)
			{
				// The button shows; the list starts hidden, with the "plus" arrow.
				mButtonShowMorePartner.setVisibility(View.VISIBLE);
				mPartnerApllicationListView.setVisibility(View.GONE);
				mIcoShowMorePartner.setImageResource(R.drawable.ico_arrow_open_plus_applications);
				
				int i = 0;	
				mPartnerApplicationImageClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {

						// The tag holds the app's index. Its package name is tried as a launch
						// intent, and when no launch intent is found the store page for that
						// package opens; each step is tracked.
						int position = ((Integer)clickedView.getTag()).intValue();
						int categoryTag = R.string.station_category;
						
						String urlSheme = mPartnerApplicationsList.get(position).getUrlSheme();
						String applicationName = mPartnerApplicationsList.get(position).getName();
						
						AsyncGATracker.getInstance().trackEvent(getString(categoryTag), 
								getString(R.string.clic_application_action), 
								applicationName, 0);
						
						Intent mIntent = getPackageManager().getLaunchIntentForPackage(urlSheme);
						
						if (mIntent != null)
						{
							AsyncGATracker.getInstance().trackEvent(getString(categoryTag), 
									getString(R.string.open_application_action), 
									"android_"+applicationName, 0);
							
							mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        startActivity(mIntent);
					    }
						else
						{
							AsyncGATracker.getInstance().trackEvent(getString(categoryTag), 
									getString(R.string.open_store_action), 
									"android_"+applicationName, 0);
			     			
							Intent intent2 = new Intent(Intent.ACTION_VIEW);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent2.setData(Uri.parse("market://details?id=" + urlSheme));
					        startActivity(intent2);
			     	   }
						
					}
				};
				
				for (PartnerApplication partnerApplication : mPartnerApplicationsList)
				{
					RemoteImageView partnerImageView = new RemoteImageView(this);
					partnerImageView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.icoPartnerWidth), 
							getResources().getDimensionPixelOffset(R.dimen.icoPartnerHeight), 1f));
					partnerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					partnerImageView.setUrl(partnerApplication.getUrlIco());
				
					// Some known icon URLs use bundled drawables; the others are downloaded.
					if(partnerApplication.getUrlIco().toLowerCase().contains("sncf_direct"))
					{
						partnerImageView.setImageResource(R.drawable.partner_sncf_direct);
					}
					else if(partnerApplication.getUrlIco().toLowerCase().contains("transilien"))
					{
						partnerImageView.setImageResource(R.drawable.partner_transilien);
					}
					else if(partnerApplication.getUrlIco().toLowerCase().contains("gare_360"))
					{	
						partnerImageView.setImageResource(R.drawable.partner_gare_360);
					}
					else if(partnerApplication.getUrlIco().toLowerCase().contains("tgvpro"))
					{	
						partnerImageView.setImageResource(R.drawable.partner_tgvpro);	
					}
					else		
					{	
						partnerImageView.startLoading(partnerApplication.getUrlIco(), false);
					}
				
					// The index tag lines the view up with mPartnerApplicationsList for the click
					// listener.
					partnerImageView.setTag(Integer.valueOf(i));
					partnerImageView.setOnClickListener(mPartnerApplicationImageClickListener);
				
					mPartnerApllicationListView.addView(partnerImageView);
					i++;	
				}	
			}	
		}
	}

	/**
	 * Shows or hides the partner applications list and tracks the action.
	 *
	 * @param view the clicked view
	 */
	public void buttonMorePatner(View view) {
		// Needs displayListPartnerApplication to have bound the list, arrow and border views
		// first.
		if (mPartnerApllicationListView.getVisibility() != View.VISIBLE) {
			mPartnerApllicationListView.setVisibility(View.VISIBLE);
			mIcoShowMorePartner.setImageResource(R.drawable.ico_arrow_close_plus_applications);
			mBorderPartnerApllicationList.setVisibility(View.VISIBLE);
			AsyncGATracker.getInstance().trackEvent(getString(R.string.station_category),
					getString(R.string.bandeau_open_action), "", 0);
		} else {
			mBorderPartnerApllicationList.setVisibility(View.GONE);
			mPartnerApllicationListView.setVisibility(View.GONE);
			mIcoShowMorePartner.setImageResource(R.drawable.ico_arrow_open_plus_applications);
			AsyncGATracker.getInstance().trackEvent(getString(R.string.station_category),
					getString(R.string.bandeau_close_action), "", 0);
		}
	}

	public void showNotif(String surveillanceId, String type, boolean displayIREDialog, String trainNumber, String trainDate) {
		// Opens what a TFT notification points to. The survey id is parsed and its registration
		// looked up; a bad id is logged and nothing opens. A non-empty train number or date from
		// the notification replaces the stored one.
		TFTNotificationRegistration notif = null;
		try {
			int id = Integer.parseInt(surveillanceId);
			notif = TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(id);
		} catch (NumberFormatException e) {
			BkLog.e("RootActivity", "notification id cannot be parsed : " + surveillanceId);
		}
		mCurrentIRENotif = null;
		if (notif != null) {
			if (trainNumber != null && !trainNumber.equals("")) {
				notif.setTrainNumber(trainNumber);
			}

			if (trainDate != null && !trainDate.equals("")) {
				notif.setTrainDate(trainDate);
			}

			// Types containing COC, RAT or IRE open train details. IRE with displayIREDialog first
			// asks whether to keep the notification on, saving the registration for the dialog's
			// handlers. COG opens a route search instead.
			if (type.contains("COC") || type.contains("RAT") || type.contains("IRE")) {
				if (type.contains("IRE") && displayIREDialog) {
					mCurrentIRENotif = notif;
					displayAlertDialog(null, getString(R.string.tft_keep_notif_on_question, mCurrentIRENotif.getTrainNumber()),
							getString(R.string.general_yes), true, getString(R.string.general_no),
							this, "com.renvibex.androidapp.tft_keep_notif_on");
				} else {
					showTrainDetailsFromNotif(notif.getTrainNumber(), notif.getTrainDate());
				}
			} else if (type.contains("COG")) {
				//displayChoiceOfItinery
				HashMap<String, Object> params = new HashMap<>();
				params.put("departureUic", notif.getUicOrigin());
				params.put("arrivalUic", notif.getUicDestination());
				// The names come from stored entry points; a database error leaves the key out.
				try {
					params.put("departure", DatabaseHelper.get(EntryPoint.class, "uic", notif.getUicOrigin()).getName());
				} catch (SQLException ignored) {
				}
				try {
					params.put("arrival", DatabaseHelper.get(EntryPoint.class, "uic", notif.getUicDestination()).getName());
				} catch (SQLException ignored) {
				}


				params.put("type", 1);
				params.put("direction", 1);
				params.put("mode", "");
				params.put("modeInInt", 0);
				params.put("region", mFavoriteRegionId);
				// The date joins the start date and the begin time slot with T, dropping the Z, so
				// slot 08:30Z ends in T08:30.
				params.put("date", notif.getStartDate() + "T" + notif.getBeginTimeslot().replace("Z", ""));
				onRouteChoosen(params);
			}
		}
	}

	private void showTrainDetailsFromNotif(String trainNumber, String trainDate) {
		// Search state is set first. goToTrains with showMenu false resets to the train search on
		// tab 2, then the panel opens for that number and date.
		setCurrentTrainSearch(trainNumber);
		setCurrentTrainDate(trainDate);
		goToTrains(null, null, false);
		TrainPanelForTrainsFragment ft = new TrainPanelForTrainsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.renvibex.androidapp.key_number", trainNumber);
		bundle.putString("com.renvibex.androidapp.key_train_date", trainDate);
		ft.setArguments(bundle);

		if (UIUtils.isTablet(this)) {
			displayFragmentInRightPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", false);
		} else {
			displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
		}
	}


	/**
	 * Handles the positive button of a popup
	 *
	 * @param clikedAction the action identifying the popup
	 */
	@Override
	public void onClikedOk(String clikedAction) {
		BkLog.d("RootActivity", "action: " + clikedAction);
		// Action strings identify which dialog was answered. See reads the survey id, type, train
		// and date from the saved notification intent.
		if (clikedAction.equals("com.renvibex.androidapp.tft_notif_action_see")) {
			AsyncGATracker.getInstance().trackEvent(getString(R.string.tft_category),
					getString(R.string.tft_see_alert), "", 0);

			String type = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_type");
			String surveillanceId = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_aler_surv_id");
			String trainNumber = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_train");
			String trainDate = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_date");
			showNotif(surveillanceId, type, true, trainNumber, trainDate);
		} else if (clikedAction.equals("com.renvibex.androidapp.tft_keep_notif_on")) {
			// Keep-on rebuilds the registration as one subscription with an empty end date, sends
			// it as an update, and opens the train with no date.
			mSubscriptionsToUpdate = new ArrayList<>();
			TFTSubscription subscription = new TFTSubscription();
			subscription.setActivityId(mCurrentIRENotif.getActivityId());
			subscription.setSurveillanceId(mCurrentIRENotif.getSurveillanceId());
			subscription.setUicOrigin(mCurrentIRENotif.getUicOrigin());
			subscription.setUicDestination(mCurrentIRENotif.getUicDestination());
			subscription.setBeginTimeslot(mCurrentIRENotif.getBeginTimeslot());
			subscription.setEndTimeslot(mCurrentIRENotif.getEndTimeslot());
			subscription.setStartDate(mCurrentIRENotif.getStartDate());
			subscription.setReturnFromId(mCurrentIRENotif.getReturnFromId());
			subscription.setValidityPatternDays(mCurrentIRENotif.getValidityPatternDays());
			subscription.setState(mCurrentIRENotif.getState());
			subscription.setType(mCurrentIRENotif.getType());
			subscription.setEndDate("");

			mSubscriptionsToUpdate.add(subscription);
			String param = TFTNotificationRegistrationHelper.getInstance().prepareSubscribeTFTListParams(mSubscriptionsToUpdate);
			mUpdateTFTRequest = Caller.getInstance().callUpdateTFT(param);
			showTrainDetailsFromNotif(mCurrentIRENotif.getTrainNumber(), null);
		}
	}

	/**
	 * Handles the negative button of a popup
	 *
	 * @param cancelAction the action identifying the popup
	 */
	@Override
	public void onClickedCancel(String cancelAction) {
		// Declining keep-on still opens the train, then asks the service to suspend the alert for
		// that train.
		if (cancelAction.equals("com.renvibex.androidapp.tft_keep_notif_on")) {
			showTrainDetailsFromNotif(mCurrentIRENotif.getTrainNumber(), mCurrentIRENotif.getTrainDate());
			mSuspendTrainAlertRequest = Caller.getInstance().callSuspendTrainAlert(mCurrentIRENotif.getSurveillanceId(), mCurrentIRENotif.getTrainNumber());
		} else if (cancelAction.equals("com.renvibex.androidapp.tft_notif_action_see")) {
			AsyncGATracker.getInstance().trackEvent(getString(R.string.tft_category),
					getString(R.string.tft_close_alert), "", 0);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button of a dialog given this listener opens the SMS suspension screen.
		displaySuspendSMSTFTAlert();
	}


	/**
	 * Checks the Permission
	 *
	 * @param permission the permission to be obtained
	 * @return true if the permission was granted, false otherwise
	 */
	private boolean hasPermission(String permission) {
		return PermissionUtil.hasPermission(this, permission);
	}


	/**
	 * Request permissions.
	 *
	 * @param permissions the permissions
	 */
	private void requestPermissions(String[] permissions) {
		PermissionUtil.requestPermission(this, permissions);
	}

	/**
	 * Request permission.
	 *
	 * @param permission the permission
	 */
	private void requestPermission(String permission) {
		PermissionUtil.requestPermission(this, new String[]{permission});
	}

	/**
	 * Checks for permission if its not already granted it sends a request
	 *
	 * @param permission the permission to be checked
	 * @return true if the permission is granted otherwise false.
	 */
	private boolean hasPermissionElseRequest(String permission) {
		// Returns false as soon as a request starts; the answer comes later through
		// onRequestPermissionsResult.
		boolean granted = true;
		if (!hasPermission(permission)) {
			granted = false;
			requestPermission(permission);
		}
		return granted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read. When it was denied and the system says no rationale
		// should be shown, as after the user blocked further prompts, the settings layer explains
		// how to grant it. Code 2 is checked against fine location, code 1 against storage
		// writing.
		if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 2) {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
					showSettingsLayer(true, PermissionUtil.getTextResIdForPermission(requestCode));
				}
			} else if (requestCode == 1) {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showSettingsLayer(true, PermissionUtil.getTextResIdForPermission(requestCode));
				}
			}
		}
	}

	public void showSettingsLayer(boolean show, int textMessageResId) {
		// Slides the layer in over 500 ms with the message and a button that opens this app's
		// system settings with request code 99. Hiding slides it out and sets GONE only when the
		// animation ends, so the slide stays visible.
		final View mConSettingsLayer = findViewById(R.id.conSettingsLayer);
		if (mConSettingsLayer != null) {
			if (show) {
				mConSettingsLayer.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
				animation.setDuration(500);
				mConSettingsLayer.startAnimation(animation);
				TextView mTxtSettingsLayer = (TextView) mConSettingsLayer.findViewById(R.id.txtSettingsLayer);
				mTxtSettingsLayer.setText(textMessageResId);

				TextView mBtnGoToSettings = (TextView) mConSettingsLayer.findViewById(R.id.btnGoToSettings);
				mBtnGoToSettings.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName())), 99);
					}
				});
			} else {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (mConSettingsLayer != null)
							mConSettingsLayer.setVisibility(View.GONE);
					}
				});
				mConSettingsLayer.startAnimation(animation);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	}

	/**
	 * Checks if is settings showing.
	 *
	 * @return true, if is settings showing
	 */
	private boolean isSettingsShowing() {
		View settingsLayer = findViewById(R.id.conSettingsLayer);
		return settingsLayer != null && settingsLayer.getVisibility() == View.VISIBLE;
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map is kept for getMapView; until this runs, map is null.
		map = googleMap;
	}

	private void setupInfo() {
		// Takes the full-width container first, otherwise the left panel; the result may be null.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.allPanelContainer);
		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
		}
		setupInfo(fragment);
	}

	private void setupInfo(@Nullable Fragment fragment) {
		// The region id as text, or null when there is no region or no id. The click listeners
		// below are set again on each call.
		Region defaultRegion = DecommissionUtils.getDefaultRegion(this);
		String defaultRegionId = (defaultRegion != null) ? (defaultRegion.getId() != null ? defaultRegion.getId().toString() : null) : null;

		//home message
		final String message = DecommissionUtils.getHomeMessage(DecommissionResponse.sInstance, defaultRegion);
		//home type
		String type = DecommissionUtils.getHomeType(DecommissionResponse.sInstance, defaultRegion);

		// showInfo is true for any of the three search screens.
		final boolean showBook = fragment instanceof StationsSearchFragment;
		final boolean showInfo = fragment instanceof StationsSearchFragment || fragment instanceof RouteSearchFragment || fragment instanceof TrainSearchFragment;
		//View information
		final View bottomSheet = findViewById(R.id.bottom_sheet);
		final View book = findViewById(R.id.book);
		final View bookOpen = findViewById(R.id.book_open);
		final View bookClose = findViewById(R.id.book_close);
		final View info = findViewById(R.id.info);

		bookOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DecommissionUtils.launchBookApp(RootActivity.this);
			}
		});
		bookClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHideBook = true;
				bottomSheet.setVisibility(View.GONE);
			}
		});
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startInfo(v, getString(R.string.info_app_moving), message, true);
			}
		});

		// blocking, lvl2 and lvl1 show the info banner on search screens. blocking also opens the
		// info screen that cannot be cancelled, which finishes this activity.
		if ("blocking".equals(type) || "lvl2".equals(type) || "lvl1".equals(type)) {
			bottomSheet.setVisibility(showInfo ? View.VISIBLE : View.GONE);
			book.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			if ("blocking".equals(type)) {
				startInfo(null, getString(R.string.info_app_moved), getString(R.string.info_app_moved_description), false);
			} else if ("lvl2".equals(type) && !mAlreadyStarted.contains(defaultRegionId)) {
				startInfo(null, getString(R.string.info_app_moving), message, true);
				mAlreadyStarted.add(defaultRegionId); //display once per region
			}
		} else {
			// display book at bottom only on station search, unless dismissed
			bottomSheet.setVisibility(showBook && !mHideBook ? View.VISIBLE : View.GONE);
			book.setVisibility(View.VISIBLE);
			info.setVisibility(View.GONE);
		}
	}

	private void startInfo(@Nullable View view, String title, String description, boolean cancellable) {
		// Opens the info activity with the decommission arguments, scaling up from the tapped view
		// when one is given. An info screen that cannot be cancelled finishes this activity.
		Intent intent = new Intent(this, InfoActivity.class);
		intent.putExtras(InfoFragment.createArguments(title, description, cancellable,
				DecommissionResponse.sInstance != null && DecommissionResponse.sInstance.migrationEnabled, false,
				DecommissionUtils.getDefaultRegion(this)));
		ActivityOptionsCompat options = (view != null) ? ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()) : null;
		Bundle bundle = options != null ? options.toBundle() : null;
		ActivityCompat.startActivity(this, intent, bundle);
		if (!cancellable) {
			finish();
		}
	}
}
