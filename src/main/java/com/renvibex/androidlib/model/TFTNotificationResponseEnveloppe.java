/*
 * Unwraps the JSON object found under the "result" key into a TFTNotificationResponse, so callers
 * parse the envelope first and then call getNotificationResponse.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTNotificationResponseEnveloppe extends TFTAbstractModel {

    private static final String TAG = TFTNotificationResponseEnveloppe.class.getSimpleName();

    private TFTNotificationResponse mTFTNotificationResponse;

    public TFTNotificationResponseEnveloppe() {

    }

    public TFTNotificationResponse getNotificationResponse() {
        return mTFTNotificationResponse;
    }

    /**
     * Only this setter assigns the field, so it stays null when the JSON has no "result" key.
     */
    @JsonProperty("result")
    public void setNotificationResponse(TFTNotificationResponse notificationResponse) {
        this.mTFTNotificationResponse = notificationResponse;
    }
}
