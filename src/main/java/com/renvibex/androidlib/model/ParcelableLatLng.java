/*
 * Carries a fixed latitude and longitude pair across a Parcel: writeToParcel writes latitude then
 * longitude as doubles, and CREATOR reads them back in the same order through the public
 * constructor.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude and longitude in degrees that can be put in a Bundle.
 */
public class ParcelableLatLng implements Parcelable {

	private final double mLatitude;
	private final double mLongitude;

	public ParcelableLatLng(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}

	public static final Parcelable.Creator<ParcelableLatLng> CREATOR = new Parcelable.Creator<ParcelableLatLng>() {
		@Override
		public ParcelableLatLng createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readDouble gives the latitude
			// and the second the longitude, matching the write order.
			return new ParcelableLatLng(in.readDouble(), in.readDouble());
		}

		@Override
		public ParcelableLatLng[] newArray(int size) {
			return new ParcelableLatLng[size];
		}
	};
}
