/*
 * Models the services of one station: address, hours, lines served, parking and other transport
 * options, and practical information. Jackson fills it from JSON through the @JsonProperty
 * setters, while Android passes it between components as a Parcelable. Text getters that strip
 * paragraph tags each have a Raw twin returning the stored text, and two setters rewrite
 * root-relative links when storing. writeToParcel and the Parcel constructor must handle every
 * field in the same order, since a Parcel carries values by position only.
 */
package com.renvibex.androidapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvibex.androidlib.model.Line;
import com.renvibex.androidlib.model.PracticalInformation;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Services of a station.
 */
public class Services implements Parcelable {

	@SuppressWarnings("unused")
    private static final String TAG = "Services";

	private String mName;
	private String mAddress;
	private String mOpeninghours;
	/**
	 * Starts as an empty list in both constructors; setLinesList replaces the reference with
	 * whatever it is given.
	 */
	private List<Line> mLinesList;
	private boolean mHasParking;
	private boolean mHasBikeParking;
	private boolean mHasDistributor;
	private String mAccessibility;
	private String mInformations;
	/**
	 * The bus flag uses this lowercase spelling, while the bus text lives in mHasBusInfo below,
	 * which holds a string despite its Has prefix.
	 */
	private boolean mhasBus;
	private String mHasBusInfo;
	private boolean mHasTaxi;
	private String mTaxiInfo;
	private boolean mHasTramway;
	private String mTramwayInfo;
	private boolean mHasMetro;
	private String mMetroInfo;
	private boolean mHasOtherTransports;
	private String mOtherTransportsInfo;
	private List<PracticalInformation> mPracticalInformationsList;
    /**
     * Neither constructor sets this before reading, so it holds the Java default false until the
     * Parcel or JSON supplies a value.
     */
    private boolean mHasRiverShuttle;
    private boolean mHasCoach;
    private String mRiverShuttleInfo;
    private String mBicycleParkingInfo;
    private String mParkingInfo;
    private String mStationHours;

