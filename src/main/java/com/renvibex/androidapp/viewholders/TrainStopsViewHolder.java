/*
 * Binds one Stop of a train's run to a row: the stop name, a passage time tinted with the
 * universe's main color, a route-line image chosen by position, an alternating background and a
 * navigation arrow. Disturbances are shown through the parent's setupDisturbance, and the details
 * view is hidden afterwards. The arrow is removed when the hosting RootActivity reports that links
 * must be removed.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidlib.model.Event;
import com.renvibex.androidlib.model.Stop;

public class TrainStopsViewHolder extends AbstractTrainViewHolder<Stop> {

    @Override
    public void setContent(Resources res, int position, Stop item) {
        get(R.id.textViewStop).setText(item.getName());

        get(R.id.passageTime).setText(item.getStringifiedDate());
        setupDisturbance(item.getEvent());

        ((TextView) get(R.id.passageTime).getView())
                .setTextColor(getContext().getResources().getColor(
                        getUniverse().getMainColor()));

        get(R.id.navigationArrow).setImageResource(getUniverse().getArrowRight());
        // The first row gets the start image, a stop marked last gets the end image, and all
        // others get the middle one; position 0 takes the start image even if that stop is also
        // last.
        setUpTraject(position, item);

        if (position % 2 == 0) {
            get(R.id.bcgLayout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_white_selector));
        } else {
            get(R.id.bcgLayout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_grey_selector));
        }

        if (removeLink()) {
            get(R.id.navigationArrow).setVisibility(View.GONE);
        }
    }

    /*
     * set up event configuration
     */
    @Override
    protected void setupDisturbance(Event disturb) {
        // The parent's handling runs first, then the details view is hidden so it stays gone
        // whatever the parent set.
        super.setupDisturbance(disturb);
        get(R.id.disruptionDetails).setVisibilityGone();
    }

    private void setUpTraject(int position, Stop train) {
        if (position == 0) {
            get(R.id.trajectDesign).setImageResource(getUniverse().getRouteStart());
        } else {
            if (train.isIsLast()) {
                get(R.id.trajectDesign).setImageResource(getUniverse().getRouteEnd());
            } else {
                get(R.id.trajectDesign).setImageResource(getUniverse().getRouteMiddle());
            }
        }
    }


    /*
     * Ask the hosting RootActivity whether links must be removed
     */
    private boolean removeLink() {
        final boolean result;

        // Requires the row's context to be a RootActivity; any other context throws
        // ClassCastException.
        RootActivity activity = ((RootActivity) getContext());
        result = activity.needsToRemoveLinks();

        return result;


    }


}
