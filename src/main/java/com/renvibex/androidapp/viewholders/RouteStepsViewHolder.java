/*
 * Renders one step of a route as a list row. setContent first alternates the row background, then
 * picks one of three setup methods by comparing the step type string with a StepType name. Each
 * setup method builds an HTML description, draws the route line images and either fills or hides
 * the times, disruption banners and message. The alert, link and mode icons are then set for every
 * step. Views are reached through a ViewHelper bound to the root view given to setRootView, which
 * must happen before binding because get and getContext depend on it.
 */
package com.renvibex.androidapp.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;

import com.solsafen.bkdroid.views.util.ViewHelper;
import com.solsafen.bkdroid.views.util.ViewWrapper;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidlib.model.Event;
import com.renvibex.androidlib.model.EventType;
import com.renvibex.androidlib.model.Message;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.StepType;
import com.renvibex.androidlib.util.ModeCodeHelper;

/**
 * Affiche une étape d'une route
 *
 */
public class RouteStepsViewHolder extends AbstractTrainViewHolder<Step> {

	private static final String TRANSPORT_TYPE = "TRANSPORT";
	private static final String THALYS_MODE = "Thalys";
	private static final String INTERCITES_NIGHT_MODE = "INTERCITÉS de nuit";
	private static final String INTERCITES_MODE = "INTERCITÉS";
	private static final String TGV_MODE = "TGV";
	private static final String TRAIN_MODE = "Train";
	private View mRootView;
	private ViewHelper mViewHelper;
	private boolean mRouteEligible;
	private int mSizeList;
	private int mRootLayoutInflate;
	
