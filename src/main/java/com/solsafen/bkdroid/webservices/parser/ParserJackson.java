package com.solsafen.bkdroid.webservices.parser;

import com.solsafen.bkdroid.webservices.ParsingException;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Parses JSON with Jackson into classes whose properties are the {@code @JsonProperty} annotated
 * setters; JSON properties without one are ignored. Blank text gives null. Safe to share between
 * threads.
 */
public class ParserJackson<T> implements Parser<T> {

	private final ObjectMapper mMapper = new ObjectMapper();

	public ParserJackson() {
		mMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mMapper.configure(DeserializationConfig.Feature.AUTO_DETECT_FIELDS, false);
		mMapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
	}

	@Override
	public T parse(Class<T> resultClass, String source) throws ParsingException {
		if (source == null || source.trim().length() == 0) {
			return null;
		}
		try {
			return mMapper.readValue(source, resultClass);
		} catch (IOException e) {
			throw new ParsingException(e);
		}
	}
}
