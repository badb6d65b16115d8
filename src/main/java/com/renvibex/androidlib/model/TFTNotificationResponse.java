/*
 * Models a service reply that adds a list of created subscriptions to the status and message
 * inherited from TFTResponse. The list can also be carried in a Parcel through the typed-list
 * calls and CREATOR.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTNotificationResponse extends TFTResponse {

    private List<TFTSubscriptionCreated> mSubscriptions;

    public TFTNotificationResponse() {

    }

    public List<TFTSubscriptionCreated> getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Jackson fills the list from the JSON key "SubscriptionList". The getter has no annotation.
     */
    @JsonProperty("SubscriptionList")
    public void setSubscriptions(List<TFTSubscriptionCreated> subscriptions) {
        this.mSubscriptions = subscriptions;
    }

    /**
     * Reads only the list that writeToParcel wrote. The inherited status and message keep whatever
     * the implicit no-arg super constructor left in them.
     */
    protected TFTNotificationResponse(Parcel in) {
        // readTypedList fills an existing list
        mSubscriptions = new ArrayList<TFTSubscriptionCreated>();
        in.readTypedList(mSubscriptions, TFTSubscriptionCreated.CREATOR);
    }

    public static final Parcelable.Creator<TFTNotificationResponse> CREATOR = new Parcelable.Creator<TFTNotificationResponse>() {
        @Override
        public TFTNotificationResponse createFromParcel(Parcel in) {
            return new TFTNotificationResponse(in);
        }

        @Override
        public TFTNotificationResponse[] newArray(int size) {
            return new TFTNotificationResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the subscription list, which is the single item the Parcel constructor reads
        // back; each element is written with TFTSubscriptionCreated's own writeToParcel.
        dest.writeTypedList(mSubscriptions);
    }
}
