package com.solsafen.bkdroid.webservices.proxy;

import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.webservices.caller.BaseHttpPostWebServiceCaller;
import com.solsafen.bkdroid.webservices.parser.ParserJackson;

/**
 * Simple Jackson JSON web service call proxy
 * 
 * @param <TBusinessObject> Business object used to parse JSON
 */
public class SimpleJacksonHttpPostWebServiceProxy<TBusinessObject> extends WebServiceProxy<TBusinessObject> {

	private static final String TAG = "SimpleJacksonWebServiceProxy";

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param businessObjectClass Business object used to parse JSON
	 */
	public SimpleJacksonHttpPostWebServiceProxy(BaseApplication application, Class<TBusinessObject> businessObjectClass) {
		// Uses the same default key literal as the other simple proxies, so they share one cache
		// configuration unless a key is given. Each instance gets its own POST caller and Jackson
		// parser.
		super(application, "com.solsafen.bkdroid.core.BaseApplication.configCacheDefaultKey", new BaseHttpPostWebServiceCaller(), new ParserJackson<TBusinessObject>(),
		        businessObjectClass);
	}

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param configCacheKey The configCacheKey used by the business object and network cache
	 * @param businessObjectClass Business object used to parse JSON
	 */
	public SimpleJacksonHttpPostWebServiceProxy(BaseApplication application, String configCacheKey, Class<TBusinessObject> businessObjectClass) {
		// Differs from the GET Jackson proxy only in the caller.
		super(application, configCacheKey, new BaseHttpPostWebServiceCaller(), new ParserJackson<TBusinessObject>(), businessObjectClass);
	}
}
