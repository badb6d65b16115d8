/*
 * Favorite for a route between a departure and an arrival, optionally via a third stop. It
 * persists station ids, codes, names, streets, coordinates, preference, mode, direction, date and
 * mode parameters as columns. The constructors form a chain ending in the 19-argument one, which
 * assigns every route field except the coordinates; shorter forms pass null or 0 for what they
 * omit. The display name is built from the departure, arrival and via names instead of the stored
 * name. A class-wide route count drives setNewId and decreaseFavoriteNumber, and the parcel form
 * writes route fields after the base fields, turning nulls into 0 or empty strings.
 */
package com.renvibex.androidlib.model.favorites;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * A favorite route. Includes information about the departure and arrival stations.
 */
public class FavoriteRoute extends Favorite implements Parcelable {
	
	//TAG
	private static final String TAG = "FavoriteRoute";

    /**
     * Each constant names the column of the field annotated with it below, so a query built with
     * these constants matches the mapping.
     */
    public static final String DB_FIELD_ROUTE_DEPARTURE_ID = "departureId";
    public static final String DB_FIELD_ROUTE_DEPARTURE_NAME= "departureName";
    public static final String DB_FIELD_ROUTE_DEPARTURE_UIC ="departureUic";
    public static final String DB_FIELD_ROUTE_ARRIVAL_ID = "arrivalId";
    public static final String DB_FIELD_ROUTE_ARRIVAL_NAME= "arrivalName";
    public static final String DB_FIELD_ROUTE_ARRIVAL_UIC ="arrivalUic";
    public static final String DB_FIELD_ROUTE_VIA_UIC ="viaUic";
    public static final String DB_FIELD_ROUTE_VIA_NAME ="viaName";
    public static final String DB_FIELD_ROUTE_ROUTE_PREF ="routePref";
    public static final String DB_FIELD_ROUTE_ROUTE_MODE ="routeMode";
    public static final String DB_FIELD_ROUTE_ROUTE_DIRECTION ="routeDirection";
    public static final String DB_FIELD_ROUTE_ROUTE_DATE ="routeDate";
    public static final String DB_FIELD_ROUTE_DEPARTURE_STREET ="departureStreet";
    public static final String DB_FIELD_ROUTE_ARRIVAL_STREET= "arrivalStreet";
    public static final String DB_FIELD_DEPARTURE_LAT= "departureLat";
    public static final String DB_FIELD_DEPARTURE_LNG= "departureLng";
    public static final String DB_FIELD_ARRIVAL_LAT = "arrivalLat";
    public static final String DB_FIELD_ARRIVAL_LNG = "arrivalLng";
    public static final String DB_FIELD_MODE_PARAMS = "modeParams";
    public static final String DB_FIELD_ROUTE_ORIGINAL_DEPARTURE_NAME= "originalDepartureName";
    public static final String DB_FIELD_ROUTE_ORIGINAL_DEPARTURE_ID= "originalDepartureId";
    public static final String DB_FIELD_ROUTE_ORIGINAL_ARRIVAL_ID= "originalArrivalId";
    public static final String DB_FIELD_ROUTE_ORIGINAL_ARRIVAL_NAME= "originalArrivalName";

	/**
	 * Shared by all route instances; setNewId and decreaseFavoriteNumber read it, and only
	 * setFavoriteRouteCount and decreaseFavoriteNumber change it.
	 */
	private static int mFavoriteRouteCount;

    /**
     * the station's id of the departure
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_DEPARTURE_ID)
    private Integer mDepartureId;
    /**
     * the station's uic of the departure
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_DEPARTURE_UIC)
	private String mDepartureUic;
    /**
     * the station's name of the departure
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_DEPARTURE_NAME)
	private String mDepartureName;
    /**
     * the station's id of the arrival
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ARRIVAL_ID)
	private Integer mArrivalId;
    /**
     * the station's uic of the arrival
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ARRIVAL_UIC)
	private String mArrivalUic;
    /**
     * the station's name of the arrival
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ARRIVAL_NAME)
	private String mArrivalName;
    /**
     * the station's uic of the via
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_VIA_UIC)
	private String mViaUic;
    /**
     * the station's name of the via
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_VIA_NAME)
	private String mViaName;
    /**
     * the route favorite route pref
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ROUTE_PREF)
	private Integer mRoutePref;
    /**
     * the favorite route mode of transport
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ROUTE_MODE)
	private Integer mRouteMode;
    /**
     * the route date
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ROUTE_DATE)
	private String mDate;

    /**
     * Stored as an Integer like the preference and mode, and written to the parcel as 0 when null.
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ROUTE_DIRECTION)
	private Integer mRouteDirection;

    /**
     * Street address of the departing location (optional).
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_DEPARTURE_STREET)
    private String mDepartureStreet;

    /**
     * Street address of the arrival location (optional).
     */
    @DatabaseField(columnName= DB_FIELD_ROUTE_ARRIVAL_STREET)
    private String mArrivalStreet;

