package com.renvibex.androidapp.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvibex.androidapp.R;

import java.util.Date;

/**
 * ListView that is refreshed by pulling it down from its top. The refresh header sits above the
 * first row with no height; pulling opens it, and releasing it once fully open calls
 * {@link OnRefreshListener#onRefresh(boolean)} with true. It stays open until
 * {@link #onRefreshComplete()}.
 * <p>
 * The refresh header is the list's first row, so item click positions are given without it:
 * position 0 is the adapter's first item.
 */
public class PullToRefreshListView extends PinnedHeaderListView {

    public interface OnRefreshListener {
        /**
         * @param fromPullToRefresh true when the user pulled the list
         */
        void onRefresh(boolean fromPullToRefresh);
    }

    private static final int IDLE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    private final FrameLayout mHeaderContainer;
    private final int mHeaderHeight;
    private final View mArrow;
    private final View mProgressBar;
    private final TextView mDisclaimerTextView;
    private final TextView mLastUpdateTextView;

    private OnRefreshListener mOnRefreshListener;
    private boolean mPullToRefreshEnabled = true;
    private boolean mAutoHandleInitialDisplay;
    private int mState = IDLE;
    /** Y of the touch when the list was last seen at its top, or -1 when not tracking a pull. */
    private float mPullStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = LayoutInflater.from(context).inflate(R.layout.include_pull_to_refresh_header, null);
        mArrow = header.findViewById(R.id.pullToRefreshArrow);
        mProgressBar = header.findViewById(R.id.pullProgressBar);
        mDisclaimerTextView = (TextView) header.findViewById(R.id.pullToRefreshDisclaimerTextView);
        mLastUpdateTextView = (TextView) header.findViewById(R.id.pullToRefreshLastUpdateTextView);
        header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mHeaderHeight = header.getMeasuredHeight();

        // The container's height shows as much of the header as was pulled, from its bottom.
        mHeaderContainer = new FrameLayout(context);
        mHeaderContainer.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight,
                Gravity.BOTTOM));
        mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mHeaderContainer, null, false);
        setHeaderHeight(0);
        setState(IDLE);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        mPullToRefreshEnabled = enabled;
    }

    /**
     * @param autoHandle true to go back to the top of the list by itself at the end of each
     *            refresh; otherwise the owner calls {@link #displayInitialHeader()} when it fits
     */
    public void setAutoHandleInitialDisplay(boolean autoHandle) {
        mAutoHandleInitialDisplay = autoHandle;
    }

    /**
     * Shows the list from its first row, the refresh header closed.
     */
    public void displayInitialHeader() {
        setSelection(0);
    }

    /**
     * Closes the refresh header and shows the time of this update in it.
     */
    public void onRefreshComplete() {
        setState(IDLE);
        setHeaderHeight(0);
        mLastUpdateTextView.setText(String.format(getContext().getString(R.string.general_pull_to_refresh_update),
                DateFormat.getTimeFormat(getContext()).format(new Date())));
        if (mAutoHandleInitialDisplay) {
            displayInitialHeader();
        }
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPullToRefreshEnabled || mState == REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The pull is measured from where the finger was when the top was reached.
                if (mState == IDLE && !isAtTop()) {
                    mPullStartY = -1;
                    break;
                }
                if (mPullStartY < 0) {
                    mPullStartY = ev.getY();
                }
                int pulled = (int) (ev.getY() - mPullStartY) / 2;
                if (pulled > 0) {
                    setHeaderHeight(Math.min(pulled, mHeaderHeight));
                    setState(pulled >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                    return true;
                }
                if (mState != IDLE) {
                    setHeaderHeight(0);
                    setState(IDLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPullStartY = -1;
                if (mState == IDLE) {
                    break;
                }
                if (mState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setState(REFRESHING);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh(true);
                    }
                } else {
                    setHeaderHeight(0);
                    setState(IDLE);
                }
                // The list saw no move of this gesture, so it must not take the release as a tap.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setHeaderHeight(int height) {
        // The list measures a row of height 0 as wrap content: the closed header is hidden instead.
        mHeaderContainer.getChildAt(0).setVisibility(height == 0 ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.height = height;
        mHeaderContainer.setLayoutParams(params);
    }

    private void setState(int state) {
        mState = state;
        mArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
        mArrow.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
        mProgressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        if (state == REFRESHING) {
            mDisclaimerTextView.setText(R.string.general_loading);
        } else {
            mDisclaimerTextView.setText(state == RELEASE_TO_REFRESH ? R.string.general_pull_to_refresh_release
                    : R.string.general_pull_to_refresh_disclaimer);
        }
    }
}
