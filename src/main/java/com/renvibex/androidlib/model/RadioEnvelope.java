/*
 * Radio stream description built by Jackson. The stream URL is taken from the "mp3" entry of the
 * "urls" map, and the track list comes from the "results" array inside "metadatas" by way of
 * RadioMetadata. As a Parcelable it writes the URL, a typed list of RadioItem and the area id, in
 * that order.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class RadioEnvelope implements Parcelable {

    public static final Parcelable.Creator<RadioEnvelope> CREATOR = new Parcelable.Creator<RadioEnvelope>() {
        @Override
        public RadioEnvelope createFromParcel(Parcel in) {
            return new RadioEnvelope(in);
        }

        @Override
        public RadioEnvelope[] newArray(int size) {
            return new RadioEnvelope[size];
        }
    };
    private static final String TAG = RadioEnvelope.class.getSimpleName();
    private String mUrl;
    private int mAreaId;
    private List<RadioItem> mRadioItemsList = new ArrayList<>();

    public RadioEnvelope() {}

    /**
     * readTypedList fills the list created by the field initialiser, which Java runs before this
     * body. The read must come between the URL and the area id to match writeToParcel.
     */
    protected RadioEnvelope(Parcel in) {
        mUrl = in.readString();
        in.readTypedList(mRadioItemsList, RadioItem.CREATOR);
        mAreaId = in.readInt();
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Keeps only the "mp3" entry. For example, a map {"mp3": X, "aac": Y} stores X, and a map
     * without "mp3" leaves the URL null.
     */
    @JsonProperty("urls")
    public void setUrl(Map<String, String> urls) {
        mUrl = urls.get("mp3");
    }

    public List<RadioItem> getRadioItemsList() {
        return mRadioItemsList;
    }

    /**
     * Replaces the list with the one RadioMetadata holds, which is null when "results" was absent
     * from the JSON.
     */
    @JsonProperty("metadatas")
    public void setRadioItemsList(RadioMetadata metadata) {
        mRadioItemsList = metadata.getItemsList();
    }

    public int getAreaId() {
        return mAreaId;
    }

    public void setAreaId(int areaId) {
        mAreaId = areaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses writeTypedList, so each RadioItem writes itself and the constructor rebuilds them
     * through RadioItem.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(mUrl);
        dest.writeTypedList(mRadioItemsList);
        dest.writeInt(mAreaId);
    }
}
