package com.solsafen.bkdroid.webservices.initializer;

/**
 * Builds a business object from parsed data (e.g. a JSONObject or an XML Document).
 */
public interface Initializer<TBusinessObject, TSource> {

	/**
	 * @throws Exception if source does not hold what is expected
	 */
	TBusinessObject initialize(TSource source) throws Exception;
}
