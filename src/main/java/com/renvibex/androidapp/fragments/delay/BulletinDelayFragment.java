/*
 * Asks the web service for delayed routes matching search parameters from the arguments, through
 * the shared Caller, and shows a progress dialog meanwhile. The results fill a list, and tapping a
 * row opens BulletinDelayDetailFragment. The fragment registers as a Caller listener in onResume
 * and unregisters in onPause and onDetach. onPause also records whether any result was shown, and
 * onResume issues the request again if none was. A failed request, a null result or an empty route
 * list all go through onCallError. It marks RootActivity with setNoDelayTrainResult(true) and
 * leaves this screen, by replacing popups on tablets or by going back on phones.
 */
package com.renvibex.androidapp.fragments.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.BulletinDelayViewHolder;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.RoutesEnveloppe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment responsible of displaying result of a TER train
 * delay, or disruption incident. The result is a list of delays and
 * incident detail for a TER trip.
 */
public class BulletinDelayFragment extends PopupFragment implements Caller.OnCallerResultListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = BulletinDelayFragment.class.getSimpleName();

    private ListView mRouteListView;
    private EfficientListAdapter<Route> mAdapter;
    /**
     * Starts empty and is replaced by the envelope's list when a result arrives.
     */
    private List<Route> mRouteList = new ArrayList<Route>();
    /**
     * Search parameters from the arguments, kept so the same request can be issued again from
     * onResume.
     */
    private HashMap<String, Object> mParams;
    /**
     * The request in flight; results and errors are matched against it with equals so calls made
     * by other Caller users are ignored.
     */
    private Request mBulletinDelayRequest;

    private View mView;
    private Route mRoute;
    
    private boolean mIsPopup = false;
    /**
     * Set in onPause when no adapter is attached yet, meaning no result was shown; onResume then
     * issues the request again.
     */
    private boolean mReissueOnResume = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (UIUtils.isTablet(getActivity())) {
            mView = inflater.inflate(R.layout.fragment_bulletin_delay_tablet, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_bulletin_delay, container, false);
            mView.setBackgroundColor(getResources().getColor(R.color.white));
        }

        mRouteListView = (ListView) mView.findViewById(R.id.listViewBulletins);
        mRouteListView.setOnItemClickListener(this);

        mParams = (HashMap<String, Object>) getArguments().getSerializable(
                "com.renvibex.androidapp.bulletin_delay_key_params");

        // The request is issued here, while the listener is only added in onResume.
        mBulletinDelayRequest = Caller.getInstance().callRouteDelayWithUicWS(mParams);
        displayProgressDialog(mBulletinDelayRequest, getString(R.string.searching_routes));
        // Cleared so the first onResume after creation does not send a second request.
        mReissueOnResume = false;
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Caller.getInstance().addOnCallerResultListener(this);
        if (mReissueOnResume) {
            // Cleared before reissuing so a later onResume does not send the request again.
            mReissueOnResume = false;
            mBulletinDelayRequest = Caller.getInstance().callRouteDelayWithUicWS(mParams);
            displayProgressDialog(mBulletinDelayRequest, getString(R.string.searching_routes));
        }
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        // A null result for this fragment's request is handled as an error.
        if (result == null && request.equals(mBulletinDelayRequest)) {
            onCallError(request, null);
        } else if (result != null && request.equals(mBulletinDelayRequest)) {
            dismissProgressDialog();
            // Empties the old list before the reference is replaced by the envelope's list, which
            // may be null.
            mRouteList.clear();

            RoutesEnveloppe enveloppe = (RoutesEnveloppe) result;
            mRouteList = enveloppe.getRoutes();

            // No route found
            if (mRouteList == null || mRouteList.isEmpty()) {
                onCallError(request, null);
            } else {
                // A new adapter is built for each result over the list just received.
                mAdapter = new EfficientListAdapter<Route>(getActivity(),
                        R.layout.item_bulletin_delay, BulletinDelayViewHolder.class,
                        mRouteList);
                mRouteListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // Errors from other requests leave this screen untouched.
        if (!request.equals(mBulletinDelayRequest)) {
            return false;
        }
        dismissProgressDialog();
        ((RootActivity) getActivity()).setNoDelayTrainResult(true);
        // Tablets remove the popups, including this view, and show the bulletin delay screen again
        // with null; phones simply go back.
        if (UIUtils.isTablet(getActivity())) {
            ((RootActivity) getActivity()).removeAllPopups(mView);
            ((RootActivity) getActivity()).displayBulletinDelay(null);
        } else {
            getActivity().onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onFinishAllRequest() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // Ignores negative positions before indexing mRouteList.
        if (position >= 0) {
            Route route = mRouteList.get(position);
            BulletinDelayDetailFragment detailFragment = new BulletinDelayDetailFragment();
            Bundle bundle = new Bundle();
            // The route is put in after setArguments, which is fine because the fragment holds
            // this same Bundle.
            detailFragment.setArguments(bundle);
            bundle.putParcelable("com.renvibex.androidapp.bulletin_detail_delay_key_params", route);
            AsyncGATracker.getInstance().trackPageView(
                    String.format(getString(R.string.delay_form_result_detail),
                            mFavoriteRegion));

            if (UIUtils.isTablet(getActivity())) {
                ((RootActivity) getActivity()).onBackPressed();
                displayPopup(detailFragment);
            } else {
                ((RootActivity) getActivity()).displayFragmentInLeftPanel(detailFragment, "com.renvibex.androidapp.BulletinDelayDetailFragment", true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, results reach this fragment only after onResume registers it again.
        Caller.getInstance().removeOnCallerResultListener(this);
        // A missing adapter means no result has been displayed, so onResume should ask again.
        mReissueOnResume = mRouteListView.getAdapter() == null;
        dismissProgressDialog();
    }

    @Override
    public void onDetach() {
        // Also removes the listener on detach, in case the fragment detaches without a matching
        // onPause.
        Caller.getInstance().removeOnCallerResultListener(this);
        super.onDetach();
    }

    @Override
    public void onRefresh(boolean pullToRefresh) {       
    }

    @Override
    public Universe getUniverse() {
        return null;
    }

}
