package com.renvibex.androidapp.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.views.RemoteImageView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.CreateTrainTFTAlertFragment;
import com.renvibex.androidapp.fragments.alert.MyAlertsTFTFragment;
import com.renvibex.androidapp.fragments.alert.MyLastAlertsFragment;
import com.renvibex.androidapp.fragments.alert.SuspendSMSAlertFragment;
import com.renvibex.androidapp.fragments.alert.TFTRouteDetailFragment;
import com.renvibex.androidapp.fragments.alert.TFTRoutePanelFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.favorites.FavoritesFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficSummaryFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteDetailPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.StationPanelFragment;
import com.renvibex.androidapp.fragments.stations.StationPopupFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.PartnerApplication;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.TrainExtended;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen that routes content to the left panel, the right panel or a popup, depending on
 * whether the device is a tablet. It implements the callbacks its fragments and dialogs report to.
 */
public class RootActivity extends AbstractActivity implements EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
                                                              AbstractFragment.OnSelectedStationListener,
                                                              AbstractFragment.OnSelectedCitiesListener,
                                                              AbstractFragment.OnViewCreatedListener,
                                                              TrainSearchFragment.OnTrainSearchListener,
                                                              AbstractTrainPanelFragment.OnTrainPanelListener,
                                                              FragmentManager.OnBackStackChangedListener,
                                                              OnAutocompletionRequestedListener,
                                                              OnGeolocRequestedListener,
                                                              OnDesembiguityRequestedListener,
                                                              RouteSearchFragment.OnRouteChoosenListener,
                                                              AbstractFragment.OnStartListener,
                                                              Caller.OnCallerResultListener,
                                                              AbstractFragment.OnSelectedMultiModalTrainListener,
                                                              AbstractFragment.OnMultiModalFiltersSelectedListener,
                                                              BulletinDelaySearchFragment.OnBulletinDelayListener,
                                                              RegionPopupFragment.OnGeolocRegionRequestedListener,
                                                              RegionPopupFragment.OnRegionListRequested,
                                                              View.OnClickListener,
                                                              CreateTFTAlertFragment.OnTFTRouteChosenListener,
                                                              AbstractActivity.OnPopupEventsListener,
                                                              DialogInterface.OnClickListener,
                                                              OnMapReadyCallback
{
	
	// flag which indicates that the result of the route search
	// was null
	private boolean noEligibleRouteResult = false;
	
	// same with delays
	private boolean noDelayTrainResult = false;
	
	// keep a track of the index of the current displayed date for the bulletin result page
	private int mCurrentDelayDateIndex = 0;
	
	private String[] mListRegion ;
	private String mFavoriteRegion;
	private int mFavoriteRegionId;
	
	private int mRegion1Position;
	
	private boolean mEditAlerts = false;
	
	private boolean mDisplaySectionBuy = false;
	private boolean mdisplayButtonSatisfaction = false;
	
	private View mInfoTraficButton;
	private View mSatisfactionButton;
	private View mSatisfactionButtonForStationTablet;
	private SatisfactionStatut.SatisfactionType mSatisfactionTypeState;
	private SatisfactionStatut mStatusStatisfaction;
	
	private View mAlertButtonHome;
	private ImageView mFavoriteButtonHome;
	
	private List<Long> ticketsDownloaded = new ArrayList<Long>(); 
	private List<Long> otherDownloadedFiles = new ArrayList<Long>();
	
	private AbstractFragment mEditorFragment;

	private ImageView mIcoShowMorePartner;

	private RelativeLayout mButtonShowMorePartner;

	private LinearLayout mPartnerApllicationListView;

	private List<PartnerApplication> mPartnerApplicationsList = new ArrayList<PartnerApplication>();

	private View.OnClickListener mPartnerApplicationImageClickListener;
	private View mBorderPartnerApllicationList;
	
	
	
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
		// Reloads the names from resources on every call, so an array given to setListRegion is
		// replaced here.
		mListRegion = getResources().getStringArray(R.array.regionsNames);
		return mListRegion;
	}
	
	public void setListRegion(String[] listRegion) {
		if(listRegion==null) {
			this.mListRegion = null ;
		}else{
			// Keeps a copy, so later changes to the caller's array do not reach this field.
			this.mListRegion = Arrays.copyOf(listRegion, listRegion.length);
		}
	}
	
	// Boxes the int codes one by one. Position i here and in regionsNames names the same region,
	// so both resource arrays must keep the same length and order.
	public Integer [] getListCode() {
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
		String[] tabRegionNames = getResources().getStringArray(R.array.regionsNames);
		// Position must lie between 0 and length - 1; anything else throws
		// ArrayIndexOutOfBoundsException.
		return tabRegionNames[position];
	}

	public int getRegionAreaByPosition(int position){
		// A negative position is returned unchanged, for example -1 gives -1. A non-negative
		// position past the end of the array throws.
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
		String[] tabRegionNames = getResources().getStringArray(R.array.regionsNames);
		// Starts at 0, so an unknown or null name cannot be told apart from the region at position
		// 0.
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
		this.mEditAlerts = isEditAlerts;
		// The editor fragment is kept only while edit mode is on. Turning it off drops the
		// reference.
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
		// On a tablet, a popup takes precedence over the right panel. On a phone, only the left
		// panel is checked. If neither holds a route detail or a train panel, nothing is shown.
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
			
			// Route and params are read before removeAllPopups, because on a tablet the source
			// fragment may be the popup being removed.
			Route route = ((RouteDetailPopupFragment)currentFragment).getCurrentRoute();
			HashMap<String, Object> routeParams = ((RouteDetailPopupFragment)currentFragment).getCurrentRouteParams();
			TFTRouteDetailFragment fragment = new  TFTRouteDetailFragment();
			Bundle b = new Bundle();
			b.putParcelable("com.renvibex.androidapp.route_key", route);
			b.putSerializable("com.renvibex.androidapp.route_key_params", routeParams);
			b.putBoolean("create_tft_route_detail_tag", true);
			
			fragment.setArguments(b);
			
			// Clears any open popup so the alert screen does not stack on top of it.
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
		// Buttons are matched by id. Both home buttons must be set before any click arrives, or
		// getId throws NullPointerException.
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
			// Any other clicked view toggles edit mode. The flag flips before the handler runs, so
			// the handler sees the new state.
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
		// The clicked view must contain modifyBtn. The adapter is notified and the list relaid out
		// so that the rows redraw for edit mode.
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
		// Filled lazily through populateListRegion on the first call while unset.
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
		// Sizes are read before the popup is replaced. getWidth and getHeight return 0 if the
		// layout has not been measured yet.
		int currentWidth = (int) this.findViewById(R.id.popupContentLayout).getWidth(); 
		int currentHeight = (int)this.findViewById(R.id.popupContentLayout).getHeight();
		
		/* If there is a fragment already associated with the popup, remove it */ 
		Fragment oldFt = getSupportFragmentManager().findFragmentById(R.id.popupLayout);
		// Only a previous station popup is removed here. commit() runs asynchronously, so the
		// removal happens after this method returns, not before displayPopup.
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
		// With no status loaded, every type reports false.
		return (mStatusStatisfaction == null)?false:mStatusStatisfaction.getStatus(task);
	}

	public String getUrlSatisfaction(SatisfactionStatut.SatisfactionType task)
	{
		// No null check: status must be loaded first. A true result from getSatusSatisfaction
		// guarantees that it is.
		return mStatusStatisfaction.getUrl(task);
	}

	// Resets to false first, so on a tablet, with no status, or for an unlisted fragment the
	// button stays hidden. In those cases the stored type is left unchanged.
	public void displayButtonSatisfactionFragment() {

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
		// Looked up on each call because the current layout may not contain this view. If it is
		// absent, the call does nothing.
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
		// The satisfaction and info trafic buttons take turns: one is shown, the other hidden.
		// Without a satisfaction button, neither changes.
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
	
	// True only when the status allows the task and the popup is an info trafic summary or a route
	// detail. The task is not matched against the popup type.
	public boolean displayButtonSatisfactionPopUp(SatisfactionStatut.SatisfactionType task)
	{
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
	
	// Returns the live list, not a copy.
	public List<PartnerApplication> getmPartnerApplicationsList()
	{
		return mPartnerApplicationsList;
	}

	public void addOtherFileDownloadId(Long downloadId) {
		otherDownloadedFiles.add(downloadId);
	}
	
	public void displayListPartnerApplication(View parentLayout)
	{
		// With an empty list, no views are looked up or changed.
		if(mPartnerApplicationsList.size() > 0)
		{	
			// A given parent layout is searched, for views inside a fragment's view. Otherwise the
			// activity's own layout is searched.
			if(parentLayout != null)
			{
				mButtonShowMorePartner = (RelativeLayout) parentLayout.findViewById(R.id.buttonShowMorePartner);
				mIcoShowMorePartner = (ImageView) parentLayout.findViewById(R.id.icoShowMorePartner);
				mPartnerApllicationListView = (LinearLayout) parentLayout.findViewById(R.id.partnerApllicationList);
				mBorderPartnerApllicationList = (View) parentLayout.findViewById(R.id.borderPartnerApllicationList);
			}
			else
			{
				mButtonShowMorePartner = (RelativeLayout) findViewById(R.id.buttonShowMorePartner);
				mIcoShowMorePartner = (ImageView) findViewById(R.id.icoShowMorePartner);
				mPartnerApllicationListView = (LinearLayout) findViewById(R.id.partnerApllicationList);
				mBorderPartnerApllicationList = findViewById(R.id.borderPartnerApllicationList);
			}	
			// Only the button is checked. The list, icon and border views are assumed present in
			// the same layout.
			if(mButtonShowMorePartner != null)
			{
				// The button and list start hidden, with the "plus" arrow.
				mButtonShowMorePartner.setVisibility(View.GONE);
				mPartnerApllicationListView.setVisibility(View.GONE);
				mIcoShowMorePartner.setImageResource(R.drawable.ico_arrow_open_plus_applications);
				
				int i = 0;	
				// One listener serves every icon. Each icon's tag is its index in
				// mPartnerApplicationsList, so reordering or shrinking the list after the icons
				// are built opens the wrong app or throws IndexOutOfBoundsException.
				mPartnerApplicationImageClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {

						int position = ((Integer)clickedView.getTag()).intValue();
						int categoryTag = R.string.station_category;
						
						// The scheme is used as a package name, both for the launch intent and for
						// the store link.
						String urlSheme = mPartnerApplicationsList.get(position).getUrlSheme();
						String applicationName = mPartnerApplicationsList.get(position).getName();
						
						AsyncGATracker.getInstance().trackEvent(getString(categoryTag), 
								getString(R.string.clic_application_action), 
								applicationName, 0);
						
						// Null when the package is not installed or has no launcher activity. In
						// that case the store page opens instead.
						Intent mIntent = getPackageManager().getLaunchIntentForPackage(urlSheme);
						
						if (mIntent != null)
						{
							AsyncGATracker.getInstance().trackEvent(getString(categoryTag), 
									getString(R.string.open_application_action), 
									"android_"+applicationName, 0);
							
							// Starts the partner app in its own task.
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
				
				// Icons are appended without clearing the container, so a second call on the same
				// layout adds a second set.
				for (PartnerApplication partnerApplication : mPartnerApplicationsList)
				{
					RemoteImageView partnerImageView = new RemoteImageView(this);
					// Weight 1 shares the row width equally between icons.
					partnerImageView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.icoPartnerWidth), 
							getResources().getDimensionPixelOffset(R.dimen.icoPartnerHeight), 1f));
					partnerImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Known partners, matched by a lower-cased substring of the icon URL, use a
					// bundled drawable. All others load remotely. A null icon URL throws
					// NullPointerException.
					partnerImageView.setUrl(partnerApplication.getUrlIco());
				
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
				
					// i follows the list's iteration order, which keeps each tag equal to its list
					// index.
					partnerImageView.setTag(Integer.valueOf(i));
					partnerImageView.setOnClickListener(mPartnerApplicationImageClickListener);
				
					mPartnerApllicationListView.addView(partnerImageView);
					i++;	
				}	
			}	
		}
	}
	

}
