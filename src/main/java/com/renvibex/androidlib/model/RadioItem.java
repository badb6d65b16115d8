/*
 * One track in a radio playlist, filled by Jackson from "timestamp", "title", "artist", "duration"
 * and "cover_url". It is carried inside RadioEnvelope's typed list through this class's CREATOR.
 * writeToParcel and the protected Parcel constructor share one order: the timestamp as a long,
 * then four strings.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class RadioItem implements Parcelable {

    private static final String TAG = RadioItem.class.getSimpleName();
    /**
     * Stored as received from the JSON "timestamp" value, with no conversion.
     */
    private long mTimeStamp;
    private String mTitle;
    private String mArtist;
    /**
     * Kept as the raw string from the feed and not parsed into a number.
     */
    private String mDuration;
    private String mCoverUrl;

    public RadioItem() {}

    /**
     * Reads timestamp, title, artist, duration and cover URL in the order writeToParcel writes
     * them.
     */
    protected RadioItem(Parcel in) {
        mTimeStamp = in.readLong();
        mTitle = in.readString();
        mArtist = in.readString();
        mDuration = in.readString();
        mCoverUrl = in.readString();
    }

    public static final Parcelable.Creator<RadioItem> CREATOR = new Parcelable.Creator<RadioItem>() {
        @Override
        public RadioItem createFromParcel(Parcel in) {
            return new RadioItem(in);
        }

        @Override
        public RadioItem[] newArray(int size) {
            return new RadioItem[size];
        }
    };

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @JsonProperty("timestamp")
    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    @JsonProperty("artist")
    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getDuration() {
        return mDuration;
    }

    @JsonProperty("duration")
    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    @JsonProperty("cover_url")
    public void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the protected constructor: long first, then title, artist, duration and
     * cover URL. The int argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeLong(mTimeStamp);
        dest.writeString(mTitle);
        dest.writeString(mArtist);
        dest.writeString(mDuration);
        dest.writeString(mCoverUrl);
    }
}
