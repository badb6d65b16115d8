/*
 * Lets the user view, reorder, add and save up to three favourite regions. onCreateView loads the
 * stored slots from default shared preferences into mRegionsList, wraps that list in a
 * RegionAdapter shown by a DraggingHelper list whose drops reorder the adapter, and shows the add
 * row only while fewer than three regions are listed. The add row opens a region list through
 * RootActivity with this fragment as its listener, so a pick comes back through onSelectedRegion
 * and is appended. The save button writes the list order back as three slot positions plus a
 * count, deletes notification registrations of regions in mDeletedRegionsList that are no longer
 * listed, and moves to the stations screen.
 */
package com.renvibex.androidapp.fragments.region;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.adapters.RegionAdapter;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.helpers.DatabaseHelper;
import com.renvibex.androidapp.helpers.NotificationRegistrationHelper;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.DraggingHelper;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.RegionViewHolder;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.Region;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fragment displaying My region informations.
 * 
 */
public class MyRegionFragment extends PopupFragment implements AdapterView.OnItemClickListener,
        android.view.View.OnClickListener, RegionListFragment.OnRegionsModified {

    /**
     * For debug purpose
     */
    @SuppressWarnings("unused")
    private static final String TAG = MyRegionFragment.class.getSimpleName();

    /**
     * Adapter for favorite region list
     */

    private RegionAdapter<Region> mAdapter;

    /**
     * Favorite region list
     */
    protected ArrayList<Region> mRegionsList = new ArrayList<Region>();

    /**
     * Deleted region list
     */
    protected ArrayList<Region> mDeletedRegionsList = new ArrayList<Region>();


    /**
     * Position of first favorite region in array
     */
    private int mRegion1Position;

    /**
     * Position of second favorite region in array
     */
    private int mRegion2Position;

    /**
     * Position of third favorite region in array
     */
    private int mRegion3Position;


    /**
     * Drag and drop implementation
     */
    private DraggingHelper mTouchInterceptor;

    /**
     * Popup button
     */
    private Button mSaveRegionButton;

    /**
     * Add region button
     */
    private RelativeLayout mAddRegion;

    /**
     * Drop listener for the drag and drop
     */
    private DraggingHelper.DropListener onDrop = new DraggingHelper.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the dragged item by removing it and reinserting it at the target index of the
            // shortened list; with [A, B, C], drop(0, 2) removes A to give [B, C], then inserts it
            // at 2, giving [B, C, A].
            Region item = mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.insert(item, to);
        }
    };


    /**
     * Root view kept so onClick can hand it to RootActivity.onRegionListRequested when the region
     * list is opened.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Tablet and phone use different layouts; each must contain addRegion, TouchInterceptor
        // and saveRegionButton, since the lookups below cast and dereference them with no null
        // checks.
        if (UIUtils.isTablet(getActivity())) {
            mView = inflater.inflate(R.layout.fragment_region_mine_tablet, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_region_mine, container, false);
        }
        mAddRegion = (RelativeLayout) mView.findViewById(R.id.addRegion);
        mAddRegion.setOnClickListener(this);

        // Loading of default region list
        getRegionList();

        // getRegionList runs first so mRegionsList is already filled when it is passed to the
        // adapter, together with mDeletedRegionsList, which this fragment only reads and prunes
        // when saving. notifyDataSetChanged is overridden so every refresh also hides the add row
        // once the adapter holds exactly three regions and shows it otherwise.
        mAdapter = new RegionAdapter<Region>(getActivity(), R.layout.item_region, RegionViewHolder.class, mRegionsList, mDeletedRegionsList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                if (getCount() ==3) {
                    mAddRegion.setVisibility(View.GONE);

                } else {
                    mAddRegion.setVisibility(View.VISIBLE);

                }
            }
        };
        // Applies the overridden visibility rule once, right after construction.
        mAdapter.notifyDataSetChanged();

        // The same rule again, checked on the list: three or more regions hide the add row.
        if (mRegionsList.size()>2) {
            mAddRegion.setVisibility(View.GONE);

        } else {
            mAddRegion.setVisibility(View.VISIBLE);
        }
        // ImageViewGrap is registered as the row handle id, default dividers are removed and a
        // divider height of 10 is set; dropped rows go to onDrop and row taps to onItemClick.
        mTouchInterceptor = (DraggingHelper) mView.findViewById(R.id.TouchInterceptor);
        mTouchInterceptor.setHandleId(R.id.ImageViewGrap);
        mTouchInterceptor.setAdapter(mAdapter);
        mTouchInterceptor.setDivider(null);
        mTouchInterceptor.setDividerHeight(10);
        mTouchInterceptor.setDropListener(onDrop);
        mTouchInterceptor.setOnItemClickListener(this);


        mSaveRegionButton = (Button) mView.findViewById(R.id.saveRegionButton);
        mSaveRegionButton.setOnClickListener(this);
        return mView;
    }

    /**
     * Row taps do nothing here.
     */
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

    }

    @Override
    public void onClick(View v) {
        // Add row: opens the region list through RootActivity with this fragment as modification
        // listener, so a chosen region arrives in onSelectedRegion.
        if (v.getId() == mAddRegion.getId()) {
            RegionListFragment regionListFragment = ((RootActivity) getActivity()).onRegionListRequested(getUniverse(), R.layout.fragment_home_list_region, mView, true);
            regionListFragment.setModificationListener(this);
            // The ids of regions already listed are passed as the forbidden set, rebuilt on each
            // tap so it reflects the list as it is now.
            ArrayList<Integer> usedRegions = new ArrayList<Integer>();
            for (int i = 0; i < mRegionsList.size(); i++) {
                usedRegions.add(mRegionsList.get(i).getId());
            }
            regionListFragment.setForbiddenToDisplayRegions(usedRegions);
        }
        // Save: each of the three slots stores the index of its region's name in regionsNames, or
        // -1 when the list has no region there; with two regions slots 1 and 2 get their indexes,
        // slot 3 gets -1, and the count key gets 2.
        if (v.getId() == mSaveRegionButton.getId()) {


            // Backup favorites regions
            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            if (mRegionsList.size()>=1 && mRegionsList.get(0) != null) {
                int firstRegionPosition = getRegionPositionByName(mRegionsList.get(0).getName());
                editor.putInt("com.renvibex.androidapp.ter_region_position_1", firstRegionPosition);
            }else{
                editor.putInt("com.renvibex.androidapp.ter_region_position_1" , -1);
            }
            if (mRegionsList.size()>=2 && mRegionsList.get(1)!= null) {
                int secondRegionPosition = getRegionPositionByName(mRegionsList.get(1).getName());
                editor.putInt("com.renvibex.androidapp.ter_region_position_2", secondRegionPosition);        } else {
                editor.putInt("com.renvibex.androidapp.ter_region_position_2" , -1);

            }
            if (mRegionsList.size()>=3 && mRegionsList.get(2)!= null) {
                int thirdRegionPosition = getRegionPositionByName(mRegionsList.get(2).getName());
                editor.putInt("com.renvibex.androidapp.ter_region_position_3", thirdRegionPosition);        } else {
                editor.putInt("com.renvibex.androidapp.ter_region_position_3" , -1);

            }

            editor.putInt("com.renvibex.androidapp.ter_nb_region_selected", mRegionsList.size());
            SharedPreferenceManager.apply(editor);
            ((RootActivity) getActivity()).callAreasVadEligibility();


            // find if removed region still used
            Iterator<Region> it = mDeletedRegionsList.iterator();
            // Entries of mDeletedRegionsList that mRegionsList still contains are dropped, so the
            // clean-up below only covers regions no longer listed.
            while (it.hasNext()) {
                if (mRegionsList.contains(it.next()))
                    it.remove();

            }

            // find if notification preferences corresponding to the deleted regions
            ArrayList<NotificationRegistration> notifRegistrationToDelete = new ArrayList<NotificationRegistration>();
            // Registrations are gathered for each remaining deleted region id; when the total is
            // empty, nothing is deleted or unsubscribed.
            for (int i = 0; i < mDeletedRegionsList.size(); i++) {
                notifRegistrationToDelete.addAll(NotificationRegistrationHelper.getAllRegistrations((mDeletedRegionsList.get(i).getId())));
            }

            // The same collected list is removed from the local database and turned into the
            // parameters of the unsubscribe call.
            if (notifRegistrationToDelete.size() > 0) {
                // clear from DB
                DatabaseHelper.delete(notifRegistrationToDelete);
                // clear from notification server
                Caller.getInstance().callUnSubscribePush(NotificationRegistrationHelper.getInstance().prepareDeleteNotifConstructionListParams(notifRegistrationToDelete));
            }

            // Popups are cleared only on tablets before moving to the stations screen.
            if (UIUtils.isTablet(getActivity()))
                ((RootActivity) getActivity()).removeAllPopups(v);
            ((RootActivity) getActivity()).goToStations(null, null);

        }
    }

    /**
     * To find the position of the regions as parameters in the resources files
     *
     * @param region
     * @return
     */
    private int getRegionPositionByName(String region) {
        // Searches regionsNames case-sensitively from index 1; a match at index 3 returns 3, and a
        // name that matches nothing returns 0, the same value slot 1 defaults to when loading. A
        // null name throws NullPointerException at equals.
        String[] regions = getResources().getStringArray(R.array.regionsNames);
        int position = 0;
        for (int i = 1; i < regions.length; i++) {
            if (region.equals(regions[i])) {
                position = i;
                break;

            }

        }
        return position;
    }
    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {

    }

    /**
     * Used to get the first three selected regions name
     */

    private void getRegionList() {
        // Rebuilds the list from preferences: slot 1 defaults to index 0 when unset, while slots 2
        // and 3 default to -1 and are skipped, so a first run lists only the region at index 0. A
        // stored -1 in slot 2 with a valid slot 3 gives a list of two. Each index is read from
        // both getRegionArray() and regionsCodes at the same position, so it must be in range for
        // both.
        mRegionsList.clear();

        if (mRegionsList == null || mRegionsList.size() == 0) {
            // Récupération des différentes régions mises en préférence
            mRegion1Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_1", 0);
            mRegion2Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
            mRegion3Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_3", -1);
            int[] codesArray = getResources().getIntArray(R.array.regionsCodes);
            if (mRegion1Position != -1) {
                mRegionsList.add(new Region(getRegionArray()[mRegion1Position], codesArray[mRegion1Position]));
            }
            if (mRegion2Position != -1) {
                mRegionsList.add(new Region(getRegionArray()[mRegion2Position], codesArray[mRegion2Position]));
            }
            if (mRegion3Position != -1) {
                mRegionsList.add(new Region(getRegionArray()[mRegion3Position], codesArray[mRegion3Position]));
            }
        }
    }

    @Override
    public void onSelectedRegion(int position) {
        // position indexes getRegionArray() and regionsCodes just like the stored slots; the new
        // region is appended at the end, and the analytics event carries its name with the new
        // list size as value.
        int[] codesArray = getResources().getIntArray(R.array.regionsCodes);

        mRegionsList.add(new Region(getRegionArray()[position], codesArray[position]));
        AsyncGATracker.getInstance().trackEvent(getString(R.string.region_category), getString(R.string.region_action_add), mRegionsList.get(mRegionsList.size()-1).getName(), mRegionsList.size());
        mAdapter.notifyDataSetChanged();
        // Visibility is set again after the refresh, using the same three-region limit.
        if (mRegionsList.size()==3) {
            mAddRegion.setVisibility(View.GONE);

        } else {
            mAddRegion.setVisibility(View.VISIBLE);

        }
    }
}
