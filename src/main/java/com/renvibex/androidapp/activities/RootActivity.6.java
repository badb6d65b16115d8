package com.renvibex.androidapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AboutFragment;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.MyAlertsInfoTraficFragment;
import com.renvibex.androidapp.fragments.alert.MyAlertsTFTFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.favorites.FavoritesFragment;
import com.renvibex.androidapp.fragments.region.MyRegionFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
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
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.Update;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;
import com.renvibex.androidlib.util.StringOperation;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity: header buttons, favorite dialogs, sharing, and the panels
 * opened from the menu.
 */
public class RootActivity extends AbstractActivity implements EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
		AbstractFragment.OnSelectedStationListener, AbstractFragment.OnSelectedCitiesListener,
		AbstractFragment.OnViewCreatedListener, TrainSearchFragment.OnTrainSearchListener,
		AbstractTrainPanelFragment.OnTrainPanelListener, FragmentManager.OnBackStackChangedListener,
		OnAutocompletionRequestedListener, OnGeolocRequestedListener,
		OnDesembiguityRequestedListener, RouteSearchFragment.OnRouteChoosenListener,
		AbstractFragment.OnStartListener, Caller.OnCallerResultListener,
		AbstractFragment.OnSelectedMultiModalTrainListener,
		AbstractFragment.OnMultiModalFiltersSelectedListener, BulletinDelaySearchFragment.OnBulletinDelayListener,
		RegionPopupFragment.OnGeolocRegionRequestedListener, RegionPopupFragment.OnRegionListRequested,
		View.OnClickListener, CreateTFTAlertFragment.OnTFTRouteChosenListener, AbstractActivity.OnPopupEventsListener,
		DialogInterface.OnClickListener, OnMapReadyCallback{

	// ///////////////////// FRAGMENTS & UI //////////////////
	
	
	/**
	 * Favorite Button in header
	 */
	private ImageView mFavoriteButtonHome;
	

	/**
	 * MenuButton
	 */
	private ImageView mMenuButton;
	
	/**
	 * AlertCountTextView = nb d'alerte trafic
	 */
	private TextView mAlertCountTextView;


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
	 * Request Tft
	 */
	private Request mMessagesRequest;

	

	// ////////////////////////// FAVORITES //////////////////
	/**
	 * Dialog displayed on favorite removal
	 */
	private AlertDialog mFavoriteAlertDialog;

	// ///////////////////////UPDATE////////////////////////
	/**
	 * Upadte checker
	 */
	private Update mUpdateResult;

	// /////////////////// MAP ///////////////////
	/**
	 * Map view
	 */
	private GoogleMap map = null;

	/**
	 * FrameLayout where map will be displayed
	 */
	private View mMapViewContainer;

	SupportMapFragment mapFragment;

	// Other
	/**
	 * Current section
	 */
	private int mCurrentSection = 0;

	/**
	 * Tells wether we're creating or "validating" the return inside multi modal
	 * fragment
	 */
	private boolean mCreatingReturn = false;

	// /////////////////////////////////// GEOLOC ///////////////////
	/** List for regions **/
	private List<Region> mRegionsList;

	/** String for Default Region **/
	private String mFavoriteRegion;

	/**
	 * True for one shot when you want to keep satisfaction button visible
	 */
	private boolean mdisplayButtonSatisfaction = false;


	/**
	 * Checks if button in header is Satisfaction or InfoTrafic and sets the one
	 * that needs to be set
	 */
	private void checkInfoButton() {

		displayButtonSatisfactionFragment();

		mSatisfactionButton = findViewById(R.id.satisfactionButton);

		mInfoTraficButton = findViewById(R.id.infoTraficButton);

		if (!UIUtils.isTablet(this)) {
			// On phone, the info trafic button is hidden only while that fragment is on screen and
			// something is on the back stack. The satisfaction button then stays only if the
			// one-shot flag asks for it.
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
			// On tablet the header is left alone for section 0; any other section hides the
			// satisfaction button.
			if (mCurrentSection != 0) {
				showButtonSatisfactionInStation(false);
			}
		}

		// The flag holds for one pass only. It is reset on every call, so whoever sets it must
		// call this method straight after.
		mdisplayButtonSatisfaction = false;
	}

	/**
	 * Changes the header: logo & menu or favorites & alerts
	 */
	private void checkHomeButton() {
		if (!UIUtils.isTablet(this)) {

			// An empty back stack means the home screen, which shows favorites and alerts. Any
			// deeper screen shows the logo instead.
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
			// Tablet always shows favorites, alerts and logo together, whatever the back stack
			// holds.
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
			// The icon follows the database state, not the favorite just handled.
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
		// Only one TFT messages request is sent while this field holds one, so repeated calls do
		// not stack progress dialogs.
		if (mMessagesRequest == null) {
			mMessagesRequest = Caller.getInstance().callListPushTFTMessages();
			displayProgressDialog(mMessagesRequest, "");
		}
	}

	/**
	 * Sets the appropriate icon on the menu button
	 */
	private void checkMenuButton() {
		// The menu icon is left unchanged only on a tablet in landscape.
		if (!UIUtils.isTablet(getApplicationContext())
				|| !UIUtils.isInLandscapeMode(this)) {
			if (mMenuButton == null) {
				mMenuButton = (ImageView) findViewById(R.id.menuButton);
			}

			if (mMenuButton != null) {
				// With nothing on the back stack the button opens the menu; otherwise it shows the
				// back-to-home icon.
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
		// getMapAsync hands the map back later through this activity's onMapReady callback, so
		// until that has run this method returns null and callers must handle it.
		if (map == null) {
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
			// Clearing drops markers and overlays left by the previous screen, so every caller
			// starts from an empty map.
			map.clear();
		}
		// The container has been detached from any previous parent, because a view can have only
		// one parent and adding it to another layout would otherwise throw.
		return map;
	}

	/**
	 * Returns a reference on the mapview container that holds the map and his
	 * parent
	 */
	public View getMapContainer() {
		// The container is inflated once and reused on later calls; only the detach below runs
		// every time.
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
		// The view returned has no parent, so the caller can add it to its own layout straight
		// away.
		return mMapViewContainer;
	}

	// /////////////////////// FAVORITES ///////////////////////////
	/**
	 * Display confirmation dialog when a Favorite is added
	 */
	public void onFavoriteAdded(final Favorite favorite) {
		displayFavoriteDialog(favorite);
		// On tablet the header icon is switched here. On phone setFavoriteButton reads the
		// database when the header is refreshed.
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
		// Route favorites are shown by their dialog text rather than their name.
		if (favorite.getType() == Favorite.FavoriteType.ROUTE) {
			FavoriteRoute aFav = (FavoriteRoute) favorite;
			displayFavoriteDeletionDialog(favorite.getType(),
					aFav.toStringForDialog());
		} else {
			displayFavoriteDeletionDialog(favorite.getType(),
					favorite.getName());
		}

		if (UIUtils.isTablet(this)) {
			// The header icon turns off only when nbFavoriteInDb is exactly 1. Any other count
			// leaves it unchanged.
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
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.dialog_remove_favorite, null);

		// Displays the name of the favorite being deleted
		TextView text = (TextView) layout
				.findViewById(R.id.dialogTextView);
		// For any other type the layout text is left as inflated.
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
		// A null listener makes OK just dismiss the dialog. Each new dialog replaces the one held
		// in mFavoriteAlertDialog.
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
						DatabaseHelper.save(fav);

						// Notifies favorites manager that a favorite was added
						FavoritesManager.getInstance().notifyFavoriteAdded();

						// Hide keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// The dialog's EditText brought up the keyboard, and it would stay open
						// after the dialog closes.
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

					}
				});
		builder.setView(layout);
		// The dialog cannot be cancelled, so OK is the only way out and the favorite is always
		// saved once the dialog is shown.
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
		// If the package name is not found, the error is only logged and the comparison below
		// still runs with the fallback version.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			BkLog.e("RootActivity", "Version name not found");
		}
		// mUpdateResult must be set before this method runs, since it is read without a null
		// check.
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
		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.stations_action_category),
				getString(R.string.stations_open_favorite), fav.getName(), 0);
		goToStations(fav, this);
	}

	public void displayFavoriteRoute(FavoriteRoute fav) {
		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.routes_action_category),
				getString(R.string.routes_open_favorites),
				String.format(getString(R.string.routes_action_label),
						fav.getDepartureName(), fav.getDepartureName()), 0);
		goToRoutes(fav, this);
	}

	public void displayFavoriteTrain(FavoriteTrain fav) {
		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.train_action_category),
				getString(R.string.train_open_favorite), fav.getNumber(), 0);
		goToTrains(fav, this, true);
	}

	@Override
	public void onStart(Favorite fav) {
		Fragment fragment;
		// Only station and train favorites start a search. Routes and other types are ignored
		// here.
		switch (fav.getType()) {
		case STATION:
			fragment = getSupportFragmentManager().findFragmentByTag(
					"com.renvibex.androidapp.stationfragment");
			// instanceof is false for null too, so nothing happens when no fragment is attached
			// under this tag.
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
		String[] choices = getResources().getStringArray(R.array.app_share);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set the dialog title
		builder.setTitle(R.string.shareAlert).setItems(choices,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Entry 0 of R.array.app_share is the system share sheet and every other
						// entry goes to Facebook, so the array order must match.
						if (which == 0) {
							shareApplicationOnNetwork();
						} else {
							shareApplicationByFB();
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
		// Always returns null; the dialog is shown as a side effect.
		return null;
	}

	public void shareApplicationByFB() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String objet = getString(R.string.share_application_object);
		String link = getString(R.string.share_application_message);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + link);

		// The Facebook post uses the share message as its text and the share application object as
		// its title.
		FaceBookShareManager.getInstance().postOnWall(this, 0,
				getString(R.string.share_url), link.toString(), getString(R.string.baseURL)+getString(R.string.facebookIconUrl), objet);

		AsyncGATracker.getInstance().trackEvent(
				getString(R.string.application_action_category),
				getString(R.string.facebook_share),  ApplicationTER.sVersionName, 0);
	}

	public void shareApplicationOnNetwork() {
		// Any exception, such as no app handling the share intent, is swallowed. Tracking is only
		// sent when the chooser starts without throwing.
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
		if (UIUtils.isTablet(getApplicationContext())) {
			PopupFragment popupFragment = new AboutFragment();
			// give argument to recognize fragment on screen rotation
			Bundle bundle = new Bundle();
			// On tablet the panel is a popup tagged through its arguments. On phone the menu is
			// closed first and the panel goes into the left panel under its tag.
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
		BulletinDelaySearchFragment popupFragment = new BulletinDelaySearchFragment();
		// give argument to recognize fragment on screen rotation
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.renvibex.androidapp.BulletinDelayFragment", true);
		popupFragment.setArguments(bundle);

		AsyncGATracker.getInstance().trackPageView(
				String.format(getString(R.string.delay_form), mFavoriteRegion));

		if (UIUtils.isTablet(getApplicationContext())) {
			// On tablet the bulletin opens as a tagged popup. On phone the menu closes first and
			// the bulletin goes into the left panel.
			displayPopup(popupFragment, "com.renvibex.androidapp.BulletinDelayFragment", false);
		} else {
			menuClicked(null);
			displayFragmentInLeftPanel(popupFragment,
					"com.renvibex.androidapp.BulletinDelayFragment", true);
		}
	}

	public void displayFavorites(View v) {
		if (UIUtils.isTablet(getApplicationContext())) {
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
		MyRegionFragment regFragment = new MyRegionFragment();
		// Populate Region
		populateListRegion();

		// give argument to recognize fragment on screen rotation
		Bundle bundle = new Bundle();
		// The region list was filled just above, so it must be ready before it goes into the
		// arguments. The cast needs mRegionsList to be an ArrayList at runtime, or a
		// ClassCastException is thrown.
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
		// The alert sub-menu is toggled after the panel is shown, on phone and tablet alike.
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
		// Same toggle as for info trafic alerts, run after the panel is displayed.
		showOrHideAlertSubMenu();
	}

	/**
	 * Go back to MyAlertsTerFlashTrafic from the create depending on device
	 */
	public void goBackToMyAlertsTerFlashTrafic() {
		// Leaving the creation flow ends any return being created, so the next multi modal visit
		// starts fresh.
		mCreatingReturn = false;
		// The count is read once before popping, because it shrinks with every pop.
		// popBackStackImmediate runs each pop synchronously, so the back stack is empty before the
		// alert list is shown.
		int historySize = getSupportFragmentManager().getBackStackEntryCount();

		for (int i = 0; i < historySize; i++) {
			getSupportFragmentManager().popBackStackImmediate();
		}

		MyAlertsTFTFragment alertFragment = new MyAlertsTFTFragment();

		if (UIUtils.isTablet(getApplicationContext())) {
			// On tablet any open popups are closed first so the alert list is the only popup on
			// screen.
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
		// The page view is tracked before the form is built, so it is counted even if displaying
		// fails.
		AsyncGATracker.getInstance().trackPageView(
				String.format(getString(R.string.tft_generic_tag), mFavoriteRegion,
						getString(R.string.tft_survey_form)));
		// give argument to recognize fragment on screen rotation
		Bundle bundle = new Bundle();
		bundle.putBoolean("com.renvibex.androidapp.CreateTFTAlertFragment", true);
		fragment.setArguments(bundle);
		populateListRegion();
		if (UIUtils.isTablet(getApplicationContext())) {
			// On tablet the form opens as a tagged popup. On phone it goes into the left panel
			// without closing the menu, unlike the menu-driven panels above.
			displayPopup(fragment, "com.renvibex.androidapp.CreateTFTAlertFragment", false);
		} else {
			displayFragmentInLeftPanel(fragment,
					"com.renvibex.androidapp.CreateTFTAlertFragment", true);
		}
	}


}
