/*
 * Fills the placeholder row of a favorites section that has no entries. The section title and the
 * empty message come from the favorite's type, then the header is given a white background and
 * black title text.
 */
package com.renvibex.androidapp.viewholders.favorites;

import android.content.res.Resources;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.favorites.Favorite;

/**
 * Favorite empty viewholder
 */
public class FavoriteEmptyViewHolder extends AbstractViewHolder<Favorite> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Resources res, int position, Favorite content) {
        // A type other than these three keeps the texts the reused view held, though the header
        // colors below are still applied.
        switch (content.getType()) {
            case STATION:
                get(R.id.emptyfavoriteTextView).setText(getContext().getString(R.string.favorite_empty_station));
                get(R.id.favoriteSectionTitleTextView).setText(getContext().getString(R.string.favorite_station_title));
                break;
            case ROUTE:
                get(R.id.favoriteSectionTitleTextView).setText(getContext().getString(R.string.favorite_route_title));
                get(R.id.emptyfavoriteTextView).setText(getContext().getString(R.string.favorite_empty_route));
                break;
            case TRAIN:
                get(R.id.favoriteSectionTitleTextView).setText(getContext().getString(R.string.favorite_train_title));
                get(R.id.emptyfavoriteTextView).setText(getContext().getString(R.string.favorite_empty_train));
                break;
        }
        get(R.id.headerView).setBackgroundResource(R.color.white);
        ((TextView) get(R.id.favoriteSectionTitleTextView).getView()).setTextColor(getContext().getResources().getColor(R.color.black));
    }


}
