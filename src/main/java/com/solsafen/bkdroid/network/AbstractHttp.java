/*
 * Declares the request operations shared by the HTTP engines and picks an engine singleton by
 * class. Each perform method returns a Response built from the reply, except the fire-and-forget
 * GET, which returns nothing and declares no exceptions. Callers get an engine through getInstance
 * rather than constructing one.
 */
package com.solsafen.bkdroid.network;

import com.solsafen.bkdroid.response.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

/**
 * Abstract class of {@link Http} and {@link HttpUrlConnectionEngine}
 * 
 */
public abstract class AbstractHttp {
	private static final String TAG = AbstractHttp.class.getSimpleName();

	protected AbstractHttp() {
	}

	public abstract Response performHead(String url,
			Map<String, String> headers) throws ClientProtocolException,
			IOException;

	public abstract Response performGet(String url, Map<String, String> headers)
			throws ClientProtocolException, IOException;

	public abstract void performFireAndForgetGet(String url,
			Map<String, String> headers);

	public abstract Response performPost(String url,
			List<NameValuePair> listNameValuePair, Map<String, String> headers)
			throws ClientProtocolException, IOException;

	public abstract Response performPost(String url, String body,
			Map<String, String> headers) throws ClientProtocolException,
			IOException;

	public abstract Response performPut(String url, String body,
			Map<String, String> headers) throws ClientProtocolException,
			IOException;

	public abstract Response performDelete(String url,
			Map<String, String> headers) throws ClientProtocolException,
			IOException;

	/**
	 * 
	 * @param clz
	 *            class of the wanted implementation; null means {@link Http}
	 * @return null if the specified class is not instance that can be
	 *         instantiated
	 */
	public static AbstractHttp getInstance(
			Class<? extends AbstractHttp> clz) {
		// Classes are compared by identity, so null and Http.class both give the Http singleton,
		// while a subclass of Http gets null.
		if (clz == Http.class || clz == null) {
			return Http.getInstance();
		} else if (clz == HttpUrlConnectionEngine.class) {
			return HttpUrlConnectionEngine.getInstance();
		} else if (clz == HttpMostSuitable.class) {
			// HttpMostSuitable returns Http below Gingerbread MR1 and the URL-connection engine
			// otherwise.
			return HttpMostSuitable.getInstance();
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Refusing clones keeps each engine a single instance.
		throw new CloneNotSupportedException();
	}
}
