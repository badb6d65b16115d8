package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * WebServiceCaller implementation that uses POST method and do not take care of
 * path parameterized url (i.e. http://host/path/{paramName}).
 * <p/>
 * The parameters are added as POST parameter if the map is not null or empty.
 */
public class BaseHttpPostWebServiceCaller implements WebServiceCaller {
    private static final String TAG = "BaseHttpPostWebServiceCaller";

    @Override
    public Response callWebService(String url, Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // The list is created even without parameters, so performPost always receives a list,
        // empty when the map is null or empty.
        ArrayList<NameValuePair> listNameValuePair = new ArrayList<>();
        if (parameters != null && parameters.size() > 0) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Every value is sent as text. String.valueOf turns a null value into "null"
                // instead of failing. Field order follows the map's own iteration order.
                listNameValuePair.add(new BasicNameValuePair(entry.getKey(),
                        String.valueOf(entry.getValue())));
            }
        }
        // Shared headers are applied last, so they replace passed headers with the same key.
        Map<String, String> allHeaders = WebServiceCallers
                .addSharedHeaders(headers);
        BkLog.d(TAG, "Url called: %s", url);
        return AbstractHttp.getInstance(httpImpl)
                .performPost(url, listNameValuePair, allHeaders);
    }
}
