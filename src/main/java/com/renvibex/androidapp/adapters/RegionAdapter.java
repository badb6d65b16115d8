/*
 * Shows regions through EfficientListAdapter and lets the user remove one by clicking a row's
 * delete image. onRequestView tags the delete image of rows 1 and 2 with their position and
 * registers this adapter as its click listener. onClick reads that tag back to choose an index,
 * moves the region at that index from the regions list to the deleted list, refreshes the list and
 * sends an analytics event.
 */
package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidlib.model.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handle the List data essentially for region page
 *
 * @param <TBOItem>
 */
public class RegionAdapter<TBOItem>
        extends EfficientListAdapter<TBOItem>
        implements View.OnClickListener {

    private static final String TAG = "RegionAdapter";
    private int mPosition;
    /**
     * Cast of the elements list given to the constructor; onClick removes entries from it by
     * index.
     */
    private ArrayList<Region> mRegionsList;
    /**
     * Receives each region removed in onClick, in removal order.
     */
    private ArrayList<Region> mDeletedRegionsList;


    /**
     * Creates the adapter
     *
     * @param context           The android context
     * @param elementResLayout  The resource Int id of layout of a single product
     * @param viewHolderClass   The viewHolder to use to populate the row
     * @param elements          The list of elements to display in adapter
     * @param deletedRegionList The list of deleted region in regionFragmentActivity
     */
    public RegionAdapter(Context context, int elementResLayout,
                         Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass, List<TBOItem> elements,
                         List<TBOItem> deletedRegionList) {
        super(context, elementResLayout, viewHolderClass, elements);
        this.mRegionsList = (ArrayList<Region>) elements;
        this.mDeletedRegionsList = (ArrayList<Region>) deletedRegionList;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.solsafen.bkdroid.adapters.EfficientListAdapter#onRequestView(int,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    protected void onRequestView(int position, View parentView, ViewGroup parent) {
        super.onRequestView(position, parentView, parent);
        // Only row layouts that contain removeImageView get a delete listener.
        View delete = parentView.findViewById(R.id.removeImageView);
        if (delete != null) {
            delete.setOnClickListener(this);
            if (position == 1) {
                delete.setTag(R.string.favorite_region_tag1, position);
                delete.setTag(R.string.favorite_region_tag2, null);
            } else if (position == 2) {
                delete.setTag(R.string.favorite_region_tag2, position);
                delete.setTag(R.string.favorite_region_tag1, null);
            } else {
                // Both keys are cleared so a reused row view keeps no position tag from an earlier
                // row.
                delete.setTag(R.string.favorite_region_tag1, null);
                delete.setTag(R.string.favorite_region_tag2, null);
            }
        }

        mPosition = position;
    }

    public void onClick(View clickedView) {
        // With neither tag set, the index stays 0, so a click on any other row's delete image
        // removes the first region.
        int position = 0;

        if (clickedView.getTag(R.string.favorite_region_tag1) != null) {
            position = 1;
        } else if (clickedView.getTag(R.string.favorite_region_tag2) != null) {
            position = 2;
        }

        String regionRemoved = mRegionsList.get(position).getName();
        // A click when only one region is left removes nothing, sends no event and skips the
        // refresh.
        if (mRegionsList.size() > 1) {
            for (int i = 0; i < mRegionsList.size(); i++) {
                if (i == position) {
                    // Adding before removing moves the same Region object; for example, with three
                    // regions and tag2 set, index 2 moves and two regions remain.
                    mDeletedRegionsList.add(mRegionsList.get(position));
                    mRegionsList.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
            AsyncGATracker.getInstance().trackEvent(
                    getContext().getString(R.string.region_category),
                    getContext().getString(R.string.region_action_remove), regionRemoved, 0);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
