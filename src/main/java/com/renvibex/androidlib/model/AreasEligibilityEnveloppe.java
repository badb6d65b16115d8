/*
 * Envelope for the JSON "areas" list of AreasEligibility entries, plus the inherited error; the
 * list stays null until Jackson or a caller sets it.
 */
package com.renvibex.androidlib.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class AreasEligibilityEnveloppe extends AbstractModel {

    private static final String TAG = "AreasEligibilityEnveloppe";

    private List<AreasEligibility> mAreasEligibility;

    public List<AreasEligibility> getAreasEligibility() {
        return mAreasEligibility;
    }

    @JsonProperty("areas")
    public void setAreasEligibility(List<AreasEligibility> areasEligibility) {
       mAreasEligibility = areasEligibility;
    }

}
