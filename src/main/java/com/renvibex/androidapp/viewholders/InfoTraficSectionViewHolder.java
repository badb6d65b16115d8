/*
 * Binds a section header row for one InfoTraficMessage type: each handled type picks its own
 * triangle icon, label and text colour. ISSUE and STRIKE go through setToggleVisibility, which in
 * edit-alerts mode swaps the arrow for a switch bound to the message's registered flag;
 * CONSTRUCTION always hides the switch and shows the arrow. The holder is also a touch listener
 * that never consumes events.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.view.Switch;
import com.renvibex.androidlib.model.InfoTraficMessage;

public class InfoTraficSectionViewHolder extends AbstractViewHolder<InfoTraficMessage> implements View.OnTouchListener {

	@Override
	public void setContent(Resources r, int position, InfoTraficMessage content) {
		
		// A null type throws NullPointerException here, and a type with no case leaves the views
		// as last bound.
		switch(content.getType()) {
		case ISSUE:
			get(R.id.iconArrow).setImageResource(R.drawable.ico_triangle_cherry_right);
			setToggleVisibility(0, content);
			((TextView) get(R.id.sectionNameTextView).setText(getContext().getString(R.string.infotrafic_issue))
				.getView()).setTextColor(getContext().getResources().getColor(R.color.cherry));
			break;
		case CONSTRUCTION:
			get(R.id.iconArrow).setImageResource(R.drawable.ico_triangle_orange_constructions);
			((TextView) get(R.id.sectionNameTextView).setText(getContext().getString(R.string.infotrafic_constructions))
				.getView()).setTextColor(getContext().getResources().getColor(R.color.orange));
			get(R.id.toggleAlert).setVisibilityGone();
			get(R.id.iconArrow).setVisible();
			break;
		case STRIKE:
			get(R.id.iconArrow).setImageResource(R.drawable.ico_triangle_orange);
			setToggleVisibility(2,content);
			((TextView) get(R.id.sectionNameTextView).setText(getContext().getString(R.string.infotrafic_strike))
				.getView()).setTextColor(getContext().getResources().getColor(R.color.darkOrange));
			break;
		}
		
	}
	
	
	/**
	 * Reads edit-alerts mode from the RootActivity context; in that mode the switch is bound to
	 * this message, so later switch changes update its registered flag.
	 */
	private void setToggleVisibility(int position,final InfoTraficMessage content){
		// show the alert toggle instead of the arrow in edit mode
		if(((RootActivity)getContext()).isEditAlerts()) {
			get(R.id.iconArrow).setVisibilityGone();
			get(R.id.toggleAlert).setVisible();
			Switch toggle = (Switch)get(R.id.toggleAlert).getView();
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					content.setIsRegistered(isChecked);
					
				}
			});
			toggle.setChecked(content.isRegistered());
		} else {
			get(R.id.toggleAlert).setVisibilityGone();
			get(R.id.iconArrow).setVisible();
		}
		
	}

	
	
	/**
	 * Returns false for every action, so the touch always passes on to other handlers. On
	 * ACTION_UP and ACTION_CANCEL the view's tag is cast to InfoTraficMessage, so a tag of another
	 * type throws ClassCastException.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
		
		case(MotionEvent.ACTION_CANCEL) :
		case(MotionEvent.ACTION_UP) : 
			InfoTraficMessage message = (InfoTraficMessage)v.getTag();
		}
		return false;
	}
}
