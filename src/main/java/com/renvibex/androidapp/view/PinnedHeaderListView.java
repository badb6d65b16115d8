package com.renvibex.androidapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.renvibex.androidapp.util.DraggingHelper;

/**
 * ListView that draws the header of the section shown at its top over the rows. Which header and
 * where is asked to the adapter, which must be a {@link PinnedHeaderAdapter}, whenever the list
 * is laid out or scrolled (the adapter calls {@link #configureHeaderView(int)} from onScroll).
 */
public class PinnedHeaderListView extends DraggingHelper {

    public interface PinnedHeaderAdapter {
        /**
         * @return 0 if no header is shown for the top position, 1 if it is shown in place, 2 if it
         *         is pushed up by the next section's first row
         */
        int getPinnedHeaderState(int position);

        /**
         * Fills the header for the section of position; alpha goes from 255 (opaque) down to 0
         * while it is pushed up.
         */
        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int HEADER_GONE = 0;
    private static final int HEADER_VISIBLE = 1;
    private static final int HEADER_PUSHED_UP = 2;

    private View mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderWidth;
    private int mHeaderHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        // The header covers the top of the list, where a faded edge would show through it.
        if (view != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderWidth = mHeaderView.getMeasuredWidth();
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Updates the pinned header for the given top position. Positions are those of the list,
     * header rows included.
     */
    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (mHeaderView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter pinnedHeaderAdapter = (PinnedHeaderAdapter) adapter;
        int top = 0;
        switch (pinnedHeaderAdapter.getPinnedHeaderState(position)) {
            case HEADER_GONE:
                mHeaderVisible = false;
                return;
            case HEADER_PUSHED_UP:
                // The last row of the section pushes the header up as it scrolls out.
                View firstRow = getChildAt(0);
                if (firstRow != null && firstRow.getBottom() < mHeaderHeight) {
                    top = firstRow.getBottom() - mHeaderHeight;
                }
                break;
            case HEADER_VISIBLE:
            default:
                break;
        }
        int alpha = mHeaderHeight == 0 ? 255 : 255 * (mHeaderHeight + top) / mHeaderHeight;
        pinnedHeaderAdapter.configurePinnedHeader(mHeaderView, position, alpha);
        if (mHeaderView.getTop() != top) {
            mHeaderView.layout(0, top, mHeaderWidth, mHeaderHeight + top);
        }
        mHeaderVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
