/*
 * Holds one info notification that is both read from JSON and stored as a database row, with the
 * link serving as the primary key. Jackson fills it through the annotated setters, ORMLite maps
 * the annotated fields to the column names declared as constants, and Parcelable carries it
 * between Android components. The read flag is never set from JSON; it defaults to false and
 * changes only through setRead or the parcel. compareTo sorts notifications by their parsed date
 * string.
 */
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

@SuppressLint("SimpleDateFormat")
public class InfoNotificationMessageResponse extends AbstractManagedData<String> implements Parcelable, Comparable<InfoNotificationMessageResponse> {

	/**
	 * These column names are the ones the DatabaseField annotations below use, so renaming a
	 * constant renames the stored column.
	 */
	public static final String NOTIF_MESSAGE_FIELD_READ = "read"; 
	public static final String NOTIF_MESSAGE_FIELD_AREA = "area";
	public static final String NOTIF_MESSAGE_FIELD_TYPE = "type";
	public static final String NOTIF_MESSAGE_FIELD_DATE = "date";
	public static final String NOTIF_MESSAGE_FIELD_MESSAGE = "message";
	public static final String NOTIF_MESSAGE_FIELD_SERVICE = "service";
	
	@DatabaseField(columnName = NOTIF_MESSAGE_FIELD_READ)
	private boolean mRead = false;
	@DatabaseField(columnName = NOTIF_MESSAGE_FIELD_DATE)
	private String mDate;
	@DatabaseField(columnName = NOTIF_MESSAGE_FIELD_MESSAGE)
	private String mMessage;
	@DatabaseField(columnName = NOTIF_MESSAGE_FIELD_SERVICE)
	private String mService;
	@DatabaseField(columnName = NOTIF_MESSAGE_FIELD_AREA)
	private String mArea;
	@DatabaseField(columnName = NOTIF_MESSAGE_FIELD_TYPE)
	private String mType;
	/**
	 * The link is the primary key column "_id". getId returns it, so two notifications with the
	 * same link map to the same row.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private String mLink;

	public InfoNotificationMessageResponse() {

	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them: date, message, service, area,
	 * type, link, then the read byte.
	 */
	protected InfoNotificationMessageResponse(Parcel in) {
		mDate = in.readString();
		mMessage = in.readString();
		mService = in.readString();
		mArea = in.readString();
		mType = in.readString();
		mLink = in.readString();
		// Any nonzero byte means read; writeToParcel only ever writes 1 or 0.
		mRead = (in.readByte() != 0);
	}

	public String getMessage() {
		return mMessage;
	}

	@JsonProperty("message")
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public String getDate() {
		return mDate;
	}

	@JsonProperty("date")
	public void setDate(String date) {
		this.mDate = date;
	}

	public String getService() {
		return mService;
	}

	@JsonProperty("service")
	public void setService(String service) {
		this.mService = service;
	}

	public String getArea() {
		return mArea;
	}

	@JsonProperty("area")
	public void setArea(String area) {
		this.mArea = area;
	}

	public String getType() {
		return mType;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.mType = type;
	}

	public String getLink() {
		return mLink;
	}
	
	@JsonProperty("link")
	public void setLink(String link) {
		mLink = link;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isRead() {
		return mRead;
	}

	public void setRead(boolean read) {
		mRead = read;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDate);
		dest.writeString(mMessage);
		dest.writeString(mService);
		dest.writeString(mArea);
		dest.writeString(mType);
		dest.writeString(mLink);
		dest.writeByte((byte) (mRead ? 1 : 0));
	}

	public static final Parcelable.Creator<InfoNotificationMessageResponse> CREATOR = new Parcelable.Creator<InfoNotificationMessageResponse>() {
		public InfoNotificationMessageResponse createFromParcel(Parcel in) {
			return new InfoNotificationMessageResponse(in);
		}

		public InfoNotificationMessageResponse[] newArray(int size) {
			return new InfoNotificationMessageResponse[size];
		}
	};

	/**
	 * The managed-data identity is the link, the same value stored in the "_id" column.
	 */
	@Override
	public String getId() {
		return getLink();
	}

    /**
     * Orders notifications by their date strings, parsed with the pattern yyyyMMdd-HH:mm:ss. If
     * a date fails to parse, the stack trace is printed and it sorts before every date that parses;
     * two dates that fail to parse are ordered by their strings.
     */
    @Override
    public int compareTo(InfoNotificationMessageResponse another) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // comparisons.
        DateFormat df = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        Date mine = parseDate(df, mDate);
        Date theirs = parseDate(df, another.getDate());
        int ret;
        if (mine != null && theirs != null) {
            ret = mine.compareTo(theirs);
        } else if (mine == null && theirs == null) {
            // When neither date parses, the raw strings are compared, so the order is still
            // deterministic.
            ret = mDate.compareTo(another.getDate());
        } else {
            ret = (mine == null) ? -1 : 1;
        }

        return ret;
    }

    private static Date parseDate(DateFormat df, String date) {
        try {
            // parse(String) reads from the start of the text and does not need the whole string to
            // match the pattern.
            return df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
