package com.renvibex.androidapp.activities;
import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.request.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.InfoFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.stations.StationsSearchFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainPanelForTrainsFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.TFTNotificationRegistrationHelper;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.DecommissionUtils;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTSubscription;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The Class RootActivity.
 * <p>
 * Activity managing the interactions between applications' primary fragments.<br/>
 * Master/detail views are managed by the displayFragmentInLeftPanel and displayFragmentInRightPanel
 * methods: on tablets details are displayed in the right panel, otherwise in the left panel.
 */
public class RootActivity extends AbstractActivity
		implements EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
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
		AbstractActivity.OnPopupEventsListener, //catch the event click from a popup
		DialogInterface.OnClickListener,
		OnMapReadyCallback {
	/**
	 * Regions that already showed the lvl2 notifications.<br/>
	 * Notifications should be shown only once.
	 */
	private final HashSet<String> mAlreadyStarted = new HashSet<>();

	/**
	 * Google map, set once it is ready
	 */
	private GoogleMap map;

	/**
	 * Subscriptions sent in the last update request. onClikedOk fills it with a single entry.
	 */
	protected List<TFTSubscription> mSubscriptionsToUpdate;
	/**
	 * Notification awaiting the user's answer to the "keep notifications on" popup.
	 */
	private TFTNotificationRegistration mCurrentIRENotif;
	private Request mUpdateTFTRequest;
	private Intent mAlertIntent;
	private Request mSuspendTrainAlertRequest;
	private int mFavoriteRegionId;
	/**
	 * Partner applications list
	 */
	private LinearLayout mPartnerApllicationListView;
	/**
	 * Arrow icon toggling the partner applications list
	 */
	private ImageView mIcoShowMorePartner;
	private View mBorderPartnerApllicationList;

	/**
	 * Shows or hides the partner applications list and tracks the action.
	 *
	 * @param view the clicked view
	 */
	public void buttonMorePatner(View view) {
		// Any state other than VISIBLE, including INVISIBLE, is treated as hidden.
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

	/**
	 * Opens the screen matching a notification. A surveillance id that is not an integer is only
	 * logged and nothing is shown. The type is matched with contains(), so a type holding both
	 * "IRE" and "COG" takes the train branch.
	 */
	public void showNotif(String surveillanceId, String type, boolean displayIREDialog, String trainNumber, String trainDate) {
		TFTNotificationRegistration notif = null;
		try {
			int id = Integer.parseInt(surveillanceId);
			notif = TFTNotificationRegistrationHelper.getRegistrationsWithSurveillanceId(id);
		} catch (NumberFormatException e) {
			BkLog.e("RootActivity", "notification id cannot be parsed : " + surveillanceId);
		}
		// Set only on the IRE dialog path. The popup handlers read it when the user answers, so it
		// must be cleared here to avoid answering for an earlier notification.
		mCurrentIRENotif = null;
		if (notif != null) {
			// A null or empty train number or date keeps the value already stored on the
			// registration.
			if (trainNumber != null && !trainNumber.equals("")) {
				notif.setTrainNumber(trainNumber);
			}

			if (trainDate != null && !trainDate.equals("")) {
				notif.setTrainDate(trainDate);
			}

			if (type.contains("COC") || type.contains("RAT") || type.contains("IRE")) {
				if (type.contains("IRE") && displayIREDialog) {
					// The action string below must match the one tested in onClikedOk and
					// onClickedCancel, or the answer is never handled.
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
				try {
					// If the lookup throws SQLException, the "departure" key is simply left out of
					// the params.
					params.put("departure", DatabaseHelper.get(EntryPoint.class, "uic", notif.getUicOrigin()).getName());
				} catch (SQLException ignored) {
				}
				try {
					// If the lookup throws SQLException, the "arrival" key is simply left out of
					// the params.
					params.put("arrival", DatabaseHelper.get(EntryPoint.class, "uic", notif.getUicDestination()).getName());
				} catch (SQLException ignored) {
				}


				params.put("type", 1);
				params.put("direction", 1);
				params.put("mode", "");
				params.put("modeInInt", 0);
				params.put("region", mFavoriteRegionId);
				// Every "Z" is removed from the timeslot, so "08:30:00Z" becomes "08:30:00" and is
				// appended to the start date after a "T".
				params.put("date", notif.getStartDate() + "T" + notif.getBeginTimeslot().replace("Z", ""));
				onRouteChoosen(params);
			}
		}
	}

	private void showTrainDetailsFromNotif(String trainNumber, String trainDate) {
		setCurrentTrainSearch(trainNumber);
		setCurrentTrainDate(trainDate);
		// The train search is opened before the panel, so the panel is shown on top of it.
		goToTrains(null, null, false);
		TrainPanelForTrainsFragment ft = new TrainPanelForTrainsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.renvibex.androidapp.key_number", trainNumber);
		bundle.putString("com.renvibex.androidapp.key_train_date", trainDate);
		ft.setArguments(bundle);

		// On tablets the details go to the right panel, and on phones they replace the left panel.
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
		if (clikedAction.equals("com.renvibex.androidapp.tft_notif_action_see")) {
			AsyncGATracker.getInstance().trackEvent(getString(R.string.tft_category),
					getString(R.string.tft_see_alert), "", 0);

			String type = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_type");
			String surveillanceId = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_aler_surv_id");
			String trainNumber = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_train");
			String trainDate = mAlertIntent.getStringExtra("com.renvibex.androidapp.tag_tft_alert_date");
			showNotif(surveillanceId, type, true, trainNumber, trainDate);
		} else if (clikedAction.equals("com.renvibex.androidapp.tft_keep_notif_on")) {
			// Rebuilt on every answer, so the update request only ever carries this one
			// subscription.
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
			// The end date is sent empty instead of being copied from the registration like the
			// other fields.
			subscription.setEndDate("");

			mSubscriptionsToUpdate.add(subscription);
			String param = TFTNotificationRegistrationHelper.getInstance().prepareSubscribeTFTListParams(mSubscriptionsToUpdate);
			mUpdateTFTRequest = Caller.getInstance().callUpdateTFT(param);
			// Passes a null date, unlike the "no" answer, which passes the stored train date.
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
		if (cancelAction.equals("com.renvibex.androidapp.tft_keep_notif_on")) {
			// On "no", the train is still shown, and alerts for this train are then suspended.
			showTrainDetailsFromNotif(mCurrentIRENotif.getTrainNumber(), mCurrentIRENotif.getTrainDate());
			mSuspendTrainAlertRequest = Caller.getInstance().callSuspendTrainAlert(mCurrentIRENotif.getSurveillanceId(), mCurrentIRENotif.getTrainNumber());
		} else if (cancelAction.equals("com.renvibex.androidapp.tft_notif_action_see")) {
			AsyncGATracker.getInstance().trackEvent(getString(R.string.tft_category),
					getString(R.string.tft_close_alert), "", 0);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button of a dialog using this listener leads to the SMS alert suspension prompt.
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
		// Returns false at once while the request is pending. The user's answer arrives later in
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
		// Only the first result is checked. Request code 2 is for fine location and 1 is for
		// external storage writes.
		if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 2) {
				// The rationale flag is false after a denial with "don't ask again". The app can
				// no longer ask, so the user is sent to the system settings.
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
		final View mConSettingsLayer = findViewById(R.id.conSettingsLayer);
		if (mConSettingsLayer != null) {
			if (show) {
				mConSettingsLayer.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
				// Overrides the duration from the animation resource with 500 ms.
				animation.setDuration(500);
				mConSettingsLayer.startAnimation(animation);
				TextView mTxtSettingsLayer = (TextView) mConSettingsLayer.findViewById(R.id.txtSettingsLayer);
				mTxtSettingsLayer.setText(textMessageResId);

				TextView mBtnGoToSettings = (TextView) mConSettingsLayer.findViewById(R.id.btnGoToSettings);
				mBtnGoToSettings.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens this app's details page in the system settings, using request code
						// 99.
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
						// The layer is hidden only once the slide-out ends, so the animation stays
						// visible.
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
		// A missing layer counts as not showing.
		View settingsLayer = findViewById(R.id.conSettingsLayer);
		return settingsLayer != null && settingsLayer.getVisibility() == View.VISIBLE;
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
	}

	private void setupInfo() {
		// The full-width container takes precedence. The left panel is checked only when it is
		// empty.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.allPanelContainer);
		if (fragment == null) {
			fragment = getSupportFragmentManager().findFragmentById(R.id.leftPanelContainer);
		}
		setupInfo(fragment);
	}

	private void setupInfo(@Nullable Fragment fragment) {
		Region defaultRegion = DecommissionUtils.getDefaultRegion(this);
		// Null when there is no default region or it has no id. The null id is then used as a key
		// in mAlreadyStarted, so all such regions share one entry.
		String defaultRegionId = (defaultRegion != null) ? (defaultRegion.getId() != null ? defaultRegion.getId().toString() : null) : null;

		//home message
		final String message = DecommissionUtils.getHomeMessage(DecommissionResponse.sInstance, defaultRegion);
		//home type
		String type = DecommissionUtils.getHomeType(DecommissionResponse.sInstance, defaultRegion);

		// The book banner is offered only on station search. The info banner appears on station,
		// route and train search.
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
				// Keeps the book banner hidden on later setupInfo calls, for as long as this
				// activity instance lives.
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

		// For "blocking", "lvl2" and "lvl1", the info button replaces the book. "lvl1" shows only
		// the button.
		if ("blocking".equals(type) || "lvl2".equals(type) || "lvl1".equals(type)) {
			bottomSheet.setVisibility(showInfo ? View.VISIBLE : View.GONE);
			book.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			if ("blocking".equals(type)) {
				// Not cancellable, so InfoActivity is started and this activity finishes.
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

	private boolean mHideBook;

	/**
	 * Opens InfoActivity. When cancellable is false, this activity is finished right after.
	 */
	private void startInfo(@Nullable View view, String title, String description, boolean cancellable) {
		Intent intent = new Intent(this, InfoActivity.class);
		intent.putExtras(InfoFragment.createArguments(title, description, cancellable,
				DecommissionResponse.sInstance != null && DecommissionResponse.sInstance.migrationEnabled, false,
				DecommissionUtils.getDefaultRegion(this)));
		// Scales up from the tapped view. With no view, the default transition is used.
		ActivityOptionsCompat options = (view != null) ? ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()) : null;
		Bundle bundle = options != null ? options.toBundle() : null;
		ActivityCompat.startActivity(this, intent, bundle);
		if (!cancellable) {
			finish();
		}
	}

}
