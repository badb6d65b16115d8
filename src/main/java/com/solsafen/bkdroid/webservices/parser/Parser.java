package com.solsafen.bkdroid.webservices.parser;

import com.solsafen.bkdroid.webservices.ParsingException;

/**
 * Turns web service text into an object.
 */
public interface Parser<T> {

	T parse(Class<T> resultClass, String source) throws ParsingException;
}
