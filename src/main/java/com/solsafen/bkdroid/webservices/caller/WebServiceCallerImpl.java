/*
 * Performs one HTTP call whose method is set per instance by name, defaulting to GET, and splits a
 * single parameter map into its parts. Entries under the reserved keys carry a nested query map, a
 * raw body string and extra headers. The rest fill path placeholders, then go to the URL query for
 * GET or to form fields for POST. Headers are the caller's merged with the shared ones, with the
 * header entries on top, and each request goes through Http.getInstance().
 */
package com.solsafen.bkdroid.webservices.caller;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.network.Http;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implementation of the {@link com.solsafen.bkdroid.webservices.caller.WebServiceCaller} that can be parameterized
 * with the HTTP method it will use (GET, POST, DELETE, PUT or HEAD).
 */
public class WebServiceCallerImpl implements WebServiceCaller {
    /**
     * Reserved parameter keys. Query and header entries are used only when their value is a Map,
     * and the body entry only when it is a String.
     */
    public static final String QUERY_PARAM = "_query_param";
    public static final String POST_BODY_PARAM = "_post_body_param";
    public static final String HEADER_PARAM = "_header_param";
    private static final String TAG = "WebServiceCallerImpl";
    /**
     * Null until set; an unknown or null name leaves it null, and the first call then fixes it to
     * GET for this instance.
     */
    private WebServiceCallerMethod mWebServiceCallerMethod;

    /**
     * Set the HTTP method to use
     *
     * @param methodName Name of the HTTP method to use.
     */
    public void setWebServiceCallerMethod(String methodName) {
        mWebServiceCallerMethod = WebServiceCallerMethod.getWebServiceCallerMethodByName(methodName);
    }

