package com.renvibex.androidapp.fragments.alert.model;

/**
 * One info trafic message to watch, written by Jackson from the getters as "id" (the message url),
 * "type", "area" and "surveillanceType".
 */
public class Subscription {

    private String id;
    private int type;
    private int area;
    private int surveillanceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getSurveillanceType() {
        return surveillanceType;
    }

    public void setSurveillanceType(int surveillanceType) {
        this.surveillanceType = surveillanceType;
    }
}
