package com.renvibex.androidapp.fragments.alert.model;

import java.util.Date;

/**
 * Time range during which one step of a Flash Trafic alert is watched.
 */
public class StepSurveillanceTimeRange {

    private Date startTime;
    private Date endTime;

    public StepSurveillanceTimeRange(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
