package com.solsafen.bkdroid.webservices.parser;

/**
 * A parser that builds its results through an {@link com.solsafen.bkdroid.webservices.initializer.Initializer}
 * class set before each parse.
 */
public interface InitializableParser {

	void setInitializer(Class<?> initializerClass);
}
