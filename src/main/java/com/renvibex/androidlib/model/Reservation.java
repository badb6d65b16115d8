package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reservation offered on board: its name, its class and whether it is available.
 */
public class Reservation implements Parcelable {

	private String mName;
	private String mClasse;
	private boolean mAvailable;

	public Reservation() {
	}

	public String getName() {
		return mName;
	}

	@JsonProperty("name")
	public void setName(String name) {
		mName = name;
	}

	public String getClasse() {
		return mClasse;
	}

	@JsonProperty("classe")
	public void setClasse(String classe) {
		mClasse = classe;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	@JsonProperty("available")
	public void setAvailable(boolean available) {
		mAvailable = available;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Name, class, then the flag as byte 1 or 0; the Parcel constructor reads them back in that
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mClasse);
		dest.writeByte((byte) (mAvailable ? 1 : 0));
	}

	public static final Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {
		@Override
		public Reservation createFromParcel(Parcel in) {
			return new Reservation(in);
		}

		@Override
		public Reservation[] newArray(int size) {
			return new Reservation[size];
		}
	};

	private Reservation(Parcel in) {
		mName = in.readString();
		mClasse = in.readString();
		mAvailable = in.readByte() == 1;
	}
}
