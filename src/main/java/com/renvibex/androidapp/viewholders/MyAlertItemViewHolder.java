/*
 * Binds a notification registration into an alert list row. The title comes from the
 * registration's info type, and the on/off switch writes the registration's state back when it is
 * toggled. A delete button shows only while the registration is being edited.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidlib.model.NotificationRegistration;

public class MyAlertItemViewHolder extends AbstractViewHolder<Object>{


	@Override
	public void setContent(Resources res, int position, Object content){
		final NotificationRegistration registration = (NotificationRegistration)content;
		// Info types not listed here leave the title text as the reused row last had it.
		switch (registration.getInfoType()) {
			case TRAFIC:
				get(R.id.notifTitletextView).setText(getContext().getString(R.string.infotrafic_issue_lower));
				break;
			case CONSTRUCTION:
			case ISSUE:
				get(R.id.notifTitletextView).setText(Html.fromHtml(registration.getSummary()));
				break;
			case STRIKE:
				get(R.id.notifTitletextView).setText(getContext().getString(R.string.infotrafic_issue_strike_lower));
				break;
		}
		((Switch) get(R.id.toggleAlert).getView()).setOnCheckedChangeListener(null);
		// With no state, the switch keeps its previous checked state and gets no listener.
		if(registration.getState() != null){
			get(R.id.toggleAlert).setChecked(registration.getState().equals(NotificationRegistration.NotificationState.REGISTERED));
			((Switch) get(R.id.toggleAlert).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						registration.setState(NotificationRegistration.NotificationState.REGISTERED);
					}else{
						registration.setState(NotificationRegistration.NotificationState.DISABLED);
					}
				}
			});
		}
		if(registration.isBeingEdited()){
			get(R.id.deleteButton).setVisibility(View.VISIBLE);
		}else{
			get(R.id.deleteButton).setVisibility(View.GONE);
		}
	}

	public View getDeleteButton(){
		return get(R.id.deleteButton).getView();
	}
	
}
