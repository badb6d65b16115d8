/*
 * Holds a title and a message that Jackson fills from the JSON keys "title" and "message" through
 * the annotated setters, and the getters return them unchanged.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class NationalInfo {

    private static final String TAG = NationalInfo.class.getSimpleName();
    private String mTitle;
    private String mMessage;

    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        mMessage = message;
    }

}
