/*
 * Wraps a single surveillance id, which Jackson writes under "Id_surveillance" and a Parcel
 * carries as one int.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTUnsubscription implements Parcelable {

    private static final String TAG = "TFTSubscription";

    /**
     * Stays 0 until setSurveillanceId is called, and a 0 is serialized and parceled as it is.
     */
    private int mSurveillanceId;

    public TFTUnsubscription() {

    }

    protected TFTUnsubscription(Parcel in) {
        // Reads back the one int that writeToParcel writes. Any field added later must be read
        // here in the same order it is written.
        mSurveillanceId = in.readInt();
    }

    public static final Creator<TFTUnsubscription> CREATOR = new Creator<TFTUnsubscription>() {
        @Override
        public TFTUnsubscription createFromParcel(Parcel in) {
            return new TFTUnsubscription(in);
        }

        @Override
        public TFTUnsubscription[] newArray(int size) {
            return new TFTUnsubscription[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSurveillanceId);
    }

    /**
     * The annotation on the getter sets the JSON key, so renaming the method leaves the key
     * "Id_surveillance" unchanged.
     */
    @JsonProperty("Id_surveillance")
    public int getSurveillanceId() {
        return mSurveillanceId;
    }

    public void setSurveillanceId(int surveillanceId) {
        this.mSurveillanceId = surveillanceId;
    }


}
