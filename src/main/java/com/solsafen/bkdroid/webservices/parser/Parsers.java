package com.solsafen.bkdroid.webservices.parser;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared parser per parser class, created on first use. Safe to call from any thread.
 */
public final class Parsers {

	private static final ConcurrentHashMap<Class<?>, Parser<?>> sParsers = new ConcurrentHashMap<Class<?>, Parser<?>>();

	private Parsers() {
	}

	/**
	 * @param parserClass a parser class with a public no-argument constructor
	 */
	public static Parser<?> getSharedParser(Class<? extends Parser<?>> parserClass) {
		return sParsers.computeIfAbsent(parserClass, key -> {
			try {
				return parserClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Unable to instantiate the parser " + parserClass.getName(), e);
			}
		});
	}
}
