/*
 * Pairs an area code with a position; the area code can be changed later, but the position is
 * fixed at construction.
 */
package com.renvibex.androidapp.model;

public class RegionFooter {
    private int mAreaCode;
    private int mPosition;

    public RegionFooter(int mAreaCode, int mPosition) {
        this.mAreaCode = mAreaCode;
        this.mPosition = mPosition;
    }

    public int getAreaCode() {
        return mAreaCode;
    }

    public void setAreaCode(int mAreaCode) {
        this.mAreaCode = mAreaCode;
    }

    public int getPosition() {
        return mPosition;
    }
}
