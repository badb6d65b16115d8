package com.renvibex.androidlib.interfaces;

import java.util.Date;

/**
 * {@link DateExtractableObject} permit to retrieve date && hour about an other object
 * 
 */
public interface DateExtractableObject {

	/**
	 * Permet de retourner un object {@link Date}
	 * @return -la date sur laquelle l'object repose
	 */
	Date getDate();

	/**
	 * Permet de retourner la date selon un format particulier
	 * @return -une date selon un format
	 */
	String getFullDate();
	
}
