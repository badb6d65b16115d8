/*
 * Partner app entry parsed by Jackson from the keys "ID", "Position", "Name", "URL_scheme" and
 * "URL_ico", and passed between Android components as a Parcelable. The Parcel constructor reads
 * icon URL, scheme, name, id and position in the same order writeToParcel writes them, so the two
 * must change together.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PartnerApplication extends AbstractModel implements Parcelable {

    /**
     * CREATOR is the only way the private Parcel constructor is reached from outside the class.
     */
    public static final Parcelable.Creator<PartnerApplication> CREATOR = new Parcelable.Creator<PartnerApplication>() {
        public PartnerApplication createFromParcel(Parcel in) {
            return new PartnerApplication(in);
        }

        public PartnerApplication[] newArray(int size) {
            return new PartnerApplication[size];
        }
    };
    private static final String TAG = PartnerApplication.class.getSimpleName();
    private String mUrlIco;
    private String mUrlSheme;
    private String mName;
    private int mId;
    private int mPosition;

    /**
     * The JSON key is the upper-case "ID". Jackson binds it through this annotation rather than
     * the method name.
     */
    @JsonProperty("ID")
    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @JsonProperty("Position")
    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    @JsonProperty("Name")
    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @JsonProperty("URL_scheme")
    public void setUrlSheme(String urlSheme) {
        mUrlSheme = urlSheme;
    }

    public String getUrlSheme() {
        return mUrlSheme;
    }

    @JsonProperty("URL_ico")
    public void setUrlIco(String urlIco) {
        mUrlIco = urlIco;
    }

    public String getUrlIco() {
        return mUrlIco;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three strings and then two ints. The private constructor below must read them in this
     * same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrlIco);
        dest.writeString(mUrlSheme);
        dest.writeString(mName);
        dest.writeInt(mId);
        dest.writeInt(mPosition);
    }

    /**
     * Public no-argument constructor that Jackson uses to create an instance before calling the
     * annotated setters.
     */
    public PartnerApplication() {
        super();
    }

    /**
     * Reads icon URL, scheme and name as strings, then id and position as ints, mirroring
     * writeToParcel.
     */
    private PartnerApplication(Parcel in) {
        mUrlIco = in.readString();
        mUrlSheme = in.readString();
        mName = in.readString();
        mId = in.readInt();
        mPosition = in.readInt();
    }
}
