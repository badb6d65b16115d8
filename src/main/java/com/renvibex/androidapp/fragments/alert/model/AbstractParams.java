package com.renvibex.androidapp.fragments.alert.model;

import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Fields common to the info trafic push request bodies, written by Jackson from the getters as
 * "device", "guid" and "token".
 */
public abstract class AbstractParams {

    private static final String TAG = "AbstractParams";

    /** 4 for a tablet, 3 for a phone. */
    private int device;
    private String guid;
    private String token;

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Ignored by Jackson so this method is not written out as a property of the object it
     * serializes.
     */
    @JsonIgnore
    public String getAsJSON() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException e) {
            Log.w(TAG, e);
        }

        // Serialization errors are only logged. Callers get an empty string, not an exception.
        return "";
    }
}
