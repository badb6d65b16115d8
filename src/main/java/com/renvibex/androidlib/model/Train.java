/*
 * Holds one train as read from JSON and passes it between Android components as a Parcelable.
 * Jackson fills the fields through the @JsonProperty setters, and some of them change the input on
 * the way in: the date setter builds two display strings from the parsed time, and the station
 * setters strip a prefix. The arrival flag and the user-selected dates have no JSON mapping and
 * are set only from code. writeToParcel and the Parcel constructor must list the fields in the
 * same order, and a subclass appends its own fields after these.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvibex.androidlib.interfaces.DateExtractableObject;
import com.renvibex.androidlib.util.ParserUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Source POJO
 */
public class Train implements DateExtractableObject, Parcelable {

    private static final String TAG = Train.class.getSimpleName();
    /**
     * Has no JSON mapping and stays false unless setIsArrival is called.
     */
    private boolean mIsArrival = false;
    private boolean mIsAdapted;
    private boolean mHasMessage;
    private String mNumber;
    private String mCode;
    /**
     * Starts as the creation time and is kept when setDate receives null, so the display strings
     * are then built from that time.
     */
    private Date mDate = new Date();
    /**
     * Both user-selected dates start at the creation time; writeToParcel calls getTime on them, so
     * they must not be set to null.
     */
    private Date mUserSelectedDepartureDate = new Date();
    private Date mUserSelectedArrivalDate = new Date();
    /**
     * Hour-minute text rebuilt by every setDate call; null until setDate runs.
     */
    private String mStringifiedDate;
    private String mFullDate;
    private int mTimeToTrain;
    private Event mEvent;
    // handle list of messages
    private List<Message> mMessagesList = new ArrayList<Message>();
    private boolean mNotificationEligible;

    //  stations infos
    private String mDestination;
    private String mOrigin;
    // train infos
    private String mWay;
    private String mWayPrevisionnel;
    private String mMode;
    /**
     * Save the id of the activity that is displaying this train
     */
    private int mIdActivity;

    /**
     * Hours and minutes format, e.g. 14h05
     */
    protected SimpleDateFormat mDateFormat = new SimpleDateFormat("HH'h'mm");

    /**
     * Creates a sparse instance
     */
    public Train() {
    }

    /* ********************************* JSON EXTRACTION AREA ************************************** */

    public boolean isAdapted() {
        return mIsAdapted;
    }

    @JsonProperty("adapted")
    public void setIsAdapted(boolean mIsAdapted) {
        this.mIsAdapted = mIsAdapted;
    }

    public String getNumber() {
        return mNumber;
    }

    public boolean hasMessage() {
        return mHasMessage;
    }

    @JsonProperty("has_message")
    public void setHasMessage(boolean hasMessage) {
        mHasMessage = hasMessage;
    }

    @JsonProperty("numero")
    public void setNumber(String number) {
        this.mNumber = number;
    }

    @Override
    public Date getDate() {
        return mDate;
    }

    public String getStringifiedDate() {
        return mStringifiedDate;
    }

