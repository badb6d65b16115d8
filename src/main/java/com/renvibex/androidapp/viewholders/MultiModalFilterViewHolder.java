/*
 * Binds one MultiModalFilterItem into a checkbox row whose clicks flip the item's own checked
 * flag.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;

import com.solsafen.bkdroid.views.util.ViewWrapper;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.MultiModalFilterItem;

public class MultiModalFilterViewHolder extends AbstractTrainViewHolder<MultiModalFilterItem> {

	@Override
	public void setContent(Resources r, int position, final MultiModalFilterItem filter) {
		get(R.id.filterName).setText(filter.getName());
		final ViewWrapper checkBox = get(R.id.filterCheckbox);
		checkBox.setChecked(filter.isChecked());
		// Only clicks whose view is the checkbox's own view flip the item; the next bind reads the
		// new state back through isChecked.
		checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user clicked the checkbox -> we toggle the filter
                if (v == checkBox.getView()) {
                    filter.toggleChecked();
                }
            }
        });
	}

}
