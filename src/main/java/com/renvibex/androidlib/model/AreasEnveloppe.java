/*
 * Area record managed through AbstractManagedData with Integer ids; from JSON it keeps only the
 * region name found inside the "area" object.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsafen.bkdroid.data.AbstractManagedData;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class AreasEnveloppe extends AbstractManagedData<Integer> implements Parcelable,
        Comparable<AreasEnveloppe> {

    private static final String TAG = "AreasEnveloppe";

    private String mArea;


    public String getArea() {
        return mArea;
    }

    /**
     * The "area" value arrives as a map and only its "region" entry is kept, so a map without that
     * key gives a null area; the map itself must be non-null.
     */
    @JsonProperty("area")
    public void setArea(Map<String, String> area) {
        mArea = area.get("region");
    }

    @Override
    public int compareTo(AreasEnveloppe another) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }


    @Override
    public Integer getId() {
        return null;
    }
}
