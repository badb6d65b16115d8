/*
 * Shows a Contact as a list row holding only its region name, with the background alternating by
 * position.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.Contact;

/**
 * Simple holder designed to hold a contact
 */
public class ContactViewHolder extends AbstractViewHolder<Contact> {
	private static final String TAG = "ContactViewHolder";

	/**
	 * Even positions get the grey selector and odd ones the white, so rows 0, 2 and 4 are grey.
	 */
	@Override
	public void setContent(Resources r, int position, Contact data) {
		get(R.id.regionNameTextView).setText(data.getRegion());
		// Set alternate background colors
        if(position % 2 == 0) {
            get(R.id.regionNameTextView).setBackgroundResource(R.drawable.bg_grey_selector);
        }else{
        	get(R.id.regionNameTextView).setBackgroundResource(R.drawable.bg_white_selector);
       }

	}

	
}
