/*
 * Lists the kinds of journey step, each with the exact text it matches when read from a response.
 */
package com.renvibex.androidlib.model;

public enum StepType {
	TRANSPORT("TRANSPORT"),
	MARCHE_A_PIED("MARCHE_A_PIED"),
	REJOINDRE("REJOINDRE"),
	CORRESPONDANCE("CORRESPONDANCE"),
	BICYCLE("BICYCLE");
	
	private String mStepType;
	
	private StepType(String stepType) {
		mStepType = stepType;
	}
	
	public String getText(){
		return mStepType;
	}
	
	
	/**
	 * The match ignores case, so "transport" gives TRANSPORT; null or unknown text such as "WALK"
	 * gives null.
	 */
	public static StepType fromString(String text) {
		if (text != null) {
			for (StepType type : StepType.values()) {
				if (text.equalsIgnoreCase(type.mStepType)) {
					return type;
				}
			}
		}
		return null;
	}
}
