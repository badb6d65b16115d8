package com.renvibex.androidapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * Custom view to catch filtering completed if needed (for example when keyboard is dismissed)
 */
public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {
    private static final String TAG = AutoCompleteTextView.class.getSimpleName();

    /**
     * Held weakly so this view does not keep the listener alive. The caller must keep its own
     * strong reference, or the callbacks silently stop.
     */
    private WeakReference<OnFilteringCompletedListener> mListener;

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFilterCompleted(count);
        }
    }

    public void setOnFilteringCompletedListener(OnFilteringCompletedListener listener) {
        mListener = new WeakReference<OnFilteringCompletedListener>(listener);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean event_handled = false;
        // With a live listener, Back is consumed before the IME sees it. The action is not
        // checked, so both the down and up events of one press call onFilteringDismissed.
        if (KeyEvent.KEYCODE_BACK == keyCode && mListener != null && mListener.get() != null) {
            mListener.get().onFilteringDismissed();
            event_handled = true;
        }

        return event_handled ? event_handled : super.onKeyPreIme(keyCode, event);
    }

    public interface OnFilteringCompletedListener {
        /**
         * Callback of the custom {@link AutoCompleteTextView}
         * @param count number of items filtered
         */
        void onFilterCompleted(int count);

        /**
         * Callback called when filtering is dismissed (e.g. when keyboard is dismissed)
         */
        void onFilteringDismissed();
    }
}
