/*
 * Envelope for the JSON "entry_points" list of EntryPoint records plus the inherited error; the
 * list starts empty, so getEntryPoints is non-null before any value is set.
 */
package com.renvibex.androidlib.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class EntryPointsEnveloppe extends AbstractModel {

	private static final String TAG = "EntryPointsEnveloppe";

    private List<EntryPoint> mEntryPoints = new ArrayList<EntryPoint>();

    public List<EntryPoint> getEntryPoints() {
        return mEntryPoints;
    }

    @JsonProperty("entry_points")
    public void setEntryPoints(List<EntryPoint> entryPoints) {
        mEntryPoints = entryPoints;
    }
}
