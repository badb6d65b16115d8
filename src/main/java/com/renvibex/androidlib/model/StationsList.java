/*
 * Holds two EntryPoint lists read from JSON, the entries under "deleted" and those under
 * "modified". Both stay null until their setter runs, and each setter keeps the reference it is
 * given. It has no Parcel support.
 */
package com.renvibex.androidlib.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class StationsList {

    private final static String TAG = StationsList.class.getSimpleName();

    private List<EntryPoint> mDeletedEntries;
    private List<EntryPoint> mModifiedEntries;

    public List<EntryPoint> getDeletedEntries() {
        return mDeletedEntries;
    }

    @JsonProperty("deleted")
    public void setDeletedEntries(List<EntryPoint> deletedEntries) {
        this.mDeletedEntries = deletedEntries;
    }

    public List<EntryPoint> getModifiedEntries() {
        return mModifiedEntries;
    }

    @JsonProperty("modified")
    public void setModifiedEntries(List<EntryPoint> modifiedEntries) {
        this.mModifiedEntries = modifiedEntries;
    }

}
