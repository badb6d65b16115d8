/*
 * Holds one stop of a journey step, filled from JSON by Jackson through the @JsonProperty setters
 * and carried between Android components as a Parcelable. Each of the three date setters parses
 * its text with ParserUtils.parseTime into a Date, then caches an hour text for that Date through
 * the shared mDateFormat. The two name setters strip the "gare de " prefix into mName, and only
 * the "name" key also keeps the unstripped text. writeToParcel and the Stop(Parcel) constructor
 * must handle the fields in the same order, because a parcel is read back by position.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvibex.androidlib.util.ParserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Stop implements Parcelable {

	private final static String TAG = Stop.class.getSimpleName();

// ====================================================================================================================
// FIELDS
// ====================================================================================================================

	private String 					mUic;
	/**
	 * These dates are set only through the string setters below or from a parcel, and a null input
	 * leaves them unchanged.
	 */
	private Date 					mDate;
	private Date 					mDepartureDate;
	private Date 					mArrivalDate;
	private String 					mName;
	private String 					mFullName;
	private double 					mLatitude;
	private double 					mLongitude;
	private Event 					mEvent;
	private Event 					mDepartureEvent;
	private Event 					mArrivalEvent;
	private String  				mNumber;
	private Services  				mServices;
	/**
	 * No JSON key maps to this flag here, so it stays false unless setIsLast is called or a parcel
	 * carries true.
	 */
	private boolean  				mIsLast = false;
	/**
	 * The list is created here so it already exists when the parcel constructor reads messages
	 * into it; setMessagesList replaces the list rather than copying into it.
	 */
	private List<Message>  			mMessagesList = new ArrayList<Message>();

	/**
	 * Puts a literal h between hours and minutes, so a Date at 14:05 in the default time zone
	 * becomes "14h05". It is never written to a parcel, and the field initializer gives every Stop
	 * its own instance, including parcel-made ones.
	 */
	private final SimpleDateFormat	mDateFormat	   			= new SimpleDateFormat("HH'h'mm");
	/**
	 * These are cached formatted times; the public setStringified setters change them without
	 * touching the matching Date, so the two can differ.
	 */
	private String 					mStringifiedDate;
	private String 					mStringifiedDepartureDate;
	private String 					mStringifiedArrivalDate;

// ====================================================================================================================
// METHODS
// ====================================================================================================================
	
	public Stop() {
		// Empty contructor for jackson
	}

// ====================================================================================================================
// GETTERS & SETTERS
// ====================================================================================================================
	
	
	public String getUic() {
		return mUic;
	}

	@JsonProperty("uic")
	public void setUic(String uic) {
		this.mUic = uic;
	}
	

	public Date getDate() {
		return mDate;
	}

	@JsonProperty("date")
	public void setDate(String date) {
		// A null string is ignored, so an earlier date and its text stay in place.
		if (date != null) {
			final long valueInMilliseconds = ParserUtils.parseTime(date);
			this.mDate = new Date(valueInMilliseconds);
			// Formats the Date just built, so right after this call the text matches it.
			this.mStringifiedDate = mDateFormat.format(this.mDate);
		}
	}
	

	public Date getDepartureDate() {
		return mDepartureDate;
	}

	@JsonProperty("departureDate")
	public void setDepartureDate(String departureDate) {
		if (departureDate != null) {
			// Follows the same steps as setDate, here for the departure time.
			final long valueInMilliseconds = ParserUtils.parseTime(departureDate);
			this.mDepartureDate = new Date(valueInMilliseconds);
			this.mStringifiedDepartureDate = mDateFormat.format(this.mDepartureDate);
		}
	}
	

	public Date getArrivalDate() {
		return mArrivalDate;
	}

	@JsonProperty("arrivalDate")
	public void setArrivalDate(String arrivalDate) {
		if (arrivalDate != null) {
			final long valueInMilliseconds = ParserUtils.parseTime(arrivalDate);
			this.mArrivalDate = new Date(valueInMilliseconds);
			this.mStringifiedArrivalDate = mDateFormat.format(this.mArrivalDate);
		}
	}
	

	public Services getServices() {
		return mServices;
	}

	@JsonProperty("services")
	public void setServices(Services services) {
		this.mServices = services;
	}
	
	

	public String getName() {
		return mName;
	}

	/**
	 * The "nom" key only strips the prefix and leaves mFullName as it was. replaceAll treats "gare
	 * de " as a pattern with no special characters and removes every exact, case-sensitive
	 * occurrence, so "gare de Lyon" becomes "Lyon" while "Gare de Lyon" is kept whole.
	 */
	@JsonProperty("nom")
	public void setName(String name) {
		if (name != null) {
			this.mName = name.replaceAll("gare de ", "");
		}
	}
	
	/**
	 * If a response holds both "nom" and "name", mName keeps whichever value is set last, while
	 * mFullName comes only from "name".
	 */
	@JsonProperty("name")
	public void setNameWithProperty(String fullName) {
		if (fullName != null) {
			// Also set the full name
			setFullName(fullName);
			// We remove the first part of the name : "gare de "
			this.mName = fullName.replaceAll("gare de ", "");
		}
	}
	
	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String fullName) {
		if (fullName != null) {
			this.mFullName = fullName;
		}
	}
	
	public double getLatitude() {
		return mLatitude;
	}

	@JsonProperty("latitude")
	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@JsonProperty("longitude")
	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public Event getEvent() {
		return mEvent;
	}

	@JsonProperty("event")
	public void setEvent(Event event) {
		this.mEvent = event;
	}

	public Event getDepartureEvent() {
		return mDepartureEvent;
	}

	@JsonProperty("departureEvent")
	public void setDepartureEvent(Event departureEvent) {
		this.mDepartureEvent = departureEvent;
	}

	public Event getArrivalEvent() {
		return mArrivalEvent;
	}

	@JsonProperty("arrivalEvent")
	public void setArrivalEvent(Event arrivalEvent) {
		this.mArrivalEvent = arrivalEvent;
	}


	public String getNumber() {
		return mNumber;
	}

	@JsonProperty("number")
	public void setNumber(String number) {
		this.mNumber = number;
	}


	public String getStringifiedDate() {
		return mStringifiedDate;
	}

	public void setStringifiedDate(String mStringifiedDate) {
		this.mStringifiedDate = mStringifiedDate;
	}

	public String getStringifiedDepartureDate() {
		return mStringifiedDepartureDate;
	}

	public void setStringifiedDepartureDate(String mStringifiedDepartureDate) {
		this.mStringifiedDepartureDate = mStringifiedDepartureDate;
	}

	public String getStringifiedArrivalDate() {
		return mStringifiedArrivalDate;
	}

	public void setStringifiedArrivalDate(String mStringifiedArrivalDate) {
		this.mStringifiedArrivalDate = mStringifiedArrivalDate;
	}

	/**
	 * Return true if it is the last stop, otherwise false
	 */
	public boolean isIsLast() {
		return mIsLast;
	}

	/**
	 * Set if this stop is the last stop
	 * @param isLast true if it is the last stop, otherwise false
	 */
	public void setIsLast(boolean isLast) {
		this.mIsLast = isLast;
	}
	
	
	public List<Message> getMessagesList() {
		return mMessagesList;
	}
	
	
	@JsonProperty("messages")
	public void setMessagesList(List<Message> messagesList) {
		this.mMessagesList = messagesList;
	}
	
	@Override
	public String toString() {
		// Returns null when no name was ever set.
		return getName();
	}

