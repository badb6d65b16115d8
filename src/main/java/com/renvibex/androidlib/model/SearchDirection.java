/*
 * Gives the two search directions numeric codes, 1 and 2, through getValue.
 */
package com.renvibex.androidlib.model;

public enum SearchDirection {
	FROM_DATE(1),
	ARRIVE_AT_DATE(2);
	
	private int mDirection;
	
	private SearchDirection(int direction) {
		this.mDirection = direction;
	}
	
	public int getValue() {
		return this.mDirection;
	}
}
