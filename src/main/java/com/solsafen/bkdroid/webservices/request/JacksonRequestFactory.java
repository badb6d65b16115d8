package com.solsafen.bkdroid.webservices.request;

import android.content.Context;
import android.content.res.AssetManager;

import com.solsafen.bkdroid.util.StreamUtils;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.parser.Parser;
import com.solsafen.bkdroid.webservices.parser.ParserJackson;
import com.solsafen.bkdroid.webservices.parser.Parsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Creates a request using a {@link Map}. The request description comes from a {@code json} file,
 * which must be in the /assets folder.
 * <p>
 * Json file must look like
 * 
 * <pre>
 * {@code 
 * {
 * "requests": {
 *      "getCatDetail": {
 *          "baseUrl": "http://api.example/feeds",
 *          "path": "/cats.json",
 *          "method": "GET",
 *          "callerClassName": "com.solsafen.bkdroid.webservices.caller.WebServiceCallerImpl",
 *          "parserClassName": "com.solsafen.bkdroid.webservices.parser.ParserJackson",
 *          "resultClassName": "com.solsafen.bkdroid.webservices.request.JacksonRequestFactoryTest$Cat",
 *          "priority" : 1,
 *          "headers" : {
 *              "Accept" : "application/json",
 *              "Accept-Language" : "fr,en;q=0.7,en-us;q=0.3"
 *          }
 *      }
 *   }
 * }
 * }
 * </pre>
 * 
 * Attributes <code>priority</code> and <code>headers</code> are optional.
 * </p>
 * Use {@link #JacksonRequestFactory(Context, String, String)} to create such a request factory.
 * 
 */
public class JacksonRequestFactory implements RequestFactory {

    /**
     * Tag passed to the logger only; not part of any request data.
     */
    private static final String TAG = JacksonRequestFactory.class.getSimpleName();

    private Context mContext;

    private HashMap<String, Request.Builder> mRequestBuilderMap;

    private String mBaseUrl;

    private String mRequestFileName;

    private ParserJackson<RequestsWrapper> mParser;

    private static final String DEFAULT_REQUEST_FILENAME = "requests.json";

    /**
     * Create a request factory.
     * 
     * @param context is needed by the factory to access files in /assets folder
     * @param baseUrl Base url of the web services, CAN be null. It is used for the requests whose
     *            <code>baseUrl</code> attribute is missing from the <code>json</code> file.
     * @param requestFilename The name of the <code>json</code> <tt>Request description</tt> file.
     *            Can be <code>null</code>. Use default file name : "requests.json"
     * @see JacksonRequestFactory for the json file pattern.
     */
    public JacksonRequestFactory(Context context, String baseUrl, String requestFilename) {

        // Keeps the application context so the factory never holds on to an Activity passed in
        // here.
        mContext = context.getApplicationContext();
        mBaseUrl = baseUrl;

        final Class<? extends Parser<?>> jacksonParserClass = (Class<? extends Parser<?>>) (Class<?>) ParserJackson.class;

        // The parser is shared through Parsers rather than created here; the cast only narrows its
        // result type.
        mParser = (ParserJackson<RequestsWrapper>) Parsers.getSharedParser(jacksonParserClass);

        // A null file name falls back to "requests.json" in the assets folder.
        mRequestFileName = requestFilename == null ? DEFAULT_REQUEST_FILENAME : requestFilename;

        InputStream inputStream;
        try {
            inputStream = mContext.getAssets().open(mRequestFileName, AssetManager.ACCESS_BUFFER);
            String jsonString = StreamUtils.inputStreamToString(inputStream);

            // The whole file is read and parsed once, here; create() only looks names up in the
            // resulting map.
            RequestsWrapper requestWrapper = mParser.parse(RequestsWrapper.class, jsonString);
            mRequestBuilderMap = requestWrapper.getRequestBuilders();

        } catch (ParsingException e) {
            // Both failures end construction with an unchecked exception, so a factory never
            // exists with an unset builder map.
            throw new RuntimeException("Unable to parse requests", e);
        } catch (IOException e) {
            throw new RuntimeException("Unable to parse requests", e);
        }
    }

    @Override
    public Request create(String methodName, Map<String, Object> parameters) {
        // methodName must be a key under "requests" in the file; for any other name the lookup
        // gives null and the next call throws NullPointerException.
        Request.Builder requestBuilder = mRequestBuilderMap.get(methodName);

        // The builder stays in the map and is reused by every call with this name, so a base URL
        // filled in here stays on it for later calls. With no base URL here or in the file, only
        // an absolute "path" lets Request build.
        if (requestBuilder.getBaseUrl() == null)
            requestBuilder.setBaseUrl(mBaseUrl);
        requestBuilder.setMethodName(methodName);
        // Replaces the parameters the builder held from any earlier call with this name.
        requestBuilder.setParameters(parameters);

        return requestBuilder.create();
    }

    /**
     * A class to deserialize the json. <br>
     * The request builders are stored in an {@link HashMap}.
     */
    public static class RequestsWrapper {

        /**
         * Filled by Jackson from the "requests" object: each key is a request name, each value a
         * Builder set through its annotated setters.
         */
        private HashMap<String, Request.Builder> mRequestBuilderMap;

        @JsonProperty("requests")
        public void setRequestBuilders(HashMap<String, Request.Builder> builderMap) {
            mRequestBuilderMap = builderMap;
        }

        public HashMap<String, Request.Builder> getRequestBuilders() {
            return mRequestBuilderMap;
        }
    }
}
