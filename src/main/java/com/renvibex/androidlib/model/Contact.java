/*
 * Contact entry with telephone number, details, image and region read from JSON; it extends
 * Region, and its Parcel form holds the Region part first, then four strings.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Contact extends Region implements Parcelable {
	
	private static final String TAG = "Contact";

    /**
     * Own region string, set from the JSON "region" key and returned by getRegion.
     */
    private String mRegion;
    private String mTelephoneNumber;
    private String mDetails;
    private String mImage;

    public Contact() {
    	// nothing
    }
    
    public String getRegion() {
        return mRegion;
    }

	@JsonProperty("image")
	public void setImage(String image) {
        mImage = image;
    }

    public String getImage() {
        return mImage;
    }

	@JsonProperty("region")
	public void setRegion(String region) {
        mRegion = region;
    }

    public String getTelephoneNumber() {
        return mTelephoneNumber;
    }

	@JsonProperty("tel")
	public void setTelephoneNumber(String telephoneNumber) {
        mTelephoneNumber = telephoneNumber;
    }

    public String getDetails() {
        return mDetails;
    }

	@JsonProperty("details")
	public void setDetails(String details) {
        mDetails = details;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent writes its part before these four strings, and the Parcel constructor calls
		// super(source) before reading, so both sides consume the parent's part first.
		super.writeToParcel(dest, flags);
		// Written as details, region, telephone number, image, which is not declaration order; the
		// reading constructor uses this exact order, and any change must keep the two in step.
		dest.writeString(mDetails);
		dest.writeString(mRegion);
		dest.writeString(mTelephoneNumber);
		dest.writeString(mImage);
	}
	
	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
		
	};
    
	private Contact(Parcel source) {
		super(source);
		mDetails = source.readString();
		mRegion = source.readString();
		mTelephoneNumber = source.readString();
		mImage = source.readString();
    }
}
