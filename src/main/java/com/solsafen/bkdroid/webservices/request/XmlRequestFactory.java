package com.solsafen.bkdroid.webservices.request;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.Map;

/**
 * A simple request factory that reads the request configuration from array resources.
 *
 */
public class XmlRequestFactory implements RequestFactory {
	private static final String TAG = "XmlRequestFactory";

	private Context mContext;
	private String mBaseUrl;

	/**
	 * Constructor. 
	 * @param context the context
	 * @param baseUrl the base url
	 */
	public XmlRequestFactory(Context context, String baseUrl) {
		// Keeping the application context avoids holding a shorter-lived context.
		mContext = context.getApplicationContext();
		mBaseUrl = baseUrl;
	}

	/**
	 * Gets the specified request.
	 */
	@Override
	public Request create(String method, Map<String, Object> parameters) {
		if (mContext == null) {
			throw new IllegalStateException("A context must be set before any attempt to create a Request with XmlRequestFactory.");
		}

		if (mBaseUrl == null) {
			throw new IllegalStateException("A baseUrl must be set before any attempt to create a Request with XmlRequestFactory.");
		}

		// we find the arrays that stores the values related to the request from its name 
		int arrayResourceId = mContext.getResources().getIdentifier(method, "array", mContext.getPackageName());

		// getIdentifier returns 0 when no array resource has this name, and obtainTypedArray then
		// throws Resources.NotFoundException.
		TypedArray array = mContext.getResources().obtainTypedArray(arrayResourceId);

		// Expected array layout: 0 = path, 1 = request class, 2 = parser class, 3 = result class.
		String path = array.getString(0);
		String requestClassPath = array.getString(1);
		String parserClassPath = array.getString(2);
		String resultClassPath = array.getString(3);

		// The array is recycled only after all four values have been read; it must not be used
		// afterwards.
		array.recycle();

		// we build the url using the base url that we have received and the path in the request definition
		String url = String.format("%s%s", mBaseUrl, path);

		// The URL is plain concatenation. A base ending in "/api" plus path "/users" gives
		// ".../api/users", and no separator is added or removed.
		try {
			return new Request.Builder(url, method, 
										(Class) Class.forName(requestClassPath), 
										(Class) Class.forName(parserClassPath), 
										Class.forName(resultClassPath))
										.setParameters(parameters)
										.create();
		}
		catch (ClassNotFoundException e) {
			// A wrong class name becomes an unchecked exception, which reaches whoever called
			// createRequest.
			throw new RuntimeException("Unable to create request (the class name you specified may be wrong).", e);
		}
	}
}
