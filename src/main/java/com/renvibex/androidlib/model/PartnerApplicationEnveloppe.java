/*
 * Wraps the list found under the JSON key "result". The list starts empty, and the setter replaces
 * it with the deserialized list instead of adding to it.
 */
package com.renvibex.androidlib.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class PartnerApplicationEnveloppe extends AbstractModel {

    private static final String TAG = PartnerApplicationEnveloppe.class.getSimpleName();
    private List<PartnerApplication> mPartnerApplication = new ArrayList<>();

    public List<PartnerApplication> getPartnerApplication() {
        return mPartnerApplication;
    }

    @JsonProperty("result")
    public void setPartnerApplication(List<PartnerApplication> applications) {
        mPartnerApplication = applications;
    }

}
