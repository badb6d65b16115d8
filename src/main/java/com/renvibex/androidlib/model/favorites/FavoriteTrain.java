/*
 * Holds one saved train favorite: its number, destination and index are stored through ORMLite
 * columns and carried across Android parcels on top of the fields that Favorite handles. Every
 * constructor sets the type to TRAIN. A static counter shared by all instances is kept apart from
 * any single object: setNewId reads it to derive the next id, and decreaseFavoriteNumber lowers
 * it. Callers must keep that counter current through setFavoriteTrainCount.
 */
package com.renvibex.androidlib.model.favorites;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * Model for a favorite train.
 * 
 */
public class FavoriteTrain extends Favorite implements Parcelable {

	private static final String TAG = FavoriteTrain.class.getSimpleName(); //$NON-NLS-1$

	public static final String DB_FIELD_TRAIN_NUMBER = "number"; //$NON-NLS-1$
	public static final String DB_FIELD_TRAIN_INDEX = "trainIndex"; //$NON-NLS-1$
	public static final String DB_FIELD_TRAIN_DESTINATION = "destination"; //$NON-NLS-1$

	@DatabaseField(columnName = DB_FIELD_TRAIN_NUMBER)
	private String mNumber;

	@DatabaseField(columnName = DB_FIELD_TRAIN_DESTINATION)
	private String mDestination;

	@DatabaseField(columnName = DB_FIELD_TRAIN_INDEX)
	private int mIndex;

	/**
	 * Not persisted and not parcelled; it lives only for the process and starts at 0 unless
	 * setFavoriteTrainCount is called.
	 */
	private static int mFavoriteTrainCount = 0;

	/**
	 * ORMLite builds rows through a no-arg constructor; number and destination start null and
	 * index 0.
	 */
	public FavoriteTrain() {
		super();
		mType = FavoriteType.TRAIN;
	}

	public FavoriteTrain(String number, String name) {
		super();
		mNumber = number;
		mName = name;
		mType = FavoriteType.TRAIN;
	}

	public FavoriteTrain(String number, String name, String destination) {
		super();
		mNumber = number;
		mName = name;
		mDestination = destination;
		mType = FavoriteType.TRAIN;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return mNumber;
	}

	/**
	 * @param mNumber
	 *            the number to set
	 */
	public void setNumber(String mNumber) {
		this.mNumber = mNumber;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renvibex.androidlib.model.favorites.Favorite#getType()
	 */
	@Override
	public FavoriteType getType() {
		return mType;
	}

	/**
	 * @return the mFavoriteTrain
	 */
	public static int getFavoriteTrainCount() {
		return mFavoriteTrainCount;
	}

	/**
	 * @param mFavoriteTrain
	 *            the mFavoriteTrain to set
	 */
	public static void setFavoriteTrainCount(int mFavoriteTrain) {
		FavoriteTrain.mFavoriteTrainCount = mFavoriteTrain;
	}

	/**
	 * @return the mIndex
	 */
	public int getIndex() {
		return mIndex;
	}

	/**
	 * @param mIndex
	 *            the mIndex to set
	 */
	public void setIndex(int mIndex) {
		this.mIndex = mIndex;
	}

	/**
	 * @return Return true if no favorite remain false otherwise
	 */
	public static boolean decreaseFavoriteNumber() {
		// Decrements first, then tests: a count of 1 becomes 0 and returns true, while a count of
		// 3 becomes 2 and returns false.
		--mFavoriteTrainCount;
		return (mFavoriteTrainCount < 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent's fields go first, then index, number and destination; the Parcel constructor
		// must read in exactly this order.
		super.writeToParcel(dest, flags);
		dest.writeInt(mIndex);
		dest.writeString(mNumber);
		dest.writeString(mDestination);
	}

	public static final Parcelable.Creator<FavoriteTrain> CREATOR = new Parcelable.Creator<FavoriteTrain>() {
		@Override
		public FavoriteTrain createFromParcel(Parcel in) {
			return new FavoriteTrain(in);
		}

		@Override
		public FavoriteTrain[] newArray(int size) {
			return new FavoriteTrain[size];
		}
	};

	private FavoriteTrain(Parcel in) {
		super(in);
		// Set here because the reads below only restore the three train fields.
		mType = FavoriteType.TRAIN;
		mIndex = in.readInt();
		mNumber = in.readString();
		mDestination = in.readString();
	}

	@Override
	public void setNewId() {
		// Overwrites whatever id the parent assigned with count + 1, so a count of 4 gives id 5;
		// the counter itself is not incremented, so two calls without an update yield the same id.
		super.setNewId();
		mId = mFavoriteTrainCount + 1;
	}

	/**
	 * @return the mDestination
	 */
	public String getDestination() {
		return mDestination;
	}

	/**
	 * @param mDestination
	 *            the mDestination to set
	 */
	public void setDestination(String mDestination) {
		this.mDestination = mDestination;
	}
}