    @Override
    public Response callWebService(String url,
            Map<String, Object> parameters,
            Map<String, String> headers,
            Class<? extends AbstractHttp> httpImpl) throws IOException {
        // define default method
        if (mWebServiceCallerMethod == null) {
            mWebServiceCallerMethod = WebServiceCallerMethod.GET;
        }

        // Removing the nested query map here keeps it out of the later path step and out of the
        // POST form fields built from parameters.
        Map<String, Object> parametersQuery = null;
        if (parameters != null) {
            Object query = parameters.get(QUERY_PARAM);
            if (query instanceof Map<?, ?>) {
                parametersQuery = (Map<String, Object>) query;
                parameters.remove(QUERY_PARAM);
            }
        }
        String urlWithPath = StringUtils
                .insertParametersInPath(url, parameters, true);

        // A copy of the caller headers with the shared headers written over them; the header
        // entries below go in last, so they win on any clashing key, with values turned into text
        // by String.valueOf.
        Map<String, String> allHeaders = WebServiceCallers
                .addSharedHeaders(headers);
        if (parameters != null) {
            Object headerParam = parameters.get(HEADER_PARAM);
            if (headerParam instanceof Map<?, ?>) {
                Map<String, Object> headerParams = (Map<String, Object>) headerParam;
                Set<String> cles = headerParams.keySet();
                Iterator<String> it = cles.iterator();
                while (it.hasNext()) {
                    String cle = it.next();

                    allHeaders.put(cle, String.valueOf(headerParams.get(cle)));
                }
                parameters.remove(HEADER_PARAM);
            }
        }
        // Only GET moves the leftover parameters into the query string, and a leftover key
        // overwrites a nested query key of the same name. For other methods the query holds just
        // the nested map, or is null when there is none.
        if (mWebServiceCallerMethod == WebServiceCallerMethod.GET) {
            if (parametersQuery == null) {
                parametersQuery = new HashMap<String, Object>();
            }
            parametersQuery.putAll(parameters);
        }
        String finalUrl = StringUtils.buildUrl(urlWithPath, parametersQuery);
        // The header dump is built only when logging is on, in the form "k:v & k:v", and is logged
        // only if it is not empty.
        if (BkLog.isEnabled()) {
            BkLog.d(TAG, "Url called: %s", finalUrl);
            if (allHeaders != null) {
                StringBuilder entryLog = new StringBuilder();
                Set<String> cles = allHeaders.keySet();
                Iterator<String> it = cles.iterator();
                while (it.hasNext()) {
                    if (entryLog.length() > 0) {
                        entryLog.append(" & ");
                    }
                    String cle = it.next();
                    entryLog.append(cle);
                    entryLog.append(":");
                    entryLog.append(allHeaders.get(cle));
                }
                if (entryLog.length() > 0) {
                    BkLog.d(TAG, " with header : %s", entryLog.toString());
                }
            }
        }
        Response response;
        if (mWebServiceCallerMethod == WebServiceCallerMethod.GET) {
            response = Http.getInstance()
                    .performGet(finalUrl,allHeaders);
        } else if (mWebServiceCallerMethod == WebServiceCallerMethod.POST) {
            ArrayList<NameValuePair> listNameValuePair = new ArrayList<>();
            if (parameters != null && parameters.size() > 0) {
                Object objectBody = parameters.get(POST_BODY_PARAM);
                // A String body entry short-circuits: it is sent as raw content and the method
                // returns at once, with no form fields. Any other body value falls through and is
                // sent as an ordinary form field.
                if (objectBody instanceof String) {
                    BkLog.d(TAG, " .. body : %s", objectBody);
                    return Http.getInstance()
                            .performPost(finalUrl, (String) objectBody, allHeaders);
                }
                StringBuilder entryLog = null;
                if (BkLog.isEnabled()) {
                    entryLog = new StringBuilder();
                }
                // Each remaining entry becomes one form field through String.valueOf; the log line
                // joins them as "k=v & k=v".
                for (java.util.Map.Entry<String, Object> entry : parameters
                        .entrySet()) {
                    listNameValuePair.add(new BasicNameValuePair(entry.getKey(),
                            String.valueOf(entry.getValue())));
                    if (entryLog != null) {
                        if (entryLog.length() == 0) {
                            entryLog.append(" .. POST parameters: ");
                        } else {
                            entryLog.append(" & ");
                        }
                        entryLog.append(entry.getKey());
                        entryLog.append("=");
                        entryLog.append(String.valueOf(entry.getValue()));
                    }
                }
                if (entryLog != null) {
                    BkLog.d(TAG, entryLog.toString());
                }
            }
            // Reached with an empty list when parameters is null or empty.
            response = Http.getInstance()
                    .performPost(finalUrl, listNameValuePair, allHeaders);
        } else if (mWebServiceCallerMethod == WebServiceCallerMethod.DELETE) {
            response = Http.getInstance()
                    .performDelete(finalUrl, allHeaders);
        } else if (mWebServiceCallerMethod == WebServiceCallerMethod.HEAD) {
            response = Http.getInstance()
                    .performHead(finalUrl, allHeaders);
        } else if (mWebServiceCallerMethod == WebServiceCallerMethod.PUT) {
            // PUT sends only a String body entry, or empty content when there is none or it is not
            // a String; leftover parameters are added to neither the query nor the body.
            String body = null;
            if (parameters != null && parameters.size() > 0) {
                Object objectBody = parameters.get(POST_BODY_PARAM);
                if (objectBody instanceof String) {
                    body = (String) objectBody;
                }
            }
            if (body == null) {
                body = "";
            }
            BkLog.d(TAG, " .. body : %s", body);
            response = Http.getInstance()
                    .performPut(finalUrl, body, allHeaders);
        } else {
            BkLog.e(
                    TAG,
                    "Url cannot be called, method (%s) unknow: %s",
                    mWebServiceCallerMethod, finalUrl);
            response = null;
        }
        return response;
    }

    private enum WebServiceCallerMethod {
        GET, POST, DELETE, PUT, HEAD;

        /**
         * Matches without regard to case against the constant names, so "post" gives POST. An
         * unknown name is logged and gives null, and a null name gives null with no log;
         * callWebService then falls back to GET.
         */
        private static WebServiceCallerMethod getWebServiceCallerMethodByName(String methodName) {
            if (methodName != null) {
                String upperName = methodName.toUpperCase();
                for (WebServiceCallerMethod method : WebServiceCallerMethod.values()) {
                    if (upperName.equals(method.toString())) {
                        return method;
                    }
                }
                BkLog.e(TAG, "Unable to find HTTP method named %s",
                        upperName);
            }
            return null;
        }
    }
}