	/**
	 * No-argument constructor for Jackson; lists start empty rather than null, so their getters
	 * return a usable list when the JSON lacks those keys.
	 */
	public Services() {
		mLinesList = new ArrayList<Line>();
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
	 * Constructor from Parcel
	 * 
	 * @param in	Parcel corresponding
	 */
	public Services(Parcel in) {
		// Same defaults as the no-argument constructor; the readTypedList calls below fill a list
		// that must already exist.
		mLinesList = new ArrayList<Line>();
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
		
		// Reads happen in exactly the order writeToParcel writes; adding or moving a field on one
		// side only would shift every later value into the wrong field.
		mName = in.readString();
		mAddress = in.readString();
		mOpeninghours = in.readString();
		in.readTypedList(mLinesList, Line.CREATOR); 
		// Booleans travel as one byte, 1 for true and 0 for false.
		mHasParking = (in.readByte() == 1);
		mHasBikeParking = (in.readByte() == 1);
		mHasDistributor = (in.readByte() == 1);
		mAccessibility = in.readString();
		mInformations = in.readString();
		mhasBus = (in.readByte() == 1);
		mHasBusInfo = in.readString();
		mHasTaxi = (in.readByte() == 1);
		mTaxiInfo = in.readString();
		mHasTramway = (in.readByte() == 1);
		mTramwayInfo = in.readString();
		mHasMetro = (in.readByte() == 1);
		mMetroInfo = in.readString();
		mHasOtherTransports = (in.readByte() == 1);
		mOtherTransportsInfo = in.readString();
		in.readTypedList(mPracticalInformationsList, PracticalInformation.CREATOR); 
		// River shuttle, coach and the extra info strings come after the practical information
		// list on both sides.
		mHasRiverShuttle = (in.readByte() == 1);
		mHasCoach = (in.readByte() == 1);
		mRiverShuttleInfo = in.readString();
		mBicycleParkingInfo = in.readString();
		mParkingInfo = in.readString();
		mStationHours = in.readString();
	}
	
	/**
	 * Deletes every </p> and <p> tag but keeps other markup and the text between them; for example
	 * "<p>Open</p><p>Daily</p>" becomes "OpenDaily". A null input returns null.
	 */
	private String removeParagraphMarkup(String s) {
        return (s != null) ? s.replaceAll("</p>", "").replace("<p>","") : null;
    }


	public String getName() {
		return mName;
	}

    @JsonProperty(value = "name") 
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getAddress() {
		// Tags are stripped on each read; getAddressRaw and the Parcel keep the stored form.
		return removeParagraphMarkup(mAddress);
	}
	public String getAddressRaw(){
		return mAddress;
	}

    /**
     * The JSON key is spelled adress; a null value is ignored, so any earlier address is kept.
     */
    @JsonProperty(value = "adress") 
	public void setAddress(final String address) {
        if (address != null) {
            this.mAddress = address;
        }
    }
	
	public boolean hasRiverShuttle() {
        return mHasRiverShuttle;
    }

    @JsonProperty(value = "riverShuttle") 
    public void setRiverShuttle(final boolean riverShuttle) {
        mHasRiverShuttle = riverShuttle;
    }
	
    public boolean hasCoach() {
        return mHasCoach;
    }

    @JsonProperty(value = "coach") 
    public void setCoach(final boolean coach) {
        mHasCoach = coach;
    }
    
    /**
     * These four info getters return the stored text without tag stripping, and their setters
     * store null as given.
     */
    public String getRiverShuttleInfo() {
        return mRiverShuttleInfo;
    }

    @JsonProperty(value = "riverShuttleInfo") 
    public void setRiverShuttleInfo(String riverShuttleInfo) {
        mRiverShuttleInfo = riverShuttleInfo;
    }

    public String getBicycleParkingInfo() {
        return mBicycleParkingInfo;
    }

    @JsonProperty(value = "bicycleParkingInfo") 
    public void setBicycleParkingInfo(String bicycleParkingInfo) {
        mBicycleParkingInfo = bicycleParkingInfo;
    }
    
    public String getParkingInfo() {
        return mParkingInfo;
    }

    @JsonProperty(value = "parkingInfo") 
    public void setParkingInfo(String parkingInfo) {
        mParkingInfo = parkingInfo;
    }
    
    public String getStationHours() {
        return mStationHours;
    }

    @JsonProperty(value = "stationHours") 
    public void setStationHours(String stationHours) {
        mStationHours = stationHours;
    }
	
	/**
	 * Tag stripping here comes on top of the link rewrite done when the value was set.
	 */
	public String getOpeninghours() {
		return removeParagraphMarkup(mOpeninghours);
	}
	public String getOpeninghoursRaw() {
		return mOpeninghours;
	}


    /**
     * Null keeps the current value; otherwise every href="/ is rewritten to an href on a fixed
     * absolute site, so a root-relative link such as href="/x" becomes an absolute link to that
     * site.
     */
    @JsonProperty(value = "hours") 
	public void setOpeninghours(final String openninghours) {
        if (openninghours != null) {
            this.mOpeninghours = openninghours.replaceAll("href=\"/", "href=\"http://www.ter-sncf.com/");
        }
    }
	
	
	
	public List<Line> getLinesList() {
		return mLinesList;
	}

    /**
     * Replaces the list built in the constructor rather than copying into it.
     */
    @JsonProperty(value = "lignes") 
	public void setLinesList(List<Line> linesList) {
		this.mLinesList = linesList;
	}
	
	public boolean hasParking() {
		return mHasParking;
	}

    @JsonProperty(value = "parking") 
	public void setHasParking(boolean hasParking) {
		this.mHasParking = hasParking;
	}
	
	public boolean hasBikeParking() {
		return mHasBikeParking;
	}

    @JsonProperty(value = "bicycleParking") 
	public void setHasBikeParking(boolean hasBikeParking) {
		this.mHasBikeParking = hasBikeParking;
	}

	public boolean hasDistributor() {
		return mHasDistributor;
	}

    @JsonProperty(value = "distributor") 
	public void setHasDistributor(boolean hasDistributor) {
		this.mHasDistributor = hasDistributor;
	}
	
	public String getAccessibility() {
		return removeParagraphMarkup(mAccessibility);
	}
	public String getAccessibilityRaw() {
		return mAccessibility;
	}

    @JsonProperty(value = "accessibility") 
	public void setAccessibility(final String accessibility) {
        if (accessibility != null) {
            this.mAccessibility = accessibility;
        }
    }
	
	/**
	 * Returned as stored, with no tag stripping, unlike the other text getters.
	 */
	public String getInformations() {
		return mInformations;
	}

    /**
     * Null is ignored; non-null text gets the same root-relative link rewrite as the opening
     * hours.
     */
    @JsonProperty(value = "informations") 
	public void setInformations(String informations) {
		if (informations != null) {
            this.mInformations = informations.replaceAll("href=\"/", "href=\"http://www.ter-sncf.com/");
        }
    }
	
	public boolean hasBus() {
		return mhasBus;
	}

    @JsonProperty(value = "bus") 
	public void setHasBus(boolean hasBus) {
		this.mhasBus = hasBus;
	}
	
	public String getBusInfo() {
		return removeParagraphMarkup(mHasBusInfo);
	}
	public String getBusInfoRaw() {
		return mHasBusInfo;
	}

    /**
     * The busInfo key fills mHasBusInfo; a null value keeps the previous text, as in the other
     * info setters that check for null.
     */
    @JsonProperty(value = "busInfo") 
	public void setBusInfo(final String busInfo) {
        if (busInfo != null) {
            this.mHasBusInfo = busInfo;
        }
    }
	
	public boolean hasTramway() {
		return mHasTramway;
	}

    @JsonProperty(value = "tramway") 
	public void setHasTramway(boolean hasTramway) {
		this.mHasTramway = hasTramway;
	}

	public String getTramwayInfo() {
		return removeParagraphMarkup(mTramwayInfo);
	}
	public String getTramwayInfoRaw() {
		return mTramwayInfo;
	}

    @JsonProperty(value = "tramwayInfo") 
	public void setTramwayInfo(final String tramwayInfo) {
        if (tramwayInfo != null) {
            this.mTramwayInfo = tramwayInfo;
        }
    }
	
	public boolean hasTaxi() {
		return mHasTaxi;
	}

    @JsonProperty(value = "taxi") 
	public void setHasTaxi(boolean hasTaxi) {
		this.mHasTaxi = hasTaxi;
	}
	
	public String getTaxiInfo() {
		return removeParagraphMarkup(mTaxiInfo);
	}
	public String getTaxiInfoRaw() {
		return mTaxiInfo;
	}

    @JsonProperty(value = "taxiInfo") 
	public void setTaxiInfo(final String taxiInfo) {
        if (taxiInfo != null) {
            this.mTaxiInfo = taxiInfo;
        }
    }

	public boolean hasMetro() {
		return mHasMetro;
	}

	@JsonProperty(value = "metro")
	public void setHasMetro(boolean hasMetro) {
		this.mHasMetro = hasMetro;
	}
	
	
	public String getMetroInfo() {
		return removeParagraphMarkup(mMetroInfo);
	}
	public String getMetroInfoRaw() {
		return mMetroInfo;
	}

    @JsonProperty(value = "metroInfo")
    public void setMetroInfo(final String metroInfo) {
        if (metroInfo != null) {
            this.mMetroInfo = metroInfo;
        }
    }
	
	public boolean hasOtherTransports() {
		return mHasOtherTransports;
	}

    @JsonProperty(value = "otherTransports") 
	public void setHasOtherTransports(boolean hasOtherTransports) {
		this.mHasOtherTransports = hasOtherTransports;
	}
	
	public String getOtherTransportsInfo() {
		return removeParagraphMarkup(mOtherTransportsInfo);
	}
	public String getOtherTransportsInfoRaw() {
		return mOtherTransportsInfo;
	}

    @JsonProperty(value = "otherTransportsInfo")
	public void setOtherTransportsInfo(final String otherTransportsInfo) {
        if (otherTransportsInfo != null) {
            this.mOtherTransportsInfo = otherTransportsInfo;
        }
    }
		
	
	public List<PracticalInformation> getPracticalInformationsList() {
		return mPracticalInformationsList;
	}

    /**
     * Replaces the list reference outright, like setLinesList.
     */
    @JsonProperty(value = "practicalInformations")
	public void setPracticalInformationsList(
			List<PracticalInformation> practicalInformationsList) {
		this.mPracticalInformationsList = practicalInformationsList;
	}
	

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the stored text, not the tag-stripped form, so the Parcel constructor restores
		// the same values the setters stored.
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mOpeninghours);
		// Each Line is written through its own Parcelable code and read back with Line.CREATOR in
		// the constructor.
		dest.writeTypedList(mLinesList);
		dest.writeByte((byte) (mHasParking ? 1 : 0));
		dest.writeByte((byte) (mHasBikeParking ? 1 : 0));
		dest.writeByte((byte) (mHasDistributor ? 1 : 0));
		dest.writeString(mAccessibility);
		dest.writeString(mInformations);
		dest.writeByte((byte) (mhasBus ? 1 : 0));
		dest.writeString(mHasBusInfo);
		dest.writeByte((byte) (mHasTaxi ? 1 : 0));
		dest.writeString(mTaxiInfo);
		dest.writeByte((byte) (mHasTramway ? 1 : 0));
		dest.writeString(mTramwayInfo);
		dest.writeByte((byte) (mHasMetro ? 1 : 0));
		dest.writeString(mMetroInfo);
		dest.writeByte((byte) (mHasOtherTransports ? 1 : 0));
		dest.writeString(mOtherTransportsInfo);
		dest.writeTypedList(mPracticalInformationsList);
		dest.writeByte((byte) (mHasRiverShuttle ? 1 : 0));
		dest.writeByte((byte) (mHasCoach ? 1 : 0));
		dest.writeString(mRiverShuttleInfo);
		dest.writeString(mBicycleParkingInfo);
		dest.writeString(mParkingInfo);
		dest.writeString(mStationHours);
	}
	
	/**
	 * Android looks up this static CREATOR to rebuild Services objects; it hands each Parcel to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<Services> CREATOR = new Parcelable.Creator<Services>() {
	    @Override
	    public Services createFromParcel(Parcel in) {
	        return new Services(in);
	    }

	    @Override
	    public Services[] newArray(int size) {
	        return new Services[size];
	    }
	};
}
