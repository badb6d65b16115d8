package com.renvibex.androidapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-to-refresh list with a pinned section header. Its refresh header is the first row, so the
 * pinned header adapters read the item at position - 1.
 */
public class PullToRefreshPinnedHeaderListView extends PullToRefreshListView {

    /**
     * Listener of this list; every fragment is one (see AbstractFragment).
     */
    public interface OnRefreshListener extends PullToRefreshListView.OnRefreshListener {
    }

    public PullToRefreshPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
