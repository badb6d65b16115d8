package com.renvibex.androidapp.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the alert screens.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