    @JsonProperty("date")
    public void setDate(String date) {
        // A null date leaves mDate unchanged, but both strings below are still rebuilt, so after
        // any setDate call they match mDate.
        if (date != null) {
            this.mDate = new Date(ParserUtils.parseTime(date));
        }
        // mDateFormat was built without a locale, so this uses the device's default locale.
        mStringifiedDate = mDateFormat.format(mDate);
        // generate object for full date
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.FRANCE);
        mFullDate = df.format(mDate);
        // Drops the last four characters; when the French full format ends in a four-digit year,
        // this removes the year and leaves the space before it.
        mFullDate = mFullDate.substring(0, mFullDate.length() - 4);
    }

    @Override
    public String getFullDate() {
        return mFullDate;
    }

    public int getTimeToTrain() {
        return mTimeToTrain;
    }

    @JsonProperty("time_to_train")
    public void setTimeToTrain(int timeToTrain) {
        this.mTimeToTrain = timeToTrain;
    }

    public String getDestination() {
        return mDestination;
    }

    @JsonProperty("destination")
    public void setDestination(String destination) {
        if (destination != null) {
            // Removes every occurrence of the exact lowercase text 'gare de ', which has no regex
            // metacharacters; the match is case-sensitive, and a null argument keeps the previous
            // destination.
            this.mDestination = destination.replaceAll("gare de ", "");
        }
    }

    public Event getEvent() {
        return mEvent;
    }

    @JsonProperty("event")
    public void setEvent(Event event) {
        this.mEvent = event;
    }

    public String getWay() {
        return mWay;
    }

    @JsonProperty("voie")
    public void setWay(String way) {
        this.mWay = way;
    }

    public String getWayPrevisionnel() {
        return mWayPrevisionnel;
    }

    @JsonProperty("voie_previsionnelle")
    public void setWayPrevisionnel(String wayprev) {
        mWayPrevisionnel = wayprev;
    }

    public String getMode() {
        return mMode;
    }

    @JsonProperty("mode")
    public void setMode(String mMode) {
        this.mMode = mMode;
    }

    public String getOrigin() {
        return mOrigin;
    }

    @JsonProperty("origine")
    public void setOrigin(String origin) {
        if (origin != null) {
            // Strips the prefix the same way as setDestination; a null argument keeps the previous
            // origin.
            this.mOrigin = origin.replaceAll("gare de ", "");
        }
    }

    public List<Message> getMessage() {
        // Returns the field itself, so a caller that changes this list changes the train.
        return mMessagesList;
    }

    @JsonProperty("messages")
    public void setMessage(List<Message> message) {
        this.mMessagesList = message;
    }

    public String getCode() {
        return mCode;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.mCode = code;
    }

    public boolean isArrival() {
        return mIsArrival;
    }

    /**
     * Has no JSON mapping; only code calls this.
     */
    public void setIsArrival(boolean mIsArrival) {
        this.mIsArrival = mIsArrival;
    }

    public Date getUserSelectedDepartureDate() {
        return mUserSelectedDepartureDate;
    }

    public void setUserSelectedDepartureDate(Date userSelectedDepartureDate) {
        mUserSelectedDepartureDate = userSelectedDepartureDate;
    }

    public Date getUserSelectedArrivalDate() {
        return mUserSelectedArrivalDate;
    }

    public void setUserSelectedArrivalDate(Date userSelectedArrivalDate) {
        mUserSelectedArrivalDate = userSelectedArrivalDate;
    }

    public boolean isNotificationEligible() {
        return mNotificationEligible;
    }

    @JsonProperty("notificationEligible")
    public void setNotificationEligible(boolean mNotificationEligible) {
        this.mNotificationEligible = mNotificationEligible;
    }

    public int getIdActivity() {
        return mIdActivity;
    }

    @JsonProperty("idActivity")
    public void setIdActivity(int idActivity) {
        mIdActivity = idActivity;
    }

    /* ********************************* PARCELABLE AREA ************************************** */

    protected Train(Parcel in) {
        // Reads in exactly the order writeToParcel writes. Each boolean comes back from one byte,
        // where 1 means true.
        mIsArrival = in.readByte() == 1;
        mIsAdapted = in.readByte() == 1;
        mHasMessage = in.readByte() == 1;
        mNumber = in.readString();
        mCode = in.readString();
        // Dates travel as epoch milliseconds; the formatted strings are carried as well instead of
        // being rebuilt.
        mDate = new Date(in.readLong());
        mStringifiedDate = in.readString();
        mFullDate = in.readString();
        mTimeToTrain = in.readInt();
        mDestination = in.readString();
        mOrigin = in.readString();
        // Passes Event's class loader so the nested Parcelable's class can be resolved on read.
        mEvent = in.readParcelable(Event.class.getClassLoader());
        mWay = in.readString();
        mWayPrevisionnel = in.readString();
        mMode = in.readString();
        // Fills the list already created by the field initializer, which runs before this
        // constructor body.
        in.readTypedList(mMessagesList, Message.CREATOR);
        mUserSelectedDepartureDate = new Date(in.readLong());
        mUserSelectedArrivalDate = new Date(in.readLong());
        mIdActivity = in.readInt();
        mNotificationEligible = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIsArrival ? 1 : 0));
        dest.writeByte((byte) (mIsAdapted ? 1 : 0));
        dest.writeByte((byte) (mHasMessage ? 1 : 0));
        dest.writeString(mNumber);
        dest.writeString(mCode);
        // mDate starts non-null and setDate only replaces it with a new Date, so getTime is always
        // callable here.
        dest.writeLong(mDate.getTime());
        dest.writeString(mStringifiedDate);
        dest.writeString(mFullDate);
        dest.writeInt(mTimeToTrain);
        dest.writeString(mDestination);
        dest.writeString(mOrigin);
        dest.writeParcelable(mEvent, 0);
        dest.writeString(mWay);
        dest.writeString(mWayPrevisionnel);
        dest.writeString(mMode);
        dest.writeTypedList(mMessagesList);
        dest.writeLong(mUserSelectedDepartureDate.getTime());
        dest.writeLong(mUserSelectedArrivalDate.getTime());
        dest.writeInt(mIdActivity);
        dest.writeByte((byte) (mNotificationEligible ? 1 : 0));
    }

    /**
     * Rebuilds a Train from a parcel. TrainExtended declares its own CREATOR, so a parcel has to
     * be read with the creator of the class that wrote it.
     */
    public static final Parcelable.Creator<Train> CREATOR = new Parcelable.Creator<Train>() {
        @Override
        public Train createFromParcel(Parcel in) {
            return new Train(in);
        }

        @Override
        public Train[] newArray(int size) {
            return new Train[size];
        }
    };
}
