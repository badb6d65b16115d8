/*
 * Favorite for a single station, adding a code column to the base fields and setting the type to
 * STATION in both constructors. A class-wide station count, set from outside, gives setNewId its
 * next id as count plus one. decreaseFavoriteNumber lowers that count and reports when it drops
 * below 1.
 */
package com.renvibex.androidlib.model.favorites;

import com.j256.ormlite.field.DatabaseField;

/**
 * A station the user has saved as a favorite.
 */
public class FavoriteStation extends Favorite {

	//TAG
    private final static String TAG = "FavoriteStation";

    public static final String DB_FIELD_STATION_UIC = "uic";

    /**
	 * The number of favorite stations, used to compute new ids.
	 */
	private static int mFavoriteStationCount;

    @DatabaseField(columnName = DB_FIELD_STATION_UIC)
    private String mUic;

	public FavoriteStation() {
        this.mType = FavoriteType.STATION;
    }
	public FavoriteStation(String uic, String name) {
        this.mUic = uic;
        this.mName = name;
        this.mType = FavoriteType.STATION;
	}

    public String getUic() {
        return mUic;
    }

    public void setUic(String uic) {
        this.mUic = uic;
    }

    @Override
	public FavoriteType getType() {
		return mType;
	}
	
	public static int getFavoriteStationCount() {
		return mFavoriteStationCount;
	}
	
	public static void setFavoriteStationCount(int count) {
        mFavoriteStationCount = count;
	}

	/**
	 * A count of 1 becomes 0 and returns true; a count of 2 becomes 1 and returns false.
	 */
	public static boolean decreaseFavoriteNumber() {
        mFavoriteStationCount --;

        return mFavoriteStationCount < 1;
	}

    @Override
    public void setNewId() {
        super.setNewId();
        mId = mFavoriteStationCount + 1;
    }
}
