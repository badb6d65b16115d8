/*
 * Event kinds whose text equals the constant name, parsed from JSON strings by fromString.
 */
package com.renvibex.androidlib.model;

public enum EventType {
    NORMAL("NORMAL"),
    RETARD_OBSERVE("RETARD_OBSERVE"),
    RETARD_PROJETE("RETARD_PROJETE"),
    PERTURBE("PERTURBE"),
    SUPPRESSION_DETOURNE("SUPPRESSION_DETOURNE"),
    SUPPRESSION_PARTIELLE("SUPPRESSION_PARTIELLE"),
    SUPPRESSION_TOTALE("SUPPRESSION_TOTALE"),
    ARRIVEE("ARRIVEE");

    private String mEventType;

    private EventType(String text) {
        mEventType = text;
    }

    public String getText() {
        return mEventType;
    }

    /**
     * Scans the constants comparing ignoring case, so "retard_observe" returns RETARD_OBSERVE; a
     * null or unmatched text returns null rather than throwing.
     */
    public static EventType fromString(String text) {
        if (text != null) {
            for (EventType type : EventType.values()) {
                if (text.equalsIgnoreCase(type.mEventType)) {
                    return type;
                }
            }
        }
        return null;
    }

}
