package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Wrapper pour les {@link Forecasts}
 * dans le but de les rendre Parcelable
 *
 */
public class ForecastsWrapper implements Parcelable{
	
	/**
	 * Holds the forecasts list so the whole list can be passed as one Parcelable.
	 */
	private static final String TAG = "ForecastsWrapper";
	private List<Forecasts> mForecasts;

    public ForecastsWrapper() {
    	// nothing
    }

    /**
	 * Permet de parcelisee la {@link List} de {@link Forecasts}
	 * @param from -la {@link Parcel} depuis lequel il sera construit
	 */
	public ForecastsWrapper(Parcel from) {
		// Paired with writeTypedList: each element is rebuilt through Forecasts.CREATOR.
		mForecasts = from.createTypedArrayList(Forecasts.CREATOR);
	}
	
	public List<Forecasts> getForecasts() {
        return mForecasts;
    }

	/**
	 * Filled from the "forecasts" key. Stays null until set.
	 */
	@JsonProperty("forecasts")
	public void setForecasts(List<Forecasts> forecasts) {
        mForecasts = forecasts;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel destinationParcel, int flags) {
		
		// Must stay a typed list so the constructor's createTypedArrayList can read it back.
		destinationParcel.writeTypedList(getForecasts());
	}

	public static final Parcelable.Creator<ForecastsWrapper> CREATOR = new Parcelable.Creator<ForecastsWrapper>() {
		
		@Override
		public ForecastsWrapper createFromParcel(Parcel in) {
			return new ForecastsWrapper(in);
		}

		@Override
		public ForecastsWrapper[] newArray(int size) {
			return new ForecastsWrapper[size];
		}
	};
}
