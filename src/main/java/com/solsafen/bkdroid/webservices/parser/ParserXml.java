/*
 * Parses the text into a DOM with a DocumentBuilder made fresh on each call and hands the Document
 * to the initializer, so only the initializer is shared between calls.
 */
package com.solsafen.bkdroid.webservices.parser;

import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.initializer.Initializer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads the text as an XML document and has the initializer build the result from it.
 */
public class ParserXml<T> implements Parser<T> {

	private final Initializer<T, Document> mInitializer;

	public ParserXml(Initializer<T, Document> initializer) {
		mInitializer = initializer;
	}

	@Override
	public T parse(Class<T> resultClass, String source) throws ParsingException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(source)));
			return mInitializer.initialize(document);
		} catch (Exception e) {
			// Any failure, whether malformed XML, a null source or an exception from the
			// initializer, reaches the caller as a ParsingException with it as the cause.
			throw new ParsingException(e);
		}
	}
}
