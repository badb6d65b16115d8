package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * WebServiceCaller implemetation that uses POST method and takes care of path
 * parameterized url (i.e. http://host/{paramName}/path).
 * <p/>
 * The parameters are added as path parameter and as POST parameter if the map
 * is not null or empty.
 */
public class PathParamHttpPostWebServiceCaller extends
        BaseHttpPostWebServiceCaller {
    private static final String TAG = "PathParamHttpPostWebServiceCaller";

    @SuppressWarnings("unchecked")
    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // "post" is removed before substitution, so its entries are not offered to the path. A
        // non-map value throws ClassCastException.
        Map<String, Object> post = (Map<String, Object>) parameters
                .remove("post");
        // The remaining entries are used only for the path. The form fields come from "post" alone
        // and are empty without it.
        url = StringUtils.insertParametersInPath(url, parameters);
        return super.callWebService(url, post, headers, httpImpl);
    }
}
