package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * WebServiceCaller implementation that uses GET method and do not take care of
 * path parameterized url (i.e. http://host/path/{paramName}).
 * <p/>
 * The parameters are added like GET parameter if the map is not null or empty.
 */
public class BaseHttpGetWebServiceCaller implements WebServiceCaller {
    private static final String TAG = "BaseHttpGetWebServiceCaller";

    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // A null or empty map leaves the URL as given, so buildUrl only ever runs with at least
        // one parameter.
        if (parameters != null && parameters.size() > 0) {
            url = StringUtils.buildUrl(url, parameters);
        }
        // The result is a new map on each call. Shared headers are applied last and replace passed
        // headers with the same key.
        Map<String, String> allHeaders = WebServiceCallers
                .addSharedHeaders(headers);
        BkLog.d(TAG, "Url called: %s", url);
        return AbstractHttp.getInstance(httpImpl).performGet(url, allHeaders);
    }
}