    /**
     * Coordinates are set only by the 23-argument constructor or the setters; the other
     * constructors leave them null.
     */
    @DatabaseField(columnName= DB_FIELD_DEPARTURE_LAT)
    private Double mDepartureLat;

    @DatabaseField(columnName= DB_FIELD_DEPARTURE_LNG)
    private Double mDepartureLng;

    @DatabaseField(columnName= DB_FIELD_ARRIVAL_LAT)
    private Double mArrivalLat;

    @DatabaseField(columnName= DB_FIELD_ARRIVAL_LNG)
    private Double mArrivalLng;

    @DatabaseField(columnName= DB_FIELD_MODE_PARAMS)
    private String mModeParams;

    /**
     * The original names and ids have their own columns but are not written to the parcel, so they
     * come back null after unparceling.
     */
    @DatabaseField(columnName = DB_FIELD_ROUTE_ORIGINAL_DEPARTURE_NAME)
    private String mOriginalDepartureName;

    @DatabaseField(columnName = DB_FIELD_ROUTE_ORIGINAL_ARRIVAL_NAME)
    private String mOriginalArrivalName;

    @DatabaseField(columnName = DB_FIELD_ROUTE_ORIGINAL_DEPARTURE_ID)
    private Integer mOriginalDepartureId;

    @DatabaseField(columnName = DB_FIELD_ROUTE_ORIGINAL_ARRIVAL_ID)
    private Integer mOriginalArrivalId;

	/**
	 * Used by ORMLite when loading rows; it sets only the type, leaving every route field null.
	 */
	public FavoriteRoute() {
		mType = FavoriteType.ROUTE;
	}

	/**
	 * Same as the 13-argument form with no via stop: the via code and name are passed as null.
	 */
	public FavoriteRoute(Integer departureId, String departureUic, String departureName, Integer arrivalId,
			String arrivalUic,String arrivalName,String date ,Integer routePref, Integer routeMode, Integer routeDirection, String modeParams) {
		this(departureId, departureUic, departureName,
				arrivalId, arrivalUic,arrivalName, null, null, date, routePref, routeMode, routeDirection, modeParams);
	}

	public FavoriteRoute(Integer departureId, String departureUic, String departureName, Integer arrivalId,
			String arrivalUic, String arrivalName, String viaUic, String viaName,String date ,Integer routePref, Integer routeMode, Integer routeDirection, String modeParams) {
        // Fills the slots this form lacks: departure and arrival streets and original names get
        // null, and both original ids get 0 rather than null.
        this(departureId, departureUic, departureName, null,(String) null, 0,
				arrivalId, arrivalUic,arrivalName,null,null,0,
				viaUic, viaName, date, routePref, routeMode, routeDirection, modeParams);
	}

    public FavoriteRoute(Integer departureId, String departureUic, String departureName, String originalDepartureName,
                         Integer arrivalId, String arrivalUic, String arrivalName, String originalArrivalName,
                         String viaUic, String viaName, String date ,Integer routePref, Integer routeMode,
                         Integer routeDirection,String modeParams) {
        // Here the original names are kept, while the streets are null and the original ids are 0.
        this(departureId, departureUic, departureName, null, originalDepartureName, 0,
                arrivalId, arrivalUic,arrivalName,null,originalArrivalName, 0,
                viaUic, viaName, date, routePref, routeMode, routeDirection, modeParams);
    }

