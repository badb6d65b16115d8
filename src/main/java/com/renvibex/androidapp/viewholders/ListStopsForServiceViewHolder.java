/*
 * Shows a Stop's name in a suggestion row with an up arrow drawn to the left of the text.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Stop;

public class ListStopsForServiceViewHolder extends AbstractViewHolder<Stop> {

	boolean mHasEvent = false;
	/**
	 * The arrow always comes from Universe.ROUTE, not from any per-row universe, and the top,
	 * right and bottom drawables are set to 0.
	 */
	@Override
	public void setContent(Resources r, int position, Stop stop) {
		
        ((TextView) get(R.id.suggestedStopName).setText(stop.getName()).getView())
        	.setCompoundDrawablesWithIntrinsicBounds(Universe.ROUTE.getArrowUp(), 0, 0, 0);
      
	}
	
}
