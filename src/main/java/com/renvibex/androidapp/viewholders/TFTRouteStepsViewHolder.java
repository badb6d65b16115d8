/*
 * Binds one Step of a route to a row where the user picks whether to watch it and in what time
 * window. setContent paints the background, fills the train and stop texts and the date span,
 * shows the window from mStepSurveillanceTimeRange and sets up the checkbox. Clicks on the window
 * times or the checkbox then go back to the listener along with the stored mPosition. Before
 * setContent, setRootView, setListener and setSurveillanceTimeRange must have run, and setPosition
 * sets the position the listener receives. View lookups go through this holder's own root view and
 * ViewHelper overrides.
 */
package com.renvibex.androidapp.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solsafen.bkdroid.adapters.AbstractViewHolder;
import com.solsafen.bkdroid.views.util.ViewHelper;
import com.solsafen.bkdroid.views.util.ViewWrapper;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.alert.model.StepSurveillanceTimeRange;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.StepType;

import java.lang.ref.WeakReference;
import java.util.Date;

public class TFTRouteStepsViewHolder extends AbstractViewHolder<Step> implements View.OnClickListener {
    /**
     * Each id and tag pair is passed to onShowTimePicker so the listener can tell the start slot
     * from the end slot; 2 and TIME_DIALOG_END mark the end slot.
     */
    public static final int TIME_DIALOG_START_ID = 1;
    public static final String TIME_DIALOG_START = "TIME_DIALOG_START";
    public static final int TIME_DIALOG_END_ID = 2;
    public static final String TIME_DIALOG_END = "TIME_DIALOG_END";
    private CheckBox mCheckBox;
    /**
     * Held weakly so the row does not keep the listener alive; get() returns null once the
     * listener has been collected.
     */
    private WeakReference<OnTrainDetailViewHolderListener> mListener;
    private StepSurveillanceTimeRange mStepSurveillanceTimeRange;
    /**
     * The position reported to the listener; only setPosition sets it, setContent does not.
     */
    private int mPosition;

    protected Universe mUniverse;
    private View mRootView;
    private ViewHelper mViewHelper;
    private int mRootLayoutInflate;
    private int mSizeList;

    public void setListener(OnTrainDetailViewHolderListener listener) {
        mListener = new WeakReference<OnTrainDetailViewHolderListener>(listener);
    }

    /**
     * Listener notified of checkbox changes and time picker requests
     */
    public interface OnTrainDetailViewHolderListener {
        /**
         * Receives the slot id and tag plus the hour and minute parsed from the clicked time text,
         * so the picker can start at the shown time.
         */
        void onShowTimePicker(TFTRouteStepsViewHolder viewHolder, int position, int timeSlot, String timeDialogData, int hours, int minutes);

        /**
         * Called on each checkbox click, and also on each bind of an eligible transport step, with
         * the box forced to checked.
         */
        void onCheckboxStateChanged(TFTRouteStepsViewHolder viewHolder, int position, boolean isChecked);
    }

