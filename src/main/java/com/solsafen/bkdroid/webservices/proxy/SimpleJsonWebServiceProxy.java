package com.solsafen.bkdroid.webservices.proxy;

import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.webservices.caller.BaseHttpGetWebServiceCaller;
import com.solsafen.bkdroid.webservices.initializer.Initializer;
import com.solsafen.bkdroid.webservices.parser.ParserJson;

import org.json.JSONObject;

/**
 *         SimpleJsonWebServiceProxy
 * 
 * @param <TBusinessObject>
 */
public class SimpleJsonWebServiceProxy<TBusinessObject, TInitializer extends Initializer<TBusinessObject, JSONObject>> extends
        WebServiceProxy<TBusinessObject> {

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param businessObjectClass Business object used to parse JSON
	 * @param initializer The business object initializer
	 */
	public SimpleJsonWebServiceProxy(BaseApplication application, Class<TBusinessObject> businessObjectClass, TInitializer initializer) {
		// Delegates with the same default key literal as the other simple proxies, so they share
		// one cache configuration unless a key is given.
		this(application, "com.solsafen.bkdroid.core.BaseApplication.configCacheDefaultKey", businessObjectClass, initializer);
	}

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param configCacheKey The configCacheKey used by the business object and network cache
	 * @param businessObjectClass Business object used to parse JSON
	 * @param initializer Business object initializer
	 */
	public SimpleJsonWebServiceProxy(BaseApplication application, String configCacheKey, Class<TBusinessObject> businessObjectClass,
	        TInitializer initializer) {
		// The initializer goes to the JSON parser, which builds the business object from a
		// JSONObject. The class is passed separately to the base proxy, which hands it to the
		// parser on each parse.
		super(application, configCacheKey, new BaseHttpGetWebServiceCaller(), new ParserJson<TBusinessObject>(initializer), businessObjectClass);
	}
}
