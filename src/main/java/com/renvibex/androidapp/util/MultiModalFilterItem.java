/*
 * Named filter entry with a checked state, sortable and passable through a Parcel. toggleChecked
 * also sets a "just checked" flag that marks an item switched on by the last toggle. Only the name
 * and checked state are parcelled, so the just-checked flag comes back false. Sorting compares
 * names as numbers when both parse, otherwise as text.
 */
package com.renvibex.androidapp.util;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiModalFilterItem implements Parcelable, Comparable<MultiModalFilterItem>{
    private String  mName = "";
    private  boolean mChecked = false;
    /**
     * Not written to the Parcel, so it is lost across parcelling.
     */
    private boolean mJustChecked = false;

    /**
     * Reads must follow the order of writeToParcel: name first, then checked as an int.
     */
    protected MultiModalFilterItem(Parcel in) {
        mName = in.readString();
        mChecked = in.readInt() == 1;
    }

    public MultiModalFilterItem(String name) {
        mName = name;
    }

    public MultiModalFilterItem(String name, boolean value) {
        this.mName = name;
        this.mChecked = value;
    }

    public void setName(String value) {
        this.mName = value;
    }

    public String getName() {
        return this.mName;
    }

    public void setChecked(boolean value) {
        this.mChecked = value;
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    public void toggleChecked() {
        // After toggling, the just-checked flag is true only if the item became checked; toggling
        // off clears it.
        mChecked =! mChecked;
        mJustChecked = mChecked;
    }

    public boolean isJustChecked() {
        return mJustChecked;
    }

    public void setJustChecked(boolean mJustChecked) {
        this.mJustChecked = mJustChecked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // Stored as 1 or 0, matching the == 1 test in the Parcel constructor.
        dest.writeInt(this.mChecked ? 1 : 0);
    }

    /**
     * Parcel interface for the class
     */
    public static final Creator<MultiModalFilterItem> CREATOR = new Creator<MultiModalFilterItem>() {
        @Override
        public MultiModalFilterItem createFromParcel(Parcel in) {

            final MultiModalFilterItem multiModalFilterItem = new MultiModalFilterItem(in);

            return multiModalFilterItem;
        }

        @Override
        public MultiModalFilterItem[] newArray(int size) {
            return new MultiModalFilterItem[size];
        }
    };

    /**
     * Compares names numerically when both are numbers, otherwise alphabetically
     */
    @Override
    public int compareTo(MultiModalFilterItem another) {
        try {
            // Example: "10" vs "9" compares as 10 > 9, whereas text order would put "10" first;
            // "10" vs "A" fails to parse and falls back to text order, giving a negative result.
            final double e1_double = Double.parseDouble(getName());
            final double e2_double = Double.parseDouble(another.getName());
            return Double.compare(e1_double, e2_double);
        } catch (NumberFormatException e) {
            return this.getName().compareTo(another.getName());
        }
    }
}
