/*
 * Holds a single phone number, which Jackson writes under the "Mobile_phone" key and a Parcel
 * carries as one string.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTSMSUnsubscription implements Parcelable {

    private static final String TAG = TFTSMSUnsubscription.class.getSimpleName();

    private String mPhoneNumber;

    public TFTSMSUnsubscription() {

    }

    /**
     * Reads the one string that writeToParcel writes. If fields are added, both methods must read
     * and write them in the same order.
     */
    protected TFTSMSUnsubscription(Parcel in) {
        mPhoneNumber = in.readString();
    }

    public static final Creator<TFTSMSUnsubscription> CREATOR = new Creator<TFTSMSUnsubscription>() {
        @Override
        public TFTSMSUnsubscription createFromParcel(Parcel in) {
            return new TFTSMSUnsubscription(in);
        }

        @Override
        public TFTSMSUnsubscription[] newArray(int size) {
            return new TFTSMSUnsubscription[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhoneNumber);
    }

    /**
     * Despite its name, returns the phone number. The annotation makes Jackson emit it under
     * "Mobile_phone", so renaming the method does not change the JSON key.
     */
    @JsonProperty("Mobile_phone")
    public String getUicDestination() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }


}
