/*
 * Describes an application update read from JSON: a store string, a version string and whether the
 * update is mandatory.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class Update {

    private boolean mMandatory;
    private String mStore;
    private String mVersion;

    public Update() {
    }

    public String getStore() {
        return mStore;
    }

    @JsonProperty("store")
    public void setStore(String store) {
        this.mStore = store;
    }

    public String getVersion() {
        return mVersion;
    }

    @JsonProperty("version")
    public void setVersion(String version) {
        this.mVersion = version;
    }

    public boolean isMandatory() {
        // Returns false when the mandatory key is absent, because that is the field's Java
        // default.
        return mMandatory;
    }

    @JsonProperty("mandatory")
    public void setMandatory(boolean isMandatory) {
        mMandatory = isMandatory;
    }
}
