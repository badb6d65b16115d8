/*
 * Shows a four-page tutorial in a pager and closes itself when the user reaches the last page,
 * which is a blank view. The back and next buttons move the pager one page at a time, and the back
 * button is hidden on the first page. While the user swipes from the third page toward the blank
 * fourth, the buttons fade out in step with the scroll offset. Selecting the fourth page schedules
 * a close, which happens once the pager stops scrolling.
 */
package com.renvibex.androidapp.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.util.UIUtils;

public class TutorialActivity extends Activity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private TutoPagerAdapter mAdapter;
    /**
     * Set when index 3 is selected and never reset, so the activity finishes at the next idle
     * scroll state.
     */
    private boolean mCloseScheduled = false;
    private View mPreviousButton;
    private View mNextButton;
    private View mCloseButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!UIUtils.isTablet(this)) {
            // Force portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.screen_tutorial);
        mPreviousButton = findViewById(R.id.tutorialBackButton);
        mNextButton = findViewById(R.id.tutorialNextButton);
        mCloseButton = findViewById(R.id.cancelDialog);
        // Called by hand before the pager exists so that the back button starts hidden. It only
        // touches button views, which are already looked up by this point.
        onPageSelected(0);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(this);
        mAdapter = new TutoPagerAdapter();
        mViewPager.setAdapter(mAdapter);
    }

    public void closePopup(View view) {
        finish();
    }

    private class TutoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Three tutorial layouts plus the blank closing page at index 3.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view = null;
            // Index 3 is an empty View with nothing on it. Reaching it is what triggers the close.
            if (position == 3) {
                view = new View(TutorialActivity.this);
            }
            else {
                switch (position) {
                    case 0:
                        view = getLayoutInflater().inflate(R.layout.item_tutorial_page_1, collection, false);
                        break;
                    case 1:
                        view = getLayoutInflater().inflate(R.layout.item_tutorial_page_2, collection, false);
                        break;
                    case 2:
                        view = getLayoutInflater().inflate(R.layout.item_tutorial_page_3, collection, false);
                        break;
                }
            }

            // The page is added to the pager, and the same view is returned as its key to match
            // isViewFromObject.
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
    }

    public void goNext(View view) {
        // ViewPager clamps the index to the valid range, so next on the last page or previous on
        // the first does nothing. Next from index 2 moves to the blank page and so closes the
        // tutorial.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    public void goPrevious(View view) {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Waiting for SCROLL_STATE_IDLE lets the swipe to the blank page finish before the
        // activity closes.
        if (i == ViewPager.SCROLL_STATE_IDLE && mCloseScheduled) {
            closePopup(null);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // Applies only while scrolling away from index 2 while it is still the current page.
        // setAlpha needs API 11. The offset v runs from 0 to 1, so v = 0.25 gives alpha 0.75.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            && (i==2 & mViewPager.getCurrentItem()==2) ) {
            mNextButton.setAlpha(1 - v);
            mPreviousButton.setAlpha(1 - v);
            mCloseButton.setAlpha(1 - v);
        }
    }

    @Override
    public void onPageSelected(int i) {
        // No earlier page exists at index 0, so the back button is hidden there.
        if (i==0) {
            mPreviousButton.setVisibility(View.GONE);
        }
        else {
            mPreviousButton.setVisibility(View.VISIBLE);
        }
        if (i==3) {
            mCloseScheduled = true;
        }
    }
}
