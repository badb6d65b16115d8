/*
 * Holds a region's display name and an editing flag that starts false and can be set directly or
 * flipped.
 */
package com.renvibex.androidapp.model;

public class RegionHeader {
    private String mName;
    private boolean mIsEditing = false;

    public RegionHeader(String mName) {
        this.mName = mName;
    }

    public boolean isEditing() {
        return mIsEditing;
    }

    public void setIsEditing(boolean mIsEditing) {
        this.mIsEditing = mIsEditing;
    }

    /**
     * Inverts the current flag, so two calls in a row restore the original state.
     */
    public void toggleEditing() {
        mIsEditing = !mIsEditing;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
