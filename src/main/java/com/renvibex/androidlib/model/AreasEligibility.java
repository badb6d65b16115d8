/*
 * One area from JSON, holding a numeric id and the "vad" and "areaVad" strings exactly as
 * received, which can be flattened into an Android Parcel and rebuilt.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class AreasEligibility implements Parcelable {

    private int mIdArea;
    private String mVad;
    private String mAreaVad;

    @JsonProperty("id")
    public void setIdArea(int id) {
        mIdArea = id;
    }

    public int getIdArea() {
        return mIdArea;
    }

    @JsonProperty("vad")
    public void setVad(String vad) {
        mVad = vad;
    }

    public String getVad() {
        return mVad;
    }

    @JsonProperty("areaVad")
    public void setAreaVad(String areaVad) {
        mAreaVad = areaVad;
    }

    public String getAreaVad() {
        return mAreaVad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is int id, then vad, then areaVad; the Parcel constructor reads the same
        // order, and a mismatch would shift every later value into the wrong field.
        dest.writeInt(mIdArea);
        dest.writeString(mVad);
        dest.writeString(mAreaVad);
    }

    /**
     * Android finds this static field by name when unparcelling; createFromParcel hands the Parcel
     * to the private constructor.
     */
    public static final Parcelable.Creator<AreasEligibility> CREATOR =
            new Parcelable.Creator<AreasEligibility>() {

                @Override
                public AreasEligibility createFromParcel(Parcel source) {
                    return new AreasEligibility(source);
                }

                @Override
                public AreasEligibility[] newArray(int size) {
                    return new AreasEligibility[size];
                }
            };

    public AreasEligibility() {
        // nothing
    }

    private AreasEligibility(Parcel source) {
        mIdArea = source.readInt();
        mVad = source.readString();
        mAreaVad = source.readString();
    }
}
