/*
 * Favorite for a region, storing an extra region id column, and every constructor types it REGION.
 * A class-wide count, set from outside through setFavoriteCount, feeds setNewId, which gives the
 * next id as count plus one without changing the count. The parcel form appends the region id
 * after the base fields.
 */
package com.renvibex.androidlib.model.favorites;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * Information about a region selected by the user.
 */
public class FavoriteRegion extends Favorite implements Parcelable {

    private final static String TAG = "FavoriteRegion";

    public static final String DB_FIELD_REGION_ID = "regionId";

    /**
     * Shared by all instances and changed only through setFavoriteCount; with a count of 3,
     * setNewId yields id 4 and the count stays 3.
     */
    private static int mFavoriteCount;

    /**
     * Region identifier.
     */
    @DatabaseField(columnName = DB_FIELD_REGION_ID)
    private int mRegionId;

    /**
     * Default constructor, useful for the mapping by OrmLite.
     */
    public FavoriteRegion() {
        this.mType = FavoriteType.REGION;
    }

    public FavoriteRegion(String name, int regionId) {
        // Delegates to the default constructor so the type is set to REGION before the fields.
        this();
        this.mName = name;
        this.mRegionId = regionId;
    }

    /**
     * Parcelable part of the implementation
     */
    public static final Parcelable.Creator<FavoriteRegion> CREATOR = new Parcelable.Creator<FavoriteRegion>() {
        public FavoriteRegion createFromParcel(Parcel in) {
            return new FavoriteRegion(in);
        }

        public FavoriteRegion[] newArray(int size) {
            return new FavoriteRegion[size];
        }
    };

    public static int getFavoriteCount() {
        return mFavoriteCount;
    }

    public static void setFavoriteCount(int count) {
        mFavoriteCount = count;
    }

    public FavoriteRegion(Parcel from) {
        super(from);
        this.mType = FavoriteType.REGION;
        // Read after the base fields, matching the order in which writeToParcel appends it.
        mRegionId = from.readInt();
    }

    /**
     * @param regionId the region identifier to set
     */
    public void setRegionId(int regionId) {
        this.mRegionId = regionId;
    }

    /**
     * @return the region identifier
     */
    public int getRegionId() {
        return mRegionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destinationParcel, int arg1) {
        super.writeToParcel(destinationParcel, arg1);
        destinationParcel.writeInt(mRegionId);
    }

    @Override
    public void setNewId() {
        super.setNewId();
        mId = mFavoriteCount + 1;
    }
}
