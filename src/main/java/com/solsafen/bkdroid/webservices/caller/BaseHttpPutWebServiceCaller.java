package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * WebServiceCaller implementation that uses PUT method and do not take care of
 * path parameterized url (i.e. http://host/path/{paramName})
 * <p/>
 * The parameters are added as QUERY parameter if the map is not null or empty.
 * <p/>
 * The <code>"body"</code> entry of <code>parameters</code> is used as request
 * content.
 */
public class BaseHttpPutWebServiceCaller implements WebServiceCaller {
    private static final String TAG = "BaseHttpPostWebServiceCaller";

    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // "body" is taken out of the caller's map before the query is built, so it is sent only as
        // content and never appears in the URL. The caller's map loses that entry.
        Object body = parameters != null ? parameters.remove("body") : null;
        if (parameters != null && parameters.size() > 0) {
            url = StringUtils.buildUrl(url, parameters);
        }
        Map<String, String> allHeaders = WebServiceCallers
                .addSharedHeaders(headers);
        BkLog.d(TAG, "Url called: %s", url);
        // The content sent is the toString() text of the removed entry, or empty when there is none.
        return AbstractHttp.getInstance(httpImpl).performPut(url, body != null ? body.toString() : "", allHeaders);
    }
}
