/*
 * Carries the status flag and message shared by service replies. Jackson reads them from the
 * "Status" and "Message" keys, and writeToParcel and the Parcel constructor copy them through a
 * Parcel.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTResponse {

    private boolean mStatus;
    private String mMessage;

    public TFTResponse() {

    }

    public boolean getStatus() {
        return mStatus;
    }

    @JsonProperty("Status")
    public void setStatus(boolean status) {
        this.mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    @JsonProperty("Message")
    public void setMessage(String message) {
        this.mMessage = message;
    }

    protected TFTResponse(Parcel in) {
        // Decodes the single byte that writeToParcel stores: 1 gives true, and 0 or any other byte
        // gives false.
        mStatus = in.readByte() == 1;
        mMessage = in.readString();
    }

    public static final Parcelable.Creator<TFTResponse> CREATOR = new Parcelable.Creator<TFTResponse>() {
        @Override
        public TFTResponse createFromParcel(Parcel in) {
            return new TFTResponse(in);
        }

        @Override
        public TFTResponse[] newArray(int size) {
            return new TFTResponse[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: the status byte first, then the message string.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mStatus ? 1 : 0));
        dest.writeString(mMessage);
    }
}
