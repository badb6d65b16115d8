package com.solsafen.bkdroid.webservices;

/**
 * Thrown when data is neither in the caches nor obtainable from the network.
 */
public class UnableToRetrieveDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnableToRetrieveDataException() {
		super("Unable to retrieve data from the caches or the network");
	}
}
