package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A line serving the station, listed under "lignes" in the station services. No field of it is
 * read by the app, so the parcel carries nothing.
 */
public class Line implements Parcelable {

	public Line() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
		@Override
		public Line createFromParcel(Parcel in) {
			return new Line();
		}

		@Override
		public Line[] newArray(int size) {
			return new Line[size];
		}
	};
}
