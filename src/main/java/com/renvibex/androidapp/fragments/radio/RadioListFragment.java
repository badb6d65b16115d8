package com.renvibex.androidapp.fragments.radio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.helpers.Caller;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.RegionViewHolder;
import com.renvibex.androidlib.model.RadioEnvelope;
import com.renvibex.androidlib.model.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Popup listing the regions that have a radio. Picking a region saves it, requests its radio data
 * and then opens the player. Both list clicks and Caller results arrive here.
 */
public class RadioListFragment extends PopupFragment implements AdapterView.OnItemClickListener, Caller.OnCallerResultListener {

    @SuppressWarnings("unused")
    private static final String TAG = "ContactsListFragment";

    /**
     * The regions displayed in the list.
     */
    private List<Region> mRegionsList;
    /**
     * To save the state of the region we clicked on
     */
    private int mClickedArea = 0;

    private ListView mRadioListView;
    private EfficientListAdapter<Region> mAdapter;

    private Request mRadioRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.radio_list), mFavoriteRegion));
        View v;
        // The regions array may contain null entries, which are dropped below before anything is
        // shown.
        Region[] regions = (Region[]) getArguments().getParcelableArray("com.renvibex.androidapp.tag_regions_list");

        // On a tablet, the view is different, we need to change the background
        if (UIUtils.isTablet(getActivity())) {
            v = inflater.inflate(R.layout.fragment_radio_list_popup, container, false);
            v.findViewById(R.id.contactsTitle).setBackgroundResource(getUniverse().getPopupTop());
            int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            v.findViewById(R.id.contactsTitle).setPadding(padding, padding, padding, padding);
        } else {
            v = inflater.inflate(R.layout.include_radio_list, container, false);
        }

        // prepare the list of regions. Only the ones we want to display ie: not null
        mRegionsList = new ArrayList<>(Arrays.asList(regions));
        // removeAll with a singleton removes every null, not only the first. List positions then
        // match adapter positions, which callWS uses as indexes.
        mRegionsList.removeAll(Collections.singleton(null));
        // If there is only one region, just call the right action directly
        if (mRegionsList.size() == 1) {
            // With exactly one region the request starts at once and the list is never set up, so
            // mRadioListView and mAdapter stay null. With zero regions an empty list is shown.
            callWS(0);
        } else {
            mRadioListView = (ListView) v.findViewById(R.id.radioListView);

            // create the adapter by passing your ArrayList data
            mAdapter = new EfficientListAdapter<>(getActivity(), R.layout.item_contact, RegionViewHolder.class, mRegionsList);

            // attach the adapter to the list
            mRadioListView.setAdapter(mAdapter);

            mRadioListView.setOnItemClickListener(this);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Results are only received between onResume and onPause. The progress dialog is dismissed
        // here so it is not left showing while no answer can arrive.
        Caller.getInstance().removeOnCallerResultListener(this);
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Caller.getInstance().addOnCallerResultListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        callWS(position);

    }

    /**
     * position must be a valid index into mRegionsList: an adapter position, or 0 in the
     * single-region case.
     */
    private void callWS(int position) {
        // Save the region
        mClickedArea = mRegionsList.get(position).getId();

        // Save it as a preference
        SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The chosen region id is stored under this key as the last region used.
        editor.putInt("com.renvibex.androidapp.ter_last_region", mRegionsList.get(position).getId());
        SharedPreferenceManager.apply(editor);

        // The request is kept so the result callbacks can tell this fragment's answer apart from
        // other Caller traffic.
        mRadioRequest = Caller.getInstance().callRadioWS(mRegionsList.get(position).getId());
        displayProgressDialog(mRadioRequest, mRegionsList.get(position).getName());
    }

    @Override
    public boolean onCallResult(Request request, Object result) {
        boolean handled;

        // Only the answer to mRadioRequest is handled. Returning false leaves any other request to
        // other listeners.
        if (request.equals(mRadioRequest)) {
            dismissProgressDialog();

            // We force the area to be the one the user selected
            ((RadioEnvelope) result).setAreaId(mClickedArea);

            // start the player fragment and pass the radio envelope
            RadioPlayerFragment fragment = new RadioPlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.renvibex.androidapp.key_radio", (RadioEnvelope) result);
            fragment.setArguments(bundle);
            int topMargin = 0;
            // On a tablet, the arrow's top margin is passed on to position the player popover
            if (UIUtils.isTablet(getActivity())) {
                View arrow = getView().findViewById(R.id.arrowPopOver);
                // The cast assumes the arrow sits directly in a FrameLayout.
                topMargin = ((FrameLayout.LayoutParams) arrow.getLayoutParams()).topMargin;

                // if we only had one item, we need to close this popover
                if (mRegionsList.size() == 1) {
                    ((RootActivity) getActivity()).closePopup(null);
                }
            }
            ((RootActivity) getActivity()).displayRadioFragment(fragment, topMargin, mRegionsList.size() > 1);
            // Clearing the request means a later delivery for the same request is no longer
            // treated as this fragment's.
            mRadioRequest = null;
            handled = true;

        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        boolean handled;
        // Same request filter as in onCallResult, so only this fragment's failure shows an error.
        if (request.equals(mRadioRequest)) {
            dismissProgressDialog();
            displayNetworkError(request, error);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    @Override
    public void onRefresh(boolean fromPullToRefresh) {

    }
}
