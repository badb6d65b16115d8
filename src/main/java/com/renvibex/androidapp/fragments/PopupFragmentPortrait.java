package com.renvibex.androidapp.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.renvibex.androidapp.activities.RootActivity;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidapp.util.Universe;

/**
 * This class is a specialized parent class for all popup overs that have to be forced in portrait
 * on mini tablets.
 */
public abstract class PopupFragmentPortrait extends PopupFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Force portrait mode if we are on certain tablets
        if (UIUtils.isTablet(getActivity())) {
            // Portrait is locked only on mini tablets. The cast requires the host to be a
            // RootActivity.
            if (((RootActivity)getActivity()).isMiniTablet()) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public abstract Universe getUniverse();

    @Override
    public void onDetach() {
        super.onDetach();
        //Release the force portrait mode
        if (UIUtils.isTablet(getActivity())) {
            if (((RootActivity)getActivity()).isMiniTablet()) {
                // This resets to UNSPECIFIED rather than to the activity's earlier orientation. It
                // is guarded by the same checks as onAttach, so other devices are left untouched.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

}
