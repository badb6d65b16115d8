/*
 * Lists the kinds of traffic info, each with a display text and a numeric notification type, and
 * maps a text back to its kind without regard to case.
 */
package com.renvibex.androidlib.model;

public enum InfoType {
	TRAFIC("Trafic", 1),
	STRIKE("Strike", 3),
	ISSUE("Issue", 2),
    CONSTRUCTION("Construction", 4);

	private String mInfoType;
    private int mNotifType;
	private InfoType(String text, int notifType) {
        this.mInfoType = text;
        this.mNotifType = notifType;
	}

	public String getText() {
		return this.mInfoType;
	}

    public int getNotifType() { return this.mNotifType; }

	/**
	 * Checks the kinds in declaration order and returns the first whose text matches ignoring
	 * case; a null text or one with no match gives null.
	 */
	public static InfoType fromString(String text) {
		if (text != null) {
			for (InfoType b : InfoType.values()) {
				if (text.equalsIgnoreCase(b.mInfoType)) {
					return b;
				}
			}
		}
		return null;
	}
}
