/*
 * Binds one Route to a list row: a date header when the layout has one, the duration and
 * departure–arrival times, a comma-joined list of step modes, an event icon and an alternating
 * background. While it walks the steps it sets mHasEvent, which then decides whether the icon
 * shows. Whether the departure station line shows depends not on the item but on the departure
 * route held by the shared RouteManager singleton, so rows bound before and after that route
 * changes may differ.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.RouteUtils;
import com.renvibex.androidlib.model.EventType;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.RouteModeType;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.util.RouteManager;

public class RouteViewHolder extends AbstractViewHolder<Route> {

    boolean mHasEvent = false;


    @Override
    public void setContent(Resources res, int position, Route item) {

        // Reset on every bind because a holder is reused for other routes; without it, a flag left
        // from an earlier route would keep the icon shown.
        mHasEvent = false;


        if (get(R.id.dateHeaderTextView) != null) {
            get(R.id.dateHeaderTextView).setVisible().setText(item.getFullDate());
        }

        get(R.id.textViewDuration).setText(RouteUtils.getTrajectDuration(res.getString(R.string.general_time_display_long), item));
        get(R.id.textViewTime).setText(String.format(res.getString(R.string.titleTrajet), item.getStringifiedDepartureDate(), item.getStringifiedArrivalDate()));



        // Each listed mode is followed by ", ", which is cut off later: for "TER, " the length 5
        // gives lastIndex 4 and substring(0, 3) = "TER"; with no modes the text is empty.
        StringBuilder modes = new StringBuilder();

        for (Step step : item.getSteps()) {
            // Only steps with a mode are listed and checked for events; a step whose mode is null
            // adds nothing to either.
            if (step.getStepMode() != null) {
                modes.append(step.getStepMode());
                modes.append(", ");

                // A non-null event of any type other than NORMAL at either end of the step turns
                // the flag on; nothing in the loop turns it off again.
                if ((step.getArrivalStop().getEvent() != null)
                        && (step.getArrivalStop().getEvent().getEventType() != EventType.NORMAL)) {
                    mHasEvent = true;
                }

                if ((step.getDepatureStop().getEvent() != null)
                        && (step.getDepatureStop().getEvent().getEventType() != EventType.NORMAL)) {
                    mHasEvent = true;
                }
            }
        }

        //configure card view depending of event content

        if (mHasEvent) {
            get(R.id.imageView_event).setVisible();
        } else {
            get(R.id.imageView_event).setVisibilityGone();

        }

        RouteManager.Route r = RouteManager.getInstance().getRouteDeparture();

        // The entry point is read only when the type is STATION, because of the short-circuit; its
        // UIC is compared to "city0000" ignoring case.
        if (RouteModeType.STATION == r.type &&
                "city0000".equalsIgnoreCase(r.entryPoint.getUic())) {
            get(R.id.textViewDepartureStation).setText(item.getDepartStation());
            get(R.id.textViewDepartureStation).setVisibility(View.VISIBLE);
        } else {
            get(R.id.textViewDepartureStation).setVisibility(View.GONE);
        }

        // strip the trailing ", " separator
        final int lastIndex = modes.toString().length() - 1;
        get(R.id.textViewMode).setText(modes.toString().substring(0, Math.max(0, lastIndex - 1)));



        // Even positions get the grey background, odd positions white.
        if (position % 2 == 0) {
            get(R.id.layout).setBackgroundResource(R.drawable.bg_grey_selector);
        } else {
            get(R.id.layout).setBackgroundResource(R.drawable.bg_white_selector);
        }


    }

}
