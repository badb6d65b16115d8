package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Interface defining network call to be done.
 * <p/>
 * Implementation must define how to take care of path parameterized url (i.e.
 * http://host/path/{paramName}) and how to add query parameters.
 */
public interface WebServiceCaller {
    /**
     * Constructs an URL upon <code>parameters</code> and call it with
     * <code>httpImpl</code>.
     *
     * @param url     The URL to be called.
     * @param headers Headers to be set in the HTTP client.
     * @param httpImpl Tag providing the concrete {@link com.solsafen.bkdroid.network.AbstractHttp} implementation
     * to be used.
     * @return The associated <code>Response</code>.
     * @throws IOException Http issue
     */
    Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException;
}
