package com.renvibex.androidapp.activities;

import android.support.v4.app.Fragment;

import com.renvibex.androidapp.fragments.MigrationFragment;

/**
 * Shows the data migration screen, a MigrationFragment whose arguments are this activity's
 * intent extras (see MigrationFragment.createArguments).
 */
public class MigrationActivity extends InfoActivity {

    @Override
    protected Fragment createFragment() {
        return new MigrationFragment();
    }
}
