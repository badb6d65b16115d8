/*
 * Place record, station or city, filled from JSON, persisted through the ORMLite column fields and
 * flattened to an Android Parcel. Setting the name also derives the accent-free lowercase
 * mNormalizedName and the hyphenated mSearchNameWithTraits, stored as columns beside mSearchName.
 * The database columns, the JSON setters and the Parcel fields each cover a different subset of
 * the fields. Ordering between entry points compares their ids.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

import java.text.Normalizer;

import org.codehaus.jackson.annotate.JsonProperty;

public class EntryPoint extends AbstractManagedData<Integer> implements Parcelable, Comparable<EntryPoint> {

    private static final String TAG = "EntryPoint";

    /**
     * Column names used by the DatabaseField annotations below, public so queries can name the
     * same columns.
     */
    public static final String NAME = "name";
    public static final String SEARCH_NAME = "searchName";
    public static final String SEARCH_NAME_WITH_TRAITS = "searchNameWithTraits";
    public static final String NORMALIZED_NAME = "normalizedName";
    public static final String UIC = "uic";
    
    @DatabaseField(columnName = NORMALIZED_NAME)
    private String mNormalizedName;
    
    @DatabaseField(columnName = SEARCH_NAME)
    private String mSearchName;
    
    /**
     * This literal equals SEARCH_NAME_WITH_TRAITS, so queries built with that constant target this
     * column.
     */
    @DatabaseField(columnName = "searchNameWithTraits")
    private String mSearchNameWithTraits;
    
    private int mStopId;
    private float mDistance;

    /**
     * mId is the table's primary key, stored in column "_id" and set from the JSON "id" key.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int mId;

    private boolean mHasStation;

    private EntryType mEntryType;

    @DatabaseField(columnName = UIC)
    private String mUic;

    @DatabaseField(columnName = NAME)
    private String mName;

    private String mStreet;
    private String mCity;

    private double mLatitude;
    private double mLongitude;
    private boolean autocompleteStartsWith;
    
    private String mDisplayableName;

    public EntryPoint() {
        // nothing
    }

    /**
     * Permet de créer un Point d'Entree
     * @param uic le code d'identification unique du lieu
     * @param name le nome du lieu
     */
    public EntryPoint(String uic, String name) {
        mUic = uic;
        mName = name;
    }

    public boolean isAutocompleteStartsWith() {
        return autocompleteStartsWith;
    }

    public void setAutocompleteStartsWith(boolean autocompleteStartsWith) {
        this.autocompleteStartsWith = autocompleteStartsWith;
    }

    public String getSearchNameWithTraits() {
        return mSearchNameWithTraits;
    }
    
    @Override
	public String toString() {
		return getName();
	}
    
    public int getmId() {
    	return mId;
    }

    public int getStopId() {
        return mStopId;
    }

	@JsonProperty("stopId")
	public void setStopId(int stopId) {
        mStopId = stopId;
    }
	
	@JsonProperty("id")
    public void setId(int id) {
        mId = id;
    }

    public EntryType getEntryType() {
        return mEntryType;
    }

	/**
	 * Any type other than exactly "st" becomes CITY, so "ci", "ST" or an unknown code all give
	 * CITY; the argument must be non-null because equals is called on it.
	 */
	@JsonProperty("type")
	public void setEntryType(String type) {
        if (type.equals("st")) {
            mEntryType = EntryType.STATION;
        } else {
            mEntryType = EntryType.CITY;
        }
    }

    /**
     * Définit directement le type du point d'entrée, sans passer par le JSON
     * @param type le type du point d'entrée
     */
    public void setEntryType(EntryType type) {
        mEntryType = type;
    }

    public String getUic() {
        return mUic;
    }

	@JsonProperty("uic")
	public void setUic(String uic) {
        mUic = uic;
    }

	/**
	 * Both the "uic" and "codeuic" JSON keys fill the same mUic, so either form of the field sets
	 * the code.
	 */
	@JsonProperty("codeuic")
	public void setCodeuic(String uic) {
        mUic = uic;
    }

    public String getName() {
        return mName;
    }

	@JsonProperty("libelle")
	public void setName(String name) {
        mName = name;
        // NFD splits accented letters into a base letter plus a combining mark, the regex removes
        // every non-ASCII character, then the text is lowercased: "Évry Centre" becomes "evry
        // centre"; name must be non-null.
        mNormalizedName = Normalizer.normalize(mName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		// This form keeps accents and only lowercases and swaps each space for a hyphen: "Évry
		// Centre" becomes "évry-centre".
		mSearchNameWithTraits = name.toLowerCase().replaceAll(" ", "-");
	}

    public String getCity() {
        return mCity;
    }

	@JsonProperty("city")
	public void setCity(String city) {
        mCity = city;
    }

    @SuppressWarnings("unused")
    public String getStreet() {
        return mStreet;
    }

	@JsonProperty("street")
	public void setStreet(String street) {
        mStreet = street;
    }

    public double getLatitude() {
        return mLatitude;
    }

	@JsonProperty("latitude")
	public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

	@JsonProperty("longitude")
	public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Boxes mId, so an entry point whose id was never set reports 0, not null.
     */
    @Override
    public Integer getId() {
        return getmId();
    }

    public String getDisplayableName() {
        return mDisplayableName;
    }

    public void setDisplayableName(String mDisplayableName) {
        this.mDisplayableName = mDisplayableName;
    }

    public String getSearchName() {
        return mSearchName;
    }

    @JsonProperty("searchFormatted")
    public void setSearchName(String searchName) {
        mSearchName = searchName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine fields are written in this order and the Parcel constructor reads them in the same
        // order; the entry type goes as a Serializable enum and hasStation as byte 1 or 0. Fields
        // not written here, such as the search names, stop id, distance and displayable name, come
        // back as defaults.
        dest.writeInt(mId);
        dest.writeSerializable(mEntryType);
        dest.writeString(mUic);
        dest.writeString(mName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeByte((byte) (mHasStation ? 1 : 0));
        dest.writeString(mStreet);
        dest.writeString(mCity);
    }

    public static final Parcelable.Creator<EntryPoint> CREATOR =
            new Parcelable.Creator<EntryPoint>() {

                @Override
                public EntryPoint createFromParcel(Parcel source) {
                    return new EntryPoint(source);
                }

                @Override
                public EntryPoint[] newArray(int size) {
                    return new EntryPoint[size];
                }
            };

    private EntryPoint(Parcel source) {
        mId = source.readInt();
        mEntryType = (EntryType) source.readSerializable();
        mUic = source.readString();
        mName = source.readString();
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        mHasStation = source.readByte() == 1;       
        mStreet = source.readString();
        mCity = source.readString();
    }

	@Override
	public int compareTo(EntryPoint another) {
		// Orders by id ascending: ids 3 and 7 give a negative result, so 3 sorts first.
		return Integer.valueOf(mId).compareTo(another.getId());
	}

    public boolean hasStation() {
        return mHasStation;
    }

    /**
     * hasStation is set from JSON and parcelled, but is not a database column.
     */
    @JsonProperty("hasStation")
    public void setHasStation(boolean hasStation) {
        mHasStation = hasStation;
    }
    
    public float getDistance() {
		return mDistance;
	}
    
    public void setDistance(float distance) {
		mDistance = distance;
	}

}
