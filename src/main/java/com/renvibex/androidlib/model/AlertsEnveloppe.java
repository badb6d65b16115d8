/*
 * Envelope holding the alert list from the JSON "alerts" key; the list starts empty, so getAlerts
 * returns an empty list, not null, before any value is set.
 */
package com.renvibex.androidlib.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class AlertsEnveloppe extends AbstractModel {

    private static final String TAG = "AlertsEnveloppe";

    private List<Alert> mAlerts = new ArrayList<Alert>();

    public List<Alert> getAlerts() {
        return mAlerts;
    }

    @JsonProperty("alerts")
    public void setAlerts(List<Alert> alerts) {
        mAlerts = alerts;
    }
}
