/*
 * Shows the routes returned by a route web service, keeping only those with at least one
 * notification-eligible step, and opens a detail fragment for the route the user taps.
 * onCreateView picks a tablet popup layout or a phone layout, reads the request parameters from
 * the arguments and binds an adapter to mListRouteToDisplay. If that list is empty, it starts the
 * route call behind a progress dialog. Answers arrive through the Caller listener added in
 * onResume, and onCallResult sends them to handleWebServiceResult, which fills the shared list and
 * calls refresh and then displayWayTo to switch visibility. An error, or a response with no
 * eligible route, flags the activity and leaves this screen.
 */
package com.renvibex.androidapp.fragments.alert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.RouteViewHolder;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.RoutesEnveloppe;
import com.renvibex.androidlib.model.SatisfactionStatut;
import com.renvibex.androidlib.model.Step;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TFTRoutePanelFragment extends PopupFragment implements Caller.OnCallerResultListener, View.OnClickListener,
        AdapterView.OnItemClickListener, AbstractFragment.OnViewCreatedListener {

    private static final String TAG = "TFTRoutePanelFragment";
    private EfficientListAdapter<Route> mAdapter;
    private ListView mRouteListView;
    private TextView mNoRoutesTextView;
    private ImageView mSatisfactionButton;

    private TextView mTitleTextView;
    private HashMap<String, Object> mParams;
    /**
     * Backing list shared with the adapter and kept across view recreation: when onCreateView runs
     * again with entries already here, the web call is skipped and the old results are shown.
     */
    private List<Route> mListRouteToDisplay = new ArrayList<Route>();

    /**
     * The requests this fragment answers to; onCallResult and onCallError ignore every other
     * request coming from the shared Caller.
     */
    private Request mRoutesRequest;
    private Request mRoutesRefreshRequest;
    private Request mRoutesNextRequest;
    /**
     * Assigned only when needHideSelf is true during onCreateView; displayWayTo makes it visible
     * and onCallError hands it to removeAllPopups.
     */
    private View mRootView;
    /**
     * Set by hideFragmentInLoadingCall; when true at view creation, the root view stays INVISIBLE
     * until results arrive.
     */
    private boolean needHideSelf;
    private boolean mIsPopup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Tablets get the popup layout, which is also where the satisfaction button is looked up.
        mIsPopup = UIUtils.isTablet(getActivity());
        ((RootActivity) getActivity()).displayStatusBar();
        View rootView = null;
        if (mIsPopup) {
            rootView = inflater.inflate(R.layout.fragment_tft_route_panel_tablet, container, false);

            mSatisfactionButton = (ImageView) rootView.findViewById(R.id.satisfactionButton);

            // The button is shown only when the activity reports a TFT_ALERT satisfaction status,
            // and that case also records TFT_ALERT as the activity's current satisfaction type.
            if (mSatisfactionButton != null) {
                if (((RootActivity) getActivity()).getSatusSatisfaction(SatisfactionStatut.SatisfactionType.TFT_ALERT)) {
                    mSatisfactionButton.setVisibility(View.VISIBLE);
                    getRootActivity().setSatisfactionTypeState(SatisfactionStatut.SatisfactionType.TFT_ALERT);
                } else {
                    mSatisfactionButton.setVisibility(View.GONE);
                }
            }

        } else {
            rootView = inflater.inflate(R.layout.fragment_tft_route_panel, container, false);
        }

        mRouteListView = (ListView) rootView.findViewById(R.id.listViewRoutes);
        mNoRoutesTextView = (TextView) rootView.findViewById(R.id.noRoutesTextView);
        mTitleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        // A TextView must be selected for marquee ellipsizing to scroll.
        mTitleTextView.setSelected(true);

        Bundle arguments = getArguments();
        // The arguments must hold this serializable map; it is passed to callRouteWS and forwarded
        // unchanged to the detail fragment.
        mParams = (HashMap<String, Object>) arguments.getSerializable("com.renvibex.androidapp.route_key_params");

        mRouteListView.setOnItemClickListener(this);
        mAdapter = new EfficientListAdapter<Route>(getActivity(), R.layout.item_tft_route, RouteViewHolder.class, mListRouteToDisplay);
        mRouteListView.setAdapter(mAdapter);

        String departure = (String) mParams.get("departure");
        if (departure != null)
            URLDecoder.decode(departure);

        String arrival = (String) mParams.get("arrival");
        if (arrival != null)
            URLDecoder.decode(arrival);

        // An empty list means no results are held yet, so the route call starts and the progress
        // dialog is tied to that request.
        if (mListRouteToDisplay.size() == 0) {
            mRoutesRequest = Caller.getInstance().callRouteWS(mParams);
            displayProgressDialog(mRoutesRequest, getString(R.string.searching_routes));
        } else {
            mRouteListView.setVisibility(View.VISIBLE);
            mTitleTextView.setVisibility(View.VISIBLE);
        }
        if (needHideSelf) {
            rootView.setVisibility(View.INVISIBLE);
            mRootView = rootView;
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the registration made in onResume and closes any pending progress dialog.
        Caller.getInstance().removeOnCallerResultListener(this);
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Caller.getInstance().addOnCallerResultListener(this);
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        if (result != null) {
            // Null results are dropped here; this method returns false in every case.
            if (request.equals(mRoutesRequest) || request.equals(mRoutesRefreshRequest) || request.equals(mRoutesNextRequest)) {
                handleWebServiceResult(request, result);
            }
        }
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // handleWebServiceResult calls this with a null error when no route qualifies, so the
        // error argument must not be dereferenced. Tablets close the popups and open the alert
        // creation screen; phones go back.
        if (request.equals(mRoutesRequest) || request.equals(mRoutesRefreshRequest) || request.equals(mRoutesNextRequest)) {
            dismissProgressDialog();
            ((RootActivity) getActivity()).setNoEligibleRouteResult(true);
            if (UIUtils.isTablet(getActivity())) {
                ((RootActivity) getActivity()).removeAllPopups(mRootView);
                ((RootActivity) getActivity()).displayCreateTFTAlert();
            } else {
                getActivity().onBackPressed();
            }

        }

        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    /**
     * Première méthode lancée au callback.
     */
    public void handleWebServiceResult(Request request, Object result) {

        // A refresh answer only re-renders the current list; it does not replace it.
        if (request.equals(mRoutesRefreshRequest)) {
            if (result != null) {
                mAdapter.notifyDataSetChanged();
                refresh();
            }
        }

        if (request.equals(mRoutesRequest)) {
            if (result != null) {
                RoutesEnveloppe routesEnveloppe = (RoutesEnveloppe) result;

                // Keeps a route if any of its steps is notification-eligible. Example: route A
                // with steps (not eligible, eligible) and route B with no eligible steps leave
                // only A, and the break stops A being added once per eligible step. Every route
                // must have a non-null step list.
                mListRouteToDisplay.clear();
                List<Route> routes = routesEnveloppe.getRoutes();
                if (routes != null) {
                    for (int index = 0; index < routes.size(); index++) {
                        List<Step> steps = routes.get(index).getSteps();
                        for (int index2 = 0; index2 < steps.size(); index2++) {
                            if (steps.get(index2).isNotificationEligible()) {
                                mListRouteToDisplay.add(routes.get(index));
                                break;
                            }
                        }
                    }
                }
                // Null or filtered-out routes go through the error path, and the return skips
                // refresh, so the screen is left instead of showing an empty list.
                if (mListRouteToDisplay.size() == 0) {
                    onCallError(request, null);
                    return;
                }

                // The page view uses the raw departure and arrival parameters.
                AsyncGATracker.getInstance().trackPageView(
                        String.format(getString(R.string.routes_results), mFavoriteRegion, mParams.get("departure"),
                                mParams.get("arrival")));

            }
            // With a null result the list has not been touched, so this shows whatever is already
            // held, or the no-results view.
            refresh();
        }

    }

    public void displayNoResults() {
        mNoRoutesTextView.setVisibility(View.VISIBLE);
        mRouteListView.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
    }

    public void displayResults() {
        mNoRoutesTextView.setVisibility(View.GONE);
        mRouteListView.setVisibility(View.VISIBLE);
        mTitleTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        Caller.getInstance().removeOnCallerResultListener(this);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
    }

    public void displayWayTo() {
        if (needHideSelf) {
            // Reveals a root view hidden during loading; the flag is cleared so this happens only
            // once.
            mRootView.setVisibility(View.VISIBLE);
            needHideSelf = false;
        }
        if ((mListRouteToDisplay != null) && (mListRouteToDisplay.size() > 0)) {
            displayResults();
            mAdapter.notifyDataSetChanged();
        } else {
            displayNoResults();
        }

    }

    public void refresh() {
        // Closes the progress dialog opened in onCreateView before the list or the empty message
        // is shown.
        dismissProgressDialog();
        mRouteListView.setVisibility(View.VISIBLE);

        displayWayTo();
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            // The adapter wraps this same list, so a click position indexes it directly.
            Route route = mListRouteToDisplay.get(position);

            // Si on est en mode tablette, on affiche le détail dans une popup.
            TFTRouteDetailFragment detailFragment = new TFTRouteDetailFragment();

            Bundle bundle = new Bundle();

            detailFragment.setArguments(bundle);

            // The detail fragment gets the chosen route and the same request parameters; tablets
            // show it as a popup, phones in the left panel under a fixed tag.
            bundle.putParcelable("com.renvibex.androidapp.route_key", route);
            bundle.putSerializable("com.renvibex.androidapp.route_key_params", mParams);

            if (UIUtils.isTablet(getActivity())) {
                displayPopup(detailFragment);
            } else {
                ((RootActivity) getActivity()).displayFragmentInLeftPanel(detailFragment, "create_tft_route_detail_tag",
                        false);
            }

        }
    }

    @Override
    // Positionne la popup à gauche du point cible, centrée verticalement sur celui-ci
    public void onViewCreated(View rootView, int targetX, int targetY) {

        int widthPopup = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth);
        int heightPopup = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight);
        int arrowWidth = getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
        // Example: targetX 800, popup width 400 and arrow width 30 give 370. With targetX 300 the
        // result is −130, so the left padding is used to keep the popup on screen. For Y, targetY
        // 500 and height 200 give a top of 400.
        int destinationX = targetX - widthPopup - arrowWidth;

        if (destinationX < 0) {
            destinationX = rootView.getPaddingLeft();
        }

        rootView.findViewById(R.id.popupContentLayout).setX(destinationX);
        rootView.findViewById(R.id.popupContentLayout).setY(targetY - heightPopup / 2);
    }

    @Override
    public Universe getUniverse() {
        return Universe.TFT;
    }

    public void hideFragmentInLoadingCall() {
        // This only has an effect if it is called before onCreateView, where the flag is read.
        needHideSelf = true;
    }

}
