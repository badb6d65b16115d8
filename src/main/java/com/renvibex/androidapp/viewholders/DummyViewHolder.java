/*
 * A holder for rows that need no data: setContent leaves the inflated layout exactly as it was.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;

/**
 * Dummy ViewHolder
 */
public class DummyViewHolder extends AbstractViewHolder<Object> {

	@Override
	public void setContent(Resources r, int position, Object data) {
		// does nothing
	}
	
}
