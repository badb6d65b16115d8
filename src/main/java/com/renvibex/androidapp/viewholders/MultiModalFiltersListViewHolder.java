/*
 * Binds a list of MultiModalFilterItem into a nested ListView: each bind builds a fresh
 * HeterogeneousListAdapter over the given list and sets it on the filtersList view. Every row uses
 * the same layout and MultiModalFilterViewHolder, so checkbox clicks toggle the
 * MultiModalFilterItem each row is bound to.
 */
package com.renvibex.androidapp.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ListView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.adapters.HeterogeneousListAdapter;
import com.renvibex.androidapp.util.MultiModalFilterItem;

import java.util.List;

public class MultiModalFiltersListViewHolder extends AbstractViewHolder<List<MultiModalFilterItem>> {

	/**
	 * Holds the adapter from the latest bind and is replaced every time setContent runs.
	 */
	EfficientListAdapter<MultiModalFilterItem> mAdapter;
	
	@Override
	public void setContent(Resources r, int position, List<MultiModalFilterItem> filters) {
		ListView filtersListView = (ListView) findViewById(R.id.filtersList);
		
		mAdapter=new HeterogeneousListAdapter<MultiModalFilterItem>(getContext(),new HeterogeneousListAdapter.ElementFactory<MultiModalFilterItem>() {

            @Override
            public int getLayoutType(int layout) {
                // One layout type for all rows, since every row uses the same layout and holder
                // class.
                return 0;
            }

            @Override
            public int getLayoutId(Context context, int position,
            		MultiModalFilterItem stop) {
            	int layout=R.layout.item_multi_modal_filters_list;
                
                return layout;
            }

            @Override
            public Class<? extends AbstractViewHolder<MultiModalFilterItem>> getViewHolderClass(
                    Context context, int position, MultiModalFilterItem stop) {
                return MultiModalFilterViewHolder.class;
            }
        }, filters);

		filtersListView.setAdapter(mAdapter);
		
	}
	

}
