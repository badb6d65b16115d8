/*
 * Holds one traffic message read from JSON, with its HTML content cleaned on the way in and its
 * type turned into an InfoType. Besides the JSON fields it keeps view state (expanded and
 * registered flags) and a region name and area that callers set later. All of these, view state
 * included, survive a round trip through a Parcel.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class InfoTraficMessage implements Parcelable {

	private static final String TAG = InfoTraficMessage.class.getSimpleName();

	private String mTitle;
	private String mContent;
	private String mUrl;
	private InfoType mType;
	/**
	 * Expanded and registered flags, region name and area are never read from JSON; they change
	 * only through their setters, toggleExpanded or the parcel.
	 */
	private boolean mIsExpanded = false;
    private boolean mIsRegistered = false;
	private String mRegionName;
    private int mArea;

	public InfoTraficMessage() {

	}

	public String getContent() {
		return mContent;
	}

	@JsonProperty("content")
	public void setContent(String mContent) {
		// Rewrites root-relative href values into absolute links on a fixed site, then cuts the
		// text at the first of two marker strings. A null argument leaves the previous content
		// unchanged.
		if (mContent != null) {
			this.mContent = mContent.replaceAll("href=\"/",
					"href=\"http://www.ter-sncf.com/");
			int ix = this.mContent.indexOf("<p>* Afin de visualiser");
			// The check is ix > 0, so a marker at the very start of the text does not trim
			// anything.
			if (ix > 0) {
				this.mContent = this.mContent.substring(0, ix);
			}

			ix = this.mContent.indexOf("*</strong><strong>Pour visualiser");
			// Runs on the already trimmed text, so either marker, whichever is found, ends the
			// content.
			if (ix > 0) {
				this.mContent = this.mContent.substring(0, ix);
			}
		}
	}

	public String getUrl() {
		return mUrl;
	}

	@JsonProperty("url")
	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	@JsonProperty("title")
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public InfoType getType() {
		return mType;
	}

	@JsonProperty("type")
	public void setType(String type) {
		// An unknown or null type string gives a null type.
		this.mType = InfoType.fromString(type);
	}

	public boolean isExpanded() {
		return mIsExpanded;
	}

	public void setIsExpanded(boolean mIsExpanded) {
		this.mIsExpanded = mIsExpanded;
	}

	public String getRegionName() {
		return mRegionName;
	}

	public void setRegionName(String mRegionName) {
		this.mRegionName = mRegionName;
	}

	public void toggleExpanded() {
		this.mIsExpanded = !this.mIsExpanded;
	}

    public boolean isRegistered(){
        return this.mIsRegistered;
    }

    public void setIsRegistered(boolean isRegistered){
        this.mIsRegistered = isRegistered;
    }

    public int getArea(){
        return mArea;
    }

    public void setArea(int area){
        mArea = area;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(mContent);
		dest.writeString(mUrl);
		dest.writeString(mTitle);
		// InfoType is an enum, so it is written as a Serializable and read back with a cast.
		dest.writeSerializable(mType);
		dest.writeByte((byte) (mIsExpanded ? 1 : 0));
		dest.writeString(mRegionName);
        dest.writeByte((byte) (mIsRegistered ? 1 : 0));
        dest.writeInt(mArea);
	}

	public static final Parcelable.Creator<InfoTraficMessage> CREATOR = new Parcelable.Creator<InfoTraficMessage>() {
		public InfoTraficMessage createFromParcel(Parcel in) {
			return new InfoTraficMessage(in);
		}

		public InfoTraficMessage[] newArray(int size) {
			return new InfoTraficMessage[size];
		}
	};

	private InfoTraficMessage(Parcel in) {
		mContent = in.readString();
		mUrl = in.readString();
		mTitle = in.readString();
		mType = (InfoType) in.readSerializable();
		// Only a byte equal to 1 counts as true; writeToParcel writes 1 or 0.
		mIsExpanded = (in.readByte() == 1);
		mRegionName = in.readString();
        mIsRegistered = (in.readByte() == 1);
        mArea = in.readInt();
	}
}