	@Override
	public void setContent(Resources res, int position, Step step) {
		
		// Even positions get white and odd ones grey, so the first step is white.
		if(position%2 == 0){
			get(R.id.bcgLayout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_white_selector));
		}
		else{
			get(R.id.bcgLayout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_grey_selector));
		}
			
		// A step type matching none of the three names skips every setup method, so those views
		// keep what the reused row last showed.
		if(step.getStepType().equals(StepType.TRANSPORT.name()))
			setUpTrajectTransport(position, step, res);
		else if(step.getStepType().equals(StepType.MARCHE_A_PIED.name()) ||
		   step.getStepType().equals(StepType.REJOINDRE.name()))
			setUpTrajectOnFoot(position, step, res);
		else if(step.getStepType().equals(StepType.CORRESPONDANCE.name()))
			setUpTrajectConnection(position, step, res);
	
		// These three run for every step type, after the type-specific setup.
		displayAlertImage(position,step);
		displayLink(position,step);
		displayIcoTransport(position,step);
	}

	
	/**
	 * Met en place un étape de type Transport
	 * @param position position du step dans la liste
	 * @param step l'étape à afficher
	 * @param res ressource pouor charger les string
	 */
	private void setUpTrajectTransport(int position, Step step, Resources res){
		
		// The description is built as HTML with <br/> between lines and rendered through
		// Html.fromHtml once it is complete.
		String stepDescription = "";
		
		// On recup la description de l'étape
		stepDescription += String.format(res.getString(R.string.routes_steps_train_at),step.getDepatureStop().getFullName());
		// A null or empty train number selects the format that shows only the mode.
		if(step.getDepatureStop().getNumber()!=null && !step.getDepatureStop().getNumber().equals(""))
			stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_train_number),step.getStepMode(),step.getDepatureStop().getNumber());
		else
			stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_train),step.getStepMode());
		if(step.getTransportName()!=null && !step.getTransportName().equals(""))
			stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_network),step.getTransportName());
		// Gestion du champ direction/ville direction, la vile de direction entre parenthese fait partie de direction ex : TER 2 voies (MILLAU)
		// on n'affiche donc pas la ville de direction
		if(step.isMultimodale() && step.getDirectionCity()!=null && !step.getDirectionCity().equals("") && !step.getDirection().contains("(" + step.getDirectionCity() +")" )) 
			stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_direction_city),step.getDirection(),step.getDirectionCity());
		else
			stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_direction),step.getDirection());
		// Arrival stop and duration are always appended; the duration is formatted by RouteUtils
		// with the long time pattern.
		stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_arrival),step.getArrivalStop().getName());
		stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_duration),RouteUtils.computeStepTrajectDuration(res.getString(R.string.general_time_display_long), step.getStepDuration()));
		// With no messages, only multimodal steps get the theoretical note; every step hides the
		// message view, which a reused row may still show.
		if(step.getMessage() == null || step.getMessage().size()<=0){
			if(step.isMultimodale()){
				stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_theoric));
			}
			get(R.id.textViewStepMessage).setVisibility(View.GONE);
		}else{
			// Messages are joined with <br/> and no leading break, so the texts "A" and "B" give
			// "A<br/>B".
			String msg = "";
			for(int i =0; i < step.getMessage().size(); i++){
				if(i>0){
					msg += "<br/>" + ((Message) step.getMessage().get(i)).getText();
				}else{
					msg += ((Message) step.getMessage().get(i)).getText();
				}
			}
			get(R.id.textViewStepMessage).setText(Html.fromHtml(msg));
			get(R.id.textViewStepMessage).setVisibility(View.VISIBLE);
		}
		get(R.id.trajectDesignBottom).setVisible();
		get(R.id.trajectDesignTop).setVisible();
		get(R.id.textViewStepDetail).setVisible();
		get(R.id.textViewStepDetail).setText(Html.fromHtml(stepDescription));
		// Dans le cas ou l'on a un step précédent
		 if(position==0){
			get(R.id.trajectDesignTop).setImageResource(R.drawable.img_parcour_debut_purple_for_step);
			
		}else{
			get(R.id.trajectDesignTop).setImageResource(R.drawable.img_parcour_middle_bottom_purple_for_step);
		}
		
		// The bottom image is the end cap on the last step and a continuing segment otherwise; the
		// top image was chosen just above by whether this is position 0.
		if(step.isIsLast()){
			get(R.id.trajectDesignBottom).setImageResource(R.drawable.img_parcour_final_purple_for_step);
		}
		else{
			get(R.id.trajectDesignBottom).setImageResource(R.drawable.img_parcour_middle_top_purple_for_step);
		}
		
		get(R.id.trajectDesignMiddle).setVisibilityGone();
		
		// Horaires du départ et de l'arrivée
		get(R.id.passageTimeTop).setVisible().setText(step.getDepatureStop().getStringifiedDate());
		get(R.id.passageTimeBottom).setVisible().setText(step.getArrivalStop().getStringifiedDate());

		
		// Gestion des perturbations
		Event eventDeparture = step.getDepatureStop().getEvent();

		// A disruption shows only when the departure event and its type are non-null and the type
		// is not NORMAL; otherwise the message and its parent container are hidden. A non-NORMAL
		// type outside the three branches below only marks the message view selected.
		if ((eventDeparture != null) && (eventDeparture.getEventType() != null) && (eventDeparture.getEventType() != EventType.NORMAL)) {
			get(R.id.disruptionMessageDeparture).setSelected(true);
			// Both observed and projected delays use the same delay text.
			if (eventDeparture.getEventType().equals(EventType.RETARD_OBSERVE) || 
					eventDeparture.getEventType().equals(EventType.RETARD_PROJETE)) {
				// Delays of up to 59 minutes use the minute string with the bare number, so 45
				// gives "45".
				int delayedString = R.string.step_delay_departure_min;
				String delay = String.valueOf(eventDeparture.getDelay());
				// Above 59 minutes the hour string is used and the text is hours plus zero-padded
				// minutes, so 75 gives "1h15min" and 125 gives "2h05min".
				if (eventDeparture.getDelay() > 59) {
					delayedString = R.string.step_delay_departure_hour;
					delay = (eventDeparture.getDelay() / 60) + "h" + String.format("%02d", (eventDeparture.getDelay( )%60)) + "min";
				}
				((View) get(R.id.disruptionMessageDeparture).setVisible().setText(String.format(getContext().getString(delayedString), delay)).getView().getParent()).setVisibility(View.VISIBLE);
				
				// The detail view and its parent are shown only for non-empty details; otherwise
				// only the detail view itself is hidden.
				if (eventDeparture.getDetails() != null && eventDeparture.getDetails().length() > 0) {
					((View) get(R.id.disruptionDetailDeparture).setVisible().setText(eventDeparture.getDetails()).getView().getParent()).setVisibility(View.VISIBLE);
				} else {
					get(R.id.disruptionDetailDeparture).getView().setVisibility(View.GONE);
				}
			} else if (eventDeparture.getEventType().equals(EventType.SUPPRESSION_TOTALE) ||eventDeparture.getEventType().equals(EventType.SUPPRESSION_PARTIELLE)) {
				((View) get(R.id.disruptionMessageDeparture).setVisible().setText(String.format(res.getString(R.string.step_cancelled))).getView().getParent()).setVisibility(View.VISIBLE);
				get(R.id.disruptionDetailDeparture).setVisible().setText(eventDeparture.getDetails());
			}else if (eventDeparture.getEventType().equals(EventType.PERTURBE)){
				((View) get(R.id.disruptionMessageDeparture).setVisible().setText(String.format(res.getString(R.string.step_perturbation_departure))).getView().getParent()).setVisibility(View.VISIBLE);
				get(R.id.disruptionDetailDeparture).setVisible().setText(eventDeparture.getDetails());
				
			}
		} else {
			((View) get(R.id.disruptionMessageDeparture).setVisibilityGone().getView().getParent()).setVisibility(View.GONE);
		}

		// Arrival disruptions follow the same rules as departure ones, using the arrival strings
		// and views.
		Event eventArrrival = step.getArrivalStop().getEvent();
		if ((eventArrrival != null) && (eventArrrival.getEventType() != null) && (eventArrrival.getEventType() != EventType.NORMAL)) {
			get(R.id.disruptionMessageArrival).setSelected(true);
			if (eventArrrival.getEventType().equals(EventType.RETARD_OBSERVE) || 
					eventArrrival.getEventType().equals(EventType.RETARD_PROJETE)) {
				int delayedString = R.string.step_delay_arrival_min;
				String delay = String.valueOf(eventArrrival.getDelay());
				// 90 minutes, for example, becomes "1h30min" with the arrival hour string.
				if (eventArrrival.getDelay() > 59) {
					delayedString = R.string.step_delay_arrival_hour;
					delay = (eventArrrival.getDelay() / 60) + "h" + String.format("%02d", (eventArrrival.getDelay( )%60)) + "min";
				}
				((View) get(R.id.disruptionMessageArrival).setVisible().setText(String.format(getContext().getString(delayedString), delay)).getView().getParent()).setVisibility(View.VISIBLE);
				if (eventArrrival != null && eventArrrival.getDetails() != null && eventArrrival.getDetails().length() > 0) {
					((View) get(R.id.disruptionDetailArrival).setVisible().setText(eventArrrival.getDetails()).getView().getParent()).setVisibility(View.VISIBLE);
				} else {
					get(R.id.disruptionDetailArrival).getView().setVisibility(View.GONE);
				}
			} else if (eventArrrival.getEventType().equals(EventType.SUPPRESSION_TOTALE) ||eventArrrival.getEventType().equals(EventType.SUPPRESSION_PARTIELLE)) {
				((View) get(R.id.disruptionMessageArrival).setVisible().setText(String.format(res.getString(R.string.step_cancelled))).getView().getParent()).setVisibility(View.VISIBLE);
				get(R.id.disruptionDetailArrival).setVisible().setText(eventArrrival.getDetails());
			}else if (eventArrrival.getEventType().equals(EventType.PERTURBE)){
				((View) get(R.id.disruptionMessageArrival).setVisible().setText(String.format(res.getString(R.string.step_perturbation_arrival))).getView().getParent()).setVisibility(View.VISIBLE);
				get(R.id.disruptionDetailArrival).setVisible().setText(eventArrrival.getDetails());
			}
		} else {
			((View) get(R.id.disruptionMessageArrival).setVisibilityGone().getView().getParent()).setVisibility(View.GONE);
		}
	}


	/**
	 * Met en place un étape de type Marche à pied / rejoindre
	 * @param position position du step dans la liste
	 * @param step l'étape à afficher
	 * @param res ressource pouor charger les string
	 */
	private void setUpTrajectOnFoot(int position, Step step, Resources res){
		
		// Walking and joining steps draw a dotted middle segment instead of the top and bottom
		// images, and they hide the times, disruptions and message left by a reused transport row.
		String stepDescription = "";
		
		// Only WALK and VEHICLE add a destination line; any other mode starts the description
		// empty.
		ModeCodeHelper.ModeCode mode = ModeCodeHelper.getMode(step.getModeCode());
		
		if(mode == ModeCodeHelper.ModeCode.WALK){
			stepDescription += String.format(res.getString(R.string.routes_steps_go_to_mode), res.getString(R.string.routes_steps_mode_walk), step.getArrivalStop().getFullName());
		}
		else if(mode == ModeCodeHelper.ModeCode.VEHICLE){
			// A vehicle step with no positive duration, or at the first position, gets the plain
			// go-to line without naming the mode.
			if(step.getStepDuration()<=0 || position<=0)
				stepDescription += String.format(res.getString(R.string.routes_steps_go_to),step.getArrivalStop().getFullName());
			else
				stepDescription += String.format(res.getString(R.string.routes_steps_go_to_mode), res.getString(R.string.routes_steps_mode_vehicle), step.getArrivalStop().getFullName());
		}
		
		// Distance et durée
		if(step.getStepDuration()>0){
			// The duration line is added only for a positive duration, and the distance joins it
			// only when it is also positive.
			if(step.getDistance()>0)
				stepDescription +=  "<br/>" + String.format(res.getString(R.string.routes_steps_about_time_distance),RouteUtils.computeStepTrajectDuration(res.getString(R.string.general_time_display_long), step.getStepDuration()),step.getDistance());
			else
				stepDescription +=  "<br/>" + String.format(res.getString(R.string.routes_steps_about_time),RouteUtils.computeStepTrajectDuration(res.getString(R.string.general_time_display_long), step.getStepDuration()));

		}
		// Durée d'attente
		if(step.getCorrDelay()>0)
			stepDescription += "<br/>" + String.format(res.getString(R.string.routes_steps_time_wait),RouteUtils.computeStepTrajectDuration(res.getString(R.string.general_time_display_long), step.getCorrDelay()));
		


		get(R.id.textViewStepDetail).setVisible();
		get(R.id.textViewStepDetail).setText(Html.fromHtml(stepDescription));
		
		// Icones de parcours
		get(R.id.trajectDesignBottom).setVisibilityGone();
		get(R.id.trajectDesignTop).setVisibilityGone();
		get(R.id.trajectDesignMiddle).setVisible();
		
		// The first step gets the start image and the last gets the end image; steps between get
		// no image, so only the dotted background shows.
		if(position==0)
			get(R.id.trajectDesignMiddle).setImageResource(R.drawable.img_parcour_debut_purple_walk);
		else if(step.isIsLast())
			get(R.id.trajectDesignMiddle).setImageResource(R.drawable.img_parcour_final_purple_walk);
		else
			get(R.id.trajectDesignMiddle).setImageBitmap(null);
		get(R.id.trajectDesignMiddle).setBackgroundResource(R.drawable.dotted);
		
		get(R.id.passageTimeTop).setVisibilityGone();
		get(R.id.passageTimeBottom).setVisibilityGone();
		((View) get(R.id.disruptionMessageArrival).setVisibilityGone().getView().getParent()).setVisibility(View.GONE);
		((View) get(R.id.disruptionMessageDeparture).setVisibilityGone().getView().getParent()).setVisibility(View.GONE);
		get(R.id.textViewStepMessage).setVisibility(View.GONE);
		
	}
	
	
	/**
	 * Met en place un étape de type correspondance
	 * @param position position du step dans la liste
	 * @param step l'étape à afficher
	 * @param res ressource pouor charger les string
	 * 
	 */
	private void setUpTrajectConnection(int position, Step step, Resources res){
		// A connection step's description is just its duration, in the long time format.
		String stepDescription = "";
		
		
		stepDescription += String.format(res.getString(R.string.routes_connection),RouteUtils.computeStepTrajectDuration(res.getString(R.string.general_time_display_long), step.getStepDuration()));
	

		
		// Only steps between the first and the last set the dotted image on all three route views;
		// the first and last set only the middle one.
		if(position==0)
			get(R.id.trajectDesignMiddle).setImageResource(R.drawable.img_parcour_debut_purple_walk);
		else if(step.isIsLast())
			get(R.id.trajectDesignMiddle).setImageResource(R.drawable.img_parcour_final_purple_walk);
		else{
			get(R.id.trajectDesignMiddle).setImageResource(R.drawable.dotted);
			get(R.id.trajectDesignTop).setImageResource(R.drawable.dotted);
			get(R.id.trajectDesignBottom).setImageResource(R.drawable.dotted);
		}
		
		get(R.id.textViewStepDetail).setVisible();
		get(R.id.textViewStepDetail).setText(Html.fromHtml(stepDescription));
		get(R.id.passageTimeTop).setInvisible();
		get(R.id.passageTimeBottom).setInvisible();
		((View) get(R.id.disruptionMessageArrival).setVisibilityGone().getView().getParent()).setVisibility(View.GONE);
		((View) get(R.id.disruptionMessageDeparture).setVisibilityGone().getView().getParent()).setVisibility(View.GONE);
		get(R.id.textViewStepMessage).setVisibility(View.GONE);
	}
	
	
	/**
	 * Affiche l'image d'ajout de notification
	 * @param position position du step dans la liste
	 * @param step l'étape à afficher
	 * 
	 */
	private void displayAlertImage(int position, Step step){
		// The alert icon shows only for transport steps that are eligible for notification.
		if(step.isNotificationEligible() && step.getStepType().equals(StepType.TRANSPORT.name())){
			get(R.id.alertImage).setVisibility(View.VISIBLE);
		}else{
			get(R.id.alertImage).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Affiche l'icone du transport
	 * @param position position du step dans la liste
	 * @param step l'étape à afficher
	 */
	private void displayIcoTransport(int position, Step step){
		// Unknown modes make the icon INVISIBLE, keeping its space in the layout, whereas the
		// known modes set a matching image and show it.
		ModeCodeHelper.ModeCode mode = ModeCodeHelper.getMode(step.getModeCode());
		if(mode == ModeCodeHelper.ModeCode.WALK){
			get(R.id.modeIco).setImageResource(R.drawable.ico_walk_purple).setVisibility(View.VISIBLE);
		}
		else if(mode == ModeCodeHelper.ModeCode.VEHICLE){
			// A vehicle step with a duration of 0 at the first position keeps the car image but
			// hides it.
			if((step.getStepDuration()==0 && position == 0)){
				get(R.id.modeIco).setImageResource(R.drawable.ico_voiture).setVisibility(View.GONE);
			}else{
				get(R.id.modeIco).setImageResource(R.drawable.ico_voiture).setVisibility(View.VISIBLE);
			}
		}
		else if(mode == ModeCodeHelper.ModeCode.TRAIN){
			get(R.id.modeIco).setImageResource(R.drawable.ico_ter_purple).setVisibility(View.VISIBLE);
		}
		else if(mode == ModeCodeHelper.ModeCode.TER_METRO){
			get(R.id.modeIco).setImageResource(R.drawable.ico_metro_purple).setVisibility(View.VISIBLE);
		}
		else if(mode == ModeCodeHelper.ModeCode.CAR_BUS){
			get(R.id.modeIco).setImageResource(R.drawable.ico_car_purple).setVisibility(View.VISIBLE);
		}
		else{
			get(R.id.modeIco).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Affiche le lien vers l'horaire du train
	 * @param position position du step dans la liste
	 * @param step l'étape à afficher
	 */
	private void displayLink(int position, Step step){
	
			// The link icon needs a non-empty train number and a mode that contains "Train"
			// anywhere or exactly equals one of the other mode names. So "Train TER" matches, but
			// "TGV Lyria" does not.
			if(step.getDepatureStop().getNumber()!=null && 
					!step.getDepatureStop().getNumber().equals("") && 
					step.getStepMode()!=null &&
					(	step.getStepMode().contains(TRAIN_MODE) || 
						step.getStepMode().equals(TGV_MODE) ||
						step.getStepMode().equals(INTERCITES_MODE) ||
						step.getStepMode().equals(INTERCITES_NIGHT_MODE) ||
						step.getStepMode().equals(THALYS_MODE) 
					)){
				get(R.id.icoLink).setVisibility(View.VISIBLE);
			}else{
				get(R.id.icoLink).setVisibility(View.GONE);
			}
	
	}

	public boolean isRouteEligible() {
		return mRouteEligible;
	}

	public void setRouteEligible(boolean mRouteEligible) {
		this.mRouteEligible = mRouteEligible;
	}

	/**
	 * The helper is created once and then re-pointed at each new root view instead of being
	 * replaced.
	 */
	@Override
	public void setRootView(View rootView) {
		mRootView = rootView;
		if(mViewHelper == null){
			mViewHelper = new ViewHelper(mRootView);
		}else{
			mViewHelper.setRootView(rootView);
		}
	}


	@Override
	protected View getRootView() {
		return mRootView;
	}


	@Override
	protected ViewHelper getViewHelper() {
		// Created lazily from the current root view if setRootView has not yet built it.
		if(mViewHelper == null){
			mViewHelper = new ViewHelper(mRootView);
		}
		return mViewHelper;
	}


	@Override
	protected ViewWrapper get(int id) {
		return getViewHelper().get(id);
	}


	@Override
	protected View findViewById(int id) {
		return getViewHelper().findViewById(id);
	}


	@Override
	protected Context getContext() {
		// Returns null until a root view has been set.
		return mRootView!=null?mRootView.getContext():null;
	}


	/**
	 * Returns the value last passed to setSizeList, or 0 if it was never set.
	 */
	@Override
	protected int getSizeList() {
		return mSizeList;
	}


	public void setSizeList(int sizeList) {
		this.mSizeList = sizeList;
	}


	/**
	 * Returns the value last passed to setRootLayoutInflate, or 0 if it was never set.
	 */
	@Override
	public int getRootLayoutInflate() {
		return mRootLayoutInflate;
	}


	public void setRootLayoutInflate(int rootLayoutInflate) {
		this.mRootLayoutInflate = rootLayoutInflate;
	}

}
