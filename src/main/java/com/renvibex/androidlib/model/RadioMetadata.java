/*
 * Intermediate Jackson target for the "metadatas" object, holding only its "results" array as a
 * RadioItem list. The list stays null until that key is deserialized.
 */
package com.renvibex.androidlib.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class RadioMetadata {

    private List<RadioItem> mItemsList;

    public List<RadioItem> getItemsList() {
        return mItemsList;
    }

    @JsonProperty("results")
    public void setItemsList(List<RadioItem> itemsList) {
        mItemsList = itemsList;
    }
}
