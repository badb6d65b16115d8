package com.renvibex.androidapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.adapters.EfficientListAdapter;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.view.PinnedHeaderListView;
import com.renvibex.androidapp.view.PullToRefreshPinnedHeaderListView;
import com.renvibex.androidlib.interfaces.DateExtractableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic adapter to handle sections and pinned headers (mix of
 * {@link EfficientListAdapter} and {@link PinnedHeaderListView.PinnedHeaderAdapter}).
 */
public class SelectiveSectionPinnedHeaderListAdapter<TBOItem> extends
        EfficientListAdapter<TBOItem> implements SectionIndexer,
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    private static final String TAG = "HeterogeneousListAdapter";

    /**
     * Assigned only by the constructor that takes the context first. The other constructor leaves
     * it null, so the methods that read it must be overridden when that one is used.
     */
    private List<DateExtractableObject> mList;
    private List<Integer> mDaysList = new ArrayList<Integer>();
    private int mPinnedHeaderBackgroundColor;
    private int mPinnedHeaderTextColor;



    /** Display the first section. **/
    private boolean mShouldDisplayFirstSection = true;

    /**
     * Constructor.
     *
     * @param context the UI context
     * @param elementResLayoutId the res ID of the item views
     * @param viewHolderClass the class of the viewholder
     * @param list the data to display
     * @param displayFirstSection true to display the first section
     */
    public SelectiveSectionPinnedHeaderListAdapter(
            final int elementResLayoutId,
            final Context context,
            final Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass,
            final List<TBOItem> list, boolean displayFirstSection) {
        // Does not keep the list as date items, so TBOItem here need not implement
        // DateExtractableObject.
        super(context, elementResLayoutId, viewHolderClass, list);
        this.mShouldDisplayFirstSection = displayFirstSection;
    }

    /**
     * Constructor.
     *
     * @param context the UI context
     * @param elementResLayoutId the res ID of the item views
     * @param viewHolderClass the class of the viewholder
     * @param list the data to display
     * @param displayFirstSection true to display the first section
     */
    @SuppressWarnings("unchecked")
    public SelectiveSectionPinnedHeaderListAdapter(final Context context,
            final int elementResLayoutId,
            final Class<? extends AbstractViewHolder<TBOItem>> viewHolderClass,
            final List<TBOItem> list, boolean displayFirstSection) {
        super(context, elementResLayoutId, viewHolderClass, list);
        // The cast is unchecked and erased. Items that do not implement DateExtractableObject fail
        // with ClassCastException only when a section method reads them.
        this.mList = (List<DateExtractableObject>) list;
        this.mShouldDisplayFirstSection = displayFirstSection;
    }

    @Override
    protected void onRequestView(int position, View view, ViewGroup parent) {
        super.onRequestView(position, view, parent);
        bindSectionHeader(view, position);
    }

    /**
     * The header is shown only on the first row of its section, and never in section 0 while the
     * first section is hidden.
     */
    private void bindSectionHeader(final View itemView, final int position) {
        final View headerLayout = itemView.findViewById(R.id.headerView);
        if (headerLayout != null) {
            final int section = getSectionForPosition(position);
            if (getPositionForSection(section) == position) {
                headerLayout.setVisibility(View.VISIBLE);
            } else {
                headerLayout.setVisibility(View.GONE);
            }
            if (getSectionForPosition(position) == 0
                    && !mShouldDisplayFirstSection) {
                headerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The position is shifted by one to match configurePinnedHeader, which reads position - 1.
     * Example: sections start at 0 and 5. Position 5 becomes 4, the next section starts at 5, and
     * 4 == 5 - 1, so the result is 2 (pushed up). In the last section the next start comes back as
     * 0, so the result stays 1.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        if (position - 1 >= 0) {
            position = position - 1;
        }
        // 0: gone, 1: visible, 2: pushed up
        if (getCount() == 0) {
            return 0;
        }
        if (position < 0) {
            return 0;
        }

        // Current section
        final int section = getSectionForPosition(position);
        // Position after which next section starts
        final int nextSectionPosition = getPositionForSection(section + 1);
        if ((nextSectionPosition != -1)
                && (position == nextSectionPosition - 1)) {
            return 2;
        }
        return 1;
    }

    /**
     * Shows the date of the item at position - 1. Position 0 leaves the header as it is.
     */
    @Override
    public void configurePinnedHeader(final View v, int position, final int alpha) {
        final TextView date = (TextView) v.findViewById(R.id.dateHeaderTextView);
        date.setBackgroundResource(R.color.transparent);
        if (date.getText() != "") {
            date.setBackgroundResource(R.color.white);
        }
        if (position - 1 >= 0) {
            if (getSectionForPosition(position - 1) == 0
                    && !mShouldDisplayFirstSection) {
                date.setText("");
                date.setBackgroundResource(R.color.transparent);
            } else {
                date.setText(mList.get(position - 1).getFullDate());
                date.setBackgroundResource(R.color.white);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Only this list view type gets its header refreshed while scrolling. Other views ignore
        // scroll events.
        if (view instanceof PullToRefreshPinnedHeaderListView) {
            ((PullToRefreshPinnedHeaderListView) view)
                    .configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * An out-of-range section returns 0, so the index one past the last section maps to position
     * 0.
     */
    @Override
    public int getPositionForSection(int section) {
        // First, check against the size to avoid Index Out of Bounds
        if (section < mDaysList.size()) {
            final int day = mDaysList.get(section);
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).getDate().getDate() == day) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Positions outside the list, or days not yet indexed, map to one past the last section.
     */
    @Override
    public int getSectionForPosition(int position) {
        // First, check against the size to avoid Index Out of Bounds
        if (position < mList.size() && position >= 0) {
            // Date.getDate() is the day of the month. Items on the 3rd of different months share a
            // section.
            final int day = mList.get(position).getDate().getDate();
            for (int i = 0; i < mDaysList.size(); i++) {
                if ((day == mDaysList.get(i))) {
                    return i;
                }
            }
        }

        return mDaysList.size();
    }

    /**
     * No section labels are offered to a fast-scroll indexer.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * @return the mPinnedHeaderBackgroundColor
     */
    public int getPinnedHeaderBackgroundColor() {
        return mPinnedHeaderBackgroundColor;
    }

    /**
     * @param mPinnedHeaderBackgroundColor the mPinnedHeaderBackgroundColor to
     *            set
     */
    public void setPinnedHeaderBackgroundColor(int mPinnedHeaderBackgroundColor) {
        this.mPinnedHeaderBackgroundColor = mPinnedHeaderBackgroundColor;
    }

    /**
     * @return the mPinnedHeaderTextColor
     */
    public int getPinnedHeaderTextColor() {
        return mPinnedHeaderTextColor;
    }

    /**
     * @param mPinnedHeaderTextColor the mPinnedHeaderTextColor to set
     */
    public void setPinnedHeaderTextColor(int mPinnedHeaderTextColor) {
        this.mPinnedHeaderTextColor = mPinnedHeaderTextColor;
    }

    /**
     * Same as standard implementation, but also setup the sections.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after the base notification, so the day list matches the data once the rebuild is
        // done.
        setupSections();
    }

    /**
     * Same as standard implementation.
     */
    public void notifyDataSetChangedWithoutSetup() {
        super.notifyDataSetChanged();
    }

    /**
     * Keeps days in first-seen order. For example dates on the 3rd, 3rd and 4th give [3, 4].
     */
    private void setupSections() {
        mDaysList.clear();
        int day;
        for (int i = 0; i < mList.size(); i++) {
            day = mList.get(i).getDate().getDate();
            if (!mDaysList.contains(day)) {
                mDaysList.add(day);
            }
        }
    }

    /**
     * @return the mShouldDisplayFirstSection
     */
    public boolean shouldDisplayFirstSection() {
        return mShouldDisplayFirstSection;
    }

    /**
     * @param mShouldDisplayFirstSection the mShouldDisplayFirstSection to set
     */
    public void setShouldDisplayFirstSection(boolean mShouldDisplayFirstSection) {
        this.mShouldDisplayFirstSection = mShouldDisplayFirstSection;
    }

}
