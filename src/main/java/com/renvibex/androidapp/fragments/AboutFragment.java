/*
 * Shows the about screen. onCreateView records a page view and chooses a popup or embedded layout
 * from an argument flag. It then fills in the version text and an HTML contact text, whose links
 * are made tappable by giving the view a LinkMovementMethod. The embedded variant is restyled with
 * the colour of the SERVICES universe that getUniverse returns, and its close icon is hidden.
 */
package com.renvibex.androidapp.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.ApplicationTER;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.Universe;

public class AboutFragment extends PopupFragment
{
    /** The log tag. */
    @SuppressWarnings("unused")
    private static final String TAG = AboutFragment.class.getSimpleName();

    /** The flag for popup view */
    private boolean mIsPopup = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The page name is formatted with mFavoriteRegion, which AbstractFragment.onCreate fills
        // only when the host activity is a RootActivity.
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stats_about),mFavoriteRegion));

        // With no arguments mIsPopup stays false, so the embedded layout is used.
        if (getArguments() != null)
        {
            mIsPopup = getArguments().getBoolean("com.renvibex.androidapp.tag_about_popup");
        }

        final View v;
        if (mIsPopup)
        {
            v = inflater.inflate(R.layout.fragment_about_popup, container, false);
        }
        else
        {
            v = inflater.inflate(R.layout.include_about, container, false);
            // The embedded layout has no popup styling of its own, so it takes the universe colour
            // on its title, drops the close icon and gets a white background.
            v.findViewById(R.id.popupTitle).setBackgroundResource(getUniverse().getMainColorBackgound());
            v.findViewById(R.id.icoCroix).setVisibility(View.GONE);
            v.setBackgroundColor(getResources().getColor(R.color.white));
        }

        ((TextView) v.findViewById(R.id.applicationVersiontextView)).setText(String.format(getString(R.string.general_version), ApplicationTER.sVersionName));
        ((TextView) v.findViewById(R.id.aboutContactText)).setText(Html.fromHtml(getString(R.string.about_contact_text)));
        ((TextView) v.findViewById(R.id.aboutContactText)).setMovementMethod(new LinkMovementMethod());

        return v;
    }

    /*
     * (non-Javadoc)
     * @see com.renvibex.androidapp.fragments.AbstractFragment#getUniverse()
     */
    @Override
    public Universe getUniverse() {
        // This constant decides the title colour applied in onCreateView.
        return Universe.SERVICES;
    }

    /**
     * Nothing to reload: the content comes only from string resources.
     */
    @Override
    public void onRefresh(boolean doHeaderReset) {
    }

}
