/*
 * Base for train row holders: setupDisturbance turns an Event into the text and visibility of the
 * disruptionMessage and disruptionDetails views, and a Universe field is kept for subclasses to
 * read. The base setContent binds nothing, so each subclass does its own binding and calls
 * setupDisturbance when it wants the disruption rows. MultiModalTrainViewHolder reads
 * getUniverse() inside its setContent, so setUniverse has to run before that holder is bound.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.util.BkLog;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Event;
import com.renvibex.androidlib.model.EventType;

/**
 * Abstract TrainViewHolder
 */
public abstract class AbstractTrainViewHolder<T> extends AbstractViewHolder<T> {

	/**
	 * Set from outside through setUniverse and stays null until then.
	 */
	protected Universe mUniverse;

	@Override
	public void setContent(Resources r, int position, T data) {}

	/**
	 * A null event, a null type or NORMAL hides both rows. Any other type shows the message row,
	 * and the details row appears only for non-empty details, formatted into the reason string.
	 */
	protected void setupDisturbance(Event event) {
		
		if(event == null || event.getEventType() == null || event.getEventType() == EventType.NORMAL) {				
			// no disturbance
			get(R.id.disruptionDetails).setVisibilityGone();
			get(R.id.disruptionMessage).setVisibilityGone();
			
		} else {
			// disturbance!
			get(R.id.disruptionMessage).setVisible();
			
			BkLog.d("debugter", "Event value : " + event.getEventType());
			
			// check if it is a delay
			if(event.getDelay() > 0 && (event.getEventType() == EventType.RETARD_OBSERVE
					|| event.getEventType() == EventType.RETARD_PROJETE)) {
				// Delays up to 59 use the minute string with the plain number, e.g. 45 gives "45".
				// Above 59 the hour string gets hours and zero-padded minutes, e.g. 125 gives
				// 125/60 = 2 and 125%60 = 5, so "2h05min".
				int id = R.string.delay_observed_min;
				String delay = String.valueOf(event.getDelay());
				if(event.getDelay() > 59) {
					id = R.string.delay_observed_hour;
					
					delay = event.getDelay() / 60 +"h"+String.format("%02d", event.getDelay()%60)+"min";
				}					

				// With a positive delay, only the two delay types set the message text here. Other
				// types take their message from the type alone, below.
				switch(event.getEventType()) {
				case RETARD_OBSERVE : 
					get(R.id.disruptionMessage).setText(String.format(getContext().getString(id), delay));
					break;
				case RETARD_PROJETE : 
					get(R.id.disruptionMessage).setText(String.format(getContext().getString(id), delay));
					break;
				default: break;
				
				}
					
				
			} else {
				// no delay, we display the corresponding message
				switch(event.getEventType()) {
				// Reached by the two delay types when the delay is zero or negative, and by every
				// other non-NORMAL type whatever its delay.
				case RETARD_OBSERVE : 
					get(R.id.disruptionMessage).setText(getContext().getString(R.string.delay_observed_simple));
					break;
				case RETARD_PROJETE : 
					get(R.id.disruptionMessage).setText(getContext().getString(R.string.delay_observed_simple));
					break;
				case SUPPRESSION_TOTALE : 
					get(R.id.disruptionMessage).setText(getContext().getString(R.string.removed_completly));
					break;
				case SUPPRESSION_PARTIELLE : 
					// Only a TrainViewHolder shows the partial-removal text; any other subclass
					// shows the total-removal text for this type.
					if(this instanceof TrainViewHolder)
					get(R.id.disruptionMessage).setText(getContext().getString(R.string.removed_partially));
					else get(R.id.disruptionMessage).setText(getContext().getString(R.string.removed_completly));
					break;
				case SUPPRESSION_DETOURNE : 
					get(R.id.disruptionMessage).setText(getContext().getString(R.string.rerouted));
					break;
				case PERTURBE : 
					get(R.id.disruptionMessage).setText(getContext().getString(R.string.disturbed));
					break;
				default: break;
				}
			}
			
			// details (if any)
			if(event.getDetails() != null && event.getDetails().length() > 0) {
				get(R.id.disruptionDetails).setVisible().setText(
						String.format(getContext().getString(R.string.reason), 
								event.getDetails()));
				
			} else {
				get(R.id.disruptionDetails).setVisibilityGone();
			}
			
		}
		
	}

	public Universe getUniverse() {
		return mUniverse;
	}

	public void setUniverse(Universe mUniverse) {
		this.mUniverse = mUniverse;
	}
	
	
}
