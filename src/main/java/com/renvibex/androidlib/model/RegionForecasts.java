/*
 * Groups four ForecastsWrapper objects under the JSON keys "north", "south", "east" and "west",
 * each set by its annotated setter. writeToParcel writes the four as nested parcelables in north,
 * south, east, west order. The Parcel constructor reads them back in that same order using
 * ForecastsWrapper's class loader. Any of the four may be null, because writeParcelable and
 * readParcelable both carry null.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class RegionForecasts implements Parcelable {

    private static final String TAG = RegionForecasts.class.getSimpleName();
    private ForecastsWrapper mNorthForecasts;
    private ForecastsWrapper mSouthForecasts;
    private ForecastsWrapper mEastForecasts;
    private ForecastsWrapper mWestForecasts;

    /**
     * No-argument constructor that Jackson uses before calling the setters.
     */
    public RegionForecasts() {
      super();
    }

    /**
     * Public, and also called by CREATOR. The class loader argument lets the parcel resolve
     * ForecastsWrapper while unmarshalling.
     */
    public RegionForecasts(Parcel from) {
        mNorthForecasts = from.readParcelable(ForecastsWrapper.class.getClassLoader());
        mSouthForecasts = from.readParcelable(ForecastsWrapper.class.getClassLoader());
        mEastForecasts = from.readParcelable(ForecastsWrapper.class.getClassLoader());
        mWestForecasts = from.readParcelable(ForecastsWrapper.class.getClassLoader());

    }

    public ForecastsWrapper getNorthForecasts() {
        return mNorthForecasts;
    }

    @JsonProperty("north")
    public void setNorthForecasts(ForecastsWrapper northForecasts) {
        mNorthForecasts = northForecasts;
    }

    public ForecastsWrapper getSouthForecasts() {
        return mSouthForecasts;
    }

    @JsonProperty("south")
    public void setSouthForecasts(ForecastsWrapper southForecasts) {
        mSouthForecasts = southForecasts;
    }

    public ForecastsWrapper getEastForecasts() {
        return mEastForecasts;
    }

    @JsonProperty("east")
    public void setEastForecasts(ForecastsWrapper eastForecasts) {
        mEastForecasts = eastForecasts;
    }

    public ForecastsWrapper getWestForecasts() {
        return mWestForecasts;
    }

    @JsonProperty("west")
    public void setWestForecasts(ForecastsWrapper westForecasts) {
        mWestForecasts = westForecasts;
    }

    public static final Parcelable.Creator<RegionForecasts> CREATOR = new Parcelable.Creator<RegionForecasts>() {
        @Override
        public RegionForecasts createFromParcel(Parcel in) {
            return new RegionForecasts(in);
        }

        @Override
        public RegionForecasts[] newArray(int size) {
            return new RegionForecasts[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Goes through the getters rather than the fields, and passes 0 as the nested flags whatever
     * flags value it receives.
     */
    @Override
    public void writeToParcel(Parcel destinationParcel, int flags) {
        destinationParcel.writeParcelable(getNorthForecasts(), 0);
        destinationParcel.writeParcelable(getSouthForecasts(), 0);
        destinationParcel.writeParcelable(getEastForecasts(), 0);
        destinationParcel.writeParcelable(getWestForecasts(), 0);

    }

}
