/*
 * Unwraps the JSON object under "result" into a plain TFTResponse, for replies that carry only a
 * status and a message.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTResponseEnveloppe extends TFTAbstractModel {

    private static final String TAG = TFTResponseEnveloppe.class.getSimpleName();

    private TFTResponse mTFTResponse;

    public TFTResponseEnveloppe() {

    }

    public TFTResponse getResponse() {
        return mTFTResponse;
    }

    @JsonProperty("result")
    public void setResponse(TFTResponse response) {
        this.mTFTResponse = response;
    }
}
