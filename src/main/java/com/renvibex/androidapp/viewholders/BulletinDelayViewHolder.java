/*
 * Binds a Route into a delay bulletin row: stop names, train number and mode come from the route's
 * first step, the hours from the route itself, and rows alternate grey on even positions and white
 * on odd ones. The disruption line is built from the event on that first step's arrival stop.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.Event;
import com.renvibex.androidlib.model.EventType;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Step;

public class BulletinDelayViewHolder extends AbstractViewHolder<Route> {

	boolean mHasEvent = false;
	@Override
	public void setContent(Resources r, int position, Route data) {
		
		get(R.id.departureTitle).setText(data.getSteps().get(0).getDepatureStop().getName());
		get(R.id.arrivalTitle).setText(data.getSteps().get(0).getArrivalStop().getName());
		get(R.id.departureHour).setText(String.format(r.getString(R.string.departureHour),data.getStringifiedDepartureDate()));
		get(R.id.arrivalHour).setText(String.format(r.getString(R.string.arrivalHour),data.getStringifiedArrivalDate()));
		get(R.id.trainNumber).setText(data.getSteps().get(0).getDepatureStop().getNumber());
		get(R.id.trainMode).setText(data.getSteps().get(0).getStepMode());
		
		// Set alternate background colors
        if(position % 2 == 0) {
        	get(R.id.topLayout).setBackgroundResource(R.drawable.bg_grey_selector);
            
        }else{
        	get(R.id.topLayout).setBackgroundResource(R.drawable.bg_white_selector);
           }
       
		
		String message;
		
		// Assumes a non-empty step list and an arrival stop whose event and details are non-null,
		// since every branch below calls replace on the details.
		Event event = data.getSteps().get(0).getArrivalStop().getEvent();
		
		
		// Both suppression types format only the details; any other type also passes the delay as
		// the first argument. Parentheses are stripped, so "(abc)" becomes "abc".
		if(event.getEventType() == EventType.SUPPRESSION_TOTALE){
        	
			message = String.format(r.getString(R.string.delayTimeFullSuppress),
        			event.getDetails().replace("(", "").replace(")", "")) ;
			
        }else if(event.getEventType() == EventType.SUPPRESSION_PARTIELLE){
        	message = String.format(r.getString(R.string.delayTimeHalfSuppress),
        			event.getDetails().replace("(", "").replace(")", "")) ;
        }else{
        	message = String.format(r.getString(R.string.delayTime),
        			event.getDelay(),
        			event.getDetails().replace("(", "").replace(")", ""));
        }
		
		get(R.id.disruptionMessage).setText(message);
		
	}
	
	
	
}
