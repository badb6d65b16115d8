/*
 * Groups one region's traffic messages into a constructions list and an informations list, both
 * filled from the JSON keys of the same names. setRegionName stores the region name and also
 * writes it into every message already held, so it must run after both lists are set for the
 * messages to carry it. The whole envelope, including both lists and the region, can be sent
 * through a Parcel.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class InfoTraficEnveloppe implements Parcelable {

	private static final String TAG = InfoTraficEnveloppe.class
			.getSimpleName();

	/**
	 * Messages parsed from the "constructions" JSON key.
	 */
	private List<InfoTraficMessage> mConstructionsMessages;
	/**
	 * Messages parsed from the "informations" JSON key.
	 */
	private List<InfoTraficMessage> mInformationsMessages;
	private String mRegionName;
    /**
     * Set only through setRegion or the parcel, never from JSON.
     */
    private Region mRegion;

	public InfoTraficEnveloppe() {

	}

	public List<InfoTraficMessage> getConstructionsMessages() {
		return mConstructionsMessages;
	}

	@JsonProperty("constructions")
	public void setConstructionsMessages(
			List<InfoTraficMessage> mConstructionsMessages) {
		this.mConstructionsMessages = mConstructionsMessages;
	}

	public List<InfoTraficMessage> getInformationsMessages() {
		return mInformationsMessages;
	}

	@JsonProperty("informations")
	public void setInformationsMessages(
			List<InfoTraficMessage> mInformationsMessages) {
		this.mInformationsMessages = mInformationsMessages;
	}

    /**
     * Copies the name into each message present at call time; messages added to a list afterwards
     * do not get it. A null list is skipped.
     */
    public void setRegionName(String name){
        this.mRegionName = name;

        if (mInformationsMessages != null){
            for(int i = 0; i < mInformationsMessages.size(); i++){
                mInformationsMessages.get(i).setRegionName(name);
            }
        }

        if (mConstructionsMessages != null){
            for(int i = 0; i < mConstructionsMessages.size(); i++){
                mConstructionsMessages.get(i).setRegionName(name);
            }
        }
    }

    public String getRegionName(){
        return mRegionName;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the constructions list, then the informations list, then the region, then the region
	 * name. The Parcel constructor must read them in this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(mConstructionsMessages);
		dest.writeTypedList(mInformationsMessages);
        dest.writeParcelable(mRegion, flags);
        dest.writeString(mRegionName);
	}

	public static final Parcelable.Creator<InfoTraficEnveloppe> CREATOR = new Parcelable.Creator<InfoTraficEnveloppe>() {
		public InfoTraficEnveloppe createFromParcel(Parcel in) {
			return new InfoTraficEnveloppe(in);
		}

		public InfoTraficEnveloppe[] newArray(int size) {
			return new InfoTraficEnveloppe[size];
		}
	};

	/**
	 * Both lists start empty before reading, so readTypedList has a list to fill. Reads follow the
	 * write order: constructions, informations, region, region name.
	 */
	private InfoTraficEnveloppe(Parcel in) {
		mConstructionsMessages = new ArrayList<InfoTraficMessage>();
		mInformationsMessages = new ArrayList<InfoTraficMessage>();
		in.readTypedList(mConstructionsMessages, InfoTraficMessage.CREATOR);
		in.readTypedList(mInformationsMessages, InfoTraficMessage.CREATOR);
        // The Region class loader is passed so that readParcelable can find the Region creator.
        mRegion = (Region) in.readParcelable(Region.class.getClassLoader());
        mRegionName = in.readString();
	}

    public void setRegion(Region region) {
        this.mRegion = region;
    }

    public Region getRegion() {
        return mRegion;
    }
}
