/*
 * Maps each route preference to its French label; toString shows the label and fromString finds
 * the constant by case-insensitive label match, or returns null.
 */
package com.renvibex.androidlib.model;

public enum RoutePref {

	LE_PLUS_RAPIDE("Le plus rapide"),
	LE_MOINS_DE_CORRESPONDANCE("Le moins de correspondances"),
	LE_MOINS_DE_MARCHE_A_PIED("Le moins de marche à pied");
	
	private String mRoutePref;
	
	private RoutePref(String pref) {
		mRoutePref = pref;
	}
	
	public String getText() {
		return this.mRoutePref;
	}
	
	public String toString() {
		return this.getText();
	}
	
	public static RoutePref fromString(String text) {
		if (text != null) {
			for (RoutePref pref : RoutePref.values()) {
				if (text.equalsIgnoreCase(pref.mRoutePref)) {
					return pref;
				}
			}
		}
		return null;
	}
}
