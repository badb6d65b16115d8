/*
 * Carries a message with object, text, type and title strings, filled by Jackson from the JSON
 * keys "obj", "text", "type" and "title" and carried between components as a Parcelable.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Message implements Parcelable {

	private static final String TAG = Message.class.getSimpleName();

	private String mObject;
	private String mText;
	private String mType;
	private String mTitle;

	public Message() {

	}
	
	public String getTitle() {
		return mTitle;
	}

	@JsonProperty("title")
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getObject() {
		return mObject;
	}

	/**
	 * The JSON key is "obj", not "object".
	 */
	@JsonProperty("obj")
	public void setObject(String mObject) {
		this.mObject = mObject;
	}

	public String getText() {
		return mText;
	}

	@JsonProperty("text")
	public void setText(String mText) {
		this.mText = mText;
	}

	public String getType() {
		return mType;
	}

	@JsonProperty("type")
	public void setType(String mType) {
		this.mType = mType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mObject);
		dest.writeString(mText);
		dest.writeString(mType);
		dest.writeString(mTitle);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	private Message(Parcel in) {
		mObject = in.readString();
		mText = in.readString();
		mType = in.readString();
		mTitle = in.readString();
	}
}
