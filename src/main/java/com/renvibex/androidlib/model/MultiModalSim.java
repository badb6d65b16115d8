/*
 * Describes one linked item with a name, a link URL and two image URLs, filled by Jackson from
 * JSON. The string getters return the raw values, while getImageURL and getURL build a
 * java.net.URL from them on each call. The image URL, name and link URL are carried through a
 * Parcel.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.annotate.JsonProperty;

public class MultiModalSim implements Parcelable {

	private static final String TAG = MultiModalSim.class.getSimpleName();

	private String mImageUrl;
	private String mName;
	private String mUrl;
	private String mImageSmallUrl;

	public MultiModalSim() {

	}

	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * A new URL is built on every call; a string that is not a valid URL throws
	 * MalformedURLException.
	 */
	public URL getImageURL() throws MalformedURLException {
		return new URL(mImageUrl);
	}

	@JsonProperty("image")
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public String getName() {
		return mName;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public URL getURL() throws MalformedURLException {
		return new URL(mUrl);
	}
	
	@JsonProperty("url")
	public void setUrl(String url) {
		this.mUrl = url;
	}	
	
	public String getImageSmallUrl() {
		return mImageSmallUrl;
	}

	@JsonProperty("image_small")
	public void setImageSmallUrl(String imageSmallUrl) {
		this.mImageSmallUrl = imageSmallUrl;
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mImageUrl);
		dest.writeString(mName);
		dest.writeString(mUrl);
	}

	public static final Parcelable.Creator<MultiModalSim> CREATOR = new Parcelable.Creator<MultiModalSim>() {
		public MultiModalSim createFromParcel(Parcel in) {
			return new MultiModalSim(in);
		}

		public MultiModalSim[] newArray(int size) {
			return new MultiModalSim[size];
		}
	};

	private MultiModalSim(Parcel in) {
		mImageUrl = in.readString();
		mName = in.readString();
		mUrl = in.readString();
	}
}
