package com.renvibex.androidapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.adapters.FavoritesAdapter;

/**
 * List of the favorites, with a pinned section header. In edit mode a favorite is moved by
 * dragging its handle; the drop is handed to the adapter's listener, which keeps it only within
 * the same section.
 */
public class FavoritesListView extends PinnedHeaderListView {

    public FavoritesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHandleId(R.id.favoriteHandle);
        setDropListener(new DropListener() {
            @Override
            public void drop(int from, int to) {
                ((FavoritesAdapter<?>) getAdapter()).getListener().dropFavorite(from, to);
            }
        });
    }

    /**
     * Ends a drag in progress without moving the favorite.
     */
    public void UniversifiedStopDragging() {
        stopDragging();
    }
}
