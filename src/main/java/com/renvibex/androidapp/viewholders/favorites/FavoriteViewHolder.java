/*
 * Binds one saved favorite row (station, route or train) together with the section header above
 * it. For each type it writes the header title, adding the static favorite count when it is
 * non-zero. It also fills the top and bottom names, colors the custom name, frames it in edit mode
 * and picks the arrow. setItemBackground then stripes the row. After the switch, the header colors
 * are reset and the custom name is shown or hidden.
 */
package com.renvibex.androidapp.viewholders.favorites;

import android.content.res.Resources;
import android.text.Html;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

/**
 * Adapter favorite viewholder
 */
public class FavoriteViewHolder extends AbstractViewHolder<Favorite> {

    /**
     * Set first in setContent and read at its end for the custom-name visibility, and by
     * getFavorite.
     */
    protected Favorite mContent; // favorite to display

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Resources res, final int position, Favorite content) {
        mContent = content;

        switch (content.getType()) {
            case STATION:
                // update section title
                if (FavoriteStation.getFavoriteStationCount() == 0) {
                    get(R.id.favoriteSectionTitleTextView).setText(Html.fromHtml(getContext().getString(R.string.favorite_station_title)));
                } else {
                    get(R.id.favoriteSectionTitleTextView).setText(Html.fromHtml(getContext().getString(R.string.favorite_station_title) + String.format(getContext().getString(R.string.favorite_number), FavoriteStation.getFavoriteStationCount())));
                }
                // setup subviews
                get(R.id.favoriteTopName).setText(content.getName());
                // Guarded so a layout without the bottom name view still binds a station row.
                if (get(R.id.favoriteBottomName).getView() != null) {
                    ((TextView) get(R.id.favoriteBottomName).setText(content.getCustomName()).getView()).setTextColor(getRootView().getResources().getColor(Universe.STATION.getMainColor()));
                    // In edit mode the custom name gets a station-specific selector background.
                    if (content.isInEditMode()) {
                        get(R.id.favoriteBottomName).setBackgroundResource(R.drawable.text_area_favorite_red_selector);
                    }
                }
                get(R.id.favoriteArrow).setImageResource(Universe.STATION.getArrowUp());
                setItemBackground(position);
                break;

            case ROUTE:
                // update section title
                if (FavoriteRoute.getFavoriteRouteCount() == 0) {
                    get(R.id.favoriteSectionTitleTextView).setText(Html.fromHtml(getContext().getString(R.string.favorite_route_title)));
                } else {
                    get(R.id.favoriteSectionTitleTextView).setText(Html.fromHtml(getContext().getString(R.string.favorite_route_title) + String.format(getContext().getString(R.string.favorite_number), FavoriteRoute.getFavoriteRouteCount())));
                }
                // setup subviews
                final FavoriteRoute fav = (FavoriteRoute) content;

                String departureTitle;
                // The street prefixes the place name only when it is non-null and non-empty:
                // street S with name N gives "S, N", while a null or empty street gives just "N".
                if (fav.getDepartureStreet() != null && !fav.getDepartureStreet().equals("")) {
                    departureTitle = fav.getDepartureStreet() + ", " + fav.getDepartureName();
                } else {
                    departureTitle = fav.getDepartureName();
                }

                String arrivalTitle;
                if (fav.getArrivalStreet() != null && !fav.getArrivalStreet().equals("")) {
                    arrivalTitle = fav.getArrivalStreet() + ", " + fav.getArrivalName();
                } else {
                    arrivalTitle = fav.getArrivalName();
                }

                get(R.id.favoriteTopName).setText(departureTitle + " > " + arrivalTitle);

                ((TextView) get(R.id.favoriteBottomName).setText(((FavoriteRoute) content).getCustomName()).getView()).setTextColor(getRootView().getResources().getColor(Universe.ROUTE.getMainColor()));

                if (content.isInEditMode()) {
                    get(R.id.favoriteBottomName).setBackgroundResource(R.drawable.text_area_favorite_purple_selector);
                }

                get(R.id.favoriteArrow).setImageResource(Universe.ROUTE.getArrowUp());
                setItemBackground(position);
                break;

            case TRAIN:
                // update section title
                if (FavoriteTrain.getFavoriteTrainCount() == 0) {
                    get(R.id.favoriteSectionTitleTextView).setText(Html.fromHtml(getContext().getString(R.string.favorite_train_title)));
                } else {
                    get(R.id.favoriteSectionTitleTextView).setText(Html.fromHtml(getContext().getString(R.string.favorite_train_title) + String.format(getContext().getString(R.string.favorite_number), FavoriteTrain.getFavoriteTrainCount())));
                }
                // setup subviwes
                ((TextView) get(R.id.favoriteBottomName).setText(content.getCustomName()).getView()).setTextColor(getRootView().getResources().getColor(Universe.TRAIN.getMainColor()));
                if (content.isInEditMode()) {
                    get(R.id.favoriteBottomName).setBackgroundResource(R.drawable.text_area_favorite_blue_selector);
                }
                get(R.id.favoriteTopName).setText(content.getName());

                get(R.id.favoriteArrow).setImageResource(Universe.TRAIN.getArrowUp());
                setItemBackground(position);
                break;
        }
        get(R.id.headerView).setBackgroundResource(R.color.white);
        ((TextView) get(R.id.favoriteSectionTitleTextView).getView()).setTextColor(getContext().getResources().getColor(R.color.black));
        // update visibility if it has a custom name
        if (mContent.hasCustomName()) {
            get(R.id.favoriteBottomName).setVisible();
        } else {
            get(R.id.favoriteBottomName).setVisibilityGone();
        }
    }

    private void setItemBackground(int position) {
        // Stripes rows by position parity: even positions such as 4 get the grey border, odd ones
        // such as 7 the white border.
        if (position % 2 == 0) {
            get(R.id.favoriteContainer).setBackgroundResource(R.drawable.bg_grey_border);
        } else {
            get(R.id.favoriteContainer).setBackgroundResource(R.drawable.bg_white_border);
        }
    }

    public Favorite getFavorite(){
        // Returns null before the first setContent call.
        return mContent;
    }


}
