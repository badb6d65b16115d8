/*
 * Holds route data: two area values, a product id, departure and arrival UIC codes, and a date
 * kept only as text. Only the two areas and the product id come from JSON; the UIC codes and the
 * date are set from code. Parcelling writes six strings, and the Parcel constructor reads them
 * back in the same order.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class VadRoute implements Parcelable {

    private static final String TAG = VadRoute.class.getSimpleName();
    // attributes
    private String mArea;
    private String mAreaVad;
    private String mIdProduct;
    private String mDeparturUic = null;
    private String mArrivalUic = null;
    /**
     * Day.month.year text built by setDate; the single y pattern letter prints the full year.
     * Stays null until setDate receives a non-null date.
     */
    private String mStringifiedDate = null;
    // date format
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.y");

    public VadRoute() {
        // nothing to do
    }

    public String getArea() {
        return mArea;
    }

    public String getAreaVad() {
        return mAreaVad;
    }

    public String getArrivalUic() {
        return mArrivalUic;
    }

    public String getDeparturUic() {
        return mDeparturUic;
    }

    public String getDate() {
        // Returns the formatted text, not a Date.
        return mStringifiedDate;
    }

    public String getIdProduct() {
        return mIdProduct;
    }

    @JsonProperty("areaVad")
    public void setAreaVad(String areaVad) {
        this.mAreaVad = areaVad;
    }

    @JsonProperty("area")
    public void setArea(String mArea) {
        this.mArea = mArea;
    }

    /**
     * The value of the iDproduit key is stored in mIdProduct, which getIdProduct returns.
     */
    @JsonProperty("iDproduit")
    public void setStepDuration(String idProduct) {
        this.mIdProduct = idProduct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setArrivalUic(String mArrivalUic) {
        this.mArrivalUic = mArrivalUic;
    }

    public void setDeparturUic(String mDeparturUic) {
        this.mDeparturUic = mDeparturUic;
    }

    public void setDate(Date Date) {
        // A null date keeps the previous text. The Date object itself is not stored, so it cannot
        // be formatted again later.
        if (Date != null) {
            mStringifiedDate = mDateFormat.format(Date);
        }
    }

    /**
     * Reads the six strings in the order writeToParcel writes them; any of them may be null.
     */
    private VadRoute(Parcel in) {
        mArea = in.readString();
        mAreaVad = in.readString();
        mIdProduct = in.readString();
        mDeparturUic = in.readString();
        mArrivalUic = in.readString();
        mStringifiedDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mArea);
        dest.writeString(mAreaVad);
        dest.writeString(mIdProduct);
        dest.writeString(mDeparturUic);
        dest.writeString(mArrivalUic);
        dest.writeString(mStringifiedDate);
    }

    public static final Creator<VadRoute> CREATOR = new Creator<VadRoute>() {
        @Override
        public VadRoute createFromParcel(Parcel in) {
            return new VadRoute(in);
        }

        @Override
        public VadRoute[] newArray(int size) {
            return new VadRoute[size];
        }
    };
}
