/*
 * Shows a second MoreCriteriaView in a popup fragment that a tablet's inline view opens. The popup
 * takes its starting state from RouteManager and from the original view, which
 * setOriginalMoreCriteriaView passes in once the popup's view exists. In onStop, the popup writes
 * its state back to RouteManager and then to the original view. Giving focus to the via field asks
 * the root activity for autocompletion.
 */
package com.renvibex.androidapp.fragments.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.interfaces.OnAutocompletionRequestedListener;
import com.renvibex.androidapp.util.Universe;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.RouteModeType;
import com.renvibex.androidlib.util.RouteManager;

public class PopupMoreCriteria extends PopupFragment {

    @SuppressWarnings("unused")
    private static final String TAG = PopupMoreCriteria.class.getSimpleName();
    private MoreCriteriaView mMoreCriteriaView;
    private MoreCriteriaView mOriginalMoreCriteriaView;
    private OnAutocompletionRequestedListener mOnAutocompletionRequestedListener;
    private RouteSearchFragment.CompletionType mStationCompletionType;

    @Override
    public void onRefresh(boolean isPulltoRefresh) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_pop_more_criteria, container, false);

        mMoreCriteriaView = (MoreCriteriaView) v.findViewById(R.id.more_criteria_view);
        mMoreCriteriaView.setActivity(getRootActivity());
        // Fixes the inner view in expanded form, so a tap inside the popup does not try to open
        // another popup.
        mMoreCriteriaView.showAsPopup();

        if (RouteManager.getInstance().getModeRoute() != null)
            mMoreCriteriaView.setModeRoute(RouteManager.getInstance().getModeRoute());

        // Direct-only is disabled, and so unchecked, when either the departure or the arrival is
        // of the ADDRESS type.
        if (RouteManager.getInstance().getRouteDepartureType() == RouteModeType.ADDRESS
                || RouteManager.getInstance().getRouteArrivalType() == RouteModeType.ADDRESS) {
            mMoreCriteriaView.enableDirect(false);
        } else {
            mMoreCriteriaView.enableDirect(true);
        }

        mOnAutocompletionRequestedListener = getRootActivity();

        getEditTextVia().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Records VIA as the completion target before requesting autocompletion for the
                // ROUTE universe.
                if (hasFocus) {
                    mStationCompletionType = RouteSearchFragment.CompletionType.VIA;
                    mOnAutocompletionRequestedListener.onAutoCompletionRequested(getUniverse(),
                            true, false);
                }
            }
        });

        return v;
    }

    public TextView getEditTextVia() {
        return mMoreCriteriaView.getEditTextVia();
    }

    /**
     * Called from the original view's onViewCreated callback, so mMoreCriteriaView already exists.
     * The via stop is copied only when one is set, and the via block's visibility always matches
     * the original's.
     */
    public void setOriginalMoreCriteriaView(MoreCriteriaView originalMoreCriteriaView) {
        mOriginalMoreCriteriaView = originalMoreCriteriaView;
        if (mOriginalMoreCriteriaView.getViaEntryPoint() != null)
            setViaEntry(mOriginalMoreCriteriaView.getViaEntryPoint());
        mMoreCriteriaView.getBlockVia().setVisibility(
                mOriginalMoreCriteriaView.getBlockVia().getVisibility());
    }

    @Override
    public void onDetach() {
        // Released here so the popup holds no reference to the activity after it detaches.
        mOnAutocompletionRequestedListener = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        // Writes the popup's state to RouteManager first, then copies that stored mode back into
        // the original view. This order lets both views and any later getWSParam call agree. The
        // via stop is copied directly and may be null.
        super.onStop();
        mMoreCriteriaView.updateRouteManager();
        if (mOriginalMoreCriteriaView != null) {
            mOriginalMoreCriteriaView.setModeRoute(RouteManager.getInstance().getModeRoute());
            mOriginalMoreCriteriaView.setViaEntryPoint(mMoreCriteriaView.getViaEntryPoint());
        }
    }

    public void setViaEntry(EntryPoint entryPoint) {
        mMoreCriteriaView.setViaEntryPoint(entryPoint);

    }

    public void setViaListener() {

    }

    @Override
    public Universe getUniverse() {
        return Universe.ROUTE;
    }

}
