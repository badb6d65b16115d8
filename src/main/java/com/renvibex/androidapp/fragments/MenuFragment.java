/*
 * Builds the side menu. onCreateView inflates it and keeps the scroll container, the buy entry and
 * the alert entry with its sub-menu. The buy entry is shown or hidden by asking the host
 * RootActivity. scrollMenuToTop and showOrHideAlertSubMenu are called from outside after the view
 * exists. The toggle opens or closes the alert sub-menu and swaps the arrow drawable to match.
 */
package com.renvibex.androidapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.util.Universe;

public class MenuFragment extends PopupFragment {

    /** Menu content */
    private ScrollView mMenuContent;

    /** Static train menu entry */
    private TextView mMenuStaticTrain;

    /** Sub Menu alert content */
    private LinearLayout mMenuAlertSubMenu;

    /** Alert menu entry */
    private TextView mMenuAlertTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates with the activity's inflater rather than the one passed in.
        final View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_menu, container, false);

        mMenuContent = (ScrollView) v.findViewById(R.id.menuContent);

        mMenuStaticTrain = (TextView) v.findViewById(R.id.menuStaticTrain);

        mMenuAlertSubMenu = (LinearLayout) v.findViewById(R.id.alerts_submenu);

        mMenuAlertTV = (TextView) v.findViewById(R.id.myalertsmenu);
        // findViewById returns null when the layout has no buy entry, and the visibility is then
        // left alone.
        if (mMenuStaticTrain != null) {
            // The cast requires the host to be a RootActivity.
            if (((RootActivity) getActivity()).displaySectionBuy()) {
                mMenuStaticTrain.setVisibility(View.VISIBLE);
            }else {
                mMenuStaticTrain.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public Universe getUniverse() {
        return Universe.SERVICES;
    }

    @Override
    public void onRefresh(boolean doHeaderReset) {
    }

    /**
     * Does nothing when called before the view is created, since mMenuContent is still null then.
     */
    public void scrollMenuToTop()
    {
        if(mMenuContent != null) {
            mMenuContent.scrollTo(0, 0);
        }
    }

    /**
     * Has no null check, so it must only be called after onCreateView has bound the sub-menu
     * views.
     */
    public void showOrHideAlertSubMenu()
    {
        if(mMenuAlertSubMenu.getVisibility() == View.GONE)
        {
            mMenuAlertSubMenu.setVisibility(View.VISIBLE);
            // An up arrow shows the sub-menu is open; the plain arrow below marks it closed.
            mMenuAlertTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_menu_alerte, 0, R.drawable.ico_triangle_violet_up, 0);
        }
        else
        {
            mMenuAlertSubMenu.setVisibility(View.GONE);
            mMenuAlertTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_menu_alerte, 0, R.drawable.ico_triangle_violet, 0);
        }
    }
}
