/*
 * Shows the details of one route from a route search, either as a popup (tablet layout) or as a
 * full detail view (phone layout), with buttons for practical stop info, alerts, the route map,
 * sharing, favorites and buying. onCreateView reads the route and search parameters from the
 * arguments, builds analytics tags and decides which buttons are visible, and onClick then
 * dispatches each tap by view id. Tapping a train step in the step list starts a train lookup
 * through the shared Caller singleton, and onCallResult handles only the result of that request.
 * That handler passes a single found train to the hosting activity, which onAttach requires to
 * implement OnTrainSearchListener.
 */
package com.renvibex.androidapp.fragments.routes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.buy.WebViewSectionBuyFragment;
import com.renvibex.androidapp.fragments.stations.StationPopupFragment;
import com.renvibex.androidapp.fragments.trains.RouteMapFragment;
import com.renvibex.androidapp.fragments.trains.TrainSearchFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.PermissionUtil;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.TrainExtended;
import com.renvibex.androidlib.model.TrainsEnveloppe;
import com.renvibex.androidlib.model.VadRoute;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Display the details of one possible route on a search route
 */
public class RouteDetailPopupFragment extends AbstractRouteDetailFragment implements View.OnClickListener,
        Caller.OnCallerResultListener {

    /**
     * Step mode values that allow a train lookup. Every one except TRAIN_MODE must match exactly
     * through equals, while TRAIN_MODE matches any mode that contains it.
     */
    private static final String INTERCITES_MODE = "INTERCITÉS";
    private static final String INTERCITES_NIGHT_MODE = "INTERCITÉS de nuit";
    private static final String TRAIN_MODE = "Train";
    private static final String THALYS_MODE = "Thalys";
    private static final String TGV_MODE = "TGV";
    /**
     * A step must have this step type before its mode is checked at all.
     */
    private static final String TRANSPORT_TYPE = "TRANSPORT";

    // Params on the previous calling fragment
    private HashMap<String, Object> mParams;

    /**
     * These wrapper layouts are hidden or shown instead of the buttons they hold.
     */
    private FrameLayout mPracticalLayout;
    private FrameLayout mAlertLayout;

    private TextView mPracticalButton;
    private TextView mFavoriteButton;
    private TextView mAlertButton;

    /**
     * Analytics labels built in onCreateView from the URL-encoded search parameters. For example,
     * departureStreet "12+Main+St" and departure "Lyon" give "12 Main St, Lyon", and with no
     * street the tag is just "Lyon".
     */
    private String departureTag;
    private String arrivalTag;

    private Route mRoute;
    /**
     * The buy button is shown only when this is non-null and has both an area and a product id.
     */
    private VadRoute mVad;
    //Search Buy
    private TextView mRouteBuyButton;
    private ImageButton mShareButton;
    // Result of the sharing button
    private Object mPopupList;
    private TrainSearchFragment.OnTrainSearchListener mOnTrainSearchListener;
    /**
     * The latest train lookup request. Caller is shared, so onCallResult compares against this to
     * ignore results of unrelated requests.
     */
    private Request mSearchTrainRequest;

    private View mSatisfactionButton;

    /**
     * Registers with Caller, reads the arguments, picks the layout for the device, and then sets
     * the visibility and listeners of each button. The matching removeOnCallerResultListener call
     * is in onDetach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Caller.getInstance().addOnCallerResultListener(this);

        mIsPopup = true;
        boolean displayButtonBuy=false;

        View v;

        // The parameter map is expected to hold at least "departure" and "arrival", because the
        // analytics tags below decode them without a null check.
        mParams = (HashMap<String, Object>) getArguments().getSerializable("com.renvibex.androidapp.route_key_params");
        if (getArguments().getParcelable("com.renvibex.androidapp.route_key") != null) {
            mRoute = (Route) getArguments().getParcelable("com.renvibex.androidapp.route_key");
        }
        // The VAD is read before the layout is inflated, so the buy button visibility can be
        // decided in either branch.
        mVad = getCurrentVad();

        // Only the tablet popup layout handles the satisfaction button. Both branches apply the
        // same buy button rule to their own layout.
        if (UIUtils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.fragment_train_popup, container, false);

            mRouteBuyButton = (TextView) v.findViewById(R.id.textViewRouteBuy);
            if (mRouteBuyButton != null && mVad != null &&
                    mVad.getAreaVad() != null &&
                    mVad.getIdProduct() != null) {
                displayButtonBuy = true;
            }

            mSatisfactionButton = v.findViewById(R.id.satisfactionButton);

            if (mSatisfactionButton != null) {
                // When the activity reports the route-detail satisfaction status, the button is
                // shown and the activity is told that this satisfaction type is now the active
                // one.
                if (((RootActivity) getActivity()).getSatusSatisfaction(SatisfactionStatut.SatisfactionType.ROUTE_DETAIL)) {
                    mSatisfactionButton.setVisibility(View.VISIBLE);
                    getRootActivity().setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.ROUTE_DETAIL);
                } else {
                    mSatisfactionButton.setVisibility(View.GONE);
                }
            }
        } else {
            v = inflater.inflate(R.layout.fragment_train_detail, container, false);

            mRouteBuyButton = (TextView) v.findViewById(R.id.textViewRouteBuy);
            if (mRouteBuyButton != null && mVad != null &&
                    mVad.getAreaVad() != null &&
                    mVad.getIdProduct() != null) {
                displayButtonBuy = true;
            }
        }

        // These locals are used only as null checks. The tag values read the map entries again and
        // decode them.
        String decodedDepartureStreet = (String) mParams.get("departureStreet");
        String decodedArrivalStreet = (String) mParams.get("arrivalStreet");

        // Setup the tags for analytics
        if (decodedDepartureStreet != null) {
            departureTag = URLDecoder.decode((String) mParams.get("departureStreet")) + ", "
                    + URLDecoder.decode((String) mParams.get("departure"));
        } else {
            departureTag = URLDecoder.decode((String) mParams.get("departure"));
        }

        if (decodedArrivalStreet != null) {
            arrivalTag = URLDecoder.decode((String) mParams.get("arrivalStreet")) + ", "
                    + URLDecoder.decode((String) mParams.get("arrival"));
        } else {
            arrivalTag = URLDecoder.decode((String) mParams.get("arrival"));
        }

        setupView(v);

        mPracticalLayout = (FrameLayout) v.findViewById(R.id.practicalButtonLayout);

        mAlertLayout = (FrameLayout) v.findViewById(R.id.alertButtonLayout);

        mPracticalButton = (TextView) v.findViewById(R.id.practicalButton);
        mPracticalButton.setText(getString(R.string.general_practical));

        // With no unique stops (null or empty list) the practical info button has nothing to list,
        // so its layout is hidden.
        if (getUniqueUniversifiedStopsList() == null || getUniqueUniversifiedStopsList().size() == 0) {
            mPracticalLayout.setVisibility(View.GONE);
        }

        mPracticalButton.setOnClickListener(this);

        mAlertButton = (TextView) v.findViewById(R.id.alertButton);

        mAlertButton.setOnClickListener(this);

        // mShowAlertButton is inherited and controls only the visibility of the wrapper layout.
        if (mShowAlertButton) {
            mAlertLayout.setVisibility(View.VISIBLE);
        } else {
            mAlertLayout.setVisibility(View.GONE);
        }

        if (displayButtonBuy) {
            mRouteBuyButton.setVisibility(View.VISIBLE);
            mRouteBuyButton.setOnClickListener(this);
        } else {
            mRouteBuyButton.setVisibility(View.GONE);
        }

        mShareButton = (ImageButton) v.findViewById(R.id.shareButton);
        mShareButton.setOnClickListener(this);

        mFavoriteButton = (TextView) v.findViewById(R.id.favoriteButton);
        mFavoriteButton.setOnClickListener(this);

        // The heart icon is red when a favorite built from the same search parameters already
        // exists in the database, and white otherwise.
        if (FavoritesManager.getInstance().isFavoriteInDb(RouteUtils.createNewFavObject(mParams))) {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_rouge, 0);
        } else {
            mFavoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_coeur_blanc, 0);
        }

        // Listener on each universified stop in the step list
        mUniversifiedStopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The row id, cast to int, is used as an index into mStepList, so the list's ids must
            // match step positions.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A lookup starts only for a transport step with a train-like mode. For example, a
                // mode of "Regional Train" contains TRAIN_MODE and matches, while a mode of "Bus"
                // matches nothing and the tap does nothing.
                if (mStepList.get((int) id).getStepType().equals(TRANSPORT_TYPE) &&
                                (mStepList.get((int) id).getStepMode().contains(TRAIN_MODE) ||
                                mStepList.get((int) id).getStepMode().equals(TGV_MODE) ||
                                mStepList.get((int) id).getStepMode().equals(INTERCITES_MODE) ||
                                mStepList.get((int) id).getStepMode().equals(INTERCITES_NIGHT_MODE) ||
                                mStepList.get((int) id).getStepMode().equals(THALYS_MODE))) {
                    String number = mStepList.get((int) id).getDepatureStop().getNumber();
                    Date date = mStepList.get((int) id).getDepatureStop().getDate();

                    // A null or empty train number skips the lookup. The number is upper-cased
                    // before the call, and the progress dialog is tied to the request so that it
                    // can be dismissed on either a result or an error.
                    if (number != null && !number.equals("")) {
                        number = number.toUpperCase();
                        mSearchTrainRequest = Caller.getInstance().callTrainWS(number, date, mFavoriteRegionId);
                        // Display the loading progressDialog
                        displayProgressDialog(mSearchTrainRequest,
                                String.format(getActivity().getString(R.string.searchingTrainTitle), number.toUpperCase()));
                    }
                }
            }

        });

        return v;
    }

    /**
     * Dismisses the share popup so it does not stay on screen after the fragment is paused. The
     * cast to ListPopupWindow is done only on Honeycomb or later.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mPopupList != null && UIUtils.isHoneycombOrSuperior()) {
            ((ListPopupWindow) mPopupList).dismiss();
        }
    }

    /**
     * Each branch compares the clicked view's id with one button's id, and the first match wins.
     * mRouteMapButton is inherited.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mPracticalButton.getId()) {
            AsyncGATracker.getInstance().trackPageView(
                    String.format(getString(R.string.routes_detail_pratique), mFavoriteRegion, tagType(), departureTag, arrivalTag));

            StationListForOnBoardServiceFragment popupFragment = new StationListForOnBoardServiceFragment();
            // Set the button as the anchor for the popwindow (phonecase)
            popupFragment.setAnchor(v);

            // Add the UniversifiedStops list to the bundle and display it as a popup
            Bundle bundle = new Bundle();
            // Attaching the bundle before filling it still works, because the fragment keeps this
            // same Bundle instance.
            popupFragment.setArguments(bundle);

            bundle.putParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops",
                    (ArrayList) getUniqueUniversifiedStopsList());
            bundle.putString("com.renvibex.androidapp.key_departure", (String) mParams.get("departure"));
            bundle.putString("com.renvibex.androidapp.key_arrival", (String) mParams.get("arrival"));
            bundle.putString("com.renvibex.androidapp.key_tag_type", tagType());
            bundle.putString("com.renvibex.androidapp.key_tag_departure", departureTag);
            bundle.putString("com.renvibex.androidapp.key_tag_arrival", arrivalTag);

            if (UIUtils.isTablet(getActivity())) {
                // The popup targets the horizontal center of the tapped button and its top edge,
                // and onViewCreated later places the content from these values.
                popupFragment.setTargetX(UIUtils.findRawX(v) + v.getWidth() / 2);
                popupFragment.setTargetY(UIUtils.findRawY(v));
                popupFragment.setOnViewCreatedListener(this);
                displayPopup(popupFragment, false);
            } else {
                displayPopup(popupFragment, false);
            }

        } else if (v.getId() == mAlertButton.getId()) {
            ((RootActivity) getActivity()).showAddAlertFragment();
        } else if (v.getId() == mRouteMapButton.getId()) {
            // Check for location permission
            if (!PermissionUtil.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                // Request the location permission
                PermissionUtil.requestPermission(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"});
            } else {
                // The map opens only when location permission is already granted. If the
                // permission has to be requested, this tap shows nothing else.
                displayRouteMapPopup();
            }
        } else if (v.getId() == mShareButton.getId()) {
            // The popup returned by shareRoute is kept so that onPause can dismiss it.
            mPopupList = ((RootActivity) getActivity()).shareRoute(super.getCurrentRoute(), mShareButton, getUniverse());
        } else if (v.getId() == mFavoriteButton.getId()) {
            // Favorite management
            boolean hasBeenAdded = FavoritesManager.getInstance().handleFavoriteButtonClick((RootActivity) getActivity(),
                    (TextView) v, RouteUtils.createNewFavObject(mParams));

            // Both events use a label made from the first step's departure name and the last
            // step's arrival name, so the current route must have at least one step.
            if (hasBeenAdded) {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category),
                        getString(R.string.routes_add_to_favorites), String.format(getString(R.string.routes_action_label),
                                ((Step) mCurrentRoute.getSteps().get(0)).getDepatureStop().getName(),
                                ((Step) mCurrentRoute.getSteps().get(mCurrentRoute.getSteps().size() - 1)).getArrivalStop().getName()), 0);
            } else {
                AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category),
                        getString(R.string.routes_remove_favorite), String.format(getString(R.string.routes_action_label),
                                ((Step) mCurrentRoute.getSteps().get(0)).getDepatureStop().getName(),
                                ((Step) mCurrentRoute.getSteps().get(mCurrentRoute.getSteps().size() - 1)).getArrivalStop().getName()), 0);
            }

        } else if (v.getId() == mRouteBuyButton.getId()) {

            // The same first-departure and last-arrival label is used for the buy analytics event.
            String depatureArrival = String.format(getString(R.string.routes_action_label),
                    ((Step) mCurrentRoute.getSteps().get(0)).getDepatureStop().getName(),
                    ((Step) mCurrentRoute.getSteps().get(mCurrentRoute.getSteps().size() - 1)).getArrivalStop().getName());

            AsyncGATracker.getInstance().trackEvent(getString(R.string.route_buy_category),
                    getString(R.string.route_buy_action), depatureArrival, 0);

            // The buy web view receives only the VAD that made the buy button visible.
            Fragment ft = new WebViewSectionBuyFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_vad_result", mVad);

            ft.setArguments(bundle);

            if (UIUtils.isTablet(getActivity())) {
                // On tablets the tab bar colors are set from the activity's buy-section setting,
                // with index 3 when displaySectionBuy is true and 4 otherwise. The buy fragment
                // then fills the whole panel container.
                if (((RootActivity) getActivity()).displaySectionBuy()) {
                    ((RootActivity) getActivity()).setupTabBarColors(3);
                } else {
                    ((RootActivity) getActivity()).setupTabBarColors(4);
                }
                ((RootActivity) getActivity()).displayFragment(ft, "com.renvibex.androidapp.ContactsListFragment", R.id.allPanelContainer, false, false);
            } else {
                ((RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.ContactsListFragment", true);
            }

        }
    }

    /**
     * Places the practical info popup so that it is centered on targetX and sits above targetY.
     * For example, with a width of 400 and a targetX of 150, destinationX is -50, so the arrow
     * gets a right margin of 50 and the content starts at the view's left padding.
     */
    @Override
    public void onViewCreated(View v, final int targetX, int targetY) {
        // The popup size comes from dimension resources and not from the measured view, so the
        // placement works before layout has run.
        int width = getResources().getDimensionPixelSize(R.dimen.servicePopupWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.servicePopupHeight);

        int destinationX = targetX - width / 2;

        if (destinationX < 0) {
            View arrow = v.findViewById(R.id.arrowPopOver);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
            params.rightMargin = -destinationX;
            destinationX = v.getPaddingLeft();
        }

        v.findViewById(R.id.popupContentLayout).setX(destinationX);
        // The content is moved up by its own height plus the arrow image height, so the arrow's
        // tip lands on the button's top edge.
        v.findViewById(R.id.popupContentLayout).setY(targetY - height
                - getResources().getDrawable(R.drawable.img_fleche_popup).getIntrinsicHeight());
    }

    /**
     * Display the route Map in a popover fragment
     */
    public void displayRouteMapPopup() {

        // Logs a map event and a page view before the fragment swap.
        AsyncGATracker.getInstance().trackEvent(getString(R.string.routes_action_category),
                getString(R.string.routes_map), String.format(getString(R.string.routes_action_label),
                        ((Step) mCurrentRoute.getSteps().get(0)).getDepatureStop().getName(),
                        ((Step) mCurrentRoute.getSteps().get(mCurrentRoute.getSteps().size() - 1)).getArrivalStop().getName()), 0);

        AsyncGATracker.getInstance().trackPageView(
                String.format(getString(R.string.routes_detail_itineraire), mFavoriteRegion, tagType(), departureTag, arrivalTag));

        // The current popup size is captured so that the map popup can match it on tablets.
        int currentWidth = getView().findViewById(R.id.popupContentLayout).getWidth();
        int currentHeight = getView().findViewById(R.id.popupContentLayout).getHeight();

        Fragment oldFt = getFragmentManager().findFragmentById(R.id.popupLayout);

        // Only a StationPopupFragment is removed from the popup container. Any other fragment
        // there is left as it is.
        if (oldFt != null && oldFt instanceof StationPopupFragment) {
            getFragmentManager().beginTransaction().remove(oldFt).commit();
        }

        RouteMapFragment ft = new RouteMapFragment();

        Bundle bundle = new Bundle();
        // The map gets the full universified stop list, not the de-duplicated list used by the
        // practical popup.
        bundle.putParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops",
                (ArrayList) super.getUniversifiedStopsList());
        bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());

        bundle.putSerializable("com.renvibex.androidapp.route_key_params", mParams);
        bundle.putBoolean("com.renvibex.androidapp.key_remove_link", true);

        ft.setArguments(bundle);

        if (UIUtils.isTablet(getActivity())) {
            // These size entries are added after setArguments and still reach the map fragment
            // through the same Bundle instance.
            bundle.putInt("com.renvibex.androidapp.key_width", currentWidth);
            bundle.putInt("com.renvibex.androidapp.key_height", currentHeight);
            bundle.putBoolean("com.renvibex.androidapp.key_popup", true);

            displayPopup(ft);
        } else {
            ((RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.RouteMapFragment", true);
        }
    }

    @Override
    public Universe getUniverse() {
        return Universe.ROUTE;
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
        // Nothing to do
    }

    /**
     * Only the tracked train lookup is handled. Results of other requests on the shared Caller are
     * ignored, and the method always returns false.
     */
    @Override
    public boolean onCallResult(Request request, Object result) {
        if (request.equals(mSearchTrainRequest)) {
            handleWebServiceResult(request, result);
        }
        return false;
    }

    /**
     * Unlike onCallResult, this does not compare the request, so an error from any request
     * dismisses the dialog and shows a network error.
     */
    @Override
    public boolean onCallError(Request request, RequestError error) {
        dismissProgressDialog();
        displayNetworkError(request, error);
        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    /**
     * The host activity must implement OnTrainSearchListener, otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnTrainSearchListener = (TrainSearchFragment.OnTrainSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTrainSearchListener");
        }
    }

    /**
     * Unregisters from Caller before detaching, so no late results reach this fragment, and drops
     * the activity listener.
     */
    @Override
    public void onDetach() {
        Caller.getInstance().removeOnCallerResultListener(this);
        mOnTrainSearchListener = null;
        super.onDetach();
    }

    /**
     * Dismisses the progress dialog and then acts only when exactly one train comes back. A list
     * of two trains or an empty list shows nothing more.
     */
    public void handleWebServiceResult(Request request, Object result) {
        dismissProgressDialog();

        if (result != null) {
            // Browse the returned objects
            TrainsEnveloppe enveloppe = (TrainsEnveloppe) result;
            if (enveloppe != null) {
                List<TrainExtended> list = enveloppe.getTrains();
                if (list != null && list.size() == 1) {
                    // The page view is logged for any single-train result, even when the train has
                    // no stops.
                    AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.routes_results_detail_train),
                            mFavoriteRegion, tagType(), departureTag, arrivalTag, list.get(0).getNumber()));
                    // Sending the object only if the trainExtended is valid
                    if (mOnTrainSearchListener != null && list.get(0).getStops() != null && list.get(0).getStops().size() > 0) {
                        // The train is passed on only when it has at least one stop, and the first
                        // stop's UIC is sent along with it.
                        mOnTrainSearchListener.onTrainChosenWithoutLinks(list.get(0), ((Stop) list.get(0).getStops().get(0)).getUic());
                    }
                }
            }
        }
    }

    /**
     * Return the parameters of the current route
     */
    public HashMap<String, Object> getCurrentRouteParams() {
        // Returns the same map that was read from the arguments.
        return mParams;
    }

    /**
     * Return "SNCF" if neither departure nor arrival street is set, "multi" otherwise; used for analytics only
     */
    private String tagType() {

        String decodedDepartureStreet = (String) mParams.get("departureStreet");
        String decodedArrivalStreet = (String) mParams.get("arrivalStreet");
        if (decodedDepartureStreet == null && decodedArrivalStreet == null) {
            return "SNCF";
        }
        return "multi";
    }

}
