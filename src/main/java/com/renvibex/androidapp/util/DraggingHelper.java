package com.renvibex.androidapp.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by their handle: a row touched on its handle follows the
 * finger, and when it is released the drop listener gets the row's position and the position
 * under the finger. Without a drop listener the list behaves as a plain ListView.
 */
public class DraggingHelper extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private int mHandleId;
    /** The row being dragged, or null when no drag is in progress. */
    private View mDraggedView;
    private int mDragPosition;
    private float mDragStartY;

    public DraggingHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        mDropListener = dropListener;
    }

    /**
     * @param handleId id of the view, inside each row, that starts a drag when touched
     */
    public void setHandleId(int handleId) {
        mHandleId = handleId;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(mHandleId);
            if (handle != null && handle.isShown()) {
                Rect bounds = new Rect();
                handle.getDrawingRect(bounds);
                offsetDescendantRectToMyCoords(handle, bounds);
                if (bounds.contains(x, y)) {
                    mDraggedView = row;
                    mDragPosition = position;
                    mDragStartY = y;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDraggedView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDraggedView.setTranslationY(ev.getY() - mDragStartY);
                break;
            case MotionEvent.ACTION_UP:
                // The row is put back first, so that the row found under the finger is not the
                // dragged one. Off the rows (padding, dividers), the drop goes to the next row
                // down, or to the last one below them all.
                stopDragging();
                int y = (int) ev.getY();
                int to = pointToPosition((int) ev.getX(), y);
                for (int i = 0; to == INVALID_POSITION && i < getChildCount(); i++) {
                    if (y < getChildAt(i).getBottom()) to = getFirstVisiblePosition() + i;
                }
                if (to == INVALID_POSITION) {
                    to = getLastVisiblePosition();
                }
                if (to != mDragPosition) {
                    mDropListener.drop(mDragPosition, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                break;
        }
        return true;
    }

    /**
     * Puts the dragged row back in its place and ends the drag, without any drop.
     */
    protected void stopDragging() {
        if (mDraggedView != null) {
            mDraggedView.setTranslationY(0);
            mDraggedView = null;
        }
    }
}
