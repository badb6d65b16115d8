package com.solsafen.bkdroid.webservices.request;

import android.view.View;

import com.solsafen.bkdroid.network.AbstractHttp;
import com.solsafen.bkdroid.network.Http;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.tasks.Prioritizable;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.StreamUtils;
import com.solsafen.bkdroid.util.StringUtils;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.caller.WebServiceCaller;
import com.solsafen.bkdroid.webservices.caller.WebServiceCallerImpl;
import com.solsafen.bkdroid.webservices.caller.WebServiceCallers;
import com.solsafen.bkdroid.webservices.parser.InitializableParser;
import com.solsafen.bkdroid.webservices.parser.Parser;
import com.solsafen.bkdroid.webservices.parser.ParserJackson;
import com.solsafen.bkdroid.webservices.parser.Parsers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class that encapsulates all the information related to a request.
 * <p>
 * It will not perform the network call nor the parsing. It just call the right utils class in the
 * right way.
 * </p>
 * <p>
 * All data are generated from a {@link Builder}.
 * 
 */
public class Request implements Prioritizable {
    private static final String TAG = Request.class.getSimpleName();

    /** (baseUrl + path) OR the path itself when it is an absolute http(s) URL */
    private String mBaseUrl;

    /** the path request to the web service */
    private final String mPath;
    /** the name of the request */
    private final String mMethodName;
    /** the parameters of the request */
    private final Map<String, Object> mParameters;
    /** the headers of the request */
    private final Map<String, String> mHeaders;

    /** The httpMethod of the request */
    private final String mHTTPMethod;
    /**
     * The class being the caller of the web service.
     * <p>
     * It will be used to perform the network call.
     * </p>
     */
    private final Class<? extends WebServiceCaller> mCallerClass;
    /**
     * The class of the parser.
     * <p>
     * Defaults to {@link ParserJackson} when none is given.
     * </p>
     * It will be used to parse the result and the error result.
     */
    private final Class<? extends Parser<?>> mParserClass;
    /**
     * The class of the result (can be null).
     * <p>
     * The result class is passed to the parser which will perform the parsing.
     * </p>
     */
    private final Class<?> mResultClass;

    /**
     * The class of the error result (can be null).
     * <p>
     * It will be passed to the parser which will perform the parsing.
     * </p>
     */
    private final Class<?> mErrorResultClass;

    private final int mPriority;

    private final Class<?> mInitializerClass;

    private final Class<?> mErrorInitializerClass;

    /** The key is used to filter/compare requests */
    private final String mKey;

    private HashMap<String, Object> mExtraObjects;

    private Response mLastResponse;

    private WeakReference<RequestSpecificListener> mWeakReferenceListener;

    private RequestSpecificListener mListener;

    private Class<? extends AbstractHttp> mHttpEngineClass = Http.class;

    /**
     * Whether the response is logged as an error rather than as debug information
     */
    private boolean mLogAsError;

    /**
     * The constructor is private. To build a request one must use the {@link Builder}.
     *
     * @param builder
     */
    private Request(Builder builder) {

        mPath = builder.mPath;
        // An absolute http(s) path is used as the whole URL and the base URL is ignored.
        if (mPath != null && (mPath.startsWith("http://") || mPath.startsWith("https://"))) {
            mBaseUrl = mPath;
        } else {
            final StringBuilder baseUrlBuilder = new StringBuilder(builder.mBaseUrl);

            baseUrlBuilder.append(builder.mPath);

            mBaseUrl = baseUrlBuilder.toString();
        }

        mMethodName = builder.mMethodName;
        mParameters = builder.mParameters;
        mHeaders = builder.mHeaders;

        // Takes whatever the builder holds, including null when no engine class was set.
        mHttpEngineClass = builder.getHttpEngineClassName();

        final Class<? extends WebServiceCaller> builderCallerClass = builder.mCallerClass;
        mHTTPMethod = builder.mHTTPMethod;
        // WebServiceCallerImpl is the default only when an HTTP method is given; with neither a
        // caller nor a method the caller class stays null.
        if ((builderCallerClass == null) && (mHTTPMethod != null)) {
            mCallerClass = WebServiceCallerImpl.class;
        } else {
            mCallerClass = builderCallerClass;
        }

        final Class<? extends Parser<?>> builderParserClass = builder.mParserClass;
        // A null parser class falls back to ParserJackson, so getParser() always has a class to
        // look up.
        if (builderParserClass == null) {
            mParserClass = (Class<? extends Parser<?>>) (Class<?>) ParserJackson.class;
        } else {
            mParserClass = builder.mParserClass;
        }

        mResultClass = builder.mResultClass;
        mErrorResultClass = builder.mErrorResultClass;
        mPriority = builder.mPriority;
        mInitializerClass = builder.mInitializerClass;
        mErrorInitializerClass = builder.mErrorInitializerClass;

        // Compute the key at the last please.
        // it needs of the previous data
        mKey = computeKey();
    }

