/*
 * Kind of entry point; toString returns the short code "ci" or "st".
 */
package com.renvibex.androidlib.model;

public enum EntryType {
    CITY("ci"),
    STATION("st");

    private String mType;

    private EntryType(String type) {
        mType = type;
    }

    @Override
    public String toString() {
        return mType;
    }
}
