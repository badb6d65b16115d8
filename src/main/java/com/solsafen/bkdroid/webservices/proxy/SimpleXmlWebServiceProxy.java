package com.solsafen.bkdroid.webservices.proxy;

import com.solsafen.bkdroid.core.BaseApplication;
import com.solsafen.bkdroid.webservices.caller.BaseHttpGetWebServiceCaller;
import com.solsafen.bkdroid.webservices.initializer.Initializer;
import com.solsafen.bkdroid.webservices.parser.ParserXml;

import org.w3c.dom.Document;

/**
 *         SimpleXmlWebServiceProxy
 */
public class SimpleXmlWebServiceProxy<TBusinessObject, TInitializer extends Initializer<TBusinessObject, Document>> extends
        WebServiceProxy<TBusinessObject> {

	private static final String TAG = "SimpleXmlWebServiceProxy";

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param businessObjectClass Business object used to parse xml
	 * @param initializer The business object initializer
	 */
	public SimpleXmlWebServiceProxy(BaseApplication application, Class<TBusinessObject> businessObjectClass, TInitializer initializer) {
		// Delegates with the same default key literal as the other simple proxies, so they share
		// one cache configuration unless a key is given.
		this(application, "com.solsafen.bkdroid.core.BaseApplication.configCacheDefaultKey", businessObjectClass, initializer);
	}

	/**
	 * Class constructor
	 * 
	 * @param application The application context
	 * @param configCacheKey The configCacheKey used by the business object and network cache
	 * @param businessObjectClass Business object used to parse xml
	 * @param initializer Business object initializer
	 */
	public SimpleXmlWebServiceProxy(BaseApplication application, String configCacheKey, Class<TBusinessObject> businessObjectClass,
	        TInitializer initializer) {
		// The initializer goes to the XML parser, which builds the business object from a DOM
		// Document. The class is passed separately to the base proxy.
		super(application, configCacheKey, new BaseHttpGetWebServiceCaller(), new ParserXml<TBusinessObject>(initializer), businessObjectClass);
	}

}