    @Override
    public void setContent(Resources res, int position, Step item) {
        if (position % 2 == 0) {
            get(R.id.bcgLayout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_white_selector));
        } else {
            get(R.id.bcgLayout).setBackgroundDrawable(res.getDrawable(R.drawable.bg_grey_selector));
        }
        // Must be found before displayCheckBox runs, since that method uses it.
        mCheckBox = (CheckBox) findViewById(R.id.item_checkbox);
        setUpTrajectTransport(position, item, res);
        displayCheckBox(position, item);

    }


    private void setUpTrajectTransport(int position, Step step, Resources res) {

        get(R.id.textViewStepSummary).setVisible().setText(String.format(res.getString(R.string.titleTrajet), step.getDepatureStop().getName(), step.getArrivalStop().getName()));

        get(R.id.textViewTrainToTake).setVisible().setText(String.format(res.getString(R.string.tft_routes_steps_train), step.getStepMode(), step.getDepatureStop().getNumber()));
        get(R.id.textViewTrainToTakeType).setVisible().setText(String.format(res.getString(R.string.tft_routes_steps_train), step.getStepMode()));
        get(R.id.textViewTrainToTakeNumber).setVisible().setText(step.getDepatureStop().getNumber());

        final Date departure = step.getDepatureStop().getDate();
        final Date arrival = step.getArrivalStop().getDate();

        // Only notification-eligible steps show the time window block.
        if (step.isNotificationEligible()) {
            get(R.id.bloc_time).setVisibility(View.VISIBLE);
        } else {
            get(R.id.bloc_time).setVisibility(View.GONE);
        }

        String format = "yyyy-MM-dd";
        String departureDate = UIUtils.formatDate(format, departure);
        String arrivalDate = UIUtils.formatDate(format, arrival);
        // The dates are compared as yyyy-MM-dd text, so two times on the same calendar day match
        // whatever their hours.
        boolean sameDay = departureDate.equals(arrivalDate);

        format = "' 'dd/MM/yyyy '-' HH'h'mm";
        departureDate = UIUtils.formatDate(format, departure);
        // On the same day the arrival shows only the time, giving a text like " dd/MM/yyyy - 08h15
        // > 09h40"; on different days both sides carry the full date.
        format = sameDay ? "HH'h'mm" : format;
        arrivalDate = UIUtils.formatDate(format, arrival);

        get(R.id.textViewStepDateValue).setText(departureDate + " > " + arrivalDate);

        // Needs mStepSurveillanceTimeRange set beforehand, as it reads its start and end times.
        updateSurveillanceTimeRange();

        get(R.id.textViewStepTimeSlotStartValue).setOnClickListener(this);
        get(R.id.textViewStepTimeSlotEndValue).setOnClickListener(this);
    }

    private void displayCheckBox(int position, Step item) {
        // The checkbox shows only for eligible steps whose type string equals TRANSPORT's name;
        // for other steps it is INVISIBLE, so the row keeps its space.
        if (item.isNotificationEligible() && item.getStepType().equals(StepType.TRANSPORT.name())) {
            mCheckBox.setVisibility(View.VISIBLE);
            mCheckBox.setChecked(true);
            // Reports the forced checked state at once; this needs a listener already set, because
            // get() is called here without a null check.
            mListener.get().onCheckboxStateChanged(this,mPosition,mCheckBox.isChecked());
        } else {
            mCheckBox.setVisibility(View.INVISIBLE);
        }
        // Clicks on the box are handled in onClick.
        mCheckBox.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        if ((v.getId() == R.id.textViewStepTimeSlotStartValue) || (v.getId() == R.id.textViewStepTimeSlotEndValue)) {

            // The text has the form " HHhmm " from updateSurveillanceTimeRange, so " 08h30 "
            // splits into " 08" and "30 ", which trim and parse to 8 and 30.
            final String[] setTime = ((TextView) v).getText().toString().split("h");
            final String mn = setTime[1].trim();
            final String h = setTime[0].trim();

            // Time clicks are dropped when no listener is set or the listener has been collected.
            if ((mListener != null) && (mListener.get() != null)) {
                if (v.getId() == R.id.textViewStepTimeSlotStartValue) {
                    mListener.get().onShowTimePicker(this, mPosition, TIME_DIALOG_START_ID, TIME_DIALOG_START, Integer.parseInt(h), Integer.parseInt(mn));
                } else {
                    mListener.get().onShowTimePicker(this, mPosition, TIME_DIALOG_END_ID, TIME_DIALOG_END, Integer.parseInt(h), Integer.parseInt(mn));
                }
            }
        }

        // The click has already toggled the box by this point, so isChecked() gives the new state.
        if (v.getId() == R.id.item_checkbox) {
            mListener.get().onCheckboxStateChanged(this,mPosition,mCheckBox.isChecked());
        }
    }

    /**
     * Only stores the range; the row shows it at the next setContent.
     */
    public void setSurveillanceTimeRange(StepSurveillanceTimeRange stepSurveillanceTimeRange) {
        mStepSurveillanceTimeRange = stepSurveillanceTimeRange;
    }

    /**
     * Stores the range and redraws both time texts at once, without a full rebind.
     */
    public void updateSurveillanceTimeRange(StepSurveillanceTimeRange stepSurveillanceTimeRange) {
        mStepSurveillanceTimeRange = stepSurveillanceTimeRange;
        updateSurveillanceTimeRange();
    }

    /**
     * Formats start and end as " HHhmm ", with a space on each side; onClick's parser relies on
     * this "h" layout.
     */
    private void updateSurveillanceTimeRange() {
        final String format = "' 'HH'h'mm' '";
        final String notifStart = UIUtils.formatDate(format, mStepSurveillanceTimeRange.getStartTime());
        final String notifEnd = UIUtils.formatDate(format, mStepSurveillanceTimeRange.getEndTime());
        get(R.id.textViewStepTimeSlotStartValue).setVisible().setText(notifStart);
        get(R.id.textViewStepTimeSlotEndValue).setVisible().setText(notifEnd);
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public Universe getUniverse() {
        return mUniverse;
    }


    public void setUniverse(Universe mUniverse) {
        this.mUniverse = mUniverse;
    }

    /**
     * Replaces the root and points any existing helper at it, so get and findViewById then look up
     * views in the new root.
     */
    @Override
    public void setRootView(View rootView) {
        this.mRootView = rootView;

        if (mViewHelper == null) {
            mViewHelper = new ViewHelper(mRootView);
        } else {
            mViewHelper.setRootView(rootView);
        }

    }

    @Override
    protected View getRootView() {
        return mRootView;
    }

    @Override
    protected ViewHelper getViewHelper() {
        // Created here if setRootView has not made one; before any root is set, it wraps a null
        // root.
        if (mViewHelper == null) {
            mViewHelper = new ViewHelper(mRootView);
        }
        return mViewHelper;
    }

    @Override
    protected ViewWrapper get(int id) {
        return getViewHelper().get(id);
    }

    @Override
    protected View findViewById(int id) {
        return getViewHelper().findViewById(id);
    }

    @Override
    protected Context getContext() {
        // Null until a root view has been set.
        return mRootView != null ? mRootView.getContext() : null;
    }

    @Override
    protected int getSizeList() {
        return mSizeList;
    }

    public void setSizeList(int sizeList) {
        this.mSizeList = sizeList;
    }

    @Override
    public int getRootLayoutInflate() {
        return mRootLayoutInflate;
    }

    public void setRootLayoutInflate(int rootLayoutInflate) {
        mRootLayoutInflate = rootLayoutInflate;
    }
}
