/*
 * Shows a favorite the way FavoriteViewHolder does, but keeps the name field visible and editable,
 * and writes typed text back into the favorite as its custom name. setContent binds through the
 * superclass, then registers this holder as text and focus listener on the field. onTextChanged
 * copies the text while the field has focus, and onFocusChange shows the hint only while the field
 * is unfocused.
 */
package com.renvibex.androidapp.viewholders.favorites;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.favorites.Favorite;

/**
 * Usude to show favorite editor
 */
public class FavoriteEditorViewHolder extends FavoriteViewHolder implements TextWatcher, View.OnFocusChangeListener {

    private Favorite mFavorite; // favorite to edit

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContent(Resources res, int position, Favorite content) {
        super.setContent(res, position, content);
        get(R.id.favoriteBottomName).setVisible();
        mFavorite = content;
        ((EditText) get(R.id.favoriteBottomName).getView()).removeTextChangedListener(this);
        ((EditText) get(R.id.favoriteBottomName).getView()).addTextChangedListener(this);
        ((EditText) get(R.id.favoriteBottomName).getView()).setOnFocusChangeListener(this);
        // Even positions get the grey border and odd ones the white one, e.g. position 0 grey,
        // position 1 white.
        if (position % 2 == 0) {
            get(R.id.favoriteContentLayout).setBackgroundResource(R.drawable.bg_grey_border);
        } else {
            get(R.id.favoriteContentLayout).setBackgroundResource(R.drawable.bg_white_border);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
		// nothing to do
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The focus check ignores text set while binding. super.setContent writes the name before
        // mFavorite is reassigned, so without it that text would land in the previously bound
        // favorite.
        if (((EditText) get(R.id.favoriteBottomName).getView()).getText() != null
                && get(R.id.favoriteBottomName).getView().hasFocus()) {
            mFavorite.setCustomName(((EditText) get(R.id.favoriteBottomName).getView()).getText().toString());
        }
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        // Clearing the hint on focus leaves the field empty while typing; the hint returns once
        // focus leaves.
        if (isFocus == false) {
            ((EditText) view).setHint(R.string.modify_label_hint);
        } else {
            ((EditText) view).setHint("");
        }
    }
}
