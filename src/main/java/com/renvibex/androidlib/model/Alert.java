/*
 * Alert message read from JSON (content, url, title, type) that can also be flattened into an
 * Android Parcel; as an AbstractModel it can also carry an error.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Alert extends AbstractModel implements Parcelable {

	private static final String TAG = "Alert";
	
    private String mContent;
    private String mUrl;
    private String mTitle;
    private String mType;

    @JsonProperty("content")
    public void setContent(String content) {
        mContent = content;
    }
    public String getContent() {
        return mContent;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        mUrl = url;
    }
    public String getUrl() {
        return mUrl;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        mTitle = title;
    }
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("type")
    public void setType(String type) {
        mType = type;
    }
    public String getType() {
        return mType;
    }
    
    @Override
	public int describeContents() {
		return 0;
	}
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Four strings are written in a fixed order, and the private Parcel constructor reads them
		// back in the same order, so changing or adding a field means changing both sides
		// together.
		dest.writeString(mContent);
		dest.writeString(mUrl);
		dest.writeString(mTitle);
		dest.writeString(mType);
		
	}

	/**
	 * Android looks up this static field by name to rebuild Alert objects; it delegates to the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {

		@Override
		public Alert createFromParcel(Parcel source) {
			return new Alert(source);
		}

		@Override
		public Alert[] newArray(int size) {
			return new Alert[size];
		}
	};
	
	public Alert() {
		// nothing
	}
	private Alert(Parcel source) {
		mContent = source.readString();
		mUrl = source.readString();
		mTitle =  source.readString();
		mType = source.readString();
	}

}
