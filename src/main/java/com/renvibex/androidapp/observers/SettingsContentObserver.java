package com.renvibex.androidapp.observers;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Observes the system settings, where the stream volumes are stored, and reports each change to
 * its listener on the handler's thread.
 */
public class SettingsContentObserver extends ContentObserver {

    public interface VolumeChangedListener {
        void onVolumeChanged();
    }

    private final VolumeChangedListener mListener;

    public SettingsContentObserver(Handler handler, VolumeChangedListener listener) {
        super(handler);
        mListener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        mListener.onVolumeChanged();
    }
}
