/*
 * Sends HTTP requests through one shared Apache HttpClient and turns each reply into a Response
 * holding the URL, headers, status code, reason phrase and the whole body as bytes. The client is
 * built once, when the singleton is first created, from the static settings (timeouts, connection
 * limits, keep-alive, certificate flag) and the instance encoding, so those static setters must
 * run before the first getInstance call. Every request goes through setHeadersInRequest, then
 * execute, then buildResponse. Interceptors installed on the client ask for gzip and unwrap gzip
 * bodies, so such bodies reach buildResponse already decompressed.
 */
package com.solsafen.bkdroid.network;

import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Singleton HTTP engine based on Apache {@link HttpClient}. Requests ask for
 * gzip compression and compressed responses are transparently decompressed;
 * a failed request is retried once.
 * 
 */
public class Http extends AbstractHttp {
	private static final String TAG = Http.class.getSimpleName();

	/**
	 * Charset for form and string bodies, the protocol params and the charset header; read by
	 * createHttpClient when the client is built, and changed afterwards only through setEncoding.
	 */
	private String mEncoding = "ISO-8859-1";

	/**
	 * Connect and read timeouts in milliseconds, 60 seconds each by default; like the settings
	 * below, they are read inside createHttpClient, so changes after the client exists do not
	 * reach it.
	 */
	private static int sConnectionTimeOut = 60 * 1000;
	private static int sSocketTimeOut = 60 * 1000;
	/**
	 * A value of -1 in this field and the two keep-alive and per-route fields below means the
	 * option is not set and the library default stays.
	 */
	private static int sMaxConnections = -1;
	private static long sKeepAliveDuration = -1;
	private static int sMaxConnectionByRoute = -1;
	private static boolean sAllowUntrustSSLCertificate = false;
	/**
	 * Built once in the constructor and shared by every request, including those started on
	 * fire-and-forget threads.
	 */
	private HttpClient mHttpClient;
	private AbstractRedirectHandler mRedirectHandler;

	/**
	 * The holder class creates the instance, and with it the client, on the first call, so static
	 * settings must be in place before then.
	 */
	public static Http getInstance() {
		return HttpHolder.INSTANCE;
	}

	private static class HttpHolder {
		static final Http INSTANCE = new Http();
	}

