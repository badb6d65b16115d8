/*
 * Wraps the list of extended trains that Jackson reads from the trains key of a response.
 */
package com.renvibex.androidlib.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class TrainsEnveloppe extends AbstractModel {

    private static final String TAG = TrainsEnveloppe.class.getSimpleName();
    // trains list
    private List<TrainExtended> mTrains;

    public List<TrainExtended> getTrains() {
        // Returns null until setTrains has been called.
        return mTrains;
    }

    @JsonProperty("trains")
    public void setTrains(List<TrainExtended> trains) {
        this.mTrains = trains;
    }
}
