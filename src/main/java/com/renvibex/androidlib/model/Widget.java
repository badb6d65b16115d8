/*
 * Stores one widget configuration as a database row: a station name and UIC code, a widget id and
 * an update interval, mapped to columns by ORMLite annotations. The public column-name constants
 * are the same ones the annotations use. The same fields also travel through a Parcel, with the
 * interval enum written as a Serializable.
 */
package com.renvibex.androidlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.solsafen.bkdroid.data.AbstractManagedData;
import com.j256.ormlite.field.DatabaseField;

/**
 * ORM object
 */
public class Widget extends AbstractManagedData<Integer> implements Parcelable {
    private static final String TAG = Widget.class.getSimpleName();

    // database column names
    public static final String DB_FIELD_WIDGET_ID = "widgetId";
    public static final String DB_FIELD_STATION_UIC = "uic";
    public static final String DB_FIELD_STATION_NAME = "name";
    public static final String DB_FIELD_UPDATE_INTERVAL = "updateInterval";

    /**
     * ORMLite generates the id on insert. allowGeneratedIdInsert lets a row whose id is already
     * set be inserted with that id.
     */
    @DatabaseField(generatedId = true, columnName = BaseColumns._ID, allowGeneratedIdInsert = true)
    protected int mId;

    @DatabaseField(columnName = DB_FIELD_STATION_NAME)
    private String mName;

    @DatabaseField(columnName = DB_FIELD_STATION_UIC)
    private String mUic;

    @DatabaseField(columnName = DB_FIELD_WIDGET_ID)
    private int mWidgetId;

    @DatabaseField(columnName = DB_FIELD_UPDATE_INTERVAL)
    private WidgetUpdateInterval mUpdateInterval;

    public String getNameForDialogFav() {
        return null;
    }
    public void setNewId() {
        return;
    }

    /**
     * Each constant carries a period in milliseconds, which getInterval returns as a long; MANUAL
     * carries 0.
     */
    public enum WidgetUpdateInterval {
        MANUAL(0),
        QUARTER(900000), // 15*60*1000
        HALF(1800000), // 30*60*1000
        HOUR(3600000); //60*60*1000

        private long mInterval;

        WidgetUpdateInterval(long value) {
            mInterval = value;
        }

        public long getInterval() {
            return mInterval;
        }
    }

    public Widget() {
        // required by ORMLite
    }

    /**
     * Leaves mId at 0, so ORMLite generates the id when the row is inserted.
     */
    public Widget(String name, String uic, int widgetId, WidgetUpdateInterval updateInterval) {
        mName = name;
        mUic = uic;
        mWidgetId = widgetId;
        mUpdateInterval = updateInterval;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public Integer getId() {
        // Boxes the int id to match the Integer type parameter of AbstractManagedData.
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getUic() {
        return mUic;
    }

    public void setUic(String uic) {
        mUic = uic;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public void setWidgetId(int widgetId) {
        mWidgetId = widgetId;
    }

    public WidgetUpdateInterval getUpdateInterval() {
        return mUpdateInterval;
    }

    public void setUpdateInterval(WidgetUpdateInterval updateInterval) {
        mUpdateInterval = updateInterval;
    }

    protected Widget(Parcel in) {
        // Reads in the order writeToParcel writes: id, name, UIC, widget id, interval.
        mId = in.readInt();
        mName = in.readString();
        mUic = in.readString();
        mWidgetId = in.readInt();
        // Enums are Serializable, so the interval round-trips through writeSerializable and
        // readSerializable, and a null interval comes back as null.
        mUpdateInterval = (WidgetUpdateInterval) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mUic);
        dest.writeInt(mWidgetId);
        dest.writeSerializable(mUpdateInterval);
    }

    public static final Parcelable.Creator<Widget> CREATOR = new Parcelable.Creator<Widget>() {
        @Override
        public Widget createFromParcel(Parcel in) {
            return new Widget(in);
        }

        @Override
        public Widget[] newArray(int size) {
            return new Widget[size];
        }
    };
}
