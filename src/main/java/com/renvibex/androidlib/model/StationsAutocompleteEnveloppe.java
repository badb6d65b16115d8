/*
 * Holds the EntryPoint list that JSON supplies under the key "stations". The list starts empty,
 * and the setter replaces it with the given reference, null included.
 */
package com.renvibex.androidlib.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class StationsAutocompleteEnveloppe extends AbstractModel {

    private final static String TAG = StationsAutocompleteEnveloppe.class.getSimpleName();

    private List<EntryPoint> mEntryPoints = new ArrayList<EntryPoint>();


    public List<EntryPoint> getEntryPoints() {
        return mEntryPoints;
    }

    @JsonProperty("stations")
    public void setEntryPoints(List<EntryPoint> entries) {
        this.mEntryPoints = entries;
    }

}
