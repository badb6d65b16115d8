package com.solsafen.bkdroid.webservices.parser;

import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.initializer.Initializer;

import org.json.JSONObject;

/**
 * Reads the text as a JSON object and has the initializer build the result from it.
 */
public class ParserJson<T> implements Parser<T> {

	private final Initializer<T, JSONObject> mInitializer;

	public ParserJson(Initializer<T, JSONObject> initializer) {
		mInitializer = initializer;
	}

	@Override
	public T parse(Class<T> resultClass, String source) throws ParsingException {
		try {
			return mInitializer.initialize(new JSONObject(source));
		} catch (Exception e) {
			throw new ParsingException(e);
		}
	}
}
