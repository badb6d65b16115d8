/*
 * Region that ORMLite stores (id in BaseColumns._ID, plus name and index columns) and that Jackson
 * parses from "id" and "libelle". It is Parcelable and Comparable, ordering regions by name. The
 * VAD eligibility flag and VAD area are plain fields with no column annotation.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("UnusedDeclaration")
public class Region extends AbstractManagedData<Integer> implements Parcelable, Comparable<Region> {

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    private static final String TAG = "region";
    public static final String NAME = "name";
    public static final String INDEX = "index";
    @DatabaseField(columnName = BaseColumns._ID, id = true) private int mId;
    @DatabaseField(columnName = NAME) private String mName;
    @DatabaseField(columnName = INDEX) private int mIndex;
    /**
     * Defaults to false. Only the three-argument constructor and setVadEligibility change it.
     */
    private boolean mVadEligibility = false;
    private String mVadArea;

    public Region() {
        super();
    }

    /**
     * Reads name, id and VAD area in the order writeToParcel writes them.
     */
    protected Region(Parcel in) {
        mName = in.readString();
        mId = in.readInt();
        mVadArea = in.readString();
    }

    /**
     * The code becomes the id. For example, new Region("X", 53, true) returns 53 from getId and
     * true from getVadEligibility.
     */
    public Region(String name, int code, boolean vadEligiblity) {
        super();
        this.mName = name;
        this.mId = code;
        mVadEligibility = vadEligiblity;
    }

    /**
     * Delegates to the three-argument constructor with eligibility false.
     */
    public Region(String name, int code) {
        this(name, code, false);
    }

    public String getName() {
        return mName;
    }
    
    public boolean getVadEligibility() {
        return mVadEligibility;
    }
    
    public void setVadEligibility(boolean vadEligibility) {
        this.mVadEligibility = vadEligibility;
    }

    /**
     * The JSON names the region under the key "libelle".
     */
    @JsonProperty("libelle")
    public void setName(String name) {
        mName = name;
    }

    @Override
    public Integer getId() {
        return mId;
    }

    @JsonProperty("id")
    public void setId(int id) {
        mId = id;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * setVadArea and setmVadArea both write the same field.
     */
    public void setVadArea(String areaVad) {
        mVadArea = areaVad;
    }

    public String getVadArea() {
        return mVadArea;
    }

    public void setmVadArea(String regionVad) {
        mVadArea = regionVad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mId);
        dest.writeString(mVadArea);
    }

    /**
     * Orders by String.compareTo on names, which is case-sensitive: "Bretagne" sorts before
     * "alsace" because 'B' (66) is below 'a' (97). Both names must be non-null, or a
     * NullPointerException is thrown.
     */
    @Override
    public int compareTo(Region another) {
        return mName.compareTo(another.getName());
    }

}
