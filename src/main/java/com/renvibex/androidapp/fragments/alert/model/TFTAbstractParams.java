package com.renvibex.androidapp.fragments.alert.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Fields common to the Flash Trafic request bodies, written by Jackson from the getters as
 * "device", "guid" and "token".
 */
public abstract class TFTAbstractParams {

    /** "4" for a tablet, "3" for a phone; left null, it is not written (SMS bodies). */
    private String device;
    private String guid;
    private String token;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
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
}
