/*
 * Base for the response envelopes: Jackson fills mSocleError from the JSON "error" object, and
 * subclasses add their payload beside it, so a caller can check getSocleError for null before
 * reading the data.
 */
package com.renvibex.androidlib.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class AbstractModel {

    private static final String TAG = "SocleErrorEnveloppe";

    private SocleError mSocleError;

    public SocleError getSocleError() {
        return mSocleError;
    }

	@JsonProperty("error")
    public void setSocleError(SocleError socleError) {
        mSocleError = socleError;
    }

    /**
     * Error body read from inside that "error" object; its own "error" key holds the numeric code,
     * "message" the text and "info" a list of extra strings.
     */
    public static class SocleError {
        private static final String TAG = "SocleError";

        private int mErrorCode;
        private String mMessage;
        private List<String> mInfoList;

        public int getErrorCode() {
            return mErrorCode;
        }

		@JsonProperty("error")
		public void setErrorCode(int errorCode) {
            mErrorCode = errorCode;
        }

        public String getMessage() {
            return mMessage;
        }

		@JsonProperty("message")
		public void setMessage(String message) {
            mMessage = message;
        }

        public List<String> getInfoList() {
            return mInfoList;
        }

		@JsonProperty("info")
		public void setInfoList(List<String> infoList) {
            mInfoList = infoList;
        }
    }
}
