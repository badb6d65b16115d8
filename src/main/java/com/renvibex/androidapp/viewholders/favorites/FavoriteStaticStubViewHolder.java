/*
 * Binds a static menu entry by filling a single title view with the entry's name and a left-side
 * icon.
 */
package com.renvibex.androidapp.viewholders.favorites;

import android.content.res.Resources;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteStaticStub;

/**
 * Viewholder used to show static favorites
 */
public class FavoriteStaticStubViewHolder extends AbstractViewHolder<Favorite> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Resources res, int position, Favorite content) {
        // The cast throws ClassCastException for any other Favorite subtype, so only
        // FavoriteStaticStub items may reach this holder.
        FavoriteStaticStub fav = (FavoriteStaticStub) content;

        get(R.id.staticMenuElementTitle).setText(fav.getName()).setCompoundDrawablesWithIntrinsicBounds(fav.getIconRes(), 0, 0, 0);
    }
}
