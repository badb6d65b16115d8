/*
 * A service that is applicable or not, read from the JSON "code", "name" and "applicable" keys and
 * carried through an Android Parcel as two strings and one byte.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class BoardService implements Parcelable {

	private static final String TAG = "BoardService";
	
    private String mCode;
    private String mName;
    private boolean mAvailable;

    public BoardService() {}
    
    public String getCode() {
        return mCode;
    }

	@JsonProperty("code")
	public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

	@JsonProperty("name")
	public void setName(String name) {
        mName = name;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

	/**
	 * The JSON key "applicable" maps onto mAvailable, so isAvailable reports that flag.
	 */
	@JsonProperty("applicable")
	public void setAvailable(boolean available) {
        mAvailable = available;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCode);
		dest.writeString(mName);
		// The flag goes out as byte 1 for true and 0 for false; the reader treats only 1 as true,
		// so the round trip keeps the value.
		dest.writeByte((byte) (mAvailable ? 1 : 0));
	}
	
	public static final Parcelable.Creator<BoardService> CREATOR = new Parcelable.Creator<BoardService>() {

		@Override
		public BoardService createFromParcel(Parcel source) {
			return new BoardService(source);
		}

		@Override
		public BoardService[] newArray(int size) {
			return new BoardService[size];
		}
	};

    private BoardService(Parcel source) {
    	mCode = source.readString();
    	mName = source.readString();
    	mAvailable = source.readByte() == 1;
    }
}
