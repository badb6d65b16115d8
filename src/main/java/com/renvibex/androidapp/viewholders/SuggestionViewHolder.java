/*
 * Binds an EntryPoint to a suggestion row: the icon is hidden when the id is -2, and the name is
 * rendered from HTML, falling back to toString() when no displayable name is set.
 */
package com.renvibex.androidapp.viewholders;

import android.content.res.Resources;
import android.text.Html;
import android.view.View;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.EntryPoint;

public class SuggestionViewHolder extends AbstractViewHolder<EntryPoint> {

    @Override
    public void setContent(final Resources res, int position, EntryPoint item) {
        if (item.getId().intValue() == -2) {
            get(R.id.suggestionNameIcon).setVisibility(View.GONE);
        } else {
            get(R.id.suggestionNameIcon).setVisibility(View.VISIBLE);
        }
        get(R.id.suggestionName).setText(Html.fromHtml(item.getDisplayableName() == null ? item.toString() : item.getDisplayableName()));
        get(R.id.suggestionName).getView().getParent().requestLayout();
        // Layout is requested on the name's parent and on the row root so both re-measure for the
        // new text length.
        getRootView().requestLayout();
    }

}
