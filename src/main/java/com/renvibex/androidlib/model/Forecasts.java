/*
 * Forecast entry with content, url, title, type and name strings, four of them bound to explicit
 * JSON keys, plus the inherited error; it round-trips through an Android Parcel.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Forecasts  extends AbstractModel implements Parcelable {

	private static final String TAG = "Forecasts";

    private String mContent;
    private String mUrl;
    private String mTitle;
    private String mType;
    private String mName;

    public Forecasts() {
    	// nothing
    }
    
    /**
     * Reads the five strings in the order writeToParcel writes them; the inherited error is not
     * part of the Parcel form and stays null here.
     */
    private Forecasts(Parcel from) {
		mContent = from.readString();
		mUrl = from.readString();
		mTitle = from.readString();
		mType = from.readString();
		mName = from.readString();
	}
    
    public String getContent() {
		return mContent;
	}
    @JsonProperty("content")
	public void setContent(String content) {
		mContent = content;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	@JsonProperty("url")
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	@JsonProperty("title")
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getType() {
		return mType;
	}
	
	@JsonProperty("type")
	public void setType(String type) {
		mType = type;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel destinationParcel, int flags) {
		
		// Writes through the getters in the order content, url, title, type, name; this sequence
		// must match the Parcel constructor one for one.
		destinationParcel.writeString(getContent());
		destinationParcel.writeString(getUrl());
		destinationParcel.writeString(getTitle());
		destinationParcel.writeString(getType());
		destinationParcel.writeString(getName());
		
	}

	/**
	 * Android looks up this static CREATOR by name, and ForecastsWrapper passes it to
	 * createTypedArrayList to rebuild its list of Forecasts.
	 */
	public static final Parcelable.Creator<Forecasts> CREATOR = new Parcelable.Creator<Forecasts>() {

		@Override
		public Forecasts createFromParcel(Parcel in) {
			return new Forecasts(in);
		}

		@Override
		public Forecasts[] newArray(int size) {
			return new Forecasts[size];
		}
		
	};
}
