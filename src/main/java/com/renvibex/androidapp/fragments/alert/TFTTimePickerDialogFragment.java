/*
 * Wraps a 24-hour TimePickerDialog in a DialogFragment and passes the chosen time, together with
 * the step view holder, list position and picker id given at construction, to an
 * OnTimeSetListener. The inner dialog subclass turns forwarding off when it stops, so time-set
 * callbacks that arrive after the stop are dropped.
 */
package com.renvibex.androidapp.fragments.alert;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.renvibex.androidapp.viewholders.TFTRouteStepsViewHolder;

public class TFTTimePickerDialogFragment extends DialogFragment
{

    /**
     * The initial time shown by the dialog, overwritten with each forwarded pick.
     */
    private int mHours;
    private int mMinutes;

    private TFTRouteStepsViewHolder mHolder;
    private int mTimePickerId;

    private TimePickerDialog mDialog;

    private OnTimeSetListener mListener;
    private int mPosition;
    /**
     * Cleared by TFTTimePickerDialog.onStop; nothing here sets it back to true.
     */
    private boolean mListenerEnabled = true;

    interface OnTimeSetListener
    {
        void onTimeSet(TFTRouteStepsViewHolder stepHolder, int position, int hour, int minute, int timePickerId);
    }

    public TFTTimePickerDialogFragment()
    {
    }

    /**
     * The values are kept in fields and read by onCreateDialog and by the time-set callback.
     */
    public TFTTimePickerDialogFragment(OnTimeSetListener callback, int hours, int minutes, TFTRouteStepsViewHolder holder, int position, int timePickerId)
    {
        mListener = callback;
        mHours = hours;
        mMinutes = minutes;
        mHolder = holder;
        mTimePickerId = timePickerId;
        mPosition = position;
    }
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Forwarding requires an open dialog and a listener; otherwise the picked time is not
            // stored either.
            if (mListenerEnabled && mListener != null)
            {
                mHours = hourOfDay;
                mMinutes = minute;
                mListener.onTimeSet(mHolder, mPosition, mHours, mMinutes, mTimePickerId);
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The final true requests 24-hour display.
        mDialog = new TFTTimePickerDialog(getActivity(), mTimeSetListener, mHours, mMinutes, true);

        return mDialog;
    }
    
    
    private class TFTTimePickerDialog extends TimePickerDialog{

        public TFTTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }
        @Override
        public void onStop() {
            // Ignore time set callbacks once the dialog is stopped
            mListenerEnabled = false;
            super.onStop();
        }
    }
}
