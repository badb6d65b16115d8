/*
 * Carries a status flag and a URL, filled from the JSON keys "status" and "url" and passed between
 * Android components as a Parcelable.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class SatisfactionDetails implements Parcelable {
	
	private final static String TAG = "SatisfactionDetails";

	private boolean mStatus;
	
	private String mUrl;

	public SatisfactionDetails() {
	}
	
	public boolean getStatus() {
		return this.mStatus;
	}
	
	@JsonProperty("status")
	public void setStatus(boolean status) {
		this.mStatus = status;
	}

	public String getUrl() {
		return this.mUrl;
	}

	@JsonProperty("url")
	public void setUrl(String url) {
		this.mUrl = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag travels as one byte, 1 for true and 0 for false; the Parcel constructor must
		// read the fields in this same order.
		dest.writeByte((byte) (mStatus ? 1 : 0));
    	dest.writeString(this.mUrl);
	}
	
	/**
	 * Reads the byte back as true only when it equals 1, matching the encoding in writeToParcel.
	 */
	public SatisfactionDetails(Parcel in) {
		this.mStatus = in.readByte() == 1;
		this.mUrl = in.readString();
	}
	
    public static final Parcelable.Creator<SatisfactionDetails> CREATOR = new Creator<SatisfactionDetails>() {
		@Override
		public SatisfactionDetails createFromParcel(Parcel source) {
			return new SatisfactionDetails(source);
		}

		@Override
		public SatisfactionDetails[] newArray(int size) {
			return new SatisfactionDetails[size];
		}
	};
}
