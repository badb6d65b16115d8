/*
 * Binds a Message into a row by putting its text into the single message text view, with no other
 * styling or state.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.Message;

public class LastMinuteElementViewHolder extends AbstractViewHolder<Message> {

	@Override
	public void setContent(Resources r, int position, Message content) {
		get(R.id.messageItemTextView).setText(content.getText());
	}

}
