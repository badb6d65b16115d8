package com.renvibex.androidapp.fragments.region;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.RegionListViewHolder;
import com.renvibex.androidlib.model.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment that displays the region list
 */
public class RegionListFragment extends PopupFragment implements AdapterView.OnItemClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "RegionListFragment";

    /**
     * Region names; used together with the code array, matched index by index.
     */
    ArrayList<String> mListRegionInitial;
    private EfficientListAdapter<Region> mAdapter;
    private ListView mRegionsListView;
    private AlertDialog mAlertDialog;
    private boolean mFromFavoriteRegion;
    //The listener to be notified of favorite region modification
    private OnRegionsModified mModificationListener;
    private int mRegion1Position;
    private int mRegion2Position;
    private int mRegion3Position;
    /**
     * Favourite-region count from preferences. Zero means the full list is shown; any other value
     * applies the forbidden-codes filter.
     */
    private int mNbRegionSelected;
    /**
     * Region codes hidden from the list. This is only read while the list is being built, so it
     * must be set before onCreateView.
     */
    private ArrayList<Integer> mForbiddenToDisplayRegions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Chooses the flow on click: first-region setup (false) or editing the familiar regions
        // through the listener (true).
        mFromFavoriteRegion = getArguments().getBoolean("com.renvibex.androidapp.key_from_favorite_region");

        //build the region list
        getRegionList();

        //Inflate the layout used
        View v;
        if (UIUtils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.fragment_home_list_region_tablet, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_home_list_region, container, false);
        }

        mRegionsListView = (ListView) v
                .findViewById(R.id.regionListView);

        //Create the list view and set the options
        mAdapter = new EfficientListAdapter<>(
                getActivity(), R.layout.item_contact,
                RegionListViewHolder.class, mRegionsList);
        mRegionsListView.setAdapter(mAdapter);
        mRegionsListView.setOnItemClickListener(this);

        return v;
    }

    private void getRegionList() {
        // The list is built only when it is empty. A view recreated on a populated list keeps the
        // old rows, and later changes to the forbidden codes are ignored.
        if (mRegionsList == null || mRegionsList.size() == 0) {
            // get data (arrays of names and codes) for region list
            mListRegionInitial = new ArrayList<>(Arrays.asList(getRegionArray()));
            // Codes pair with names by index, so this array must hold at least as many entries as
            // the names array.
            List<Integer> listCodeInitial = new ArrayList<>(Arrays.asList(getCodeArray()));

            //Get the regions index and the number of region selected
            mRegion1Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_1", -1);
            mRegion2Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_2", -1);
            mRegion3Position = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_region_position_3", -1);
            mNbRegionSelected = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("com.renvibex.androidapp.ter_nb_region_selected", 0);
            mRegionsList = new ArrayList<>();
            //Fill the region list
            if (mNbRegionSelected == 0) {
                for (int i = 0; i < mListRegionInitial.size(); i++) {
                    mRegionsList.add(new Region(mListRegionInitial.get(i), listCodeInitial.get(i)));
                }
            } else {//Trying to modify one of the region
                mRegionsList.clear();
                // Each row whose code is in mForbiddenToDisplayRegions is dropped. After that, row
                // indices no longer match the indices of the region arrays.
                for (int i = 0; i < mListRegionInitial.size(); i++) {
                    if (!mForbiddenToDisplayRegions.contains(listCodeInitial.get(i))) {
                        mRegionsList
                                .add(new Region(mListRegionInitial.get(i),
                                        listCodeInitial.get(i)));
                    }
                }
            }
        }
    }

    /**
     * Saves or reports the tapped region, closes the popup, then starts the eligibility and
     * partner-application calls in both flows. In the favourite flow the listener gets
     * RootActivity's index for the region's name, not the row, because the row may have shifted
     * after filtering.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        if (!mFromFavoriteRegion) {
            int fav1 = SharedPreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .getInt("com.renvibex.androidapp.ter_region_position_1", -1);

            //Check if user had no favorite region yet
            if (fav1 == -1) {
                // The add event is tracked only for the very first favourite, while region 1 is
                // still unset (-1).
                AsyncGATracker.getInstance().trackEvent(
                        getString(R.string.region_category),
                        getString(R.string.region_action_add),
                        mRegionsList.get(position).getName(), 1);
            }

            //save favorite region index
            int versionCode = 1000;
            // 1000 stays as the stored tutorial version if the package lookup fails.
            try {
                PackageInfo manager = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionCode = manager.versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // This stores the row index in mRegionsList. It equals the region's array index only
            // when no row was filtered out.
            editor.putInt("com.renvibex.androidapp.ter_region_position_1", position);
            editor.putBoolean("com.renvibex.androidapp.ter_first_visit", false);
            editor.putInt("com.renvibex.androidapp.tutorial.version", versionCode);
            editor.putInt("com.renvibex.androidapp.ter_nb_region_selected", 1);
            // All four values go out in one editor, so the count of 1 and region 1 are written
            // together.
            SharedPreferenceManager.apply(editor);

            //Close the popup
            ((RootActivity) getActivity()).removeAllPopups(view);

            //Display a dialog to confirm user
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setPositiveButton(getString(R.string.regionCloseDialog),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // The region name is read again after removeAllPopups, from this fragment's own list.
            builder.setMessage(String.format(getString(R.string.regionConfirmDialog),
                    mRegionsList.get(position).getName()));
            mAlertDialog = builder.create();
            mAlertDialog.show();
        } else {
            //Modify the region or add a new region in the familiar region list fragment
            if (mModificationListener != null) {
                //The region code
                mModificationListener.onSelectedRegion(((RootActivity) getActivity()).getPositionByName(mRegionsList.get(position).getName()));
            }
            getRootActivity().closePopup(null);
        }

        //launch webservice call to check vad eligibility
        ((RootActivity) getActivity()).callAreasVadEligibility();
        //launch webservice call to get partnerapplications
        ((RootActivity) getActivity()).callPartnerapplications();
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    /*****
     * Interface used to be notified of region modification
     *****/
    public interface OnRegionsModified {

        /**
         * At least one of the favorite region (region 1, region 2 or region 3) has been modified
         *
         * @param position The position of the region in the list
         */
        void onSelectedRegion(int position);
    }

    /**
     * Set the listener that will be notified when user change the favorite region
     *
     * @param listener The listener
     */
    public void setModificationListener(OnRegionsModified listener) {
        mModificationListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener so the destroyed fragment no longer holds a reference to it.
        mModificationListener = null;
    }

    /**
     * The given list is copied, so later changes to the caller's list have no effect here.
     */
    public void setForbiddenToDisplayRegions(List<Integer> forbiddenToDisplayRegions) {
        mForbiddenToDisplayRegions.clear();
        mForbiddenToDisplayRegions.addAll(forbiddenToDisplayRegions);
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {
    }

}
