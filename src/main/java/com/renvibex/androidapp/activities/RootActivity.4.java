package com.renvibex.androidapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.InfoFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.buy.BuyAreaListFragment;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteDetailPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.routes.StationListForOnBoardServiceFragment;
import com.renvibex.androidapp.fragments.stations.ServicesFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.DecommissionUtils;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Services;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.Update;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.util.ParserUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * @class RootActivity 
 * @brief Fenêtre principale de l'application
 * 
 */
public class RootActivity extends AbstractActivity implements
		EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
		AbstractFragment.OnSelectedStationListener,
		AbstractFragment.OnSelectedCitiesListener,
		AbstractFragment.OnViewCreatedListener,
		TrainSearchFragment.OnTrainSearchListener,
		AbstractTrainPanelFragment.OnTrainPanelListener,
		FragmentManager.OnBackStackChangedListener,
		OnAutocompletionRequestedListener, OnGeolocRequestedListener,
		OnDesembiguityRequestedListener, RouteSearchFragment.OnRouteChoosenListener,
		AbstractFragment.OnStartListener, Caller.OnCallerResultListener,
		AbstractFragment.OnSelectedMultiModalTrainListener, AbstractFragment.OnMultiModalFiltersSelectedListener,
		BulletinDelaySearchFragment.OnBulletinDelayListener, RegionPopupFragment.OnGeolocRegionRequestedListener,
		RegionPopupFragment.OnRegionListRequested, View.OnClickListener, CreateTFTAlertFragment.OnTFTRouteChosenListener,
		AbstractActivity.OnPopupEventsListener, DialogInterface.OnClickListener, OnMapReadyCallback {

	private int mCurrentSection = 0;
	
	private TextView mStationsTabHeader;
	private TextView mRoutesTabHeader;
	private TextView mTrainsTabHeader;
	private ViewGroup mStatusBarLayout;
	private View mColorBar;
	private ImageView mPlaceHolderImagerView;
	private Update mUpdateResult;
	private Request mUpdateVersionRequest;

    private List<Region> mListAreaVadEligibility = new ArrayList<Region>();

    private boolean mDisplaySectionBuy = false;

    /**
	 * Met à jour les onglets pour le mode Buy <br />
	 */
	public void goToBuy() {
        clearRightPanel();

        /* Retour à la racine pour bien clear l'history des Fragments */
        for (int i = 0, backLimit = getSupportFragmentManager().getBackStackEntryCount() ; i < backLimit ; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }

        if (mListAreaVadEligibility.size() > 1) {
            Fragment ft = new BuyAreaListFragment();
            Bundle bundle = new Bundle();
            // The raw cast holds because the field starts as an ArrayList; assigning another List
            // implementation to it would make this cast throw ClassCastException.
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_vad_area_list", (ArrayList) mListAreaVadEligibility);
            ft.setArguments(bundle);

            if (UIUtils.isTablet(RootActivity.this)) {
                displayFragment(ft, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, false, false);
            } else {
                displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsListFragment", false);
            }
            setupTabBarColors(3);

        } else {
            // The else branch reads element 0, so this method expects at least one eligible
            // region; with an empty list get(0) throws IndexOutOfBoundsException. When the region
            // has no VAD area, its name is used instead, both as the analytics label and as the
            // web view argument.
            String areaVad = mListAreaVadEligibility.get(0).getVadArea();
            if (areaVad == null) {
                areaVad = mListAreaVadEligibility.get(0).getName();
            }
            AsyncGATracker.getInstance().trackEvent(RootActivity.this.getString(R.string.tab_home_buy_category), RootActivity.this.getString(R.string.tab_home_buy_action), areaVad, 0);

            /* Contrôle si l'ecommerce de la région est décommissionné */
            Region region = mListAreaVadEligibility.get(0);
            String message = DecommissionUtils.getStoreMessage(DecommissionResponse.sInstance, region);
            String type = DecommissionUtils.getStoreType(DecommissionResponse.sInstance, region);

            // A "blocking" store type shows an info screen instead of the store web view. Putting
            // the literal first keeps a null type on the web view path.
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

                // Only the tablet path sets the Buy tab colors here; on phones the tab bar and
                // mCurrentSection are left as they were.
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

        // When the Buy section is displayed and the menu is requested, no tab is highlighted. The
        // color bar still takes the train color, and on phones the menu is opened first.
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
        resetTabs();
        scrollMenuToTop();
        // -1 matches no case in setupTabBarColors and marks that no tab is selected.
        mCurrentSection = -1;
    }

    private void clearRightPanel(){
        if (UIUtils.isTablet(getApplicationContext())) {
            Fragment ft = getSupportFragmentManager().findFragmentById(R.id.rightPanelContainer);

            /* On retire le Fragment du panneau droit */
            if (ft != null) {
                // commitAllowingStateLoss does not throw if the activity state is already saved,
                // but the removal can then be lost when the activity is restored. Phones have no
                // right panel, so nothing is removed there.
                getSupportFragmentManager().beginTransaction().remove(ft).commitAllowingStateLoss();
            }
        }
    }

    /**
	 * Met à jour les couleurs des onglets selon la section sélectionnée
	 */
	public void setupTabBarColors(int tabNumber) {
		// Every tab is reset first, so only the tab set below stays highlighted. The shadow is
		// shown by default and hidden again by cases 3 and 4.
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
				// The Buy section uses the trains tab header with the BUY color, matching
				// resetTabs, which colors that header BUY when mDisplaySectionBuy is true.
				mColorBar.setBackgroundResource(Universe.BUY.getMainColorBackgound());
				mTrainsTabHeader.setTextColor(getResources().getColor(R.color.white));
				mTrainsTabHeader.setBackgroundResource(Universe.BUY.getMainColorBackgound());
				if (mPlaceHolderImagerView != null) {
					mPlaceHolderImagerView.setImageResource(R.drawable.img_placeholder_train);
				}
				showButtonSatisfactionInStation(false);
                showShadow(false);
				break;

			// Case 4 highlights no tab; it only hides the satisfaction button and the shadow.
			case 4 :
				showButtonSatisfactionInStation(false);
                showShadow(false);
				break;

            default :
                break;
		}

		// Any value is stored, including ones outside 0 to 4 that change no tab.
		mCurrentSection = tabNumber;
	}

	private void resetTabs() {
		mStationsTabHeader.setTextColor(getResources().getColor(Universe.STATION.getMainColor()));
		mRoutesTabHeader.setTextColor(getResources().getColor(Universe.ROUTE.getMainColor()));

		// The third tab header serves as the Buy tab when mDisplaySectionBuy is set, so its idle
		// text color follows that flag.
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
		// With no cached update result the update web service is called, with a progress dialog
		// tied to that request. Once a result is cached, only a mandatory update prompts again.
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_version);
		// A mandatory update dialog cannot be cancelled and has no "later" button, so the only
		// button left opens the store URI.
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
		final SharedPreferences sharedPref = SharedPreferenceManager.getDefaultSharedPreferences(this);
		int tutorialSavedVersion = sharedPref.getInt("com.renvibex.androidapp.tutorial.version", 0);

		// 1000 is kept when the package lookup fails.
		int currentVersion = 1000;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		boolean firstVisit = SharedPreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.renvibex.androidapp.ter_first_visit", true);

		// The tutorial shows on a first visit or whenever the saved version differs from the
		// current versionCode, after an upgrade or a downgrade alike. Only the version-change path
		// saves currentVersion; the first-visit path writes nothing here.
		if (firstVisit || tutorialSavedVersion != currentVersion) {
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
		// A null services object shows nothing.
		if (services != null) {
			PopupFragment popupFragment = new ServicesFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("com.renvibex.androidapp.key_services", services);
			bundle.putSerializable("com.renvibex.androidapp.key_universe", universe);
			popupFragment.setArguments(bundle);

			if (UIUtils.isTablet(getApplicationContext())) {
				// On tablets the popup points at the horizontal center of the anchor: raw X 100
				// and width 40 give a target X of 120. Y is the anchor's top edge.
				popupFragment.setTargetX(UIUtils.findRawX(anchor) + anchor.getWidth()/2);
				popupFragment.setTargetY(UIUtils.findRawY(anchor));
				popupFragment.setOnViewCreatedListener(this);
			}
			
			displayPopup(popupFragment, "com.renvibex.androidapp.servicesdialogfragment", false);
			
		}
	}
	
	public void displayUniversifiedStopListForServicePopup(List<Stop> UniversifiedStopList, View anchor, String departure, String arrival, String departureStreet, String arrivalStreet) {
		if (UniversifiedStopList != null && UniversifiedStopList.size() != 0) {
			
			StationListForOnBoardServiceFragment popupFragment = new StationListForOnBoardServiceFragment();
			popupFragment.setAnchor(anchor);
			Bundle bundle = new Bundle();
			popupFragment.setArguments(bundle);
			
			// This raw cast throws ClassCastException unless the caller passes an ArrayList. The
			// bundle was already set as the fragment's arguments above; the fragment keeps the
			// same Bundle, so these later puts still reach it.
			bundle.putParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops", (ArrayList) UniversifiedStopList);
			bundle.putString("com.renvibex.androidapp.key_departure", departure);
			bundle.putString("com.renvibex.androidapp.key_arrival", arrival);

			if (UIUtils.isTablet(getApplicationContext())) {
				popupFragment.setTargetX(UIUtils.findRawX(anchor) + anchor.getWidth()/2);
				popupFragment.setTargetY(UIUtils.findRawY(anchor));
				popupFragment.setOnViewCreatedListener(this);
			}
			
			String tagDeparture;
			if (departureStreet != null) {
				// A street is prefixed to its city with a comma, so street "A" and departure "B"
				// give "A,B". With a null street the bare city is used.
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
			
			// The tag type is "SNCF" only when both streets are null; either street alone makes it
			// "multi".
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
		
		// On tablets the detail fragment lives in the right panel, on phones in the left one. A
		// fragment of neither handled type shares nothing.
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
        final String[] choices = getResources().getStringArray(R.array.train_share);

        if (train != null) {
            // The popup is returned only on the Honeycomb-or-later path; the dialog path and a
            // null train return null.
            if (UIUtils.isHoneycombOrSuperior()) {
                final ListPopupWindow popup = new ListPopupWindow(this);
                // The popup anchors to the anchor's grandparent, so the anchor must sit at least
                // two levels deep in the view tree.
                popup.setAnchorView((View)anchor.getParent().getParent());
                popup.setAdapter(new ArrayAdapter<String>(this, universe.getShareLayout(), choices));
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                        // Items are matched by text: the first choice shares on a network and the
                        // second sends by FB. Any other item sends by SMS, so the array needs at
                        // least two distinct entries.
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
                        // The fallback dialog matches by position, in the same order as the popup.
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
            AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_share_train_detail), train.getNumber(), 0);

            // A plain-text ACTION_SEND goes through a chooser. The text lists the train number,
            // the departure, every stop in order, then the arrival and the mode.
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

}
