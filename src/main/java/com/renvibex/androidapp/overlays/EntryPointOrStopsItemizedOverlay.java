package com.renvibex.androidapp.overlays;

import com.renvibex.androidlib.model.EntryPoint;

/**
 * Markers of entry points or of the stops of a train drawn on the map. The map fragments report
 * taps on them to the activity through {@link OnOverlayTapListener}.
 */
public class EntryPointOrStopsItemizedOverlay {

    public interface OnOverlayTapListener {
        /** A station marker of the nearby stations map was chosen. */
        void onEntryPointOverlayTaped(EntryPoint entryPoint);

        /** The info window of a stop of the shown train or route was tapped, to open its station. */
        void onEntryPointOverlayTapedToNextStop(EntryPoint entryPoint);

        /** The stop at index in the shown train's stop list was tapped. */
        void onUniversifiedStopOverlayTaped(String uic, int index);

        /** Whether taps on the markers must open nothing. */
        boolean needsToRemoveLinksOnOverlay();
    }
}
