/*
 * Practical information entry parsed by Jackson from the keys "title", "text" and "link", plus
 * direction town ("villeDirection"), multimodal flag ("isMultimodale") and transport name
 * ("transportName"). As a Parcelable, writeToParcel writes title, text and link in that order, and
 * the private Parcel constructor reads them back in that same order.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PracticalInformation implements Parcelable {

    private static final String TAG = PracticalInformation.class.getSimpleName();

    public static final Parcelable.Creator<PracticalInformation> CREATOR = new Parcelable.Creator<PracticalInformation>() {
        public PracticalInformation createFromParcel(Parcel in) {
            return new PracticalInformation(in);
        }

        public PracticalInformation[] newArray(int size) {
            return new PracticalInformation[size];
        }
    };

    private String mTitle;
    private String mText;
    private String mLink;

    private String mDirectionTown;
    private boolean mMultimodale;
    private String mTransportName;



    /**
     * Public no-argument constructor that Jackson uses before calling the annotated setters.
     */
    public PracticalInformation() {
      super();
    }


    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.mTitle = title;
    }


    public String getText() {
        return mText;
    }

    @JsonProperty("text")
    public void setText(String text) {
        this.mText = text;
    }

    public String getLink() {
        return mLink;
    }

    @JsonProperty("link")
    public void setLink(String link) {
        this.mLink = link;
    }

    public String getDirectionTown() {
        return mDirectionTown;
    }

    /**
     * The JSON key is "villeDirection", while the accessors use the name DirectionTown, so
     * renaming the methods does not change the binding.
     */
    @JsonProperty("villeDirection")
    public void setDirectionTown(String directionTown) {
        mDirectionTown = directionTown;
    }


    public boolean isMultimodale() {
        return mMultimodale;
    }

    /**
     * Bound to the JSON key "isMultimodale". When the key is absent the setter is not called and
     * the field stays false.
     */
    @JsonProperty("isMultimodale")
    public void setMultimodale(boolean multimodale) {
        mMultimodale = multimodale;
    }

    public String getTransportName() {
        return mTransportName;
    }

    @JsonProperty("transportName")
    public void setTransportName(String transportName) {
        mTransportName = transportName;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three strings. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mText);
        dest.writeString(mLink);
    }

    /**
     * Private, so it is reached only through CREATOR. It reads title, text and link in the order
     * writeToParcel wrote them.
     */
    private PracticalInformation(Parcel in){
        mTitle = in.readString();
        mText = in.readString();
        mLink = in.readString();
    }
}
