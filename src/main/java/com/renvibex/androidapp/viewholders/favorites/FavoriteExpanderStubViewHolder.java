/*
 * Draws the row at the foot of a favorites section that opens or closes it, and tracks whether it
 * is open. setContent sets the texts, down arrow and section color from the favorite's type, then
 * adjusts the texts according to mIsExpanded. expand and collapse change only the flag and rotate
 * the arrow, so the texts change on the next setContent call.
 */
package com.renvibex.androidapp.viewholders.favorites;

import android.content.res.Resources;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.nineoldandroids.animation.ObjectAnimator;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.favorites.Favorite;

/**
 * Favorite expander viewholder
 */
public class FavoriteExpanderStubViewHolder extends AbstractViewHolder<Favorite> {

    private Favorite mContent; // favorite content
    /**
     * setContent does not reset this flag, so a holder rebound to another section keeps the old
     * value unless setIsExpanded is called.
     */
    private boolean mIsExpanded; // whether the section is expanded or not

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Resources res, int position, Favorite content) {
        mContent = content;
        switch (content.getType()) {
            case STATION:
                get(R.id.menuExpanderTextView).setText(getRootView().getContext().getString(R.string.menu_expander_toutes));

                get(R.id.menuExpanderSectionTextView).setText(getRootView().getContext().getString(R.string.menu_expander_stations));
                get(R.id.menuExpanderArrowImageView).setImageResource(Universe.STATION.getArrowDown());
                ((TextView) get(R.id.menuExpanderSectionTextView).getView()).setTextColor(getContext().getResources().getColor(Universe.STATION.getMainColor()));
                break;
            case ROUTE:
                get(R.id.menuExpanderTextView).setText(getRootView().getContext().getString(R.string.menu_expander_tous));
                get(R.id.menuExpanderSectionTextView).setText(getRootView().getContext().getString(R.string.menu_expander_routes));
                get(R.id.menuExpanderArrowImageView).setImageResource(Universe.ROUTE.getArrowDown());
                ((TextView) get(R.id.menuExpanderSectionTextView).getView()).setTextColor(getContext().getResources().getColor(Universe.ROUTE.getMainColor()));
                break;
            case TRAIN:
                get(R.id.menuExpanderTextView).setText(getRootView().getContext().getString(R.string.menu_expander_tous));
                get(R.id.menuExpanderSectionTextView).setText(getRootView().getContext().getString(R.string.menu_expander_trains));
                get(R.id.menuExpanderArrowImageView).setImageResource(Universe.TRAIN.getArrowDown());
                ((TextView) get(R.id.menuExpanderSectionTextView).getView()).setTextColor(getContext().getResources().getColor(Universe.TRAIN.getMainColor()));
                break;
        }
        // When expanded, the section text is replaced by the collapse label and the other text is
        // hidden. When collapsed, the type-specific texts set above stay and that text is shown
        // again.
        if (mIsExpanded) {
            // favorite is expended : show colapse
            get(R.id.menuExpanderSectionTextView).setText(getContext().getString(R.string.menu_expander_collapse));
            get(R.id.menuExpanderTextView).setVisibilityGone();
        } else {
            // colapsed show view more
            get(R.id.menuExpanderTextView).setVisible();
        }
    }


    /**
     * expand the section
     */
    public void expand() {
        mIsExpanded = true;
        // Turns the arrow from 0 to 180 degrees through the view's "rotation" property, so the
        // down arrow ends up pointing up.
        ObjectAnimator animator = ObjectAnimator.ofFloat(get(R.id.menuExpanderArrowImageView).getView(), "rotation", 0f, 180f);
        animator.start();
    }

    /**
     * collapse the section
     */
    public void collapse() {
        mIsExpanded = false;
        // The reverse turn, 180 back to 0, brings the arrow back to its down-pointing image
        // orientation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(get(R.id.menuExpanderArrowImageView).getView(), "rotation", 180f, 0f);
        animator.start();
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setIsExpanded(boolean mIsExpanded) {
        this.mIsExpanded = mIsExpanded;
    }

    public int getSectionType(){
        // Ordinal of the stored favorite's type; mContent is null until setContent has run.
        return mContent.getType().ordinal();
    }
}
