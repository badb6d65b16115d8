package com.renvibex.androidlib.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A notification message that is read from JSON, stored as an ORMLite row and passed through
 * Parcels. Rows are keyed by the link.
 */
@SuppressLint("SimpleDateFormat")
public class TFTNotificationMessageResponse extends AbstractManagedData<String>
        implements Parcelable, Comparable<TFTNotificationMessageResponse> {

    // ====================================================================================================================
    // CONSTANTS
    // ====================================================================================================================

    public static final String NOTIF_MESSAGE_FIELD_READ = "read";
    /**
     * Column names for the ORMLite table. Changing one renames its column, so rows stored under
     * the old name would no longer map to the field.
     */
    public static final String NOTIF_MESSAGE_FIELD_TRAIN = "train";
    public static final String NOTIF_MESSAGE_FIELD_TRAIN_DATE = "trainDate";
    public static final String NOTIF_MESSAGE_FIELD_DATE = "date";
    public static final String NOTIF_MESSAGE_FIELD_MESSAGE = "message";
    public static final String NOTIF_MESSAGE_FIELD_SURVEILLANCE_ID = "id_surv";
    public static final String NOTIF_MESSAGE_FIELD_TYPE = "type";

    // ====================================================================================================================
    // FIELDS
    // ====================================================================================================================

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_READ) private boolean mRead = false;

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_TRAIN) private String mTrain;

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_TRAIN_DATE) private String mTrainDate;

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_DATE) private String mDate;

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_MESSAGE) private String mMessage;

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_SURVEILLANCE_ID) private String mSurveillanceId;

    @DatabaseField(columnName = NOTIF_MESSAGE_FIELD_TYPE) private String mType;

    /**
     * The link is the primary key, stored in the "_id" column and also returned by getId. Two
     * messages with the same link map to one row.
     */
    @DatabaseField(columnName = "_id", id = true) private String mLink;

    // ====================================================================================================================
    // METHODS
    // ====================================================================================================================

    /**
     * Constructor for Jackson
     */
    public TFTNotificationMessageResponse() {

    }

    /**
     * @return the message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Set the message
     *
     * @param message
     *         the message to set
     */
    @JsonProperty("message") public void setMessage(final String message) {
        this.mMessage = message;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return mDate;
    }

    /**
     * Set the date
     *
     * @param date
     *         the date to set
     */
    @JsonProperty("date") public void setDate(final String date) {
        this.mDate = date;
    }

    /**
     * @return the surveillance id
     */
    public String getSurveillanceId() {
        return mSurveillanceId;
    }

    /**
     * Set the Surveillance Id
     *
     * @param survId
     *         the Surveillance Id
     */
    @JsonProperty("id_surv") public void setSurveillanceId(final String survId) {
        this.mSurveillanceId = survId;
    }

    /**
     * @return the type
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the type
     *
     * @param type
     *         the type to set
     */
    @JsonProperty("type") public void setType(final String type) {
        this.mType = type;
    }

    /**
     * @return the link
     */
    public String getLink() {
        return mLink;
    }

    /**
     * Set the link
     *
     * @param link
     *         the link to set
     */
    @JsonProperty("link") public void setLink(String link) {
        this.mLink = link;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * @return the read
     */
    public boolean isRead() {
        return mRead;
    }

    /**
     * Set the read
     *
     * @param read
     *         the read to set
     */
    public void setRead(final boolean read) {
        this.mRead = read;
    }

    /**
     * @return the train
     */
    public String getTrain() {
        return mTrain;
    }

    /**
     * Set the train
     *
     * @param train
     *         the train to set
     */
    @JsonProperty("train") public void setTrain(final String train) {
        this.mTrain = train;
    }

    /**
     * @return the trainDate
     */
    public String getTrainDate() {
        return mTrainDate;
    }

    /**
     * Set the trainDate
     *
     * @param trainDate
     *         the trainDate to set
     */
    @JsonProperty("trainDate") public void setTrainDate(final String trainDate) {
        this.mTrainDate = trainDate;
    }

    // ====================================================================================================================
    // PARCELABLE INTERFACE
    // ====================================================================================================================

    /** Constructor for parcelable */
    protected TFTNotificationMessageResponse(Parcel in) {
        // Reads follow writeToParcel's order exactly. A change on one side shifts every later
        // field.
        mDate = in.readString();
        mMessage = in.readString();
        mSurveillanceId = in.readString();
        mType = in.readString();
        mLink = in.readString();
        // The read flag travels as one byte, and any non-zero value means true.
        mRead = in.readByte() != 0x00;
        mTrain = in.readString();
        mTrainDate = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDate);
        dest.writeString(mMessage);
        dest.writeString(mSurveillanceId);
        dest.writeString(mType);
        dest.writeString(mLink);
        dest.writeByte((byte) (mRead ? 0x01 : 0x00));
        dest.writeString(mTrain);
        dest.writeString(mTrainDate);
    }

    public static final Parcelable.Creator<TFTNotificationMessageResponse> CREATOR =
            new Parcelable.Creator<TFTNotificationMessageResponse>() {
                @Override public TFTNotificationMessageResponse createFromParcel(Parcel in) {
                    return new TFTNotificationMessageResponse(in);
                }

                @Override public TFTNotificationMessageResponse[] newArray(int size) {
                    return new TFTNotificationMessageResponse[size];
                }
            };

    /**
     * The managed-data id is the link, which matches the database key.
     */
    @Override public String getId() {
        return getLink();
    }

    /**
     * Orders messages by their date strings, parsed with the "yyyyMMdd-HH:mm:ss" pattern: eight
     * digits for year, month and day, a dash, then the time. A missing or unparseable date sorts
     * before every parseable one, and two such dates compare as equal (0).
     */
    @Override public int compareTo(final TFTNotificationMessageResponse another) {
        int compareTo = 0;
        // A new formatter on each call keeps comparisons independent across threads, at the cost
        // of one allocation per comparison.
        final DateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        final Date thisDate = parseDate(format, this.mDate);
        final Date anotherDate = parseDate(format, another.getDate());
        if (thisDate != null && anotherDate != null) {
            compareTo = thisDate.compareTo(anotherDate);
        } else if (thisDate != null) {
            compareTo = 1;
        } else if (anotherDate != null) {
            compareTo = -1;
        }
        return compareTo;
    }

    private static Date parseDate(final DateFormat format, final String date) {
        if (date == null) {
            return null;
        }
        try {
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
