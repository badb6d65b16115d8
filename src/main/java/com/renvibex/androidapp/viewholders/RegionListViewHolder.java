/*
 * Binds a region into a list row. The remove icon is hidden on the first row only, and the name
 * view's background alternates between grey and white by position.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.views.util.ViewWrapper;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.Region;

public class RegionListViewHolder extends AbstractViewHolder<Region> {

	// Constantes
	private static final String TAG = "RegionViewHolder";

	@Override
	public void setContent(Resources res, int position, Region content) {
		if (position == 0) {
			get(R.id.removeImageView).setVisibility(View.GONE);
		} else {
			get(R.id.removeImageView).setVisibility(View.VISIBLE);
		}

		ViewWrapper viewRegionName = get(R.id.regionNameTextView);
		viewRegionName.setText(content.getName());
		// Even positions get grey and odd ones white, so positions 0, 1 and 2 give grey, white and
		// grey.
		if (position % 2 == 0) {
			viewRegionName.setBackgroundResource(R.drawable.bg_grey_selector);
		} else {
			viewRegionName.setBackgroundResource(R.drawable.bg_white_selector);
		}
	}
}
