package com.renvibex.androidapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class FocusFixedScrollView extends ScrollView {
    public FocusFixedScrollView(Context context) {
        super(context);
    }

    public FocusFixedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* Always reports the scroll view itself as the focused view */
    @Override
    public View findFocus() {
        // No child is ever reported as focused, so ScrollView's checks for a focused descendant to
        // keep in view find none.
        return this;
    }
}
