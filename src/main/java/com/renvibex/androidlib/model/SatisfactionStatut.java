/*
 * Groups four SatisfactionDetails records, one per SatisfactionType, each set from its own JSON
 * key. getStatus and getUrl pick the record for the given type with a switch and return its flag
 * or URL. The object is parcelled by writing the four records in a fixed order that the private
 * constructor reads back the same way.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class SatisfactionStatut implements Parcelable {
	
	private final static String TAG = "SatisfactionStatut";

	private SatisfactionDetails mProchDep;

	private SatisfactionDetails mInfoTrafic;

	private SatisfactionDetails mRouteDetail;

	private SatisfactionDetails mTFTAlert;

	public SatisfactionStatut() {
	}
	
	/**
	 * Selects which of the four records getStatus and getUrl read.
	 */
	public enum SatisfactionType {
		PROCH_DEP, INFO_TRAFIC, ROUTE_DETAIL, TFT_ALERT;
	}

	@JsonProperty("prochdep")
	public void setProcDep(SatisfactionDetails node) {
		this.mProchDep = node;
	}

	@JsonProperty("infotrafic")
	public void setInfoTrafic(SatisfactionDetails node) {
		this.mInfoTrafic = node;
	}

	@JsonProperty("routedetail")
	public void setRouteDetail(SatisfactionDetails node) {
		this.mRouteDetail = node;
	}

	@JsonProperty("tftalert")
	public void setTFTAlert(SatisfactionDetails node) {
		this.mTFTAlert = node;
	}
	
	/**
	 * Example: getStatus(INFO_TRAFIC) returns the status of the record set under the "infotrafic"
	 * key; the default branch is not reached by any of the four constants.
	 */
	public boolean getStatus(SatisfactionType type) {
		boolean status;
		switch (type) {
		case PROCH_DEP:
			status = this.mProchDep.getStatus();
			break;
		case INFO_TRAFIC:
			status = this.mInfoTrafic.getStatus();
			break;
		case ROUTE_DETAIL:
			status = this.mRouteDetail.getStatus();
			break;
		case TFT_ALERT:
			status = this.mTFTAlert.getStatus();
			break;
		default:
			status = false;
			break;
		}
		return status;
	}
	
	/**
	 * Mirrors getStatus; the default branch yields an empty string instead of false.
	 */
	public String getUrl(SatisfactionType type) {
		String url;
		switch (type) {
		case PROCH_DEP:
			url = this.mProchDep.getUrl();
			break;
		case INFO_TRAFIC:
			url = this.mInfoTrafic.getUrl();
			break;
		case ROUTE_DETAIL:
			url = this.mRouteDetail.getUrl();
			break;
		case TFT_ALERT:
			url = this.mTFTAlert.getUrl();
			break;
		default:
			url = ""; 
			break;
		}
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	// Written with flags 0 in the order prochdep, infotrafic, routedetail, tftalert; changing
    	// this order needs the same change in the Parcel constructor.
    	dest.writeParcelable(this.mProchDep, 0);
    	dest.writeParcelable(this.mInfoTrafic, 0);
    	dest.writeParcelable(this.mRouteDetail, 0);
    	dest.writeParcelable(this.mTFTAlert, 0);
	}
	
	/**
	 * readParcelable needs the SatisfactionDetails class loader to find its CREATOR.
	 */
	private SatisfactionStatut(Parcel in) {
		this.mProchDep = in.readParcelable(SatisfactionDetails.class.getClassLoader());
		this.mInfoTrafic = in.readParcelable(SatisfactionDetails.class.getClassLoader());
		this.mRouteDetail = in.readParcelable(SatisfactionDetails.class.getClassLoader());
		this.mTFTAlert = in.readParcelable(SatisfactionDetails.class.getClassLoader());
	}
	
    public static final Parcelable.Creator<SatisfactionStatut> CREATOR = new Creator<SatisfactionStatut>() {
		@Override
		public SatisfactionStatut createFromParcel(Parcel source) {
			return new SatisfactionStatut(source);
		}

		@Override
		public SatisfactionStatut[] newArray(int size) {
			return new SatisfactionStatut[size];
		}
	};
}
