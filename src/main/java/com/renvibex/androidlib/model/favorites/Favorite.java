/*
 * Base persisted favorite. ORMLite maps the annotated id, name, type and custom-name fields to
 * columns, while the edit-mode and extra flags live only in memory and in parcels. Subclasses set
 * the type and add their own columns. Those that parcel extra fields call this class's
 * writeToParcel and Parcel constructor first, so both sides handle the shared fields in the same
 * order. setNewId does nothing here; subclasses override it to assign ids.
 */
package com.renvibex.androidlib.model.favorites;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

public class Favorite extends AbstractManagedData<Integer> implements Parcelable {
    // TAG
    private static final String TAG = "Favorite";

    public static final String DB_FIELD_STATION_NAME = "name";
    public static final String DB_FIELD_FAVORITE_TYPE = "type";
    public static final String DB_FIELD_FAVORITE_CUSTOM_NAME = "customName";

    /**
     * With allowGeneratedIdInsert, ORMLite inserts a non-zero id that is already set and generates
     * one when it is 0, which is what lets subclasses pick ids in setNewId.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true, columnName = "_id")
    protected int mId;

    @DatabaseField(columnName = DB_FIELD_STATION_NAME)
    protected String mName;
    @DatabaseField(columnName = DB_FIELD_FAVORITE_TYPE)
    protected FavoriteType mType;
    @DatabaseField(columnName = DB_FIELD_FAVORITE_CUSTOM_NAME)
    private String mCustomName;


    /**
     * Not annotated, so neither flag is stored in the database; they survive only through the
     * parcel.
     */
    private boolean mIsExtra;
    private boolean mIsInEditMode;

    public Favorite() {
        //needed by ormlite
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setNewId() {

    }

    @Override
    public Integer getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getCustomName() {
        return mCustomName;
    }

    public void setCustomName(String customName) {
        this.mCustomName = customName;
    }

    public FavoriteType getType() {
        return mType;
    }

    public void setType(FavoriteType type) {
        this.mType = type;
    }

    public boolean isExtra() {
        return mIsExtra;
    }

    public void setIsExtra(boolean mIsExtra) {
        this.mIsExtra = mIsExtra;
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    public void setIsInEditMode(boolean isInEditMode) {
        this.mIsInEditMode = isInEditMode;
    }

    /**
     * False for both null and empty, so an empty custom name counts as none.
     */
    public boolean hasCustomName() {
        return mCustomName != null && mCustomName.length() != 0;
    }

    public static enum FavoriteType {
        STATION, ROUTE, TRAIN, REGION, STATIC
    }

    // PARCELABLE METHODS //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        // The type is not written; each subclass parcel constructor sets it again after reading
        // these fields.
        out.writeInt(mId);
        out.writeString(mCustomName);
        out.writeString(mName);
        out.writeByte((byte) (mIsInEditMode ? 1 : 0));
        out.writeByte((byte) (mIsExtra ? 1 : 0));
    }

    public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    // END

    protected Favorite(Parcel in) {
        super();
        mId = in.readInt();
        mCustomName = in.readString();
        mName = in.readString();
        // Any byte other than 1 reads back as false.
        mIsInEditMode = in.readByte() == 1;
        mIsExtra = in.readByte() == 1;
    }

    public String getNameForDialogFav() {
        return null;
    }
}
