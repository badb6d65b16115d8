/*
 * Kinds of surveillance, each paired with an integer notification code (INFO_TRAFIC 1, TFT 2) that
 * getNotifType returns.
 */
package com.renvibex.androidapp.fragments.alert.model;

public enum SurveillanceType
{
    INFO_TRAFIC(1), TFT(2);

    private int mNotifType;

    private SurveillanceType(int notifType)
    {
        mNotifType = notifType;
    }

    public int getNotifType()
    {
        return mNotifType;
    }

    public void setNotifType(int notifType)
    {
        this.mNotifType = notifType;
    }
}
