package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * WebServiceCaller implemetation that uses GET method and takes care of path
 * parameterized url (i.e. http://host/{paramName}/path).
 * <p/>
 * The parameters are added as path parameter and as GET parameter for the non
 * path parameter if the map is not null or empty.
 */
public class PathParamHttpGetWebServiceCaller extends
        BaseHttpGetWebServiceCaller {
    private static final String TAG = "PathParamHttpGetWebServiceCaller";

    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // Path placeholders are filled before the base class appends query parameters, so the
        // query string follows the finished path. The same map object is then passed on.
        return super.callWebService(
                StringUtils.insertParametersInPath(url, parameters),
                parameters, headers, httpImpl);
    }
}
