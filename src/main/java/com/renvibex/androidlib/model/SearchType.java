/*
 * Gives three search types numeric codes 1 to 3 through getValue.
 */
package com.renvibex.androidlib.model;

public enum SearchType {
	FASTEST(1),
	LESS_CORESSPONDANCES(2),
	LESS_WALK(3);
	
	private int mType;
	
	private SearchType(int type) {
		this.mType = type;
	}
	
	public int getValue() {
		return this.mType;
	}
}