	private Http() {
		mHttpClient = createHttpClient();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Builds the client: params first, then the HTTPS socket factory, the scheme registry and the
	 * pooled connection manager, then the retry, keep-alive and gzip hooks. The connection manager
	 * and the client take the same params object, so the params must be filled before either is
	 * created.
	 */
	private HttpClient createHttpClient() {
		// create base params
		HttpParams httpParams = new BasicHttpParams();
		// construct default params
		setDefaultHttpParams(httpParams);

		// The custom factory is built over an empty key store; any failure while building it is
		// swallowed and leaves sf null, so client creation still goes on.
		SSLSocketFactory sf = null;
		try {
			final KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			sf = new SSLSocketFactoryUntrustedCertificate(trustStore);

			// allow all hostname verifier
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			// bypass
		}
		// default factory
		if (!sAllowUntrustSSLCertificate || sf == null) {
			// The library default factory is used unless the static flag is true and the custom
			// factory was built; with the flag false, for example, the custom one is discarded.
			sf = SSLSocketFactory.getSocketFactory();
		}

		// HTTPS on port 443 uses the chosen factory and HTTP on port 80 a plain socket factory; a
		// URL with any other scheme finds no registered scheme.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", sf, 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// The pooled manager lets concurrent requests, such as fire-and-forget threads, share this
		// one client.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);

		DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);
		httpClient
				.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
					public boolean retryRequest(IOException exception,
							int executionCount, HttpContext context) {
						// executionCount starts at 1, so the first IOException is retried and the
						// second (count 2) is not; each request runs at most twice.
						return executionCount <= 1;
					}
				});
		// The strategy is installed only if a duration was set before creation, but it returns the
		// current static value each time it is asked.
		if (sKeepAliveDuration != -1) {
			httpClient
					.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
						public long getKeepAliveDuration(HttpResponse response,
								HttpContext context) {
							return sKeepAliveDuration;
						}
					});
		}
		addTransparentGzipCompression(httpClient);
		return httpClient;
	}

	/**
	 * Copies the static timeouts and the encoding into the params and sets the connection limits
	 * only when they are not -1; the socket buffer size is fixed at 8192 bytes.
	 */
	private void setDefaultHttpParams(
			HttpParams httpParams) {
		HttpConnectionParams.setSoTimeout(httpParams, sSocketTimeOut);
		HttpConnectionParams.setConnectionTimeout(httpParams,
				sConnectionTimeOut);
		HttpProtocolParams.setContentCharset(httpParams, mEncoding);
		HttpProtocolParams.setHttpElementCharset(httpParams, mEncoding);
		HttpConnectionParams.setSocketBufferSize(
				httpParams, 8192);
		if (sMaxConnections != -1) {
			ConnManagerParams.setMaxTotalConnections(
					httpParams, sMaxConnections);
		}
		if (sMaxConnectionByRoute != -1) {
			ConnManagerParams.setMaxConnectionsPerRoute(
					httpParams, new ConnPerRouteBean(sMaxConnectionByRoute));
		}
	}

	/**
	 * The request interceptor adds Accept-Encoding gzip only when the caller gave no such header,
	 * so a caller's own value wins; the response interceptor swaps in a decompressing entity.
	 */
	private void addTransparentGzipCompression(
			DefaultHttpClient httpClient) {
		httpClient
				.addRequestInterceptor(new HttpRequestInterceptor() {
					public void process(final HttpRequest request,
							final HttpContext context) throws HttpException,
							IOException {
						if (!request.containsHeader("Accept-Encoding")) {
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				});

		httpClient
				.addResponseInterceptor(new HttpResponseInterceptor() {
					public void process(final HttpResponse response,
							final HttpContext context) throws HttpException,
							IOException {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							Header ceheader = entity.getContentEncoding();
							if (ceheader != null) {
								// A Content-Encoding header may list several elements, such as
								// "gzip, identity"; the first element named gzip in any case
								// triggers the wrap, and the return prevents wrapping twice.
								HeaderElement[] codecs = ceheader.getElements();
								for (int i = 0; i < codecs.length; i++) {
									if (codecs[i].getName().equalsIgnoreCase(
											"gzip")) {
										response
												.setEntity(new GzipDecompressingEntity(
														entity));
										return;
									}
								}
							}
						}
					}
				});
	}

	/**
	 * @return the underlying {@link HttpClient}
	 */
	public HttpClient getHttpClient() {
		return mHttpClient;
	}

	/**
	 * The cast holds because createHttpClient returns a DefaultHttpClient; the credentials apply
	 * to later requests whose scope matches authScope.
	 */
	public void setCredentials(AuthScope authScope, Credentials credentials) {
		final CredentialsProvider credsProvider = ((AbstractHttpClient) mHttpClient)
				.getCredentialsProvider();
		credsProvider.setCredentials(authScope, credentials);
	}

	/**
	 * Same as the two-argument form with no extra headers.
	 */
	public void performFireAndForgetGet(final String url) {
		performFireAndForgetGet(url, null);
	}

	@Override
	public void performFireAndForgetGet(final String url,
			final Map<String, String> headers) {
		// Each call starts a new thread running performGet; the Response and any checked exception
		// are dropped, so the caller learns nothing of the outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					performGet(url, headers);
				} catch (ClientProtocolException e) {
					// ignored: the result is not needed
				} catch (IOException e) {
					// ignored: the result is not needed
				}
			}
		}).start();
	}

	@Override
	public Response performGet(String url, Map<String, String> headers) throws ClientProtocolException, IOException {
		// Blocks the calling thread until buildResponse has read the whole body.
		HttpGet httpGet = new HttpGet(url);
		setHeadersInRequest(httpGet, headers);
		HttpResponse httpResponse = mHttpClient.execute(httpGet);
		return buildResponse(httpResponse, url);
	}

	@Override
	public Response performHead(String url,
			Map<String, String> headers) throws ClientProtocolException,
			IOException {
		HttpHead httpHead = new HttpHead(url);
		setHeadersInRequest(httpHead, headers);
		HttpResponse httpResponse = mHttpClient.execute(httpHead);
		return buildResponse(httpResponse, url);
	}

	/**
	 * 
	 * @param url
	 * @param listNameValuePair
	 * @param headers
	 * @return
	 * @throws ClientProtocolException
	 *             in case of a http protocol error
	 * @throws IOException
	 *             in case of a problem or the connection was aborted
	 */
	@Override
	public Response performPost(String url,
			List<NameValuePair> listNameValuePair, Map<String, String> headers)
			throws ClientProtocolException, IOException {
		final HttpPost httpPost = new HttpPost(url);
		// The pairs are URL-encoded with mEncoding to form the body.
		httpPost.setEntity(new UrlEncodedFormEntity(listNameValuePair, mEncoding));
		setHeadersInRequest(httpPost, headers);
		// This changes the shared client params, so Expect: 100-continue stays off for every later
		// request on this client, not only this post.
		HttpProtocolParams.setUseExpectContinue(mHttpClient.getParams(), false);
		HttpResponse httpResponse = mHttpClient.execute(httpPost);
		return buildResponse(httpResponse, url);
	}

	/**
	 * 
	 * @param url
	 * @param body
	 * @param headers
	 * @return
	 * @throws ClientProtocolException
	 *             in case of a http protocol error
	 * @throws IOException
	 *             in case of a problem or the connection was aborted
	 */
	@Override
	public Response performPost(String url, String body,
			Map<String, String> headers) throws ClientProtocolException,
			IOException {
		HttpPost httpPost = new HttpPost(url);
		// The body string is turned into bytes with mEncoding, which is ISO-8859-1 unless
		// setEncoding changed it.
		StringEntity s = new StringEntity(body, mEncoding);
		httpPost.setEntity(s);
		setHeadersInRequest(httpPost, headers);
		HttpProtocolParams.setUseExpectContinue(mHttpClient.getParams(), false);
		HttpResponse httpResponse = mHttpClient.execute(httpPost);
		return buildResponse(httpResponse, url);
	}

	/**
	 * 
	 * @param url
	 * @param body
	 * @param headers
	 * @return
	 * @throws ClientProtocolException
	 */
	@Override
	public Response performPut(String url, String body,
			Map<String, String> headers) throws ClientProtocolException,
			IOException {
		HttpPut httpPut = new HttpPut(url);
		// Unlike the posts, the PUT leaves the Expect-continue setting as the shared params
		// already have it.
		httpPut.setEntity(new StringEntity(body, mEncoding));
		setHeadersInRequest(httpPut, headers);
		HttpResponse httpResponse = mHttpClient.execute(httpPut);
		return buildResponse(httpResponse, url);
	}

	/**
	 * 
	 * @param url
	 * @param headers
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@Override
	public Response performDelete(String url, Map<String, String> headers)
			throws ClientProtocolException, IOException {
		HttpDelete httpDelete = new HttpDelete(url);
		setHeadersInRequest(httpDelete, headers);
		HttpResponse httpResponse = mHttpClient.execute(httpDelete);
		return buildResponse(httpResponse, url);
	}

	/**
	 * A "charset" header carrying mEncoding is set first; the caller's headers follow through
	 * setHeader, which replaces a header of the same name, so a caller's own "charset" entry
	 * overrides it. A null map adds nothing more.
	 */
	private void setHeadersInRequest(HttpUriRequest httpUriRequest,
			Map<String, String> headers) {
		httpUriRequest.setHeader("charset", mEncoding);
		if (headers != null) {
			Iterator<Entry<String, String>> iterator = headers.entrySet()
					.iterator();
			Entry<String, String> header;
			while (iterator.hasNext()) {
				header = iterator.next();
				httpUriRequest.setHeader(header.getKey(), header.getValue());
			}
		}
	}

	/**
	 * Reads the whole body into memory through StreamUtils; a reply with no entity gives null raw
	 * data.
	 */
	private Response buildResponse(HttpResponse httpResponse,
			String url) throws IllegalStateException, IOException {
		HttpEntity entity = httpResponse.getEntity();
		byte[] rawData;
		if (entity != null) {
			rawData = StreamUtils.getBytesFromInputStream(entity.getContent());
		} else {
			rawData = null;
		}
		Header[] headers = httpResponse.getAllHeaders();
		Map<String, List<String>> headersMap = new HashMap<String, List<String>>();
		// Headers are grouped by name as sent, each value split on newlines with every piece
		// appended, so two Set-Cookie headers "a" and "b\nc" give [a, b, c]; names that differ
		// only in case get separate lists.
		if (headers != null) {
			Header header;
			String[] values;
			List<String> valuesList;
			for (int i = 0; i < headers.length; i++) {
				header = headers[i];
				values = header.getValue().split("\n");
				valuesList = headersMap.get(header.getName());
				if (valuesList == null) {
					valuesList = new ArrayList<String>();
					headersMap.put(header.getName(), valuesList);
				}
				for (int j = 0; j < values.length; j++) {
					valuesList.add(values[j]);
				}
			}
		}
		// Status code and reason phrase both come from the status line.
		return new Response(url, headersMap, httpResponse.getStatusLine().getStatusCode(), 
				httpResponse.getStatusLine().getReasonPhrase(), rawData);
	}

	/**
	 * Takes effect only for a client built after this call, that is, before the first getInstance.
	 */
	public static void setMaximumConnectionsTotal(int maximum) {
		sMaxConnections = maximum;
	}

	public static void setMaximumConnectionsByRoute(int maximum) {
		sMaxConnectionByRoute = maximum;
	}

	/**
	 * Updates the live client params at once; request bodies and the charset header pick up the
	 * new value because they read mEncoding on each call.
	 */
	public void setEncoding(String encoding) {
		mEncoding = encoding;
		if (mHttpClient != null) {
			HttpProtocolParams.setHttpElementCharset(mHttpClient.getParams(),
					mEncoding);
			HttpProtocolParams
					.setContentCharset(mHttpClient.getParams(), mEncoding);
		}
	}

	/**
	 * the http encoding
	 */
	public String getEncoding() {
		return mEncoding;
	}

	/**
	 * The flag is read only when the client is built, so setting it after the first getInstance
	 * has no effect on the existing client.
	 */
	public static boolean isAllowUntrustSSLCertificate() {
		return sAllowUntrustSSLCertificate;
	}

	/**
	 * When HttpClient instance comes across a secure HTTP site, it will attempt
	 * to match the SSL certificate presented by the target site with the
	 * hostname of the target site. For development purposes you may find
	 * turning off this verification a necessary evil but not for production.
	 * Basically, when true, allow self-signed certificate or server hostname
	 * that does not match the names stored inside the server's X.509
	 * certificate.
	 * 
	 * 
	 */
	public static void setAllowUntrustSSLCertificate(
			boolean allowUntrustSSLCertificate) {
		Http.sAllowUntrustSSLCertificate = allowUntrustSSLCertificate;
	}

	public AbstractRedirectHandler getRedirectHandler() {
		return mRedirectHandler;
	}

	/**
	 * @param handler AbstractRedirectHandler
	 */
	public void setRedirectHandler(AbstractRedirectHandler handler) {
		// The handler is stored and installed only when the client exists, which the constructor
		// ensures; the cast holds because the client is a DefaultHttpClient.
		if (mHttpClient != null) {
			mRedirectHandler = handler;
			((DefaultHttpClient) mHttpClient).setRedirectHandler(handler);
		}
	}

	/**
	 * Like the connection timeout below, it reaches only a client built after the call.
	 */
	public static void setSocketTimeout(int timeout) {
		sSocketTimeOut = timeout;
	}

	public static void setConnectionTimeout(int timeout) {
		sConnectionTimeOut = timeout;
	}

	/**
	 * A value other than -1 present when the client is built installs the keep-alive strategy,
	 * which then reads this field on each response.
	 */
	public static void setKeepAliveDuration(long duration) {
		sKeepAliveDuration = duration;
	}

	/**
	 * A decompressing HttpEntity.
	 * 
	 */
	private static class GzipDecompressingEntity extends
			HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			// Each getContent call wraps a fresh GZIPInputStream around the wrapped stream, so
			// data is decompressed as it is read.
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// The decompressed length is not known in advance, so -1 tells readers to read to end
			// of stream instead of relying on the compressed Content-Length.
			return -1;
		}
	}
}