// ====================================================================================================================
// PARCELABLE INTERFACE
// ====================================================================================================================
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(mUic);
		// Writes 0 in place of a null Date, so each date slot always holds a long.
		dest.writeLong(mDate == null ? 0 : mDate.getTime());
		dest.writeLong(mDepartureDate == null ? 0 : mDepartureDate.getTime());
		dest.writeLong(mArrivalDate == null ? 0 : mArrivalDate.getTime());
		dest.writeString(mName);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		// Each event is written with flags 0, and a null event is read back as null by
		// readParcelable.
		dest.writeParcelable(mEvent, 0);
		dest.writeParcelable(mDepartureEvent, 0);
		dest.writeParcelable(mArrivalEvent, 0);
		dest.writeString(mNumber);
		dest.writeString(mStringifiedDate);
		dest.writeString(mStringifiedDepartureDate);
		dest.writeString(mStringifiedArrivalDate);
		dest.writeByte((byte) (this.mIsLast ? 1 : 0) );
		dest.writeTypedList(this.mMessagesList);
		dest.writeString(mFullName);
		dest.writeParcelable(mServices, 0);
	}

	/** Constructor for parcelable */
	protected Stop(Parcel in) {
		mUic = in.readString();
		// Like the two dates below, a value at or below 0 leaves mDate null.
		long dateInMilliseconds = in.readLong();
		if (dateInMilliseconds > 0) {
			mDate = new Date(dateInMilliseconds);
		}
		long departureDateInMilliseconds = in.readLong();
		if ( departureDateInMilliseconds > 0){
		    mDepartureDate = new Date(departureDateInMilliseconds);
		}
		long arrivalDateInMilliseconds = in.readLong();
		if (arrivalDateInMilliseconds > 0) {
			mArrivalDate = new Date(arrivalDateInMilliseconds);
		}
		mName = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		mEvent = in.readParcelable(Event.class.getClassLoader());
		mDepartureEvent = in.readParcelable(Event.class.getClassLoader());
		mArrivalEvent = in.readParcelable(Event.class.getClassLoader());
		mNumber = in.readString();
		// The cached texts are read back as written rather than rebuilt from the Dates, so texts
		// set through the public setters survive the trip.
		mStringifiedDate = in.readString();
		mStringifiedDepartureDate = in.readString();
		mStringifiedArrivalDate = in.readString();
		mIsLast = in.readByte() == 1;
		// Reads into the list made by the field initializer, which has already run before this
		// constructor body starts.
		in.readTypedList(mMessagesList, Message.CREATOR);
		mFullName = in.readString();
		mServices = in.readParcelable(Services.class.getClassLoader());
	}

	
	/**
	 * Android uses this to rebuild Stops and Stop arrays from a parcel.
	 */
	public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

}
