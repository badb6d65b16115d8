/*
 * Notification subscription stored through ORMLite, keyed by its link in the BaseColumns._ID
 * column, with area, line, summary, last event, info type, state and read flag in the named
 * columns. It also passes between Android components as a Parcel, so writeToParcel and the Parcel
 * constructor must keep the same field order. The being-edited flag exists only in memory, for
 * editing state.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

public class NotificationRegistration extends AbstractManagedData<String> {

    /**
     * Rebuilds instances through the protected Parcel constructor, which reads fields in the exact
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<NotificationRegistration> CREATOR = new Parcelable.Creator<NotificationRegistration>() {
        @Override
        public NotificationRegistration createFromParcel(Parcel in) {
            return new NotificationRegistration(in);
        }

        @Override
        public NotificationRegistration[] newArray(int size) {
            return new NotificationRegistration[size];
        }
    };
    /**
     * Column names shared by the DatabaseField annotations below, so queries can refer to the same
     * constants.
     */
    public static final String NOTIFICATION_FIELD_AREA = "area";
    public static final String NOTIFICATION_FIELD_LINE = "line";
    public static final String NOTIFICATION_FIELD_SUMMARY = "summary";
    public static final String NOTIFICATION_FIELD_LAST_EVENT = "last_event";
    public static final String NOTIFICATION_FIELD_TYPE = "type";
    public static final String NOTIFICATION_FIELD_STATE = "state";
    public static final String NOTIFICATION_FIELD_READ = "read";

    /**
     * The link is both the primary key and the value getId returns, so two registrations with the
     * same link map to the same row.
     */
    @DatabaseField(columnName = BaseColumns._ID, id = true) private String mLink;
    @DatabaseField(columnName = NOTIFICATION_FIELD_AREA) private int mArea;
    @DatabaseField(columnName = NOTIFICATION_FIELD_LINE) private String mLine;
    @DatabaseField(columnName = NOTIFICATION_FIELD_SUMMARY) private String mSummary;
    @DatabaseField(columnName = NOTIFICATION_FIELD_LAST_EVENT) private String mLastEvent;
    @DatabaseField(columnName = NOTIFICATION_FIELD_TYPE) private InfoType mInfoType;
    @DatabaseField(columnName = NOTIFICATION_FIELD_STATE) private NotificationState mState;
    @DatabaseField(columnName = NOTIFICATION_FIELD_READ) private boolean mRead;

    /**
     * Not annotated as a column and not written to the parcel, so every new or unparcelled
     * instance starts with false.
     */
    private boolean mIsBeingEdited = false;

    /**
     * Reads link, area, line, summary, last event, info type, state and read flag in the order
     * writeToParcel writes them. The two enums come back through readSerializable, and the read
     * flag comes from one byte where any non-zero value means true.
     */
    protected NotificationRegistration(Parcel in) {
        mLink = in.readString();
        mArea = in.readInt();
        mLine = in.readString();
        mSummary = in.readString();
        mLastEvent = in.readString();
        mInfoType = (InfoType) in.readSerializable();
        mState = (NotificationState) in.readSerializable();
        mRead = in.readByte() != 0;
    }

    /**
     * No-argument constructor, which ORMLite needs to build instances from database rows.
     */
    public NotificationRegistration() {}

    /**
     * Fills only link, area and state. Line, summary, last event and info type stay null and the
     * read flag stays false until set.
     */
    public NotificationRegistration(String link, int area, NotificationState state) {
        super();
        this.mLink = link;
        this.mArea = area;
        this.mState = state;
    }

    @Override
    public String getId() {
        return mLink;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String mLink) {
        this.mLink = mLink;
    }

    public int getArea() {
        return mArea;
    }

    public void setArea(int mArea) {
        this.mArea = mArea;
    }

    public InfoType getInfoType() {
        return mInfoType;
    }

    public void setInfoType(InfoType mInfoType) {
        this.mInfoType = mInfoType;
    }

    public String getLine() {
        return mLine;
    }

    public void setLine(String mLine) {
        this.mLine = mLine;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String mSummary) {
        this.mSummary = mSummary;
    }

    public String getLastEvent() {
        return mLastEvent;
    }

    public void setLastEvent(String mLastEvent) {
        this.mLastEvent = mLastEvent;
    }

    public NotificationState getState() {
        return mState;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean mRead) {
        this.mRead = mRead;
    }

    public void setState(NotificationState state) {
        mState = state;
    }

    public boolean isBeingEdited() {
        return mIsBeingEdited;
    }

    public void setIsBeingEdited(boolean mIsBeingEdited) {
        this.mIsBeingEdited = mIsBeingEdited;
    }

    /**
     * Flips the in-memory edit flag: false becomes true on the first call and false again on the
     * second.
     */
    public void toggleBeingEdited() {
        mIsBeingEdited = !mIsBeingEdited;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Any change to this order must be mirrored in the Parcel constructor, or fields are read into
     * the wrong slots. The read flag is written as byte 1 or 0.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLink);
        dest.writeInt(mArea);
        dest.writeString(mLine);
        dest.writeString(mSummary);
        dest.writeString(mLastEvent);
        dest.writeSerializable(mInfoType);
        dest.writeSerializable(mState);
        dest.writeByte((byte) (mRead ? 1 : 0));
    }

    /**
     * Lifecycle states kept in the state column and written to the parcel as Serializable values.
     */
    public enum NotificationState {
        PENDING, REGISTERED, TO_DELETE, DISABLED
    }
}
