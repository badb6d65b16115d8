/*
 * Shows a route's stops in a popup list and, when a row is tapped, asks the host RootActivity to
 * show that stop's services against the anchor view. onCreateView reads the stop list and the
 * tracking tags from the arguments, binds the stops to the list and hooks up the cancel button.
 * setAnchor must be called before the view is created, because on any device a missing anchor
 * makes the fragment remove itself. A tap also records a page view built from the same tags.
 */
package com.renvibex.androidapp.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.ListStopsForServiceViewHolder;
import com.renvibex.androidlib.model.Stop;

import java.util.List;

public class StationListForOnBoardServiceFragment extends PopupFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{

    private static final String TAG = "StationListForOnBoardServiceFragment";

    private ListView mStepsListView;
    private List<Stop> mUniversifiedStopList;
    /**
     * Handed to the services popup on each tap so it can be placed against this view.
     */
    private View mAnchor;

    private String mArrivalName;
    private String mDepartureName;
    private String arrivalTag;
    private String departureTag;
    private String mTagType;
    private ImageView mCancelDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_list_station_for_service, container, false);
        mStepsListView = (ListView) v.findViewById(R.id.listViewSteps);
        mCancelDialog = (ImageView) v.findViewById(R.id.cancelDialog);

        mArrivalName = this.getArguments().getString("com.renvibex.androidapp.key_arrival");
        mDepartureName = this.getArguments().getString("com.renvibex.androidapp.key_departure");
        mTagType = this.getArguments().getString("com.renvibex.androidapp.key_tag_type");
        departureTag = this.getArguments().getString("com.renvibex.androidapp.key_tag_departure");
        arrivalTag = this.getArguments().getString("com.renvibex.androidapp.key_tag_arrival");

        mUniversifiedStopList = this.getArguments().getParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops");
        // Leaves this fragment as the only entry in the shared popup list.
        mPopupOversList.clear();
        mPopupOversList.add(this);

        mCancelDialog.setOnClickListener(this);
        mStepsListView.setOnItemClickListener(this);
        // A list position is also an index into mUniversifiedStopList, which onItemClick relies
        // on.
        mStepsListView.setAdapter(new EfficientListAdapter(getActivity(), R.layout.item_suggested_stop, ListStopsForServiceViewHolder.class, mUniversifiedStopList));

        // TABLET
        if (!UIUtils.isTablet(getActivity()))
            v.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, 0);
        else {
            // On tablets the title's parent gets standardPadding on all four sides, while on
            // phones the title's own padding is cleared.
            final int dimen = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            ((View) v.findViewById(R.id.textViewTitle).getParent()).setPadding(dimen, dimen, dimen, dimen);
        }

        // This check is not limited to tablets; commitAllowingStateLoss lets the removal go
        // through even after the activity state has been saved.
        if (mAnchor == null)
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3)
    {
        // The cast below requires the host activity to be a RootActivity; the stop's services and
        // the anchor are all it passes on.
        Stop stop = mUniversifiedStopList.get(position);
        ((RootActivity) getActivity()).displayServicesPopup(stop.getServices(), mAnchor, getUniverse());
        // The page name is formatted from routes_station_services with the region, tag type and
        // departure and arrival tags.
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.routes_station_services), mFavoriteRegion, mTagType, departureTag, arrivalTag));
    }

    @Override
    public void onClick(View v)
    {
        // Only the cancel button is given this listener; plain commit throws if the activity state
        // has already been saved.
        if (v.getId() == mCancelDialog.getId())
            getFragmentManager().beginTransaction().remove(this).commit();
    }

    public void setAnchor(View v)
    {
        mAnchor = v;
    }

    @Override
    public Universe getUniverse()
    {
        return Universe.ROUTE;
    }

    @Override
    public void onRefresh(boolean forceRefresh)
    {
    }
}
