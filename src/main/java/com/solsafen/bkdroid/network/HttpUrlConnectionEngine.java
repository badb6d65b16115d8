/*
 * Sends HTTP requests through HttpURLConnection, using one lazily created shared instance. GET,
 * HEAD and DELETE go through the body-less performRequest. POST and PUT go through the variant
 * that enables output and writes the body before reading the reply. Both variants read the whole
 * reply into a Response with headers, status code and status phrase, and they disconnect in a
 * finally block. The form-style POST turns its pairs into a string body and hands it to the string
 * POST.
 */
package com.solsafen.bkdroid.network;

import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

/**
 * An engine that uses the native {@link HttpURLConnection}
 */
public class HttpUrlConnectionEngine extends AbstractHttp{

	/**
	 * Private so that only the holder class below can create the instance.
	 */
	private HttpUrlConnectionEngine() {
		
	}

	/**
	 * Retrieve the HttpUrlConnectionEngine instance
	 * @return a {@link HttpUrlConnectionEngine} instance
	 */
	public static HttpUrlConnectionEngine getInstance() {
		return HttpUrlConnectionEngineHolder.INSTANCE;
	}

	/**
	 * Holder idiom: the JVM initializes this class, and so builds INSTANCE, only on the first
	 * getInstance call, and that class initialization is thread-safe.
	 */
	private static class HttpUrlConnectionEngineHolder {
		static final HttpUrlConnectionEngine INSTANCE = new HttpUrlConnectionEngine();
	}

	/*
	 * Cloning is not supported
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Throwing here stops clone from creating a second instance.
		throw new CloneNotSupportedException();
	}

	@Override
	public void performFireAndForgetGet(final String url, final Map<String,String> headers) {
		// Each call starts a new thread and drops the Response, and both catch blocks swallow
		// failures, so the caller never learns the outcome.
		new Thread (new Runnable() {

			@Override
			public void run() {
				try {
					performGet(url,headers);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {}
			}
		}).start();
	}

	@Override
	public Response performGet(String url, Map<String, String> headers) throws ClientProtocolException, IOException {
		return performRequest(url,headers,"GET");
	}

	@Override
	public Response performHead(String url, Map<String, String> headers) throws ClientProtocolException, IOException {
		return performRequest(url,headers,"HEAD");
	}

	@Override
	public Response performPost(String url,	List<NameValuePair> listNameValuePair, Map<String, String> headers) throws ClientProtocolException,	IOException {

		// Builds "name=value" pairs joined by "&", with values URL-encoded as UTF-8; e.g.
		// [(a,1),(b,2)] gives "a=1&b=2". A null or empty list posts an empty body.
		StringBuilder postBuilder = new StringBuilder();
		if(listNameValuePair!=null) {
			for(int i=0;i<listNameValuePair.size();i++) {
				postBuilder.append(listNameValuePair.get(i).getName());
				postBuilder.append("=");
				postBuilder.append(URLEncoder.encode(listNameValuePair.get(i).getValue(), "UTF-8"));
				if(i!=listNameValuePair.size()-1) {
					postBuilder.append("&");
				}
			}
		}
		return performPost(url, postBuilder.toString() , headers);
	}

	@Override
	public Response performPost(String url, String body, Map<String, String> headers) throws ClientProtocolException, IOException {
		return performRequest(url, body, headers, "POST");
	}

	@Override
	public Response performPut(String url, String body, Map<String, String> headers) throws ClientProtocolException, IOException {
		return performRequest(url, body, headers, "PUT");
	}

	private Response performRequest(String url, String body, Map<String, String> headers, String method) throws MalformedURLException, IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		// A null headers map throws NullPointerException here, before any connection is made.
		setHeaders(urlConnection, headers);
		Response res= null;
		try {
			urlConnection.setRequestMethod(method);
			// Must be set before getOutputStream.
			urlConnection.setDoOutput(true);
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			// getBytes() with no argument uses the platform default charset, not an explicit one.
			// A null body throws NullPointerException.
			out.write(body.getBytes());
			out.close();
			// HttpURLConnection's getInputStream throws IOException for error statuses such as
			// 404, so those reach the caller as exceptions rather than as a Response.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			res = buildResponse(in, url, urlConnection);
		} finally {
			// Runs only after buildResponse has read the body fully, or after a failure, so the
			// connection is always released.
			urlConnection.disconnect();
		}
		return res;
	}

	@Override
	public Response performDelete(String url, Map<String, String> headers) throws ClientProtocolException, IOException {
		return performRequest(url,headers,"DELETE");
	}

	private Response performRequest(String url, Map<String, String> headers,String method) throws MalformedURLException, IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		Response res= null;
		urlConnection.setRequestMethod(method);
		setHeaders(urlConnection, headers);
		try {
			// Without an output stream, getInputStream is the call that connects and sends the
			// request.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			res = buildResponse(in, url, urlConnection);
		} finally {
			urlConnection.disconnect();
		}
		return res;
	}

	private Response buildResponse(InputStream is,String url,HttpURLConnection urlConnection)throws IllegalStateException, IOException {

		// The whole body is buffered in memory before the header fields and status are read from
		// the already-completed connection.
		final byte[] rawData = StreamUtils.getBytesFromInputStream(is);
		return new Response(url,
				urlConnection.getHeaderFields(),
				urlConnection.getResponseCode(), 
				urlConnection.getResponseMessage(),
				rawData);
	}

	/**
	 * Uses addRequestProperty, so a key already present on the connection gets an extra value
	 * instead of replacing the old one.
	 */
	private void setHeaders(URLConnection connection, Map<String, String> headers) {
		Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			connection.addRequestProperty(pairs.getKey(),pairs.getValue());
		}
	}
}
