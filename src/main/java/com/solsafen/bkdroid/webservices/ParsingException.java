package com.solsafen.bkdroid.webservices;

/**
 * Thrown when web service data cannot be turned into the expected object.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(Throwable cause) {
		super(cause);
	}
}
