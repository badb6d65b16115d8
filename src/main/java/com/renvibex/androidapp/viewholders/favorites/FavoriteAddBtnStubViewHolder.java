/*
 * Labels the add button at the foot of a favorites section with text chosen by the favorite's
 * type. It also keeps that favorite so callers can ask which section the row belongs to.
 */
package com.renvibex.androidapp.viewholders.favorites;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.favorites.Favorite;

/**
 * Favorite add button viewholder
 */
public class FavoriteAddBtnStubViewHolder extends AbstractViewHolder<Favorite> {

    private Favorite mContent; // favorite content

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Resources res, int position, Favorite content) {
        mContent = content;
        // Only these three types set a label; any other type leaves the button with whatever text
        // the reused view already held.
        switch (content.getType()) {
            case STATION:
                get(R.id.favoriteSectionBtn).setText(getRootView().getContext().getString(R.string.add_station));
                break;
            case ROUTE:
                get(R.id.favoriteSectionBtn).setText(getRootView().getContext().getString(R.string.add_itinerary));
                break;
            case TRAIN:
                get(R.id.favoriteSectionBtn).setText(getRootView().getContext().getString(R.string.add_train));
                break;
        }
    }

    /**
     * Returns the ordinal of the stored favorite's type, so it needs setContent to have run first;
     * before that mContent is null.
     */
    public int getSectionType(){
        return mContent.getType().ordinal();
    }
}
