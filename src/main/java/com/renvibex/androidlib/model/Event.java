/*
 * Event with a delay, a details text and an EventType, filled from JSON and carried through an
 * Android Parcel.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Event implements Parcelable {

    private static final String TAG = "Event";

    /**
     * Defaults to 0, so an event without a JSON "delay" value reports 0.
     */
    private int mDelay = 0;
    private String mDetails;
    private EventType mEventType;

    public Event() {
        // nothing
    }

    private Event(Parcel source) {
        mDelay = source.readInt();
        mDetails = source.readString();
        mEventType = (EventType) source.readSerializable();
    }

    public int getDelay() {
        return mDelay;
    }

    @JsonProperty("delay")
    public void setDelay(int delay) {
        mDelay = delay;
    }

    public String getDetails() {
        return mDetails;
    }

    @JsonProperty("details")
    public void setDetails(String details) {
        // Non-empty details are wrapped in parentheses, so "voie 3" is stored as "(voie 3)"; null
        // or "" both store "", though mDetails stays null if this setter is never called.
        if (details != null && details.length() > 0) {
            mDetails = "(" + details + ")";
        } else {
            mDetails = "";
        }

    }

    public EventType getEventType() {
        return mEventType;
    }

    @JsonProperty("type")
    public void setEventType(String type) {
        // An unknown or null type string gives a null EventType.
        mEventType = EventType.fromString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as int, string, then the enum as a Serializable; the private constructor reads
        // them back in this order.
        dest.writeInt(mDelay);
        dest.writeString(mDetails);
        dest.writeSerializable(mEventType);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {

        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }

    };
}
