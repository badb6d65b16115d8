/*
 * Lets the user narrow a route search by transport category, network group, a via stop and a
 * direct-only option, in a panel that starts collapsed and expands in place or, on tablets, inside
 * a PopupMoreCriteria popup. Clicks on the category rows and network checkboxes keep each group's
 * state in step through onClick. The shared RouteManager singleton carries state between this
 * view, its popup copy and the search request. updateRouteManager must run before getWSParam,
 * since getWSParam reads the categories from RouteManager and not from the widgets.
 */
package com.renvibex.androidapp.fragments.routes;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.AbstractActivity;
import com.renvibex.androidapp.fragments.AbstractFragment;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.view.CheckableLinearLayout;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.util.RouteManager;

import java.util.HashMap;

/**
 * Util view to encapsulate the more criteria logic
 * 
 */
public class MoreCriteriaView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = MoreCriteriaView.class.getSimpleName();
    /**
     * Tag values put on each category row in initialise; onClick compares a row's tag with them to
     * find which network checkbox belongs to that row's group.
     */
    private static final String SNCF_NETWORKS = "sncf.network";
    private static final String OTHER_NETWORKS = "other.network";

    // banners
    private LinearLayout moreCriteriaCollapsed;
    private LinearLayout moreCriteriaExpanded;

    // via
    private LinearLayout blockVia;
    private ImageView eraseVia;
    private TextView mEditTextVia;
    private EntryPoint mViaEntryPoint;

    // categories
    private CheckableLinearLayout chkTerTrain;
    private CheckableLinearLayout chkIntercity;
    private CheckableLinearLayout chkTerBus;
    private CheckableLinearLayout chkOtherTrain;
    private CheckableLinearLayout chkBus;
    private CheckableLinearLayout chkTram;
    private CheckableLinearLayout chkCar;
    private CheckableLinearLayout chkOthers;
    private CheckableLinearLayout chkSubway;

    // networks
    private CheckBox chkSncfNetworks;
    private CheckBox chkOtherNetworks;
    // direct paths
    private CheckBox chkDirectOnly;

    private RelativeLayout mButtonCollapse;

    private View mView;
    private Context mContext;

    // activities
    private AbstractActivity mActivity;
    private RouteSearchFragment mRouteSearchFragment;

    /**
     * Set by showAsPopup; while true, expandView always expands in place, so a view shown inside
     * the popup never opens another popup.
     */
    private boolean mShowAdPopup = false;

    // save instance state
    private int stateToSave;

    public void setActivity(AbstractActivity act) {
        mActivity = act;
    }

    /**
     * Puts the view in its fixed popup form: only the expanded panel shows, and with the collapse
     * button gone the user cannot fold it.
     */
    public void showAsPopup() {
        mShowAdPopup = true;
        moreCriteriaCollapsed.setVisibility(View.GONE);
        mButtonCollapse.setVisibility(View.GONE);
        moreCriteriaExpanded.setVisibility(View.VISIBLE);

        // The expanded panel's background is removed only when UIUtils.isHoneycomb() returns
        // false.
        if(!UIUtils.isHoneycomb()){
            moreCriteriaExpanded.setBackgroundDrawable(null);
        }
    }

    public MoreCriteriaView(Context context, int checkableId) {
        super(context);
        initialise(context, null);
    }

    public MoreCriteriaView(Context context, AttributeSet atts) {
        super(context, atts);
        initialise(context, atts);
    }

    public MoreCriteriaView(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
        initialise(context, atts);
    }

    /**
     * Inflating with this as the root attaches the layout to this LinearLayout, and the call then
     * returns this view, so every findViewById below searches this view's own children. Each
     * category row gets its group tag here, and the call ends in collapseView, so every new view
     * starts collapsed.
     */
    private void initialise(Context context, AttributeSet atts) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = inflater.inflate(R.layout.view_more_criteria, this);

        moreCriteriaCollapsed = (LinearLayout) mView.findViewById(R.id.more_criteria_collapsed);
        moreCriteriaCollapsed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandView();
            }
        });

        moreCriteriaExpanded = (LinearLayout) mView.findViewById(R.id.more_criteria_expanded);

        // via
        blockVia = (LinearLayout) mView.findViewById(R.id.block_via);
        mEditTextVia = (TextView) mView.findViewById(R.id.edit_text_via);
        mEditTextVia.setOnClickListener(this);

        // categories
        chkTerTrain = (CheckableLinearLayout) mView.findViewById(R.id.chk_ter_train);
        chkTerTrain.setOnClickListener(this);
        chkTerTrain.setTag(MoreCriteriaView.SNCF_NETWORKS);

        chkIntercity = (CheckableLinearLayout) mView.findViewById(R.id.chk_intercity);
        chkIntercity.setOnClickListener(this);
        chkIntercity.setTag(MoreCriteriaView.SNCF_NETWORKS);

        chkTerBus = (CheckableLinearLayout) mView.findViewById(R.id.chk_ter_bus);
        chkTerBus.setOnClickListener(this);
        chkTerBus.setTag(MoreCriteriaView.SNCF_NETWORKS);

        chkOtherTrain = (CheckableLinearLayout) mView.findViewById(R.id.chk_other_train);
        chkOtherTrain.setOnClickListener(this);
        chkOtherTrain.setTag(MoreCriteriaView.SNCF_NETWORKS);

        chkBus = (CheckableLinearLayout) mView.findViewById(R.id.chk_bus);
        chkBus.setOnClickListener(this);
        chkBus.setTag(MoreCriteriaView.OTHER_NETWORKS);

        chkTram = (CheckableLinearLayout) mView.findViewById(R.id.chk_tram);
        chkTram.setOnClickListener(this);
        chkTram.setTag(MoreCriteriaView.OTHER_NETWORKS);

        chkCar = (CheckableLinearLayout) mView.findViewById(R.id.chk_car);
        chkCar.setOnClickListener(this);
        chkCar.setTag(MoreCriteriaView.OTHER_NETWORKS);

        chkOthers = (CheckableLinearLayout) mView.findViewById(R.id.chk_others);
        chkOthers.setOnClickListener(this);
        chkOthers.setTag(MoreCriteriaView.OTHER_NETWORKS);

        chkSubway = (CheckableLinearLayout) mView.findViewById(R.id.chk_subway);
        chkSubway.setOnClickListener(this);
        chkSubway.setTag(MoreCriteriaView.OTHER_NETWORKS);

        // networks
        chkSncfNetworks = (CheckBox) mView.findViewById(R.id.chk_sncf_networks);
        chkSncfNetworks.setOnClickListener(this);

        chkOtherNetworks = (CheckBox) mView.findViewById(R.id.chk_other_networks);
        chkOtherNetworks.setOnClickListener(this);

        // direct paths
        chkDirectOnly = (CheckBox) mView.findViewById(R.id.chk_direct_only);
        chkDirectOnly.setOnClickListener(this);

        eraseVia = (ImageView) mView.findViewById(R.id.eraseViaImageView);
        eraseVia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the via stop both here and in RouteManager, so a popup opened later, or a
                // search built from the stored route, does not bring it back.
                setViaEntryPoint(null);
                RouteManager.getInstance().setRouteVia(null);
            }
        });

        mButtonCollapse = (RelativeLayout) mView.findViewById(R.id.button_collapse);
        mButtonCollapse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseView();
            }
        });

        collapseView();
    }

    public void collapseView() {
        moreCriteriaCollapsed.setVisibility(View.VISIBLE);
        moreCriteriaExpanded.setVisibility(View.GONE);
    }

    /**
     * mActivity is used for the tablet check and for showing the popup, so setActivity must be
     * called before the first expand.
     */
    public void expandView() {

        if (UIUtils.isTablet(mActivity) && !mShowAdPopup) {

            // Save current state values in route manager
            updateRouteManager();

            PopupMoreCriteria popupFragment = new PopupMoreCriteria();
            final Bundle arguments = new Bundle();
            // The popup's inner view exists only after the fragment creates it. Once it does, this
            // callback gives the popup a reference to this view, so the popup can copy the via
            // stop and the via block's visibility and later write its changes back.
            popupFragment.setOnViewCreatedListener(new AbstractFragment.OnViewCreatedListener() {

                @Override
                public void onViewCreated(View view, int width, int height) {
                    popupFragment.setOriginalMoreCriteriaView(MoreCriteriaView.this);
                }
            });

            mActivity.displayPopup(popupFragment,
                    "com.renvibex.androidapp.fragments.routes.PopupMoreCriteria", false);

        } else {
            // Otherwise, show view as originaly was, expansible
            moreCriteriaCollapsed.setVisibility(View.GONE);
            moreCriteriaExpanded.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the group's network checkbox and its four category rows to the same state. onClick
     * calls this when that network checkbox is clicked.
     */
    public void checkSncfNetworks(boolean checked) {
        chkSncfNetworks.setChecked(checked);
        chkTerTrain.setChecked(checked);
        chkIntercity.setChecked(checked);
        chkTerBus.setChecked(checked);
        chkOtherTrain.setChecked(checked);
    }

    public void checkOtherNetworks(boolean checked) {
        chkOtherNetworks.setChecked(checked);
        chkBus.setChecked(checked);
        chkCar.setChecked(checked);
        chkTram.setChecked(checked);
        chkOthers.setChecked(checked);
        chkSubway.setChecked(checked);
    }

    /**
     * Disabling also unchecks the box, so a direct-only choice made earlier cannot be carried into
     * a search the user can no longer change.
     */
    public void enableDirect(boolean enable) {
        chkDirectOnly.setEnabled(enable);
        if (!enable) {
            chkDirectOnly.setChecked(false);
        }
    }

    public boolean isDirectPathChecked() {
        return chkDirectOnly.isChecked();
    }

    /**
     * Hiding the via block also clears the via stop, so getWSParam sends no viaUic for a block the
     * user cannot see.
     */
    public void showViaBlock(boolean visible) {
        if (visible) {
            blockVia.setVisibility(View.VISIBLE);
        } else {
            blockVia.setVisibility(View.GONE);
            setViaEntryPoint(null);
        }
    }

    public LinearLayout getBlockVia() {
        return blockVia;
    }

    /**
     * A null entry point clears the text field as well as the stored stop.
     */
    public void setViaEntryPoint(EntryPoint entryPoint) {
        mViaEntryPoint = entryPoint;
        if (mViaEntryPoint != null)
            mEditTextVia.setText(mViaEntryPoint.getName());
        else
            mEditTextVia.setText("");
    }

    public EntryPoint getViaEntryPoint() {
        return mViaEntryPoint;
    }

    @Override
    public void onClick(View v) {
        // A category row toggles itself and then sets its group's network checkbox to checked. A
        // row click never unchecks the group box, even when the last row in the group is turned
        // off.
        if (v instanceof CheckableLinearLayout) {
            ((CheckableLinearLayout) v).toggle();
            if (v.getTag().equals(MoreCriteriaView.SNCF_NETWORKS))
                chkSncfNetworks.setChecked(true);
            if (v.getTag().equals(MoreCriteriaView.OTHER_NETWORKS))
                chkOtherNetworks.setChecked(true);
        }
        // The direct-only box is also a CheckBox, but it matches neither comparison below, so a
        // click on it only changes its own checked state.
        if (v instanceof CheckBox) {

            if (v == chkSncfNetworks)
                checkSncfNetworks(chkSncfNetworks.isChecked());
            if (v == chkOtherNetworks)
                checkOtherNetworks(chkOtherNetworks.isChecked());
        }

    }

    public TextView getEditTextVia() {
        return mEditTextVia;
    }

    /**
     * Build a hashmap containing all required ws params
     * 
     * @return the hashmap
     */
    public HashMap<String, Object> getWSParam() {
        // Each enabled category adds its code and a trailing semicolon, in a fixed order. For
        // example, with only the first category row and bus enabled, "mode" is "TERTrain;Bus;".
        // When no category is enabled, the "mode" key is left out altogether.
        HashMap<String, Object> params = new HashMap<String, Object>();

        String paramsMode = "";
        RouteManager.ModeRoute modeRoute = RouteManager.getInstance().getModeRoute();
        if (modeRoute.chkTerTrain)
            paramsMode += "TERTrain;";
        if (modeRoute.chkIntercity)
            paramsMode += "Inter;";
        if (modeRoute.chkTerBus)
            paramsMode += "TERCar;";
        if (modeRoute.chkOtherTrain)
            paramsMode += "OtherTrain;";
        if (modeRoute.chkBus)
            paramsMode += "Bus;";
        if (modeRoute.chkCar)
            paramsMode += "Car;";
        if (modeRoute.chkTram)
            paramsMode += "Tramway;";
        if (modeRoute.chkOthers)
            paramsMode += "Other;";
        if (modeRoute.chkSubway)
            paramsMode += "Metro;";

        if (!paramsMode.equals("")) {
            params.put("mode", paramsMode);
        }

        // The via stop comes from this view's field, not from RouteManager. Its UIC code is sent
        // as "viaUic".
        if (mViaEntryPoint != null) {
            params.put("viaUic", mViaEntryPoint.getUic());
        }

        // "directpath" is added only when it is true; otherwise the key is absent rather than
        // false.
        if (modeRoute.chkDirectOnly)
            params.put("directpath", true);
        return params;
    }

    /**
     * Copies all twelve widget states into RouteManager in this positional order, with tram before
     * car. The via stop is stored too, or cleared when it is null.
     */
    public void updateRouteManager() {
        RouteManager.getInstance().setModeRoute(chkTerTrain.isChecked(), chkIntercity.isChecked(),
                chkTerBus.isChecked(), chkOtherTrain.isChecked(), chkBus.isChecked(),
                chkTram.isChecked(), chkCar.isChecked(), chkOthers.isChecked(),
                chkSubway.isChecked(), chkSncfNetworks.isChecked(), chkOtherNetworks.isChecked(),
                chkDirectOnly.isChecked());
        RouteManager.getInstance().setRouteVia(mViaEntryPoint);
    }

    /*
     * When rotating/screen locking, properly save/retrieve the info
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Only the stateToSave field is saved. The checkbox states and the via stop are not part
        // of this saved state.
        ss.stateToSave = stateToSave;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        stateToSave = ss.stateToSave;

    }

    /**
     * Carries stateToSave through a Parcel after the parent view's state. writeToParcel and the
     * Parcel constructor must write and read the fields in the same order.
     */
    static class SavedState extends BaseSavedState {

        int stateToSave;

        /**
         * Constructor called from {@link MoreCriteriaView#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            stateToSave = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(stateToSave);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Calls setChecked directly, which does not call onClick, so setting these values does not
     * trigger the group updates in onClick. The values are copied exactly as stored.
     */
    public void setModeRoute(RouteManager.ModeRoute modeRoute) {

        chkTerTrain.setChecked(modeRoute.chkTerTrain);
        chkIntercity.setChecked(modeRoute.chkIntercity);
        chkTerBus.setChecked(modeRoute.chkTerBus);
        chkOtherTrain.setChecked(modeRoute.chkOtherTrain);
        chkBus.setChecked(modeRoute.chkBus);
        chkTram.setChecked(modeRoute.chkTram);
        chkCar.setChecked(modeRoute.chkCar);
        chkOthers.setChecked(modeRoute.chkOthers);
        chkSubway.setChecked(modeRoute.chkSubway);
        chkSncfNetworks.setChecked(modeRoute.chkSncfNetworks);
        chkOtherNetworks.setChecked(modeRoute.chkOtherNetworks);
        chkDirectOnly.setChecked(modeRoute.chkDirectOnly);
    }

    /*
     * Passes a reference to the corresponding parent search fragment
     */
    public void setSearchFragment(RouteSearchFragment routeSearchFragment) {
        mRouteSearchFragment = routeSearchFragment;        
    }

}
