/*
 * Holds a time window and a list of area names, set from JSON where the dates arrive as ISO 8601
 * text and are converted by ParserUtils.parseTime. In a Parcel, the dates travel as epoch
 * milliseconds, begin then end, followed by the areas.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvibex.androidlib.util.ParserUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class SpecialInfo extends AbstractModel implements Parcelable {

    private final static String TAG = SpecialInfo.class.getSimpleName();

    private Date                mBeginDate;
    private Date                mEndDate;
    private List<String>        mAreas = new ArrayList<String>();

    public final static Parcelable.Creator<SpecialInfo> CREATOR = new Creator<SpecialInfo>() {

        public SpecialInfo createFromParcel(Parcel source) {
            return new SpecialInfo(source);
        }

        public SpecialInfo[] newArray(int size) {
            return new SpecialInfo[size];
        }
    };

    public SpecialInfo() {
    }

    /**
     * Parcelling constructor
     * @param in
     */
    protected SpecialInfo(Parcel in) {
        // Order must match writeToParcel: begin millis, end millis, then the string list, read
        // into the field's initially empty list.
        mBeginDate = new Date(in.readLong());
        mEndDate = new Date(in.readLong());
        in.readStringList(mAreas);
    }

    public Date getBeginDate() {
        return mBeginDate;
    }

    @JsonProperty("begin")
    public void setBeginDate(String iso8601Date) {
        if (iso8601Date != null) {
            mBeginDate = new Date(ParserUtils.parseTime(iso8601Date));
        }
    }

    public Date getEndDate() {
        return mEndDate;
    }

    @JsonProperty("end")
    public void setEndDate(String iso8601Date) {
        if (iso8601Date != null) {
            mEndDate = new Date(ParserUtils.parseTime(iso8601Date));
        }
    }

    public List<String> getAreas() {
        return mAreas;
    }

    @JsonProperty("areas")
    public void setAreas(List<String> areas) {
        this.mAreas = areas;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each date is written as its getTime() value, so the constructor rebuilds the same
        // instant.
        dest.writeLong(mBeginDate.getTime());
        dest.writeLong(mEndDate.getTime());
        dest.writeStringList(mAreas);
    }

}