    /**
     * The widest form: it delegates everything except the four coordinates to the 19-argument
     * constructor, then sets those afterwards.
     */
    public FavoriteRoute(Integer departureId, String departureUic, String departureName,String departureStreet, String originalDepartureName, Integer originalDepartureId,
                         Integer arrivalId, String arrivalUic, String arrivalName,String arrivalStreet ,String originalArrivalName, Integer originalArrivalId, String viaUic, String viaName,
                         String date ,Integer routePref, Integer routeMode, Integer routeDirection, Double departureLat, Double departureLng, Double arrivalLat, Double arrivalLng,
                         String modeParams) {
        this(departureId, departureUic, departureName ,departureStreet, originalDepartureName, originalDepartureId, arrivalId, arrivalUic, arrivalName ,arrivalStreet ,originalArrivalName,
                originalArrivalId, viaUic, viaName, date, routePref, routeMode, routeDirection, modeParams);
        // Assigned after the delegated call, because Java requires this(...) to come first and the
        // target constructor does not take coordinates.
        this.mDepartureLat=departureLat;
        this.mDepartureLng=departureLng;
        this.mArrivalLat=arrivalLat;
        this.mArrivalLng=arrivalLng;
    }

    /**
     * End of the chain: every public constructor except the no-argument one reaches this one, and
     * since it does not call the default constructor it sets the type itself.
     */
    public FavoriteRoute(Integer departureId, String departureUic, String departureName, String departureStreet, String originalDepartureName, Integer originalDepartureId,
                         Integer arrivalId, String arrivalUic, String arrivalName,String arrivalStreet ,String originalArrivalName, Integer originalArrivalId, String viaUic, String viaName,
                         String date ,Integer routePref, Integer routeMode, Integer routeDirection,  String modeParams) {
        this.mDepartureId = departureId;
        this.mDepartureName = departureName;
        this.mOriginalDepartureName = originalDepartureName;
        // The original ids go through their setters while the other fields are assigned directly;
        // the setters only store the value.
        setOriginalDepartureId(originalDepartureId);

        this.mArrivalId = arrivalId;
        this.mArrivalName = arrivalName;
        this.mOriginalArrivalName = originalArrivalName;
        setOriginalArrivalId(originalArrivalId);

        this.mArrivalUic = arrivalUic;
        this.mDepartureUic = departureUic;
        this.mViaUic = viaUic;
        this.mViaName = viaName;
        this.mRouteMode = routeMode;
        this.mRoutePref = routePref;
        this.mRouteDirection = routeDirection;
        this.mDate = date;
        mType = FavoriteType.ROUTE;
        this.mDepartureStreet = departureStreet;
        this.mArrivalStreet = arrivalStreet;
        this.mModeParams = modeParams;
    }

    public int getDepartureid() {
		return mDepartureId;
	}

	public void setDepartureid(Integer mDepartureid) {
        this.mDepartureId = mDepartureid;
	}

    public String getDepartureName() {
        return mDepartureName;
    }

    public void setDepartureName(String departureName) {
        this.mDepartureName = departureName;
    }

    public String getDepartureStreet() {
        return mDepartureStreet;
    }

    public void setDepartureStreet(String departureStreet) {
        this.mDepartureStreet = departureStreet;
    }

    public Integer getArrivalId() {
		return mArrivalId;
	}

	public void setArrivalId(Integer mArrivalid) {
        this.mArrivalId = mArrivalid;
	}

    public String getArrivalName() {
        return mArrivalName;
    }

    public void setArrivalName(String mArrivalName) {
        this.mArrivalName = mArrivalName;
    }

    public String getArrivalStreet() {
        return mArrivalStreet;
    }

    public void setArrivalStreet(String arrivalStreet) {
        this.mArrivalStreet = arrivalStreet;
    }

    public String getDepartureUic() {
        return mDepartureUic;
    }

    public void setDepartureUic(String departureUic) {
        this.mDepartureUic = departureUic;
    }

    public String getArrivalUic() {
        return mArrivalUic;
    }

    public void setArrivalUic(String arrivalUic) {
        this.mArrivalUic = arrivalUic;
    }

    public String getViaUic() {
        return mViaUic;
    }

    public void setViaUic(String viaUic) {
        this.mViaUic = viaUic;
    }

