package com.solsafen.bkdroid.response;

import java.util.List;
import java.util.Map;

/**
 * Represents an http response
 */
public final class Response {

	/**
	 * Kept for logging; nothing in this class reads it.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = Response.class.getSimpleName();
	
	/**
	 * the url
	 */
	private String mUrl;

	/**
	 * the headers
	 */
	private final Map<String, List<String>> mHeaders;

	/**
	 *the raw byte response
	 */
	private byte[] mBytesResponse;

	/**
	 * the status code
	 */
	private int mStatusCode;

	/**
	 * The status phrase of the response
	 */
	private String mStatusPhrase;

	/**
	 * Constructs a response
	 * @param url
	 * 	the url of the request
	 * @param headers
	 *  the http headers
	 * @param statusCode
	 *  the http status code
	 * @param statusPhrase
	 *  the http status phrase
	 * @param bytesResponse
	 *  the body response
	 */
	public Response(final String url,final Map<String, List<String>> headers,final int statusCode,final String statusPhrase,final byte[] bytesResponse) {
		mUrl=url;
		// The map is stored as given, not copied.
		mHeaders=headers;
		// The array is stored as given, not copied.
		mBytesResponse=bytesResponse;
		mStatusCode=statusCode;
		mStatusPhrase=statusPhrase;
	}

	/**
	 * the url of the request
	 * @return the url of the request
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * the status code of the response
	 * @return the status code of the response
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * The headers of the response, mapping each header name to its values.
	 * @return the headers of the response
	 */
	public Map<String, List<String>> getHeaders() {
		// Returns the stored map itself, so callers' changes show up in this response.
		return mHeaders;
	}

	/**
	 * The status phrase of the response
	 * @return the status phrase
	 */
	public String getStatusPhrase() {
		return mStatusPhrase;
	}

	/**
	 * The status phrase of the response
	 * @param statusPhrase
	 * 	the status phrase
	 */
	public void setmStatusPhrase(String statusPhrase) {
		// The status phrase is the only field that can change after construction.
		this.mStatusPhrase = statusPhrase;
	}

	/**
	 * The raw byte response 
	 * @return the raw byte response 
	 */
	public byte[] getBytesResponse() {
		// Returns the stored array itself, not a copy.
		return mBytesResponse;
	}
}
