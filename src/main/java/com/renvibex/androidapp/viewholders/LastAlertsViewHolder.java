/*
 * Shows one InfoNotificationMessageResponse as a row holding just its message text.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.InfoNotificationMessageResponse;

public class LastAlertsViewHolder extends AbstractViewHolder<InfoNotificationMessageResponse> {

	private static final String TAG = "ContactViewHolder";

	/**
	 * The background alternates on the text view itself, grey selector for even positions and
	 * white for odd, so row 0 is grey and row 1 white.
	 */
	@Override
	public void setContent(Resources r, int position,
			InfoNotificationMessageResponse data) {
		get(R.id.alertMessageTextView).setText(data.getMessage());
		// Set alternate background colors
        if(position % 2 == 0) {
            get(R.id.alertMessageTextView).setBackgroundResource(R.drawable.bg_grey_selector);
        }else{
        	get(R.id.alertMessageTextView).setBackgroundResource(R.drawable.bg_white_selector);
       }
	}

}
