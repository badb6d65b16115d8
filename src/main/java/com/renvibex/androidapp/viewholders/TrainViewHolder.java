/*
 * Binds a Train to a departures or arrivals row: the header date, the other end of the trip
 * labelled as destination or origin, the number and mode, the platform way, the time, any
 * disturbance, an alternating background and a countdown. The countdown shows only when the event
 * is absent or NORMAL and getTimeToTrain is from 0 to 59, with its own wording for 0 and for
 * arrivals. The arrow's visibility follows the hosting RootActivity's needsToRemoveLinks.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidlib.model.EventType;
import com.renvibex.androidlib.model.Train;

/**
 * Train list view Holder
 */
public class TrainViewHolder extends AbstractTrainViewHolder<Train> {
    /**
     * Exclusive upper limit for showing the countdown, compared with getTimeToTrain.
     */
    private static final int ONE_HOUR = 60;


    @Override
    public void setContent(Resources res, int position, Train item) {


        get(R.id.dateHeaderTextView).setText(item.getFullDate());

        //Configure the destination/origin view depending on the train type
        if (!item.isArrival()) {
            get(R.id.destinationName).setText(item.getDestination());
            get(R.id.destinationLabel).setText(getContext().getString(R.string.general_destination));
        } else {
            get(R.id.destinationName).setText(item.getOrigin());
            get(R.id.destinationLabel).setText(getContext().getString(R.string.general_origin));
        }

        get(R.id.trainNumber).setText(
                String.format(getContext().getString(R.string.train_number_mode_display),
                        item.getNumber(), item.getMode().toUpperCase()));

        String way = item.getWay();
        // A null or empty way hides the block; the text below is still set, to that null or empty
        // value.
        if ((way == null) || (way.length() == 0)) {
            get(R.id.wayLayout).setVisibilityGone();
        } else {
            // "-" keeps the block shown but replaces the text with the unknown-way string.
            if (way.equals("-")) {
                get(R.id.wayLayout).setVisible();
                way = getContext().getString(R.string.general_unknwon_way);
            } else {
                get(R.id.wayLayout).setVisible();
            }
        }

        get(R.id.wayNumber).setText(way);
        get(R.id.departureTime).setText(item.getStringifiedDate());



        setupDisturbance(item.getEvent());


        // Even positions get grey and odd positions white, the reverse of TrainStopsViewHolder.
        if (position % 2 == 0) {
            get(R.id.topLayout).setBackgroundResource(R.drawable.bg_grey_selector);

        } else {
            get(R.id.topLayout).setBackgroundResource(R.drawable.bg_white_selector);
        }

        final int remainingTime = item.getTimeToTrain();

        // Any event type other than NORMAL hides the countdown; a missing event, or one without a
        // type, falls through to the time checks.
        if ((item.getEvent() != null) && (item.getEvent().getEventType() != null)
                && (item.getEvent().getEventType() != EventType.NORMAL)) {
            get(R.id.remainingLabel).setVisibilityGone();
            get(R.id.remainingTime).setVisibilityGone();
        } else {

            // Example: 12 shows the remaining-time label and the display string formatted with 12,
            // while 60 or -1 hide both views.
            if ((remainingTime < ONE_HOUR) && (remainingTime >= 0)) {
                // Zero shows only the "soon" label, with arrival wording for arrival trains, and
                // hides the number.
                if (remainingTime == 0) {
                    if (!item.isArrival()) {
                        get(R.id.remainingLabel).setVisible().setText(
                                getContext().getString(R.string.general_remaining_time_soon)
                        );
                    } else {
                        get(R.id.remainingLabel).setVisible().setText(
                                getContext().getString(R.string.general_remaining_time_soon_arrival)
                        );
                    }

                    get(R.id.remainingTime).setVisibilityGone();
                } else {
                    if (!item.isArrival()) {

                        get(R.id.remainingLabel).setVisible().setText(
                                getContext().getString(R.string.general_remaining_time));
                    } else {
                        get(R.id.remainingLabel).setVisible().setText(
                                getContext().getString(R.string.general_remaining_time_arrival));
                    }

                    get(R.id.remainingTime).setVisible().setText(
                            String.format(getContext().getString(R.string.general_remainingtime_display),
                                    remainingTime));
                }
            } else {
                get(R.id.remainingLabel).setVisibilityGone();
                get(R.id.remainingTime).setVisibilityGone();
            }

        }

        // INVISIBLE keeps the arrow's space, so the row layout does not shift; the cast requires a
        // RootActivity context.
        if (((RootActivity) getContext()).needsToRemoveLinks()) {

            get(R.id.arrow).setVisibility(View.INVISIBLE);

        } else {

            get(R.id.arrow).setVisibility(View.VISIBLE);

        }


    }
}
