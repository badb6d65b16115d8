/*
 * Lists a route's stops in a popup and, when a row is tapped, opens a LastMinuteFragment holding
 * the last-minute messages for that stop's name. onCreateView reads the stop list, the name-keyed
 * message map and the tracking tags from the arguments. It drops one stop that has no messages and
 * binds the rest to the list. On tablets the new popup is aimed at the anchor set through
 * setAnchor, which must be called before the view is created. This fragment then moves that
 * popup's content beside the anchor in onViewCreated.
 */
package com.renvibex.androidapp.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.fragments.LastMinuteFragment;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.ListStopsForServiceViewHolder;
import com.renvibex.androidlib.model.Message;
import com.renvibex.androidlib.model.Stop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StationListForLastMinuteFragment extends PopupFragment implements AdapterView.OnItemClickListener, AbstractFragment.OnViewCreatedListener
{

    private static final String TAG = "StationListForOnBoardServiceFragment";

    private ListView mStepsListView;
    private List<Stop> mUniversifiedStopList;
    private Map<String, List<Message>> mMessagesMap;
    /**
     * View that tablet popups are positioned against; if it is still null when the view is created
     * on a tablet, the fragment removes itself.
     */
    private View mAnchor;

    private String mArrivalName;
    private String mDepartureName;
    private String arrivalTag;
    private String departureTag;
    private String mTagType;

    /**
     * Picks the tablet or phone layout, reads the arguments, trims the stop list and wires the
     * list view; the arguments must carry the stop list and message map, because the loop below
     * dereferences both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v;
        if (UIUtils.isTablet(getActivity()))
            v = inflater.inflate(R.layout.fragment_list_station_for_last_minute_tablet, container, false);
        else
            v = inflater.inflate(R.layout.fragment_list_station_for_service, container, false);
        mStepsListView = (ListView) v.findViewById(R.id.listViewSteps);
        ((TextView) v.findViewById(R.id.textViewTitle)).setText(R.string.general_last_minute_disclaimer_station);

        mArrivalName = this.getArguments().getString("com.renvibex.androidapp.key_arrival");
        mDepartureName = this.getArguments().getString("com.renvibex.androidapp.key_departure");
        mTagType = this.getArguments().getString("com.renvibex.androidapp.key_tag_type");
        departureTag = this.getArguments().getString("com.renvibex.androidapp.key_tag_departure");
        arrivalTag = this.getArguments().getString("com.renvibex.androidapp.key_tag_arrival");

        mUniversifiedStopList = this.getArguments().getParcelableArrayList("com.renvibex.androidapp.key_UniversifiedStops");
        mMessagesMap = (Map<String, List<Message>>) this.getArguments().getSerializable("com.renvibex.androidapp.tag_message_list");

        // Remove the last stop that has no message
        int indexToRemove = -1;
        // Only the last stop whose name has no map entry is removed: with stops A, B, C and
        // messages for A and C, indexToRemove ends at 1 and B goes; if A and B both lacked
        // messages, only B (index 1) would go and A would stay.
        for (int i = 0; i < mUniversifiedStopList.size(); i++)
        {
            if (mMessagesMap.get(mUniversifiedStopList.get(i).getName()) == null)
                indexToRemove = i;
        }
        if (indexToRemove >= 0)
            mUniversifiedStopList.remove(indexToRemove);

        // Resets the shared popup list so this fragment is its only entry.
        mPopupOversList.clear();
        mPopupOversList.add(this);

        mStepsListView.setOnItemClickListener(this);
        // Rows are filled by ListStopsForServiceViewHolder from the trimmed list, so a list
        // position is also an index into mUniversifiedStopList for onItemClick.
        mStepsListView.setAdapter(new EfficientListAdapter(getActivity(), R.layout.item_suggested_stop, ListStopsForServiceViewHolder.class, mUniversifiedStopList));

        // TABLET
        if (!UIUtils.isTablet(getActivity()))
            v.findViewById(R.id.textViewTitle).setPadding(0, 0, 0, 0);
        else {
            final int dimen = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            ((View) v.findViewById(R.id.textViewTitle).getParent()).setPadding(dimen, dimen, dimen, dimen);
        }

        // On a tablet the popup cannot be placed without an anchor, so the fragment takes itself
        // out; commitAllowingStateLoss lets the removal go through even after the activity state
        // has been saved.
        if (mAnchor == null && UIUtils.isTablet(getActivity()))
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3)
    {
        Stop stop = mUniversifiedStopList.get(position);
        // The map value is cast to ArrayList, so the stored lists must be ArrayList instances; a
        // stop name with no entry passes a null message list.
        if (mMessagesMap != null)
        {
            PopupFragment popupFragment = new LastMinuteFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("com.renvibex.androidapp.tag_message_list", (ArrayList<Message>) mMessagesMap.get(mUniversifiedStopList.get(position).getName()));
            bundle.putSerializable("com.renvibex.androidapp.key_universe", getUniverse());
            popupFragment.setArguments(bundle);

            // TABLET
            if (UIUtils.isTablet(getActivity()))
            {
                // Used in onViewCreated in this class for later adjustement
                popupFragment.setTargetX(UIUtils.findRawX(mAnchor) + mAnchor.getPaddingLeft() / 2);
                // The target point is the anchor's raw X plus half its left padding and its raw Y
                // plus half its height: an anchor at (40, 300) with left padding 20 and height 80
                // gives (50, 340).
                popupFragment.setTargetY(UIUtils.findRawY(mAnchor) + mAnchor.getHeight() / 2);
                // The new popup reports its created view to onViewCreated below, which moves its
                // content next to the target point.
                popupFragment.setOnViewCreatedListener(this);
            }

            displayPopup(popupFragment, false);
            // The page name is formatted from routes_station_services using the region, the tag
            // type and the departure and arrival tags read in onCreateView.
            AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.routes_station_services), mFavoriteRegion, mTagType, departureTag, arrivalTag));
        }
    }

    public void setAnchor(View v)
    {
        mAnchor = v;
    }

    @Override
    public Universe getUniverse()
    {
        // Also passed into the message popup's arguments under key_universe.
        return Universe.ROUTE;
    }

    @Override
    public void onRefresh(boolean forceRefresh)
    {
    }

    /**
     * Places the popup content to the left of the target, leaving room for the right-pointing
     * arrow drawable, and centres it vertically on the target.
     */
    @Override
    public void onViewCreated(View v, int targetX, int targetY)
    {
        int width = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupWidth);
        int height = getResources().getDimensionPixelSize(R.dimen.stationMessagePopupHeight);

        // Move the popup
        int destinationX = targetX - width - getResources().getDrawable(R.drawable.img_fleche_popup_right).getIntrinsicWidth();
        // With targetX 900, a popup width of 600 and an arrow 30 wide, the result is 270; with
        // targetX 500 it would be -130, off screen, so the view's left padding is used instead.
        if (destinationX < 0)
            destinationX = v.getPaddingLeft();
        v.findViewById(R.id.popupContentLayout).setX(destinationX);
        // Subtracting half the height centres the content on targetY: targetY 400 with height 300
        // puts the top at 250.
        v.findViewById(R.id.popupContentLayout).setY(targetY - height / 2);
    }
}
