/*
 * Describes a subscription that Jackson serializes through its annotated getters and that can also
 * travel in a Parcel. Each no-arg construction takes a fresh string id from a static counter.
 * Unparceling instead restores the id the object was written with, so a copy keeps its original
 * id. A new instance starts with state 1, and every other field starts at 0 or null until a setter
 * runs.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class TFTSubscription implements Parcelable {

    private static final String TAG = TFTSubscription.class.getSimpleName();

    private String uicDestination;
    private String uicOrigin;
    private int activityId;
    private String endDate;
    private String startDate;
    private String endTimeslot;
    private String beginTimeslot;
    private String id;
    /**
     * New subscriptions start in state 1 rather than the int default of 0; unparceled ones take
     * whatever state was written.
     */
    private int mState = 1;
    private int mSurveillanceId;
    /**
     * Shared by all instances for as long as the class stays loaded. Only the no-arg constructor
     * advances it.
     */
    private static int count = 0;
    private int mReturnFromId;
    private String validityPatternDays;
    private int mType;

    /**
     * Increments the counter before reading it, so the first instance gets id "1", the second "2",
     * and so on. id has no setter, so this constructor and the parcel are the only places it is
     * set.
     */
    public TFTSubscription() {
        count++;
        this.id = Integer.valueOf(count).toString();
    }

    /**
     * Restores the fields in the order that writeToParcel writes them, which differs from the
     * declaration order (validityPatternDays comes right after startDate). The counter is not
     * touched, so unparceled copies do not use up new ids.
     */
    protected TFTSubscription(Parcel in) {
        uicDestination = in.readString();
        uicOrigin = in.readString();
        activityId = in.readInt();
        endDate = in.readString();
        startDate = in.readString();
        validityPatternDays = in.readString();
        endTimeslot = in.readString();
        beginTimeslot = in.readString();
        id = in.readString();
        mState = in.readInt();
        mSurveillanceId = in.readInt();
        mReturnFromId = in.readInt();
        mType = in.readInt();
    }

    public static final Creator<TFTSubscription> CREATOR = new Creator<TFTSubscription>() {
        @Override
        public TFTSubscription createFromParcel(Parcel in) {
            return new TFTSubscription(in);
        }

        @Override
        public TFTSubscription[] newArray(int size) {
            return new TFTSubscription[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uicDestination);
        dest.writeString(uicOrigin);
        dest.writeInt(activityId);
        dest.writeString(endDate);
        dest.writeString(startDate);
        dest.writeString(validityPatternDays);
        dest.writeString(endTimeslot);
        dest.writeString(beginTimeslot);
        dest.writeString(id);
        dest.writeInt(mState);
        dest.writeInt(mSurveillanceId);
        dest.writeInt(mReturnFromId);
        dest.writeInt(mType);
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getReturnFromId() {
        return mReturnFromId;
    }

    public void setReturnFromId(int returnFromId) {
        this.mReturnFromId = returnFromId;
    }

    @JsonProperty("beginTimeslot")
    public String getBeginTimeslot() {
        return beginTimeslot;
    }

    public void setBeginTimeslot(String beginTimeslot) {
        this.beginTimeslot = beginTimeslot;
    }

    @JsonProperty("endTimeslot")
    public String getEndTimeslot() {
        return endTimeslot;
    }

    public void setEndTimeslot(String endTimeslot) {
        this.endTimeslot = endTimeslot;
    }

    @JsonProperty("validityPatternDays")
    public String getValidityPatternDays() {
        return this.validityPatternDays;
    }

    public void setValidityPatternDays(String validityPatternDays) {
        this.validityPatternDays = validityPatternDays;
    }

    @JsonProperty("startDate")
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    @JsonProperty("endDate")
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @JsonProperty("activityId")
    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    @JsonProperty("uicOrigin")
    public String getUicOrigin() {
        return uicOrigin;
    }

    public void setUicOrigin(String uicOrigin) {
        this.uicOrigin = uicOrigin;
    }

    @JsonProperty("uicDestination")
    public String getUicDestination() {
        return uicDestination;
    }

    public void setUicDestination(String uicDestination) {
        this.uicDestination = uicDestination;
    }

    @JsonProperty("state")
    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    /**
     * Emitted under "Id_surveillance". TFTUnsubscription uses the same key, and
     * TFTNotificationRegistration uses it as a column name.
     */
    @JsonProperty("Id_surveillance")
    public int getSurveillanceId() {
        return mSurveillanceId;
    }

    public void setSurveillanceId(int surveillanceId) {
        this.mSurveillanceId = surveillanceId;
    }

    /**
     * Serialized under "id". The value is either the counter-based string assigned at construction
     * or the string restored from a parcel.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

}
