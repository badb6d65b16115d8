/*
 * Holds one notification registration in two forms: as a row mapped by ORMLite, and as a
 * Parcelable that Android components can pass to each other. The public string constants supply
 * the column names in the @DatabaseField annotations, so changing a constant changes the stored
 * column. The surveillance id is the primary key, and getId gives it to the AbstractManagedData
 * base as a string. writeToParcel and readFromParcel carry the same fourteen fields in one fixed
 * order, and CREATOR relies on that order to rebuild instances.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

public class TFTNotificationRegistration extends AbstractManagedData<String>
        implements Parcelable {

    public static final String TFT_NOTIFICATION_FIELD_UIC_DESTINATION = "uicDestination";
    public static final String TFT_NOTIFICATION_FIELD_UIC_ORIGIN = "uicOrigin";
    public static final String TFT_NOTIFICATION_FIELD_ACTIVITY_ID = "activityId";
    public static final String TFT_NOTIFICATION_FIELD_END_DATE = "endDate";
    public static final String TFT_NOTIFICATION_FIELD_START_DATE = "startDate";
    public static final String TFT_NOTIFICATION_FIELD_END_TIMESLOT = "endTimeslot";
    public static final String TFT_NOTIFICATION_FIELD_BEGIN_TIMESLOT = "beginTimeslot";
    public static final String TFT_NOTIFICATION_FIELD_SURVEILLANCE_ID = "Id_surveillance";
    public static final String TFT_NOTIFICATION_FIELD_RETURN_FROM = "returnFrom";
    public static final String TFT_NOTIFICATION_FIELD_STATE = "state";
    public static final String TFT_NOTIFICATION_FIELD_VALIDITY_PATTERN_DAYS = "validityPatternDays";
    public static final String TFT_NOTIFICATION_FIELD_TYPE = "type";
    public static final String TFT_NOTIFICATION_FIELD_TRAIN_NUMBER = "trainNumber";
    public static final String TFT_NOTIFICATION_FIELD_TRAIN_DATE = "trainDate";
    public static final int TFT_ABONNES = 1;
    public static final int TFT_OCCASIONNELS = 2;
    /**
     * Rebuilds instances through the protected Parcel constructor, which hands all of the work to
     * readFromParcel.
     */
    public static final Creator<TFTNotificationRegistration> CREATOR = new Creator<TFTNotificationRegistration>() {
        @Override
        public TFTNotificationRegistration createFromParcel(Parcel in) {
            return new TFTNotificationRegistration(in);
        }

        @Override
        public TFTNotificationRegistration[] newArray(int size) {
            return new TFTNotificationRegistration[size];
        }
    };

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_UIC_DESTINATION)
    private String mUicDestination;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_UIC_ORIGIN)
    private String mUicOrigin;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_ACTIVITY_ID)
    private int mActivityId;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_END_DATE)
    private String mEndDate;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_START_DATE)
    private String mStartDate;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_END_TIMESLOT)
    private String mEndTimeslot;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_BEGIN_TIMESLOT)
    private String mBeginTimeslot;

    /**
     * Primary key (id = true), so two registrations with the same surveillance id refer to the
     * same stored row. getId also derives its value from this field.
     */
    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_SURVEILLANCE_ID, id = true)
    private int mSurveillanceId;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_RETURN_FROM)
    private int mReturnFromId;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_STATE)
    private int mState;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_VALIDITY_PATTERN_DAYS)
    private String mValidityPatternDays;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_TYPE)
    private int mType;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_TRAIN_NUMBER)
    private String mTrainNumber;

    @DatabaseField(columnName = TFT_NOTIFICATION_FIELD_TRAIN_DATE)
    private String mTrainDate;

    /**
     * ORMLite builds objects through this no-arg constructor before it sets fields from a row.
     * Until then, every int is 0 and every string is null.
     */
    public TFTNotificationRegistration() {

    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getValidityPatternDays() {
        return mValidityPatternDays;
    }

    public void setValidityPatternDays(String validityPatternDays) {
        this.mValidityPatternDays = validityPatternDays;
    }

    /**
     * Turns the int key into the String type the base class is declared with. For example,
     * surveillance id 42 gives "42", and an id that was never set gives "0", never null.
     */
    @Override
    public String getId() {
        return String.valueOf(mSurveillanceId);
    }

    public int getSurveillanceId() {
        return mSurveillanceId;
    }

    public void setSurveillanceId(int surveillanceId) {
        this.mSurveillanceId = surveillanceId;
    }

    public String getBeginTimeslot() {
        return mBeginTimeslot;
    }

    public void setBeginTimeslot(String beginTimeslot) {
        this.mBeginTimeslot = beginTimeslot;
    }

    public String getEndTimeslot() {
        return mEndTimeslot;
    }

    public void setEndTimeslot(String endTimeslot) {
        this.mEndTimeslot = endTimeslot;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        this.mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public int getActivityId() {
        return mActivityId;
    }

    public void setActivityId(int activityId) {
        this.mActivityId = activityId;
    }

    public String getUicOrigin() {
        return mUicOrigin;
    }

    public void setUicOrigin(String uicOrigin) {
        this.mUicOrigin = uicOrigin;
    }

    public String getUicDestination() {
        return mUicDestination;
    }

    public void setUicDestination(String uicDestination) {
        this.mUicDestination = uicDestination;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public int getReturnFromId() {
        return mReturnFromId;
    }

    public void setReturnFromId(int returnFromId) {
        this.mReturnFromId = returnFromId;
    }

    public String getTrainNumber() {
        return mTrainNumber;
    }

    public void setTrainNumber(String trainNumber) {
        this.mTrainNumber = trainNumber;
    }

    public String getTrainDate() {
        return mTrainDate;
    }

    public void setTrainDate(String trainDate) {
        this.mTrainDate = trainDate;
    }

    /**
     * All state comes from readFromParcel, so this constructor and a later refill of an existing
     * object always decode the parcel the same way.
     */
    protected TFTNotificationRegistration(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Overwrites every field of this instance from the parcel, so it can also refill an existing
     * object. The reads must mirror writeToParcel step for step, and that order is not the
     * declaration order: the surveillance id comes right after the timeslots, and state comes
     * before returnFrom. Swapping two reads of the same type would not raise an error; the two
     * values would silently trade places.
     */
    public void readFromParcel(Parcel in) {
        mUicDestination = in.readString();
        mUicOrigin = in.readString();
        mActivityId = in.readInt();
        mEndDate = in.readString();
        mStartDate = in.readString();
        mEndTimeslot = in.readString();
        mBeginTimeslot = in.readString();
        mSurveillanceId = in.readInt();
        mState = in.readInt();
        mReturnFromId = in.readInt();
        mType = in.readInt();
        mValidityPatternDays = in.readString();
        mTrainNumber = in.readString();
        mTrainDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUicDestination);
        dest.writeString(mUicOrigin);
        dest.writeInt(mActivityId);
        dest.writeString(mEndDate);
        dest.writeString(mStartDate);
        dest.writeString(mEndTimeslot);
        dest.writeString(mBeginTimeslot);
        dest.writeInt(mSurveillanceId);
        dest.writeInt(mState);
        dest.writeInt(mReturnFromId);
        dest.writeInt(mType);
        dest.writeString(mValidityPatternDays);
        dest.writeString(mTrainNumber);
        dest.writeString(mTrainDate);
    }


}
