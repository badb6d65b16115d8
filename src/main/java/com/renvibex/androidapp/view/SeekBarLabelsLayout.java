/*
 * Lays out two inflated text labels, each centred horizontally on one third and two thirds of its
 * own width, at natural size along the top edge. Every constructor calls init, which adds the
 * labels as children. onLayout then measures and places each child in turn.
 */
package com.renvibex.androidapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.R;

/**
 * Shows two seek bar labels, centered at one third and two thirds of the width.
 */
public class SeekBarLabelsLayout extends ViewGroup {
    public SeekBarLabelsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBarLabelsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekBarLabelsLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // With a null root, the inflated label gets no layout params from a parent at inflate
        // time.
        TextView firstLabel = (TextView) inflater.inflate(R.layout.item_seekbar_label, null);
        firstLabel.setText(R.string.widget_update_15);
        TextView secondLabel = (TextView) inflater.inflate(R.layout.item_seekbar_label, null);
        secondLabel.setText(R.string.widget_update_30);
        addView(firstLabel);
        addView(secondLabel);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getWidth(); // widget's total width

        //make sure the labels are wrap_content mode
        int lsHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int lsWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // for each label, position it correctly
        for (int i = 0; i < getChildCount(); i++) {
            View label = getChildAt(i);
            label.measure(lsWidthSpec, lsHeightSpec);
            // width/3 is computed first, as an integer. For width 300 and a 40-wide label this
            // gives 80..120 for i = 0 and 180..220 for i = 1. A 41-wide label also gets 80..120,
            // because 41/2 is 20.
            label.layout((width/3 * (i + 1)) - label.getMeasuredWidth() / 2, 0, (width/3 * (i + 1)) + label.getMeasuredWidth() / 2,
                    label.getMeasuredHeight());
        }
    }
}
