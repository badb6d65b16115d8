/*
 * Shows a pager of last-minute messages with a dot indicator and a themed header. The messages and
 * the universe come from the arguments in onCreate. The universe sets the indicator colours,
 * header background and disclaimer text. In the ROUTE universe the fragment also adds itself to
 * the shared mPopupOversList and wires a cancel control, which removes every popup in that list. A
 * back arrow removes only this fragment. setIsFromTrain must be called before the view is built,
 * because the flag is only read in onCreateView.
 */
package com.renvibex.androidapp.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsafen.bkdroid.views.PageControl;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.adapters.EfficientPagerAdapter;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidapp.viewholders.LastMinuteElementViewHolder;
import com.renvibex.androidlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class LastMinuteFragment
    extends PopupFragment
    implements ViewPager.OnPageChangeListener
{

    /** Log tag */
    @SuppressWarnings("unused")
    private static final String TAG = LastMinuteFragment.class.getSimpleName();

    /** The view pager. */
    private ViewPager mViewPager;

    /** The page control. */
    private PageControl mPageControl;

    /** The pager adapter. */
    private EfficientPagerAdapter<Message> mAdapter;

    /** The message list */
    private List<Message> mMessageList = new ArrayList<Message>();

    /** Color used by alert */
    private int mColorEnabled;

    /** Disabled color used by alert */
    private int mColorDisabled;

    /** The title of popup */
    private TextView mTitleTextView;

    /** Is from train */
    private boolean mIsFromTrain = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageList.clear();
        // The clear only empties the list created with the field; the reference is then replaced
        // by the argument list, so the pager shows exactly the messages passed in.
        mMessageList = getArguments().getParcelableArrayList("com.renvibex.androidapp.tag_message_list");
        // Must come before the colour lookups, because getUniverse returns the mUniverse set here.
        setUniverse((Universe) getArguments().getSerializable("com.renvibex.androidapp.key_universe"));

        mColorEnabled = getResources().getColor(getUniverse().getMainColor());
        mColorDisabled = getResources().getColor(R.color.lightGrey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.fragment_last_minute, container, false);

        // instrument viewPager
        mViewPager = (ViewPager) v.findViewById(R.id.lastMinuteViewPager);
        // Each message is shown in one include_last_minute_element page, bound through
        // LastMinuteElementViewHolder.
        mAdapter = new EfficientPagerAdapter<Message>(getActivity(), R.layout.include_last_minute_element, LastMinuteElementViewHolder.class, mMessageList);
        mViewPager.setAdapter(mAdapter);
        // Page changes arrive in onPageSelected, which moves the indicator.
        mViewPager.setOnPageChangeListener(this);

        // instrument the pageControl
        mPageControl = (PageControl) v.findViewById(R.id.pageControl);
        // One indicator per message. With a single message, setAutoHideIfOnlyOne hides the
        // indicator.
        mPageControl.setNumPageIndicator(mAdapter.getCount());
        mPageControl.setIndicatorsColor(mColorEnabled, mColorDisabled);
        mPageControl.setAutoHideIfOnlyOne(true);
        mPageControl.setIndicatorsSize(5.0F, 4.0F);
        mPageControl.setPageControlType(PageControl.PageControlType.CIRCLE);
        // popup title and header background
        mTitleTextView = (TextView) v.findViewById(R.id.lastMinuteLabel);
        // The TRAIN universe gets the station disclaimer. The train check further down runs later
        // and overrides it.
        if (getUniverse() == Universe.TRAIN) {
            mTitleTextView.setText(R.string.general_last_minute_disclaimer_station);
        }
        View header = v.findViewById(R.id.popupHeader);
        header.setBackgroundResource(getUniverse().getPopupTop());
        // Phones get a header with no padding; tablets get standardPadding on all four sides.
        if (!UIUtils.isTablet(getActivity())) {
            header.setPadding(0, 0, 0, 0);
        } else {
            final int padding = getResources().getDimensionPixelSize(R.dimen.standardPadding);
            header.setPadding(padding, padding, padding, padding);
        }

        // Runs after the universe check, so a train origin wins over the station wording.
        if (mIsFromTrain) {
            ((TextView) v.findViewById(R.id.lastMinuteLabel)).setText(getString( R.string.general_last_minute_disclaimer_train));
        }

        // Only ROUTE popups join the shared list, so only they are dismissed together by the
        // cancel control.
        if (getUniverse() == Universe.ROUTE) {
            mPopupOversList.add(this);
            final View view = v.findViewById(R.id.cancelDialog);
            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Each popup in the shared list is removed in its own committed transaction,
                    // including this fragment.
                    for (int i = 0; i < mPopupOversList.size(); i++) {
                        getFragmentManager().beginTransaction().remove(mPopupOversList.get(i)).commit();
                    }
                }
            });

            // Enlarges the cancel control's touch area inside its parent by 30, so it is easier to
            // hit.
            UIUtils.changeTouchDelegate(view, (View) view.getParent(), 30);

            v.findViewById(R.id.backArrow).setVisibility(View.VISIBLE);
            v.findViewById(R.id.backArrow).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The back arrow removes only this fragment, leaving any other popups in the
                    // list shown.
                    getFragmentManager().beginTransaction().remove(LastMinuteFragment.this).commit();
                }
            });
        }

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSelected(int position) {
        // Keeps the highlighted indicator in step with the visible page.
        mPageControl.setCurrentPage(position);
    }

    @Override
    public Universe getUniverse() {
        // Returns the universe read in onCreate; before that it is whatever mUniverse already
        // holds.
        return mUniverse;
    }

    @Override
    public void onRefresh(boolean doheaderreset) {
    }

    /**
     * Only takes effect if called before onCreateView, where the flag picks the disclaimer text.
     */
    public void setIsFromTrain(boolean isFromTrain) {
        mIsFromTrain = isFromTrain;
    }

}
