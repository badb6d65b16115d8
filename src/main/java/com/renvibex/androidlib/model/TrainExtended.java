/*
 * Extends a train with departure and arrival times, stops, circulation and company text, on-board
 * services and reservations, all still filled from JSON through annotated setters. Like the base
 * date setter, the departure and arrival setters parse the text into a Date and cache an
 * hour-minute string using the inherited mDateFormat. getTrajectDuration works from those two
 * dates. Parcelling writes the base fields first through super and then appends this class's
 * fields; the private Parcel constructor reads them back in the same order after super(in).
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import com.solsafen.bkdroid.util.BkLog;
import com.renvibex.androidlib.util.ParserUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * POJO handle train infos with index
 */
public class TrainExtended extends Train implements Parcelable {

    private static final String TAG = TrainExtended.class.getSimpleName();
    /**
     * Both dates start at the creation time, and the setters only replace them with parsed values,
     * so they stay non-null for getTrajectDuration and writeToParcel.
     */
    private Date mDepartureDate = new Date();
    private Date mArrivaldate = new Date();
    /**
     * Protected, so subclasses can read and replace the stops directly.
     */
    protected List<Stop> mStops = new ArrayList<>();
    // extended infos
    private String mCirculation;
    private String mCompany;
    private List<BoardService> mOnBoardServicesList = new ArrayList<>();
    private List<Reservation> mReservationsList = new ArrayList<>();
    private String mStringifiedDepartureDate;
    private String mStringifiedArrivalDate;
    private boolean mShowCirculation;

    public TrainExtended() {
        super();
    }

    /* ********************************* GETTER AREA ************************************** */

    public Date getDepartureDate() {
        return mDepartureDate;
    }

    @JsonProperty("departure")
    public void setDepartureDate(String departureDate) {
        if (departureDate != null) {
            // A null departure keeps the previous date, but the cached string is still rebuilt
            // from it.
            this.mDepartureDate = new Date(ParserUtils.parseTime(departureDate));
        }
        mStringifiedDepartureDate = mDateFormat.format(mDepartureDate);
    }

    public Date getArrivaldate() {
        return mArrivaldate;
    }

    @JsonProperty("arrival")
    public void setArrivaldate(String arrivaldate) {
        if (arrivaldate != null) {
            // As with the departure, a null value keeps the old date and only the string is
            // refreshed.
            this.mArrivaldate = new Date(ParserUtils.parseTime(arrivaldate));
        }
        mStringifiedArrivalDate = mDateFormat.format(mArrivaldate);
    }

    public List<Stop> getStops() {
        return mStops;
    }

    @JsonProperty("stops")
    public void setStops(List<Stop> stops) {
        this.mStops = stops;
    }

    public String getStringifiedDepartureDate() {
        return mStringifiedDepartureDate;
    }

    public void setStringifiedDepartureDate(String stringifiedDepartureDate) {
        // Replaces only the cached text and leaves mDepartureDate unchanged, so the two can
        // disagree afterwards.
        this.mStringifiedDepartureDate = stringifiedDepartureDate;
    }

    public String getStringifiedArrivalDate() {
        return mStringifiedArrivalDate;
    }

    public void setStringifiedArrivalDate(String stringifiedArrivalDate) {
        this.mStringifiedArrivalDate = stringifiedArrivalDate;
    }

    /**
     * Formats the time between departure and arrival with the given pattern (hours, minutes)
     */
    public static String getTrajectDuration(String format, TrainExtended trainExtended) {
        // Example: departure 10:00 and arrival 12:07 give 7,620,000 ms; the GMT Time then reads
        // hour 2 and minute 7, so the format "%dh%s" yields 2h07.
        long diffInMs = trainExtended.getArrivaldate().getTime() - trainExtended.getDepartureDate().getTime();
        // Setting a GMT Time to the difference treats it as an instant after the epoch, so hour
        // and minute read the elapsed time with no zone shift. Only the hour of the day is used,
        // so a trip of 25 h 10 min gives hour 1.
        Time t = new Time("GMT");
        t.set(diffInMs);

        int mins = t.minute;
        // Pads the minutes to two digits, for example 7 becomes 07. The hour is passed as an
        // unpadded int, so the format needs a %d followed by a %s.
        String minutes = mins < 10 ? "0" + mins : String.valueOf(mins);

        return String.format(format, t.hour, minutes);
    }

    public String getCirculation() {
        return mCirculation;
    }

    @JsonProperty("circulation")
    public void setCirculation(String circulation) {
        // A null or empty value is stored as given. Otherwise every line feed is removed, and the
        // value is logged before and after.
        mCirculation = circulation;
        if (!TextUtils.isEmpty(mCirculation)) {
            BkLog.d(TAG, "===> BEFORE: CIRCULATION: " + mCirculation);
            mCirculation = mCirculation.replaceAll("\n", "");
            BkLog.d(TAG, "===> AFTER: CIRCULATION: " + mCirculation);
        }
    }

    public String getCompany() {
        return mCompany;
    }

    @JsonProperty("company")
    public void setCompany(String company) {
        this.mCompany = company;
    }

    public List<BoardService> getOnBoardServicesList() {
        return mOnBoardServicesList;
    }

    @JsonProperty("boardServices")
    public void setOnBoardServicesList(List<BoardService> boardServices) {
        this.mOnBoardServicesList = boardServices;
    }

    public List<Reservation> getReservationsList() {
        return mReservationsList;
    }

    @JsonProperty("reservations")
    public void setReservationsList(List<Reservation> reservations) {
        this.mReservationsList = reservations;
    }

    public boolean isShowCirculation() {
        // Has no JSON mapping; only code sets it.
        return mShowCirculation;
    }

    public void setShowCirculation(boolean mShowCirculation) {
        this.mShowCirculation = mShowCirculation;
    }

    /* ********************************* PARCELABLE AREA ************************************** */

    private TrainExtended(Parcel in) {
        // The base fields must be read first, because writeToParcel calls super.writeToParcel
        // before writing anything of its own.
        super(in);
        mDepartureDate = new Date(in.readLong());
        mArrivaldate = new Date(in.readLong());
        // Fills the lists created by the field initializers, in the order they were written: stops
        // here, then services and reservations below.
        in.readTypedList(mStops, Stop.CREATOR);
        mCirculation = in.readString();
        mCompany = in.readString();
        mStringifiedDepartureDate = in.readString();
        mStringifiedArrivalDate = in.readString();
        in.readTypedList(mOnBoardServicesList, BoardService.CREATOR);
        in.readTypedList(mReservationsList, Reservation.CREATOR);
        // Any non-zero byte means true; writeToParcel only writes 1 or 0.
        mShowCirculation = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mDepartureDate.getTime());
        dest.writeLong(mArrivaldate.getTime());
        dest.writeTypedList(mStops);
        dest.writeString(mCirculation);
        dest.writeString(mCompany);
        dest.writeString(mStringifiedDepartureDate);
        dest.writeString(mStringifiedArrivalDate);
        dest.writeTypedList(mOnBoardServicesList);
        dest.writeTypedList(mReservationsList);
        dest.writeByte((byte) (mShowCirculation ? 1 : 0));
    }

    /**
     * Hides Train.CREATOR, so a parcel written by a TrainExtended comes back as a TrainExtended
     * with its extra fields.
     */
    public static final Parcelable.Creator<TrainExtended> CREATOR = new Parcelable.Creator<TrainExtended>() {
        @Override
        public TrainExtended createFromParcel(Parcel in) {
            return new TrainExtended(in);
        }

        @Override
        public TrainExtended[] newArray(int size) {
            return new TrainExtended[size];
        }
    };
}
