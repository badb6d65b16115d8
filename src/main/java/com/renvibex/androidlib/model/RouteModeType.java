/*
 * Lists three route mode kinds, STATION, ADDRESS and VIA, carrying no data.
 */
package com.renvibex.androidlib.model;

public enum RouteModeType {
	STATION, ADDRESS, VIA
}
