/*
 * Shows the legal notices. After recording a page view, onCreateView picks a popup or embedded
 * layout from an argument flag and sets two texts rendered from HTML string resources. The
 * embedded variant takes the colour of the SERVICES universe returned by getUniverse on its title,
 * hides its close icon and gets a white background.
 */
package com.renvibex.androidapp.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.stats.AsyncGATracker;
import com.renvibex.androidapp.util.Universe;

public class LegalFragment extends PopupFragment
{
    /** Tag for log */
    @SuppressWarnings("unused")
    private static final String TAG = LegalFragment.class.getSimpleName();

    /** The flag for popup view */
    private boolean mIsPopup = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mFavoriteRegion is filled by AbstractFragment.onCreate only when hosted by a
        // RootActivity.
        AsyncGATracker.getInstance().trackPageView(String.format(getString(R.string.stats_legal),mFavoriteRegion));

        // Without arguments the flag stays false and the embedded layout is used.
        if (getArguments() != null)
        {
            mIsPopup = getArguments().getBoolean("com.renvibex.androidapp.tag_legal_popup");
        }

        final View v;
        if (mIsPopup)
        {
            v = inflater.inflate(R.layout.fragment_legal_popup, container, false);
        }
        else
        {
            v = inflater.inflate(R.layout.include_legal, container, false);
            // This colour comes from the SERVICES universe returned below.
            v.findViewById(R.id.popupTitle).setBackgroundResource(getUniverse().getMainColorBackgound());
            v.findViewById(R.id.icoCroix).setVisibility(View.GONE);
            v.setBackgroundColor(getResources().getColor(R.color.white));
        }
        ((TextView) v.findViewById(R.id.legalTextOne)).setText(Html.fromHtml(getString(R.string.legal_editor_text)));
        ((TextView) v.findViewById(R.id.legalTextTwo)).setText(Html.fromHtml(getString(R.string.legal_hoster_text)));
        return v;
    }

    /*
     * (non-Javadoc)
     * @see com.renvibex.androidapp.fragments.AbstractFragment#getUniverse()
     */
    @Override
    public Universe getUniverse() {
        // Also decides the title background of the embedded layout.
        return Universe.SERVICES;
    }

    /**
     * The texts come only from resources, so there is nothing to refresh.
     */
    @Override
    public void onRefresh(boolean doHeaderReset) {
    }
}
