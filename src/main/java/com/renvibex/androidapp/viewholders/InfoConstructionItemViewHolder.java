/*
 * Binds an InfoTraficMessage into a construction row: title, HTML-rendered content, an alternating
 * grey or white bordered background, and a switch that mirrors the message's registered flag. The
 * hosting activity's edit-alerts mode decides whether the row shows the switch or the arrow icon.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.text.Html;
import android.widget.CompoundButton;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidlib.model.InfoTraficMessage;

public class InfoConstructionItemViewHolder extends AbstractViewHolder<InfoTraficMessage>{
	@Override
	public void setContent(Resources r, int position, final InfoTraficMessage content) {
		
		// getContext() must be a RootActivity, or this cast throws ClassCastException.
		if(((RootActivity)getContext()).isEditAlerts()){
			get(R.id.icoArrow).setVisibilityGone();
			get(R.id.toggleAlert).setVisible();
			Switch toggle = (Switch) (get(R.id.toggleAlert).getView());
			
			// The listener captures this bind's message, so later switch changes write into the
			// message now shown in this row.
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					content.setIsRegistered(isChecked);
					
				}
			});
		}else{
			get(R.id.toggleAlert).setVisibilityGone();
			get(R.id.icoArrow).setVisible();
			((Switch) get(R.id.toggleAlert).getView()).setOnCheckedChangeListener(null);
		}
		
		get(R.id.constructionTitletextView).setText(content.getTitle());
		get(R.id.constructionDatetextView).setText(Html.fromHtml(content.getContent()));

		// Outside edit mode the listener was cleared above, so this setChecked cannot reach a
		// message captured by an earlier bind of the same row.
		if(content.isRegistered()){
			((Switch) get(R.id.toggleAlert).getView()).setChecked(true);
		}else{
			((Switch) get(R.id.toggleAlert).getView()).setChecked(false);
		}
		
		// Set alternate background colors
        if(position % 2 == 0) {
            get(R.id.itemInfoConstruction).setBackgroundResource(R.drawable.bg_grey_border);
        }else{
        	get(R.id.itemInfoConstruction).setBackgroundResource(R.drawable.bg_white_border);
       }
		
		
	}

}
