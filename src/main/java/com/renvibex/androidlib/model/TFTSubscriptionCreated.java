/*
 * Jackson fills this pair of ids from a subscription response, "id" into the string and
 * "Id_surveillance" into the int, and the object travels through a Parcel: writeToParcel writes
 * the string then the int, and CREATOR hands the Parcel to the private constructor, which reads
 * them back in that order.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Subscription the service reports as created: the temporary id sent in the request, and the
 * surveillance id the service gave it.
 */
public class TFTSubscriptionCreated implements Parcelable {

	private String mId;
	private int mSurveillanceId;

	public TFTSubscriptionCreated() {
	}

	public String getId() {
		return mId;
	}

	@JsonProperty("id")
	public void setId(String id) {
		mId = id;
	}

	public int getSurveillanceId() {
		return mSurveillanceId;
	}

	@JsonProperty("Id_surveillance")
	public void setSurveillanceId(int surveillanceId) {
		mSurveillanceId = surveillanceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeInt(mSurveillanceId);
	}

	public static final Parcelable.Creator<TFTSubscriptionCreated> CREATOR = new Parcelable.Creator<TFTSubscriptionCreated>() {
		@Override
		public TFTSubscriptionCreated createFromParcel(Parcel in) {
			return new TFTSubscriptionCreated(in);
		}

		@Override
		public TFTSubscriptionCreated[] newArray(int size) {
			return new TFTSubscriptionCreated[size];
		}
	};

	/**
	 * Reads must keep the same order and types as writeToParcel, string then int, or each field
	 * gets the other's bytes.
	 */
	private TFTSubscriptionCreated(Parcel in) {
		mId = in.readString();
		mSurveillanceId = in.readInt();
	}
}
