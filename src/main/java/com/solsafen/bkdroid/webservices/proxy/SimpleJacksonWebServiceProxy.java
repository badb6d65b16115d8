package com.solsafen.bkdroid.webservices.proxy;

import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.webservices.caller.BaseHttpGetWebServiceCaller;
import com.solsafen.bkdroid.webservices.parser.ParserJackson;

/**
 * Simple Jackson JSON web service call proxy
 * 
 * @param <TBusinessObject> Business object used to parse JSON
 */
public class SimpleJacksonWebServiceProxy<TBusinessObject> extends WebServiceProxy<TBusinessObject> {

	private static final String TAG = "SimpleJacksonWebServiceProxy";

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param businessObjectClass Business object used to parse JSON
	 */
	public SimpleJacksonWebServiceProxy(BaseApplication application, Class<TBusinessObject> businessObjectClass) {
		// Delegates with the same default key literal as the other simple proxies, so they share
		// one cache configuration unless a key is given.
		this(application, "com.solsafen.bkdroid.core.BaseApplication.configCacheDefaultKey", businessObjectClass);
	}

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param configCacheKey The configCacheKey used by the business object and network cache
	 * @param businessObjectClass Business object used to parse JSON
	 */
	public SimpleJacksonWebServiceProxy(BaseApplication application, String configCacheKey, Class<TBusinessObject> businessObjectClass) {
		// GET caller with a Jackson parser; no initializer is needed.
		super(application, configCacheKey, new BaseHttpGetWebServiceCaller(), new ParserJackson<TBusinessObject>(), businessObjectClass);
	}
}
