/*
 * Help popup for the delay bulletin form. It inflates a tablet or phone layout, and tapping the
 * cancelDialog image closes it through RootActivity.closePopup, which receives the tapped view. It
 * has nothing to refresh and reports no universe.
 */
package com.renvibex.androidapp.fragments.delay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.fragments.PopupFragment;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;

/**
 * Popup displaying help about the delay bulletin form
 */
public class BulletinHelpFragment extends PopupFragment {

	// ===========================================================
	// Constants
	// ===========================================================

	/** TAG identifier */
	@SuppressWarnings("unused")
	private static final String TAG = "BulletinHelpFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		// The layout choice matches the one made by the search form that opens this popup.
		if (UIUtils.isTablet(getActivity())) {
			v = inflater.inflate(R.layout.fragment_delay_help_popup_tablet,
					container, false);
		} else {
			v = inflater.inflate(R.layout.fragment_delay_help_popup,
					container, false);
		}

		// The image's own click view is handed to closePopup.
		ImageView help = (ImageView) v.findViewById(R.id.cancelDialog);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((RootActivity) getActivity()).closePopup(v);

			}
		});

		return v;

	}

	@Override
	public void onRefresh(boolean fromPullToRefresh) {
	}

	/**
	 * Returns null, unlike the search form, which reports Universe.RETARD.
	 */
	@Override
	public Universe getUniverse() {
		return null;
	}

}
