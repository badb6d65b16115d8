package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.TrainExtended;

/**
 * Train list view Holder
 */
public class TrainDesembiquityViewHolder extends AbstractViewHolder<TrainExtended> {



    /**
     * Origin, destination and the "N° number mode" text are upper-cased using the default locale.
     */
    @Override
    public void setContent(Resources res, int position, TrainExtended content) {



        // Even rows are white and odd rows are grey, the reverse of RouteViewHolder.
        final int reste = position % 2;



        get(R.id.textViewDepartureTime).setText(content.getStringifiedDepartureDate());
        get(R.id.textViewTraject).setText(new StringBuilder(content.getOrigin().toUpperCase()).append(
                " > ").append(content.getDestination().toUpperCase()));

        get(R.id.textViewNumberName).setText(("N° " + content.getNumber() + " "
                + content.getMode()).toUpperCase());

        // Any non-null event shows the icon, whatever its type, including NORMAL; a reused row
        // without one hides it.
        if (content.getEvent() != null) {
            get(R.id.imageView_event).setVisible();
        } else {
            get(R.id.imageView_event).setVisibilityGone();
        }

        // Change the background color depending on the entry
        if (reste == 0) {
            get(R.id.layout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_white_selector));
        } else if (reste == 1) {
            get(R.id.layout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_grey_selector));
        }


    }

}
