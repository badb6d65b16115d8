/*
 * Binds an EntryPoint to a row showing its name and its distance as text built by customDistance,
 * on a white or grey background that alternates by position.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.view.View;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.EntryPoint;

import java.text.DecimalFormat;

/**
 * Geoloc result list view Holder
 */
public class SimpleEntryPointListViewHolder extends AbstractViewHolder<EntryPoint> {


    private final static String TAG = "GeolocResultViewHolder";


    @Override
    public void setContent(Resources res, int position, EntryPoint item) {

        // For a non-negative position the remainder is 0 or 1, so exactly one of the two
        // background branches below applies.
        final int reste = position % 2;

        get(R.id.textViewEntryPointName).setText(item.getName());

        // Change the background color depending on the entry
        if (reste == 0) {
            get(R.id.textViewEntryPointName).setBackgroundDrawable(res.getDrawable(R.drawable.bg_white_selector));
        } else if (reste == 1) {
            get(R.id.textViewEntryPointName).setBackgroundDrawable(res.getDrawable(R.drawable.bg_grey_selector));
        }
        get(R.id.textViewDistance).setVisibility(View.VISIBLE);
        get(R.id.textViewDistance).setText(customDistance(item.getDistance()));
    }


    /**
     * Zero gives an empty string; below 1000 gives a whole number with "m" (e.g. 523.4 gives
     * "523m"); otherwise the value is divided by 1000 and shown with at most one decimal and "km"
     * (e.g. 1560 gives "1.6km").
     */
    private String customDistance(float distance) {
        String result;
        final float distLimit = 1000;

        if (distance == 0) {
            result = "";

        } else {
            if (distance < distLimit) {
                // display the result in meters

                DecimalFormat df = new DecimalFormat("#");
                result = df.format(distance) + "m";

            } else {
                // display the result in kilometers, formated and rounded
                DecimalFormat df = new DecimalFormat("0.#");
                result = df.format((distance / 1000)) + "km";
            }
        }

        return result;
    }


}
