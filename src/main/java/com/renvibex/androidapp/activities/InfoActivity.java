package com.renvibex.androidapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.renvibex.androidapp.R;
import com.renvibex.androidapp.fragments.InfoFragment;

/**
 * Shows the decommission notice in an InfoFragment, whose arguments are this activity's intent
 * extras (see InfoFragment.createArguments).
 */
public class InfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragmentContainer);
        setContentView(container);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    /**
     * @return the fragment shown by this activity
     */
    protected Fragment createFragment() {
        return new InfoFragment();
    }
}
