package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * WebServiceCaller implemetation that uses PUT method and takes care of path
 * parameterized url (i.e. http://host/{paramName}/path).
 * <p/>
 * The parameters are added as path parameter and as query parameter for the non
 * path parameter if the map is not null or empty.
 */
public class PathParamHttpPutWebServiceCaller extends
        BaseHttpPutWebServiceCaller {
    private static final String TAG = "PathParamHttpPutWebServiceCaller";

    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // Placeholders are filled while "body" is still in the map. The base class then takes
        // "body" out as content and builds the query from what remains.
        return super.callWebService(
                StringUtils.insertParametersInPath(url, parameters),
                parameters, headers, httpImpl);
    }
}