    /**
     * Preference, mode and direction are nullable Integers, so a route from the default
     * constructor returns null until they are set.
     */
    public Integer getRoutePref() {
        return mRoutePref;
    }

    public void setRoutePref(Integer routePref) {
        this.mRoutePref = routePref;
    }

    public Integer getRouteMode() {
        return mRouteMode;
    }

    public void setRouteMode(Integer routeMode) {
        this.mRouteMode = routeMode;
    }

    /**
     * Stored as one String column; nothing in this class parses it.
     */
    public String getModeParams() {
        return mModeParams;
    }

    public void setModeParams(String modeParams) {
        this.mModeParams = modeParams;
    }

    /**
     * The date is kept as a plain String, so no format is checked here.
     */
    public String getDate() {
        return this.mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public Integer getRouteDirection() {
        return mRouteDirection;
    }

    public void setRouteDirection(Integer routeDirection) {
        this.mRouteDirection = routeDirection;
    }

    /**
     * Builds the display text from the departure, then the arrival, then the via name when
     * present. Departure Lille, arrival Paris and via null give Lille > Paris, and a null
     * departure or arrival name prints as null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(mDepartureName)
                .append(" > ")
                .append(mArrivalName);
        // Only a null via name is skipped; an empty via name still appends the via separator with
        // nothing after it.
        if(mViaName != null) {
            builder.append(" via ").append(mViaName);
        }
        return builder.toString();
    }

    /**
     * Dialog wording with fixed French text around the two station names, ignoring the via stop;
     * Lille and Paris give entre Lille et entre Paris.
     */
    public String toStringForDialog() {

        StringBuilder builder = new StringBuilder();
        builder.append("entre ")
                .append(mDepartureName)
                .append(" et entre ")
                .append(mArrivalName);
        return builder.toString();
    }
	/**
	 * Returns the field as the constructors set it, which is ROUTE for every constructor here
	 * unless setType changed it.
	 */
	@Override
	public FavoriteType getType() {
		return mType;
	}
	
	public static int getFavoriteRouteCount() {
		return mFavoriteRouteCount;
	}
	
	public static void setFavoriteRouteCount(int count) {
        mFavoriteRouteCount = count;
	}
	
	/**
	 * Decrements the count and reports whether it fell below 1. A count of 1 becomes 0 and returns
	 * true; 3 becomes 2 and returns false; the count is not clamped, so from 0 it becomes -1 and
	 * still returns true.
	 */
	public static boolean decreaseFavoriteNumber() {
        mFavoriteRouteCount--;
        return mFavoriteRouteCount < 1;
	}

	/**
	 * Overrides the base name with the route text from toString, so the stored name column has no
	 * effect on what this returns.
	 */
	@Override
	public String getName() {
		return this.toString();
	}

    public String getViaName() {
        return mViaName;
    }

    public void setViaName(String viaName) {
        this.mViaName = viaName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setDepartureLat(Double db){
        mDepartureLat = db;
    }
    public Double getDepartureLat(){
        return mDepartureLat;
    }
    public void setDepartureLng(Double db){
        mDepartureLng = db;
    }
    public Double getDepartureLng(){
        return mDepartureLng;
    }
    public void setArrivalLat(Double db){
        mArrivalLat = db;
    }
    public Double getArrivalLat(){
        return mArrivalLat;
    }
    public void setArrivalLng(Double db){
        mArrivalLng = db;
    }
    public Double getArrivalLng(){
        return mArrivalLng;
    }

    /**
     * Must stay in step with the Parcel constructor below: the base fields come first via super,
     * then each route field in the same order and with the same int, string or double type.
     */
    @Override
    public void writeToParcel(Parcel out, int flags){
        super.writeToParcel(out, flags);
        // Null Integers are written as 0 and null Strings as empty strings, so after a round trip
        // a missing id reads back as 0 and a missing name as an empty string, not null.
        out.writeInt(mDepartureId == null ? 0 : mDepartureId);
        out.writeString(mDepartureUic == null ? new String() : mDepartureUic);
        out.writeString(mDepartureName == null ? new String() : mDepartureName);
        out.writeInt(mArrivalId == null ? 0 : mArrivalId);
        out.writeString(mArrivalUic == null ? new String() : mArrivalUic);
        out.writeString(mArrivalName == null ? new String() : mArrivalName);
        out.writeString(mViaUic == null ? new String() : mViaUic);
        out.writeString(mViaName == null ? new String() : mViaName);
        out.writeInt(mRoutePref == null ? 0 : mRoutePref);
        out.writeInt(mRouteMode == null ? 0 : mRouteMode);
        out.writeString(mDate == null ? new String() : mDate);
        out.writeInt(mRouteDirection == null ? 0 : mRouteDirection);
        out.writeString(mDepartureStreet == null ? new String() : mDepartureStreet);
        out.writeString(mArrivalStreet == null ? new String() : mArrivalStreet);
        // Missing coordinates are written as 0.0, which reads back as a coordinate of 0.0 rather
        // than null.
        out.writeDouble(mDepartureLat == null ?  0d : mDepartureLat);
        out.writeDouble(mDepartureLng == null ? 0d : mDepartureLng);
        out.writeDouble( mArrivalLat == null ?  0d :  mArrivalLat);
        out.writeDouble( mArrivalLng == null ?  0d :     mArrivalLng);
        // Written last, matching the last read in the Parcel constructor.
        out.writeString(mModeParams == null ? new String() : mModeParams);
    }

    /**
     * Rebuilds routes with the private Parcel constructor; this field hides the base CREATOR, so
     * reading a route parcelable uses the route format.
     */
    public static final Creator<FavoriteRoute> CREATOR = new Creator<FavoriteRoute>() {
        public FavoriteRoute createFromParcel(Parcel in) {
            return new FavoriteRoute(in);
        }

        public FavoriteRoute[] newArray(int size) {
            return new FavoriteRoute[size];
        }
    };

    /**
     * Private, so parcels are read only through CREATOR; super reads the base fields first,
     * leaving the parcel positioned at the first route field.
     */
    private FavoriteRoute(Parcel in){
        super(in);
        // The base parcel carries no type, so it is set here.
        mType = FavoriteType.ROUTE;
        // Reads follow the write order exactly; swapping or inserting a field on only one side
        // shifts every later value.
        mDepartureId        = in.readInt();
        mDepartureUic       = in.readString();
        mDepartureName      = in.readString();
        mArrivalId          = in.readInt();
        mArrivalUic         = in.readString();
        mArrivalName        = in.readString();
        mViaUic             = in.readString();
        mViaName            = in.readString();
        mRoutePref          = in.readInt();
        mRouteMode          = in.readInt();
        mDate               = in.readString();
        mRouteDirection     = in.readInt();
        mDepartureStreet    = in.readString();
        mArrivalStreet      = in.readString();
        mDepartureLat       = in.readDouble();
        mDepartureLng       = in.readDouble();
        mArrivalLat         = in.readDouble();
        mArrivalLng         = in.readDouble();
        mModeParams         = in.readString();
    }

    /**
     * The base setNewId is empty. This gives the next route id as the route count plus one without
     * changing the count: with a count of 5 the new id is 6, and the count stays 5 until it is set
     * again.
     */
    @Override
    public void setNewId(){
        super.setNewId();
        mId = mFavoriteRouteCount + 1;
    }


    /**
     * The original names and ids are read and written only through these accessors and the
     * constructors; no other method here uses them.
     */
    public String getOriginalDepartureName() {
        return mOriginalDepartureName;
    }

    public String getOriginalArrivalName() {
        return mOriginalArrivalName;
    }

    public void setOriginalDepartureName(String originalDepartureName) {
        this.mOriginalDepartureName = originalDepartureName;
    }

    public void setOriginalArrivalName(String originalArrivalName) {
        this.mOriginalArrivalName = originalArrivalName;
    }

    public Integer getOriginalDepartureId() {
        return mOriginalDepartureId;
    }

    public void setOriginalDepartureId(Integer originalDepartureId) {
        this.mOriginalDepartureId = originalDepartureId;
    }

    public Integer getOriginalArrivalId() {
        return mOriginalArrivalId;
    }

    public void setOriginalArrivalId(Integer originalArrivalId) {
        this.mOriginalArrivalId = originalArrivalId;
    }
}
