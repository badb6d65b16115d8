package com.renvibex.androidapp.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.WebViewSectionSatisfactionFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelayFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.radio.RadioListFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.FiltersFragment;
import com.renvibex.androidapp.fragments.stations.StationPanelFragment;
import com.renvibex.androidapp.fragments.stations.StationsMapFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.share.FaceBookShareManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.MultiModalFilterItem;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.MultiModalTrain;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.SatisfactionStatut;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen that receives callbacks from its fragments. On phones it shows each screen in the
 * left panel, and on tablets it shows them as positioned popups.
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

	private Request mAreasVadEligibility;
	private View mHeaderView;
	private Request mUpdateVersionRequest;
	private SatisfactionStatut.SatisfactionType mSatisfactionTypeState;
	private Request mContactsRequest;
	private Request mMessagesRequest;
	private boolean mEmptyWSMessage = false;

	private String mCurrentTrainSearch = null;
	private String mCurrentTrainDate = null;
	private EntryPoint mCurrentStationSearch = null;
	/**
	 * The -1 values below mean "not chosen yet". The route indexes and direction instead start at
	 * 0.
	 */
	private int mCurrentTrainDateIndex = -1;
	private int mCurrentRouteDirection = 0;
	private int mCurrentRoutePrefIndex = 0;
	private int mCurrentRouteModeIndex = 0;
	private boolean mCurrentDepartureModeIsStation = true;
	private boolean mCurrentArrivalModeIsStation = true;
	private EntryPoint mDelayDepartureEntryPoint = null;
	private EntryPoint mDelayArrivalEntryPoint = null;
	//route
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
	private boolean mRemovedLinks;
	private boolean noDelayTrainResult;
	private Request mUpdateTFTRequest;
	private Request mSuspendTrainAlertRequest;
	private String mFavoriteRegion;

	/**
	 * Handle webservice callback errors
	 */
	public boolean onCallError(Request request, RequestError error) {
		// Returning true stops further handling of the failed request. Only the area eligibility
		// branch leaves this false and still builds the info screen, just without eligibility
		// data.
		boolean shouldStopProcess = false;
		// Callback when webservice didn't answer
		if (request.equals(mContactsRequest)) {

			dismissProgressDialog();
			FragmentManager m = getSupportFragmentManager();
			// The fragment in menuContainer is cast to AbstractFragment without a check, so this
			// branch requires that container to hold one.
			Fragment ft = m.findFragmentById(R.id.menuContainer);

			((AbstractFragment) ft).displayNetworkError(mContactsRequest, error);
			shouldStopProcess = true;

		} else if (request.equals(mUpdateVersionRequest)) {
			dismissProgressDialog();
			// Request to ask for a new version of the application
			shouldStopProcess = true;
		} else if (request.equals(mMessagesRequest)) {

			dismissProgressDialog();
			// Clearing the request and setting mEmptyWSMessage records that no messages were
			// received; an unanswered request is treated like an empty message list.
			mMessagesRequest = null;
			mEmptyWSMessage = true;
			shouldStopProcess = true;
		} else if (request.equals(mUpdateTFTRequest) || request.equals(mSuspendTrainAlertRequest)) {
			dismissProgressDialog();
			// A response that arrived but could not be parsed gets the generic failure text. Every
			// other error gets the standard network error display.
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

		if (UIUtils.isTablet(getApplicationContext())) {
			// A stored X of -1 means no horizontal correction was needed when the radio list was
			// placed, so the popup sits right after the menu. Y is reused as stored, even if the
			// list never set it.
			ft.setTargetX(ApplicationTER.RADIO_POSITION_X == -1 ? getMenuWidth() : ApplicationTER.RADIO_POSITION_X);
			ft.setTargetY(ApplicationTER.RADIO_POSITION_Y);

			ft.setOnViewCreatedListener(new AbstractFragment.OnViewCreatedListener() {

				@Override
				public void onViewCreated(View v, int targetX, int targetY) {

					// The content is placed at the target point passed back by the fragment.
					// marginTop moves the arrow so it still points at the anchor after the popup
					// was shifted.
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
		if (!isAlreadyThere) {

			final Region regions [] = populateListRegion();

			final PopupFragment ft = new RadioListFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelableArray("com.renvibex.androidapp.tag_regions_list", regions);
			ft.setArguments(bundle);

			if (UIUtils.isTablet(getApplicationContext())) {

				ft.setTargetX(getMenuWidth());
				ft.setTargetY(UIUtils.findRawY(view) + view.getHeight() / 2);

				//Positions the popup beside the anchor and keeps it inside the screen
				ft.setOnViewCreatedListener(new AbstractFragment.OnViewCreatedListener() {

					@Override
					public void onViewCreated(View v, int targetX, int targetY) {
						// targetY is the vertical centre of the tapped view, so subtracting half
						// the popup height centres the popup on it. The resulting coordinates are
						// saved in the static ApplicationTER fields so that displayRadioFragment
						// can later open the player at the same place.
						final int height = getResources().getDimensionPixelSize(R.dimen.radioHeight);
						final int width = getResources().getDimensionPixelSize(R.dimen.radioWidth);

						v.findViewById(R.id.popupContentLayout).setX(targetX);
						v.findViewById(R.id.popupContentLayout).setY(targetY - (height / 2));

						ApplicationTER.RADIO_POSITION_Y = targetY - (height / 2);
						ApplicationTER.RADIO_POSITION_X = targetX - (width / 2);

						//Shift up when overflowing the bottom of the screen
						if (targetY + height > UIUtils.getScreenHeight(RootActivity.this)) {
							int trocDiff = ((targetY + height / 2) - UIUtils.getScreenHeight(RootActivity.this)) + getResources().getDimensionPixelSize(R.dimen.standardPadding);
							ApplicationTER.RADIO_POSITION_Y -= trocDiff;
							View arrow = v.findViewById(R.id.arrowPopOver);
							((FrameLayout.LayoutParams) arrow.getLayoutParams()).topMargin = trocDiff;
							v.findViewById(R.id.popupContentLayout).setY(ApplicationTER.RADIO_POSITION_Y);
						}
						// The X check mirrors the Y check: on overflow, the stored X moves left by
						// the overflow plus the padding. Otherwise X is reset to -1, which makes
						// displayRadioFragment fall back to the menu width.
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

				// The side menu is toggled before the list opens in the left panel.
				menuClicked(null);
				// On phones the list goes onto the back stack only when more than one region
				// exists. With a single region, Back does not return to a one-entry list.
				displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.tag_radio_list", regions.length > 1);
			}
		}
	}

	public void satisfactionClicked(final View aView) {
		goToSatisfactionClicked(mSatisfactionTypeState);
	}

	public void goToSatisfactionClicked(SatisfactionStatut.SatisfactionType satisfactionType) {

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
	 * Changing either end of a route, as an entry point or as text, cancels return-trip creation.
	 * Any edit therefore turns the form back into a normal search.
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

		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is reserved for the Facebook share flow. All other results only go to the
		// superclass.
		switch (requestCode) {
		case 0:
			FaceBookShareManager.getInstance().authorizeCallback(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	public void onChangeMultiModalTrainFilter(String selectedFilter, List<MultiModalFilterItem> networksFilter, List<MultiModalFilterItem> modesFilter, List<MultiModalFilterItem> linesFilter,
											  List<MultiModalTrain> multiModalTrainsList, boolean initializeCheckedFilters, Universe universe, String stationName) {

		//On relance le fragment de filtre
		PopupFragment ft = new FiltersFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.renvibex.androidapp.key_selected_filter", selectedFilter);

		bundle.putString("com.renvibex.androidapp.key_name", stationName);

		// Lists with only one item are left as they are, as are null lists; only multi-item lists
		// are set to all checked. Their items are changed in place, so the caller's lists see the
		// change.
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

		// These casts require every list to be an ArrayList of Parcelables. Any other List
		// implementation throws ClassCastException here.
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_trains_list", (ArrayList) multiModalTrainsList);
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_networks_list", (ArrayList) networksFilter);
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_modes_list", (ArrayList) modesFilter);
		bundle.putParcelableArrayList("com.renvibex.androidapp.key_lines_list", (ArrayList) linesFilter);
		bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);

		ft.setArguments(bundle);

		// Phones stack the filter screen in the left panel. Tablets open it as a popup.
		if(!UIUtils.isTablet(this)){
			displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.FiltersFragment", true);
		}else{
			displayPopup(ft, "com.renvibex.androidapp.FiltersFragment", false);
		}
	}

	@Override
	public void onMultiModalFiltersSelected(List<MultiModalFilterItem> networksFilter, List<MultiModalFilterItem> modesFilter, List<MultiModalFilterItem> linesFilter) {
		// The station panel is updated only if it is still attached under its tag. The back stack
		// is popped in either case so the filter screen closes.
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
		// A null parameter map is ignored: no screen opens and no page view is tracked.
		if (params != null) {
			BulletinDelayFragment ft = new BulletinDelayFragment();
			Bundle args = new Bundle();
			args.putSerializable("com.renvibex.androidapp.bulletin_delay_key_params", params);
			ft.setArguments(args);

			AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.delay_form_result), mFavoriteRegion));

			if (UIUtils.isTablet(this)) {
				// This flag is added to args after setArguments. It reaches the fragment only
				// because the same Bundle object is held there.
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
}
