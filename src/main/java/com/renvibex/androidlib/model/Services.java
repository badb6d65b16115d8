/*
 * Holds the service and transport details of one station, filled from JSON through the
 * @JsonProperty setters and carried between Android components as a Parcelable. Each mode of
 * transport is a boolean flag, most with a companion text. Several text setters ignore null so an
 * earlier value survives, and two of them rewrite relative href attributes into absolute ones
 * before storing. Most text fields have a getter that strips paragraph tags through
 * removeParagraphMarkup and a Raw getter that returns the stored markup. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, or every later field is
 * decoded from the wrong bytes.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Services implements Parcelable {

    private final static String TAG = Services.class.getSimpleName();

    private String                  mAccessibility;
    private boolean                 mhasBus;
    private boolean                 mHasCoach;
    private boolean                 mHasBikeParking;
    private String                  mBicycleParkingInfo;
    /**
     * Holds the bus description text, not a flag. It is read through getBusInfo and getBusInfoRaw
     * and travels in the parcel right after the bus flag.
     */
    private String                  mHasBusInfo;
    private boolean                 mHasDistributor;
    private String                  mInformations;
    private boolean                 mHasMetro;
    private String                  mMetroInfo;
    private String                  mName;
    private boolean                 mHasOtherTransports;
    private String                  mOtherTransportsInfo;
    private String                  mOpeninghours;
    private String                  mParkingInfo;
    private String                  mStationHours;
    private boolean                 mHasParking;
    /**
     * Starts as an empty list in both constructors. setPracticalInformationsList replaces it with
     * whatever the JSON supplies, including null.
     */
    private List<PracticalInformation>  mPracticalInformationsList;
    private boolean                 mHasRiverShuttle;
    private String                  mRiverShuttleInfo;
    private boolean                 mHasTaxi;
    private String                  mTaxiInfo;
    private boolean                 mHasTramway;
    private String                  mTramwayInfo;
    private String                  mAddress;

    /**
     * Initialised here rather than in the constructors, so it already exists when the Parcel
     * constructor calls readTypedList on it. setLinesList may replace it, with null too.
     */
    private List<Line>              mLinesList = new ArrayList<Line>();


    /**
     * Rebuilds instances through the Parcel constructor. newArray only allocates an array of nulls
     * of the requested size.
     */
    public final static Parcelable.Creator<Services> CREATOR = new Creator<Services>() {
        public Services createFromParcel(Parcel source) {
            return new Services(source);
        }

        public Services[] newArray(int size) {
            return new Services[size];
        }
    };

    /**
     * All these flags start false, so a flag absent from the JSON reads as not available.
     */
    public Services() {
        mHasParking = false;
        mHasBikeParking = false;
        mHasDistributor = false;
        mHasCoach = false;
        mhasBus = false;
        mHasTramway = false;
        mHasTaxi = false;
        mHasMetro = false;
        mHasOtherTransports = false;
        mPracticalInformationsList = new ArrayList<PracticalInformation>();
    }

    /**
     * Parcelling constructor
     * @param in
     */
    public Services(Parcel in) {

        // The same defaults as the no-arg constructor are set first. Each one is then overwritten
        // by the parcel reads below.
        mHasParking = false;
        mHasBikeParking = false;
        mHasDistributor = false;
        mHasCoach = false;
        mhasBus = false;
        mHasTramway = false;
        mHasTaxi = false;
        mHasMetro = false;
        mHasOtherTransports = false;
        mPracticalInformationsList = new ArrayList<PracticalInformation>();

        // Field order here mirrors writeToParcel step by step. Booleans travel as one byte each; 1
        // means true and any other value is read as false.
        mName = in.readString();
        mAddress = in.readString();
        mOpeninghours = in.readString();
        // Fills the list created by the field initialiser, decoding each element with
        // Line.CREATOR.
        in.readTypedList(mLinesList, Line.CREATOR);
        mHasParking = in.readByte() == 1;
        mHasBikeParking = in.readByte() == 1;
        mHasDistributor = in.readByte() == 1;
        mAccessibility = in.readString();
        mInformations = in.readString();
        mhasBus = in.readByte() == 1;
        mHasBusInfo = in.readString();
        mHasTaxi = in.readByte() == 1;
        mTaxiInfo = in.readString();
        mHasTramway = in.readByte() == 1;
        mTramwayInfo = in.readString();
        mHasMetro = in.readByte() == 1;
        mMetroInfo = in.readString();
        mHasOtherTransports = in.readByte() == 1;
        mOtherTransportsInfo = in.readString();
        mHasCoach = in.readByte() == 1;
        mHasRiverShuttle = in.readByte() == 1;
        mRiverShuttleInfo = in.readString();
        mParkingInfo = in.readString();
        mBicycleParkingInfo = in.readString();
        mStationHours = in.readString();
        // Read last because writeToParcel writes it last. The list was created a few lines above
        // so it can be filled here.
        in.readTypedList(mPracticalInformationsList, PracticalInformation.CREATOR);

    }

    /**
     * Removes every "<p>" and "</p>" tag and keeps the text between them, so "<p>A</p><p>B</p>"
     * becomes "AB". Any other markup is kept, and null yields null instead of throwing.
     */
    private String removeParagraphMarkup(String source) {
        String target = null;
        if (source != null) {
            // "</p>" has no regex metacharacters, so replaceAll here matches the literal tag just
            // as replace does on the next line.
            target = source.replaceAll("</p>", "");
            target = target.replace("<p>", "");
        }
        return target;
    }

    public String getName() {
        return mName;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.mName = name;
    }

    public String getAddress() {
        // Returns the address without paragraph tags. getAddressRaw gives the stored markup.
        return removeParagraphMarkup(mAddress);
    }

    public String getAddressRaw() {
        return mAddress;
    }

    /**
     * Maps the JSON key spelled "adress". A null value leaves any earlier address in place.
     */
    @JsonProperty("adress")
    public void setAddress(String address) {
        if (address != null) {
            mAddress = address;
        }
    }

    public boolean hasRiverShuttle() {
        return mHasRiverShuttle;
    }

    @JsonProperty("riverShuttle")
    public void setRiverShuttle(boolean mHasRiverShuttle) {
        this.mHasRiverShuttle = mHasRiverShuttle;
    }

    public boolean hasCoach() {
        return mHasCoach;
    }

    @JsonProperty("coach")
    public void setCoach(boolean mHasCoach) {
        this.mHasCoach = mHasCoach;
    }

    /**
     * The river shuttle text, bicycle parking text and station hours have no stripping getter;
     * only these Raw getters expose them.
     */
    public String getRiverShuttleInfoRaw() {
        return mRiverShuttleInfo;
    }

    @JsonProperty("riverShuttleInfo")
    public void setRiverShuttleInfo(String riverShuttleInfo) {
        this.mRiverShuttleInfo = riverShuttleInfo;
    }

    public String getBicycleParkingInfoRaw() {
        return mBicycleParkingInfo;
    }

    @JsonProperty("bicycleParkingInfo")
    public void setBicycleParkingInfo(String bicycleParkingInfo) {
        this.mBicycleParkingInfo = bicycleParkingInfo;
    }

    /**
     * Returns the stored text as is. Unlike most text getters, it does not strip paragraph tags.
     */
    public String getParkingInfo() {
        return mParkingInfo;
    }

    @JsonProperty("parkingInfo")
    public void setParkingInfo(String parkingInfo) {
        this.mParkingInfo = parkingInfo;
    }

    public String getStationHoursRaw() {
        return mStationHours;
    }

    @JsonProperty("stationHours")
    public void setStationHours(String stationHours) {
        this.mStationHours = stationHours;
    }

    public String getOpeninghours() {
        return removeParagraphMarkup(mOpeninghours);
    }

    public String getOpeninghoursRaw() {
        return mOpeninghours;
    }

    /**
     * A null value keeps the old hours. Otherwise every occurrence of href="/ is rewritten to an
     * href starting with a fixed absolute site prefix, so a link to /a becomes that prefix
     * followed by a.
     */
    @JsonProperty("hours")
    public void setOpeninghours(String openingHours) {
        if (openingHours != null) {
            this.mOpeninghours = openingHours.replaceAll("href=\"/", "href=\"http://www.ter-sncf.com/");
        }
    }

    /**
     * Returns the live list, so changes made by the caller show in this object and in a later
     * writeToParcel.
     */
    public List<Line> getLinesList() {
        return mLinesList;
    }

    @JsonProperty("lignes")
    public void setLinesList(List<Line> linesList) {
        this.mLinesList = linesList;
    }

    public boolean hasParking() {
        return mHasParking;
    }

    @JsonProperty("parking")
    public void setHasParking(boolean mHasParking) {
        this.mHasParking = mHasParking;
    }

    public boolean hasBikeParking() {
        return mHasBikeParking;
    }

    @JsonProperty("bicycleParking")
    public void setHasBikeParking(boolean mHasBikeParking) {
        this.mHasBikeParking = mHasBikeParking;
    }

    public boolean hasDistributor() {
        return mHasDistributor;
    }

    @JsonProperty("distributor")
    public void setHasDistributor(boolean mHasDistributor) {
        this.mHasDistributor = mHasDistributor;
    }

    public String getAccessibility() {
        return removeParagraphMarkup(mAccessibility);
    }

    public String getAccessibilityRaw() {
        return mAccessibility;
    }

    /**
     * Like the setters for the bus, tramway, taxi, metro and other transports text, this one
     * ignores null and keeps the previous text.
     */
    @JsonProperty("accessibility")
    public void setAccessibility(String accessibility) {
        if (accessibility  != null) {
            this.mAccessibility = accessibility;
        }
    }

    /**
     * Returns the stored text without tag stripping. Relative links were already made absolute by
     * the setter.
     */
    public String getInformations() {
        return mInformations;
    }

    @JsonProperty("informations")
    public void setInformations(String informations) {
        if (informations != null) {
            // relative links are made absolute before being stored
            this.mInformations = informations.replaceAll("href=\"/", "href=\"http://www.ter-sncf.com/");
        }
    }

    public boolean hasBus() {
        return mhasBus;
    }

    @JsonProperty("bus")
    public void setHasBus(boolean mhasBus) {
        this.mhasBus = mhasBus;
    }

    public String getBusInfo() {
        return removeParagraphMarkup(mHasBusInfo);
    }

    public String getBusInfoRaw() {
        return mHasBusInfo;
    }

    @JsonProperty("busInfo")
    public void setBusInfo(String busInfo) {
        if (busInfo != null) {
            this.mHasBusInfo = busInfo;
        }
    }

    public boolean hasTramway() {
        return mHasTramway;
    }

    @JsonProperty("tramway")
    public void setHasTramway(boolean mHasTramway) {
        this.mHasTramway = mHasTramway;
    }

    public String getTramwayInfo() {
        return removeParagraphMarkup(mTramwayInfo);
    }

    public String getTramwayInfoRaw() {
        return mTramwayInfo;
    }

    @JsonProperty("tramwayInfo")
    public void setTramwayInfo(String tramwayInfo) {
        if (tramwayInfo != null) {
            this.mTramwayInfo = tramwayInfo;
        }
    }

    public boolean hasTaxi() {
        return mHasTaxi;
    }

    @JsonProperty("taxi")
    public void setHasTaxi(boolean mHasTaxi) {
        this.mHasTaxi = mHasTaxi;
    }

    public String getTaxiInfo() {
        return removeParagraphMarkup(mTaxiInfo);
    }

    public String getTaxiInfoRaw() {
        return mTaxiInfo;
    }

    @JsonProperty("taxiInfo")
    public void setTaxiInfo(String taxiInfo) {
        if (taxiInfo != null) {
            this.mTaxiInfo = taxiInfo;
        }
    }

    public boolean hasMetro() {
        return mHasMetro;
    }

    @JsonProperty("metro")
    public void setHasMetro(boolean mHasMetro) {
        this.mHasMetro = mHasMetro;
    }

    public String getMetroInfo() {
        return removeParagraphMarkup(mMetroInfo);
    }

    public String getMetroInfoRaw() {
        return mMetroInfo;
    }

    @JsonProperty("metroInfo")
    public void setMetroInfo(String metroInfo) {
        if (metroInfo != null) {
            this.mMetroInfo = metroInfo;
        }
    }

    public boolean hasOtherTransports() {
        return mHasOtherTransports;
    }

    @JsonProperty("otherTransports")
    public void setHasOtherTransports(boolean mHasOtherTransports) {
        this.mHasOtherTransports = mHasOtherTransports;
    }

    public String getOtherTransportsInfo() {
        return removeParagraphMarkup(mOtherTransportsInfo);
    }

    public String getOtherTransportsInfoRaw() {
        return mOtherTransportsInfo;
    }

    @JsonProperty("otherTransportsInfo")
    public void setOtherTransportsInfo(String otherTransportsInfo) {
        if (otherTransportsInfo != null) {
            this.mOtherTransportsInfo = otherTransportsInfo;
        }
    }

    public List<PracticalInformation> getPracticalInformationsList() {
        return mPracticalInformationsList;
    }

    @JsonProperty("practicalInformations")
    public void setPracticalInformationsList(List<PracticalInformation> practicalInformationsList) {
        this.mPracticalInformationsList = practicalInformationsList;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them, so a new field must be
     * added at the same position in both. Booleans become one byte, 1 for true and 0 for false,
     * and flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeString(mOpeninghours);
        dest.writeTypedList(mLinesList);
        dest.writeByte( (byte) (mHasParking ? 1 : 0) );
        dest.writeByte( (byte) (mHasBikeParking ? 1 : 0) );
        dest.writeByte( (byte) (mHasDistributor ? 1 : 0) );
        dest.writeString(mAccessibility);
        dest.writeString(mInformations);
        dest.writeByte( (byte) (mhasBus ? 1 : 0) );
        dest.writeString(mHasBusInfo);
        dest.writeByte((byte) (mHasTaxi ? 1 : 0));
        dest.writeString(mTaxiInfo);
        dest.writeByte( (byte) (mHasTramway ? 1 : 0) );
        dest.writeString(mTramwayInfo);
        dest.writeByte( (byte) (mHasMetro ? 1 : 0) );
        dest.writeString(mMetroInfo);
        dest.writeByte( (byte) (mHasOtherTransports ? 1 : 0) );
        dest.writeString(mOtherTransportsInfo);
        dest.writeByte( (byte) (mHasCoach ? 1 : 0) );
        dest.writeByte( (byte) (mHasRiverShuttle ? 1 : 0) );
        dest.writeString(mRiverShuttleInfo);
        dest.writeString(mParkingInfo);
        dest.writeString(mBicycleParkingInfo);
        dest.writeString(mStationHours);
        dest.writeTypedList(mPracticalInformationsList);

    }

}