    /**
     * Compute the request key
     */
    private String computeKey() {
        // The key is computed once, at construction, and backs equals, hashCode and toString. Two
        // requests are equal when caller or method, URL and parameters match, whatever their
        // headers, priority or result classes.
        final StringBuilder strBuilder = new StringBuilder();

        // Append Caller class name or HTTP METHOD is useful
        if (mCallerClass != WebServiceCallerImpl.class) {
            strBuilder.append(mCallerClass.getSimpleName());
        } else if (mHTTPMethod != null) {
            strBuilder.append("(Method ").append(mHTTPMethod).append(")");
        }

        TreeMap<String, Object> treeMap = null;
        if (mParameters != null) {
            // Copying into a TreeMap sorts the parameters by name, so the key does not depend on
            // the iteration order of the given map.
            treeMap = new TreeMap<String, Object>(mParameters);
        }
        strBuilder.append(" : ")
                .append(StringUtils.buildUrl(mBaseUrl, treeMap));

        return strBuilder.toString();
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * @return the name
     */
    public String getMethodName() {
        return mMethodName;
    }

    /**
     * @return the http method name
     */
    public String getHTTPMethod() {
        return mHTTPMethod;
    }

    /**
     * @return the parameters
     */
    public Map<String, Object> getParameters() {
        // Returns a copy, and an empty map rather than null when no parameters were set.
        return (mParameters != null ? new HashMap<String, Object>(mParameters)
                : new HashMap<String, Object>());
    }

    /**
     * @return the headers
     */
    public Map<String, String> getHeaders() {
        // Returns a copy, so changes to it do not reach this request; use addHeaders() for that.
        return new HashMap<String, String>(mHeaders);
    }

    /**
     * @return The web service caller associated to this request.
     */
    public WebServiceCaller getCaller() {
        // Resolved on each call from the caller class and HTTP method rather than stored.
        return WebServiceCallers.getSharedWebServiceCaller(mCallerClass, mHTTPMethod);
    }

    /**
     * @return The parser associated to this request.
     */
    public Parser<?> getParser() {
        return Parsers.getSharedParser(mParserClass);
    }

    public Class<?> getInitializerClass() {
        return mInitializerClass;
    }

    public Class<?> getErrorInitializerClass() {
        return mErrorInitializerClass;
    }

    public Class<?> getResultClass() {
        return mResultClass;
    }

    public Class<?> getErrorResultClass() {
        return mErrorResultClass;
    }

    /**
     * @return The key of this request
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @return the lastResult
     */
    public Response getLastResponse() {
        return mLastResponse;
    }

    /**
     * @param lastResponse the lastResponse to set
     */
    public void setLastResponse(Response lastResponse) {
        this.mLastResponse = lastResponse;
    }

    /**
     * Modify the base url when it's different from the one that has been set at the creation of the
     * request
     * 
     * @param bsUrl
     */
    public void setBaseUrl(String bsUrl) {
        // Same rule as the constructor: an absolute path still wins over the new base URL. mKey is
        // not recomputed, so equals and hashCode keep using the URL built at construction.
        if (mPath != null && (mPath.startsWith("http://") || mPath.startsWith("https://"))) {
            mBaseUrl = mPath;
        } else {
            StringBuilder baseUrlBuilder = new StringBuilder(bsUrl);
            baseUrlBuilder.append(mPath);
            mBaseUrl = baseUrlBuilder.toString();
        }
    }

    /**
     * Add extra headers to this {@link Request}. Useful for adding authentication infos for
     * example.
     * 
     * @param headerList
     */
    public void addHeaders(Map<String, String> headerList) {
        // mHeaders is the map the builder holds, so entries added here are also visible through
        // that builder. Headers added when the map is null are dropped.
        if (mHeaders != null)
            mHeaders.putAll(headerList);
    }

    public boolean isLogAsError() {
        return mLogAsError;
    }

    public void setLogAsError(boolean logAsError) {
        this.mLogAsError = logAsError;
    }

    /**
     * Initialize the map if needed
     * 
     * @param key
     * @param extraObject
     */
    public void addExtraObject(String key, Object extraObject) {
        // The map is created on first use, so requests without extra objects never allocate it.
        if (mExtraObjects == null) {
            mExtraObjects = new HashMap<String, Object>();
        }
        mExtraObjects.put(key, extraObject);
    }

    /**
     * @param key
     * @return The extra object or null id the key does not exists
     */
    public Object getExtraObject(String key) {
        Object result = null;
        try {
            // Before any addExtraObject() call the map is null; the catch turns that into a null
            // result.
            result = mExtraObjects.get(key);
        } catch (Exception e) {
            // Catch exception in case mExtraObjects is null
        }
        return result;
    }

    /**
     * Performs the web service invocation using the http engine class of this request.
     * <p>
     * <code>callWebService()</code> is called on the {@link WebServiceCaller} instance associated
     * to this request.
     * </p>
     * 
     * @return The {@link Response} from the web service.
     * @throws IOException when an error occurred during the web service call.
     */
    Response callWebService() throws IOException {
        // Passes copies of parameters and headers, so the caller cannot change this request's own
        // maps.
        return getCaller().callWebService(getBaseUrl(), getParameters(), getHeaders(),
                mHttpEngineClass);
    }

    /**
     * Parse the error route.
     * 
     * @param httpResponse
     * @return the parsed result.
     * @throws IOException
     * @throws ParsingException
     */
    <TResult> TResult parseErrorResponse(Response httpResponse) throws IOException, ParsingException {
        return parse(httpResponse, getErrorResultClass(), getErrorInitializerClass());
    }

    /**
     * Parse the nominal route.
     * <p>
     * It will call {@link #parse(Response, Class, Class)} with : {@link #getResultClass()},
     * {@link #getInitializerClass()}
     * </p>
     * 
     * @param httpResponse
     * @return the parsed result.
     * @throws IOException
     * @throws ParsingException
     */
    <TResult> TResult parseResponse(Response httpResponse) throws IOException, ParsingException {
        return parse(httpResponse, getResultClass(), getInitializerClass());
    }

    /**
     * Perform the parsing.
     * 
     * @param httpResponse the response to parse.
     * @param resultClass
     * @param initializer
     * @return the result.
     * @throws IOException
     * @throws ParsingException
     */
    @SuppressWarnings("unchecked")
    private <TResult> TResult parse(Response httpResponse, Class<?> resultClass,
            Class<?> initializer) throws IOException, ParsingException {
        TResult result = null;

        final Parser<TResult> parser = (Parser<TResult>) getParser();

        // An InitializableParser with no initializer class yields null without reading the
        // response body.
        if (parser instanceof InitializableParser) {
            if (initializer == null) {
                return null;
            }
            ((InitializableParser) parser).setInitializer(initializer);
        }

        String strResult = null;

        // A response with no body leaves the result null and logs nothing.
        if (httpResponse.getBytesResponse() != null)
            strResult = StreamUtils.inputStreamToString(
                    new BufferedInputStream(new ByteArrayInputStream(httpResponse.getBytesResponse()), 8 * 1024));

        if (strResult != null) {
            String preTag = String.format("strResult (%s) : ", getMethodName());
            // mLogAsError only changes the log level of the raw body; parsing is the same either
            // way.
            if (mLogAsError) {
                BkLog.e2(TAG, preTag, strResult);
            } else {
                BkLog.d2(TAG, preTag, strResult);
            }
            // A body with no result class only logs a warning; the method then returns null, not
            // an exception.
            if (resultClass == null) {
                BkLog.w(TAG,
                        "Request return a value but no result class was define. We cannot provide a result object.");
            } else {
                result = parser.parse((Class<TResult>) resultClass, strResult);
            }
        }

        return result;
    }

    public void setRequestSpecificListener(RequestSpecificListener listener) {
        // Activity implements View.OnCreateContextMenuListener, so such listeners are held only
        // weakly and can be collected while the request is pending; only one of the two fields is
        // set at a time.
        if (listener instanceof View.OnCreateContextMenuListener) {
            mListener = null;
            mWeakReferenceListener = new WeakReference<RequestSpecificListener>(listener);
        } else {
            mListener = listener;
            mWeakReferenceListener = null;
        }
    }

    public RequestSpecificListener getRequestSpecificListener() {
        // Returns null once a weakly held listener has been collected.
        return (mListener != null) ? mListener
                : ((mWeakReferenceListener != null) ? mWeakReferenceListener.get() : null);
    }

    public boolean isNeedCallAllListener() {
        return mNeedCallAllListener;
    }

    public void setNeedCallAllListener(boolean mNeedCallAllListener) {
        this.mNeedCallAllListener = mNeedCallAllListener;
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object == this) {
            result = true;
        } else if (object instanceof Request) {
            final Request otherRequest = (Request) object;
            // mKey is never null, as the constructor always sets it.
            result = mKey.equals(otherRequest.mKey);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public String toString() {
        return mKey;
    }

    /**
     * A builder for a {@link Request}.
     */
    public final static class Builder {

        /**
         * An empty default path makes the base URL alone the full URL.
         */
        private String mPath = "";

        private String mMethodName = "unknown";

        private Map<String, Object> mParameters = new HashMap<String, Object>();

        private Map<String, String> mHeaders = new HashMap<String, String>();

        private String mHTTPMethod;

        private String mBaseUrl;

        private Class<? extends WebServiceCaller> mCallerClass;

        private Class<? extends Parser<?>> mParserClass;

        private Class<?> mResultClass;

        private Class<?> mErrorResultClass;

        /**
         * Value used when the request file omits "priority".
         */
        private int mPriority = Integer.MAX_VALUE;

        private Class<?> mInitializerClass;

        private Class<?> mErrorInitializerClass;

        private Class<? extends AbstractHttp> mHttpEngine;

        public Builder() {
        }

        public Builder(String baseUrl,
                final String name,
                Class<? extends WebServiceCaller> callerClass,
                Class<? extends Parser<?>> parserClass,
                Class<?> resultClass) {
            super();
            mBaseUrl = baseUrl;

            // A null name keeps the "unknown" default.
            if (name != null) {
                mMethodName = name;
            }
            mCallerClass = callerClass;
            mParserClass = parserClass;
            mResultClass = resultClass;
        }

        public Builder(final String baseUrl,
                Class<? extends WebServiceCaller> callerClass,
                Class<? extends Parser<?>> parserClass,
                Class<?> resultClass) {

            this(baseUrl, null, callerClass, parserClass, resultClass);
        }

        /**
         * Each call builds a new Request, but it shares the builder's parameter and header maps
         * rather than copying them.
         */
        public Request create() {
            return new Request(this);
        }

        public Builder setParameters(Map<String, Object> params) {
            this.mParameters = params;
            return this;
        }

        public Builder setMethodName(String methodName) {
            this.mMethodName = methodName;
            return this;
        }

        @JsonProperty("headers")
        public Builder setHeaders(Map<String, String> headers) {
            this.mHeaders = headers;
            return this;
        }

        @JsonProperty("priority")
        public Builder setPriority(int argPriority) {
            this.mPriority = argPriority;
            return this;
        }

        @JsonProperty("path")
        public Builder setPath(String path) {
            this.mPath = path;
            return this;
        }

        @JsonProperty("method")
        public Builder setHTTPMethod(String httpMethodArg) {
            this.mHTTPMethod = httpMethodArg;
            return this;
        }

        public String getBaseUrl() {
            return mBaseUrl;
        }

        public Class<? extends AbstractHttp> getHttpEngineClassName() {
            return mHttpEngine;
        }

        /**
         * Need for building by Jackson from file
         */
        @JsonProperty("baseUrl")
        public void setBaseUrl(String baseUrl) {
            this.mBaseUrl = baseUrl;
        }

        /**
         * Method for Jackson to set the {@link #mCallerClass} using name of a class
         * 
         * @param arg
         * @throws ClassNotFoundException if given {@code arg} does not represent a class.
         */
        @SuppressWarnings("unchecked")
        @JsonProperty("callerClassName")
        public void setCallerClassByName(String arg) throws ClassNotFoundException {
            // The cast is unchecked: any loadable class passes here. An unknown name throws, so
            // reading the request file fails.
            final Class<? extends WebServiceCaller> temp = (Class<? extends WebServiceCaller>) Class
                    .forName(arg);
            this.mCallerClass = temp;
        }

        /**
         * Method for Jackson to set the {@link #mParserClass} using name of a class
         * 
         * @param arg
         * @throws ClassNotFoundException if given {@code arg} does not represent a class.
         */
        @SuppressWarnings("unchecked")
        @JsonProperty("parserClassName")
        public void setParserClassByName(String arg) throws ClassNotFoundException {
            final Class<? extends Parser<?>> temp = (Class<? extends Parser<?>>) Class.forName(arg);
            this.mParserClass = temp;
        }

        /**
         * Method for Jackson to set the {@link #mResultClass} using name of a class
         * 
         * @param arg
         * @throws ClassNotFoundException if given {@code arg} does not represent a class.
         */
        @JsonProperty("resultClassName")
        public void setResultClassByName(String arg) throws ClassNotFoundException {
            final Class<?> temp = Class.forName(arg);
            this.mResultClass = temp;
        }

        /**
         * Method for Jackson to set the {@link #mErrorResultClass} using name of a class
         * 
         * @param arg
         * @throws ClassNotFoundException if given {@code arg} does not represent a class.
         */
        @JsonProperty("errorResultClassName")
        public void setErrorResultClassByName(String arg) throws ClassNotFoundException {
            final Class<?> temp = Class.forName(arg);
            this.mErrorResultClass = temp;
        }

        /**
         * Method for Jackson to set the {@link #mInitializerClass} using name of a class
         * 
         * @param arg
         * @throws ClassNotFoundException if given {@code arg} does not represent a class.
         */
        @JsonProperty("initializerClassName")
        public void setInitializerClassByName(String arg) throws ClassNotFoundException {
            final Class<?> temp = Class.forName(arg);
            this.mInitializerClass = temp;
        }

        /**
         * Method for Jackson to set the {@link #mErrorInitializerClass} using name of a
         * class
         * 
         * @param arg
         * @throws ClassNotFoundException if given {@code arg} does not represent a class.
         */
        @JsonProperty("errorInitializerClassName")
        public void setErrorInitializerClassByName(String arg) throws ClassNotFoundException {
            final Class<?> temp = Class.forName(arg);
            this.mErrorInitializerClass = temp;
        }

        /**
         * Method for Jackson to set the {@link #mHttpEngine} using name of a class
         * 
         * @throws ClassNotFoundException if given {@code httpEngineClassName} does not represent a class.
         */
        @SuppressWarnings("unchecked")
        @JsonProperty("httpEngineClassName")
        public void setHttpEngineClassByName(String httpEngineClassName)
                throws ClassNotFoundException {
            // Like the other by-name setters, a class name that cannot be loaded makes reading the
            // request file fail.
            final Class<? extends AbstractHttp> httpEngineClass = (Class<? extends AbstractHttp>) Class
                    .forName(httpEngineClassName);
            this.mHttpEngine = httpEngineClass;
        }

    } // class Builder

    /**
     * Used to notify a specific request
     * 
     * @see RequestSpecificListener
     */
    private boolean mNeedCallAllListener = true;

    /**
     * The request status
     * <p>
     * {@link #PENDING} : the request is waiting to be run <br/>
     * {@link #CANCELLED} : the request has been cancelled <br/>
     * {@link #COMPLETED} : the request has completed its processing and no more. Regardless of the
     * result which can be an exception, a {@link Response} , whatever.
     */
    public enum State {
        /**
         * waiting to be run
         */
        PENDING,
        /**
         * its processing has begun.
         */
        STARTED,
        /**
         * completed its processing and no more. Regardless of the result which can be an exception,
         * a {@link Response}, whatever.
         */
        COMPLETED,
        /**
         * has been cancelled, never to be run or restarted
         */
        CANCELLED,
        /**
         * the request has not yielded a valid result. It may be a network issue, a parsing problem
         * or whatever.
         */
        FAILED
    }
}
