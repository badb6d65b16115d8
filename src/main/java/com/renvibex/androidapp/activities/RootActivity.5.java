package com.renvibex.androidapp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.fragments.WebViewSectionSatisfactionFragment;
import com.renvibex.androidapp.fragments.alert.CreateTFTAlertFragment;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.fragments.delay.BulletinDelaySearchFragment;
import com.renvibex.androidapp.fragments.infotrafic.InfoTraficListFragment;
import com.renvibex.androidapp.fragments.region.RegionPopupFragment;
import com.renvibex.androidapp.fragments.routes.RouteSearchFragment;
import com.renvibex.androidapp.fragments.trains.AbstractTrainPanelFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.interfaces.OnDesembiguityRequestedListener;
import com.renvibex.androidapp.interfaces.OnGeolocRequestedListener;
import com.renvibex.androidapp.overlays.EntryPointOrStopsItemizedOverlay;
import com.renvibex.androidapp.share.FaceBookShareManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Region;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.StepType;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.util.ParserUtils;
import java.util.ArrayList;

public class RootActivity extends AbstractActivity implements
        EntryPointOrStopsItemizedOverlay.OnOverlayTapListener,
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
        OnMapReadyCallback {

    /**
     * the status bar *
     */
    private ViewGroup mStatusBarLayout;

    /**
     * the tab buttons
     */
    private ViewGroup mTabsLayout;

    /**
     * text view indicating the number of alerts *
     */
    private TextView mAlertCountTextView;

    /**
     * the edition fragment, can be null *
     */
    private AbstractFragment mEditorFragment;

    private ImageView mFavoriteButtonHome;

    /**
     * send the train via Facebook
     *
     * @param train
     */
    public void sendTrainByFB(TrainExtended train) {
        // A null train does nothing, and no analytics event is sent.
        if (train != null) {
            // Analytics
            String label = train.getNumber();
            AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category),
                    getString(R.string.stations_share_train_detail_facebook), label, 0);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // The post title carries the train departure time in the share time format.
            String name = String.format(
                    getString(R.string.email_Object),
                    ParserUtils.getShareTimeFormat().format(train.getDepartureDate())
            );
            StringBuilder text = new StringBuilder();
            text.append(String.format(getString(R.string.trainNumberFormat), train.getNumber()));
            text.append(String.format(getString(R.string.departure), train.getOrigin(), train.getStringifiedDepartureDate()));
            // Each intermediate stop adds one line between the departure and arrival lines.
            for (int i = 0; i < train.getStops().size(); i++) {
                text.append(String.format(getString(R.string.email_Train_UniversifiedStop), train.getStops().get(i).getName(), train.getStops().get(i).getStringifiedDate()));
            }
            text.append(String.format(getString(R.string.arrival), train.getDestination(), train.getStringifiedArrivalDate()));
            text.append(String.format(getString(R.string.mode), train.getMode()));
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            // The Facebook post uses the same text built for the stop list, linked to the website
            // with the icon URL built from the base URL.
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
        AsyncGATracker.getInstance().trackEvent(getString(R.string.stations_action_category), getString(R.string.stations_share_train_sms), label, 0);
        // The smsto: URI has no recipient, so the user picks the number in the messaging app. The
        // text goes in the sms_body extra.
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
        // The item order in R.array.route_share must be: calendar, system share, Facebook, SMS.
        // Both menus below dispatch on that order. Any item past the third one sends by SMS.
        final String[] choices = getResources().getStringArray(R.array.route_share);
        if (route != null) {
            if (UIUtils.isHoneycombOrSuperior()) {
                final ListPopupWindow popup = new ListPopupWindow(this);
                // The popup is anchored to the grandparent of the tapped view, so that view must
                // have at least two parent levels.
                popup.setAnchorView((View) anchoredView.getParent().getParent());
                popup.setAdapter(new ArrayAdapter<String>(this, universe.getShareLayout(),
                        choices));

                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                            long arg3) {
                        // Items are matched by their text against the same array that fills the
                        // adapter, so the labels must stay unique.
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
                // Only the ListPopupWindow path returns its popup. The dialog path, and a null
                // route, return null.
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
        AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category), getString(R.string.routes_share), label, 0);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject shows the route departure time. The body is the full description with stops.
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_Object_Route), ParserUtils.getShareTimeFormat().format(route.getDepartureDate())));
        StringBuilder description = new StringBuilder();
        setDescriptionForRoute(route, description);
        intent.putExtra(Intent.EXTRA_TEXT, description.toString());
        // A chooser is shown so that the user picks the app each time.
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
        AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category), getString(R.string.routes_share), label, 0);
        // The title uses the route departure time, in the same format as the share email subject.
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
        description.append(String.format(getString(R.string.routes_shared_destination),
                route.getSteps().get(0).getDepatureStop().getName(),
                route.getSteps().get(route.getSteps().size() - 1)
                        .getArrivalStop().getName()));

        description.append(String.format(getString(R.string.routes_shared_dates_fb),
                route.getStringifiedDepartureDate(), route.getStringifiedArrivalDate()));
        description.append(String.format(getString(R.string.routes_shared_duration_fb),
                RouteUtils.computeStepTrajectDuration(getString(R.string.general_time_display_long),
                        route.getDepartureDate(), route.getArrivalDate())));
        // Connections are counted to add one summary line. Unlike the full description, no
        // individual stops are listed.
        int correspNum = 0;
        for (Step step : route.getSteps()) {
            if (StepType.CORRESPONDANCE == step.getStepTypeEnum()) {
                correspNum++;
            }
        }
        // The connection line is added only when the route has at least one connection.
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
        int correspNum = 0;
        // Stop names already written are tracked, so that a connection stop is listed once.
        // Otherwise it would appear both as the arrival of one step and the departure of the next.
        ArrayList<String> addedSteps = new ArrayList<String>();
        for (Step step : route.getSteps()) {
            // Here the step type is compared as the raw string. The Facebook description compares
            // the StepType enum instead.
            if (step.getStepType().equals("CORRESPONDANCE")) {
                correspNum++;
            }
            String UniversifiedStopName = step.getDepatureStop().getName();
            if (!addedSteps.contains(UniversifiedStopName)) {
                description.append(String.format(getString(R.string.email_Train_UniversifiedStop), step.getDepatureStop(), step.getDepatureStop().getStringifiedDate()));
                addedSteps.add(UniversifiedStopName);
            }
            // A transport step adds a line with its mode and the number read from its departure
            // stop.
            if (step.getStepType().equals("TRANSPORT")) {
                description.append(step.getStepMode() + " " + step.getDepatureStop().getNumber() + "\n");
            }
            // Only the last step writes the final arrival stop, and it uses the route arrival time
            // rather than a step time.
            if (step.equals(route.getSteps().get(route.getSteps().size() - 1))) {
                String arrivalName = step.getArrivalStop().getName();
                if (!addedSteps.contains(arrivalName)) {
                    description.append(String.format(getString(R.string.email_Train_UniversifiedStop), arrivalName, route.getStringifiedArrivalDate()));
                    addedSteps.add(arrivalName);
                }
            }
        }
        // The connection count line is omitted for direct routes.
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

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        // The calendar extras take epoch milliseconds from the route dates. allDay is false so the
        // event keeps its times.
        intent.putExtra("beginTime", route.getDepartureDate().getTime());
        intent.putExtra("endTime", route.getArrivalDate().getTime());
        intent.putExtra("allDay", false);
        intent.putExtra("title", String.format(getString(R.string.routes_shared_destination),
                route.getSteps().get(0).getDepatureStop().getName(),
                route.getSteps().get(route.getSteps().size() - 1)
                        .getArrivalStop().getName()));

        StringBuilder description = new StringBuilder();
        // The calendar description reuses the full shared text, including every stop.
        setDescriptionForRoute(route, description);
        intent.putExtra("description", description.toString());
        startActivity(intent);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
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
        // Phones are not repositioned; only tablets show this popup as a pop-over.
        if (UIUtils.isTablet(getApplicationContext())) {
            int width = getResources().getDimensionPixelSize(R.dimen.servicePopupWidth);
            int height = getResources().getDimensionPixelSize(R.dimen.servicePopupHeight);

            // Centre the popup horizontally on the target point. Example: a 300 px wide popup
            // aimed at x = 100 starts at 100 - 150 = -50.
            int destinationX = thresholdX - width / 2;
            // If centring would push the popup past the left edge, the content is pinned to the
            // left padding. The arrow gets a right margin equal to the overflow, so it still
            // points at the target. In the example above, the arrow margin becomes 50 and the
            // content x becomes the left padding.
            if (destinationX < 0) {
                View arrow = v.findViewById(R.id.arrowPopOver);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
                params.rightMargin = -destinationX;
                destinationX = v.getPaddingLeft();
            }
            v.findViewById(R.id.popupContentLayout).setX(destinationX);
            // The popup sits above the target point: its height and the arrow image height are
            // both subtracted from thresholdY.
            v.findViewById(R.id.popupContentLayout).setY(thresholdY - height - getResources().getDrawable(R.drawable.img_fleche_popup).getIntrinsicHeight());
        }
    }

    public void displayStatusBar() {
        if (mStatusBarLayout != null) {
            mStatusBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setShareable(boolean isShareable) {
        // A missing status bar makes this a no-op.
        if (mStatusBarLayout != null) {
            if (!isShareable) {
                mStatusBarLayout.findViewById(R.id.shareButtonLayout).setVisibility(View.GONE);
            } else {
                mStatusBarLayout.findViewById(R.id.shareButtonLayout).setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * On tablets the status bar must be present, because it is not null-checked here. INVISIBLE
     * keeps the button's space in the bar, while setShareable uses GONE.
     */
    public void setHasPracticalInfo(boolean isPractical) {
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
        // On phones the info traffic button is hidden while its list is open.
        if (!UIUtils.isTablet(this)) {
            findViewById(R.id.infoTraficButton).setVisibility(View.INVISIBLE);
        }

        // open the list of alerts
        Region[] r = populateListRegion();
        PopupFragment infoTraficListFragment = new InfoTraficListFragment();
        Bundle b = new Bundle();
        // The region list is handed to the fragment under this key. The fragment must read the
        // same key.
        b.putParcelableArray("com.renvibex.androidapp.tag_regions_list", r);
        infoTraficListFragment.setArguments(b);
        // Tablets show the list as a popup, and phones show it in the left panel.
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
        // On phones the satisfaction screen is left through onBackPressed, so its web view history
        // is consumed first.
        if (UIUtils.isTablet(getApplicationContext())) {
            removePopupFragment(true);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (isSettingsShowing()) {
            showSettingsLayer(false, 0);
        } else if (isEditAlerts() && mEditorFragment != null) {
            mEditorFragment.onEditModeCancelled();
        } else {
            // The order matters. Settings and alert edit mode take the back key first, then the
            // popup, then any web view history, and only then the default behaviour.
            PopupFragment currentPopup = (PopupFragment) getSupportFragmentManager().findFragmentById(
                    R.id.popupLayout);
            Fragment currentWebViewPanel;
            // The buy web view sits in the left panel on phones and in the whole-screen container
            // on tablets.
            if (!UIUtils.isTablet(getApplicationContext())) {
                currentWebViewPanel = getSupportFragmentManager().findFragmentById(
                        R.id.leftPanelContainer);
            } else {
                currentWebViewPanel = getSupportFragmentManager().findFragmentById(
                        R.id.allPanelContainer);
            }
            // The region and satisfaction popups are not closed by the back key here. The region
            // popup falls through to the panel checks. The satisfaction popup first steps back
            // through its web view history.
            if (currentPopup != null && !(currentPopup instanceof RegionPopupFragment) &&
                    !(currentPopup instanceof WebViewSectionSatisfactionFragment)) {
                removePopupFragment(true);
            } else if (currentWebViewPanel != null && currentWebViewPanel instanceof WebViewSectionBuyFragment) {
                // goBackWebView returning false means there is no page history left, so the normal
                // back navigation runs instead.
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
        // All popups are removed before the region popup can be shown.
        removeAllPopups(v);
        showChooseRegionPopupIfNeeded();
    }

    /**
     * on first visit, display the region choice popup
     */
    private void showChooseRegionPopupIfNeeded() {
        // A missing preference counts as a first visit, so the region popup appears on a fresh
        // install. This method never clears the flag.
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
        // On phones the tabs are visible only at the root of the back stack.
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
        if (mTabsLayout != null) {
            mTabsLayout.setVisibility(View.GONE);
        }
        // The favorite button and alert count view are not null-checked here, unlike the tabs
        // layout.
        mFavoriteButtonHome.setVisibility(View.INVISIBLE);
        findViewById(R.id.alertImageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.headerLogo).setVisibility(View.VISIBLE);
        mAlertCountTextView.setVisibility(View.INVISIBLE);
        findViewById(R.id.infoTraficButton).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackStackChanged() {
        // The tabs and header buttons are refreshed on every back stack change, so they match the
        // screen now on top.
        handleTabsVisibility();
        checkMenuButton();
        checkInfoButton();
        checkHomeButton();

        setupAlertDisplay();
        setupInfo();
    }

}
