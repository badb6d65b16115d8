/*
 * Sends a POST whose raw content is the "body" parameter, while the other parameters fill path
 * placeholders and the query string. Shared headers are merged into the caller's headers, and the
 * call goes through the AbstractHttp instance selected by httpImpl.
 */
package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public class PathParamHttpPostRawWebServiceCaller implements WebServiceCaller {
    private static final String TAG = "PathParamHttpPutWebServiceCaller";

    @Override
    public Response callWebService(String url, Map<String, Object> parameters, Map<String, String> headers, Class<? extends AbstractHttp> httpImpl) throws IOException {
        Map<String, String> allHeaders = WebServiceCallers
            .addSharedHeaders(headers);

        url = StringUtils.insertParametersInPath(url, parameters);
        // Removed after path insertion and before buildUrl, so the body text stays out of the
        // query string.
        Object body = parameters.remove("body");
        url = StringUtils.buildUrl(url, parameters);

        BkLog.d(TAG, "Url called: %s", url);

        return AbstractHttp.getInstance(httpImpl).performPost(url, body.toString(), allHeaders);
    }
}
