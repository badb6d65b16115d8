package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * WebServiceCaller implemetation that uses POST method and takes care of path
 * parameterized url (i.e. http://host/{paramName}/path) and query parameters
 * 'query' and POST parameters 'post'.
 * <p/>
 * The parameters are added as path parameter and as POST parameter if the map
 * is not null or empty.
 */
public class PathParamHttpPostQueryWebServiceCaller extends
        BaseHttpPostWebServiceCaller {
    private static final String TAG = "PathParamHttpPostWebServiceCaller";

    @SuppressWarnings("unchecked")
    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // Both nested maps are removed from the caller's map, leaving only path values for
        // insertParametersInPath. A non-map value under either key throws ClassCastException.
        Map<String, Object> post = (Map<String, Object>) parameters
                .remove("post");
        Map<String, Object> query = (Map<String, Object>) parameters
                .remove("query");

        // The query string is appended before path substitution, so placeholders are filled in a
        // URL that already carries it.
        if (query != null && query.size() > 0) {
            url = StringUtils.buildUrl(url, query);
        }
        url = StringUtils.insertParametersInPath(url, parameters);

        // Only the "post" map is passed on as form fields. Without one, the form body is empty.
        return super.callWebService(url, post, headers, httpImpl);
    }
}
