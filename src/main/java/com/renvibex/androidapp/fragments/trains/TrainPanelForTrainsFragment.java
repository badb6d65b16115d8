/*
 * Train detail panel built on AbstractTrainPanelFragment: it inflates its own layout, takes an
 * optional universe from the arguments (TRAIN when absent) and tells RootActivity whether the
 * train has on-board services, both at creation and after each handled web-service result. Tapping
 * a stop saves its name and UIC and starts a departures request, with a progress dialog.
 * displayConnectionsPopup and displayConnectionsFragment open a StationPopupFragment for that
 * saved stop, as a popup or in the left panel. onViewCreated places the popup content next to a
 * given point on tablets, or fills the width on phones. Analytics events and page views go through
 * AsyncGATracker.
 */
package com.renvibex.androidapp.fragments.trains;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.solsafen.bkdroid.webservices.request.Request;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.stations.StationPopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.Station;
import com.renvibex.androidlib.model.Stop;

public class TrainPanelForTrainsFragment extends AbstractTrainPanelFragment implements AbstractFragment.OnViewCreatedListener {

    private static final String TAG = "TrainPanelForTrainsFragment";

    // universe used to know the universe used for this detail
    private Universe mUniverse = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class's onCreateView runs for its setup, but its returned view is not used;
        // this fragment's own layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_train_panel, container, false);

        if (getArguments() != null) {
            mUniverse = (Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe");
        }

        // The base class fills the inflated view and, as used below, sets mCurrentTrain.
        setupView(v);

        ((RootActivity) getActivity()).setHasPracticalInfo(mCurrentTrain != null && mCurrentTrain.getOnBoardServicesList() != null && mCurrentTrain.getOnBoardServicesList().size() > 0);

        return v;
    }

    @Override
    public void onViewCreated(View view, int x, int y) {
        if (UIUtils.isTablet(getActivity())) {
            // Without a last-minute pager, the popup sits above the point, centred on x; for
            // example x=600, width=400 and an arrow 20 wide give 600-200-20=380, and y is lifted
            // by the height plus a 30 dp margin.
            if (view.findViewById(R.id.lastMinuteViewPager) == null) {
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                int width = getResources().getDimensionPixelSize(R.dimen.onBoardServicePopupWidth);
                int height = getResources().getDimensionPixelSize(R.dimen.onBoardServicePopupHeight);
                int pointXPos = x - (width / 2) - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
                // A position that would start off-screen to the left is moved to the view's left
                // padding.
                if (pointXPos < 0) {
                    pointXPos = view.getPaddingLeft();
                }
                view.findViewById(R.id.popupContentLayout).setX(pointXPos);
                view.findViewById(R.id.popupContentLayout).setY(y - height - margin);
            } else {
                int width = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth);
                int height = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight);
                int pointXPos = x - width - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
                if (pointXPos < 0) {
                    pointXPos = view.getPaddingLeft();
                }
                view.findViewById(R.id.popupContentLayout).setX(pointXPos);
                view.findViewById(R.id.popupContentLayout).setY(y - (height / 2));
            }
        } else {
            // Phones fill the width, wrap the height and use a fixed 20 px margin on every side.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            params.setMargins(20, 20, 20, 20);
            view.findViewById(R.id.popupContentLayout).setLayoutParams(params);
        }
    }

    /**
     * Item click must show the details for the connection station
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored when links are removed; otherwise only positions inside the stop list
        // are used.
        if (!mRemoveLink) {
            if (position >= 0 && position < mCurrentTrain.getStops().size()) {
                mConnectionName = mCurrentTrain.getStops().get(position).getName();
                mConnectionUic = mCurrentTrain.getStops().get(position).getUic();
                // The request is kept so the base class can match the result to this tap and show
                // the connections.
                mConnectionRequest = Caller.getInstance().callStationWS(mCurrentTrain.getStops().get(position).getUic(), getString(R.string.wsDataDepartures));

                // display progress dialog
                displayProgressDialog(mConnectionRequest, mConnectionName);
            }
        }
    }

    @Override
    protected void displayConnectionsPopup(Station station) {

        // make sure to remove the current fragment if any
        Fragment oldFt = getFragmentManager().findFragmentById(R.id.popupLayout);
        // An existing station popup is removed first, so only one is shown at a time.
        if ((oldFt != null) && (oldFt instanceof StationPopupFragment)) {
            getFragmentManager().beginTransaction().remove(oldFt).commit();
        }

        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.train_connections), mFavoriteRegion, mCurrentTrain.getNumber()));


        StationPopupFragment ft = new StationPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_station", station);
        bundle.putString("com.renvibex.androidapp.key_name", mConnectionName);
        bundle.putParcelable("com.renvibex.androidapp.key_entry_point", new EntryPoint(mConnectionUic, mConnectionName));
        bundle.putString("com.renvibex.androidapp.key_uic", mConnectionUic);
        bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
        ft.setArguments(bundle);
        // The request is cleared afterwards so the result is not handled again.
        displayPopup(ft, "com.renvibex.androidapp.StationPanelFragment", false);

        // set connection request to null
        mConnectionRequest = null;
    }

    @Override
    protected void displayConnectionsFragment(Station station) {
        // Same arguments as the popup version, but the station opens in the left panel with the
        // back-stack flag set.
        StationPopupFragment ft = new StationPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.renvibex.androidapp.key_station", station);
        bundle.putString("com.renvibex.androidapp.key_name", mConnectionName);
        bundle.putString("com.renvibex.androidapp.key_uic", mConnectionUic);
        bundle.putParcelable("com.renvibex.androidapp.key_entry_point", new EntryPoint(mConnectionUic, mConnectionName));
        bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
        ft.setArguments(bundle);

        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.train_detail_connections), mFavoriteRegion, mCurrentTrain.getNumber()));

        ((RootActivity) getActivity()).displayFragmentInLeftPanel(ft, "com.renvibex.androidapp.TrainPanelFragment", true);
    }

    /**
     * Method called when web service call is done
     *
     * @param request
     * @param result
     * @return
     */
    @Override
    public boolean onCallResult(Request request, Object result) {
        // The practical-info flag is refreshed only when the base class handled the result; false
        // is passed back unchanged.
        if (super.onCallResult(request, result)) {
            ((RootActivity) getActivity()).setHasPracticalInfo(mCurrentTrain != null && mCurrentTrain.getOnBoardServicesList() != null && mCurrentTrain.getOnBoardServicesList().size() > 0);
        } else {
            // do nothing
            return false;
        }

        return true;
    }

    /**
     * Shows the status bar and enables sharing
     */
    @Override
    public void onResume() {
        // The status bar is shown and sharing is turned on each time the panel becomes visible.
        super.onResume();
        ((RootActivity) getActivity()).displayStatusBar();
        ((RootActivity) getActivity()).setShareable(true);
    }

    @Override
    protected void tagMapAction() {
        AsyncGATracker.getInstance().trackEvent(getString(R.string.train_action_category), getString(R.string.train_map), mCurrentTrain.getNumber(), 0);
    }

    @Override
    protected void tagLastMinute() {
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.train_disruption), mFavoriteRegion, mCurrentTrain.getNumber()));
    }

    @Override
    public Universe getUniverse() {
        // TRAIN is the default when the arguments gave no universe.
        return mUniverse == null ? Universe.TRAIN : mUniverse;
    }
}
