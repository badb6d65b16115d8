package com.solsafen.bkdroid.webservices.caller;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class used to centralize and cache creation of {@link WebServiceCaller}.
 */
public class WebServiceCallers {

    private static final String TAG = "WebServiceCallers";
    /**
     * This caches caller instances, one per class name plus method name, and shares them with
     * every user of this class.
     */
    private static Map<String, WebServiceCaller> sharedCallers = new HashMap<>(2);

    /**
     * This stays null until it is set or added to. addSharedHeaders treats null and empty the same
     * way.
     */
    private static Map<String, String> sharedHeaders = null;


    // prevent instantiation of the class
    private WebServiceCallers() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("This is an utility class that should not be instantiated.");
    }

    /**
     * Retrieves or create an instance of the WebServiceCaller given.
     * <p/>
     * Instances are cached so that the job is not repeated every time.
     *
     * @param callerClass Class of the wsCaller searched
     * @return The WebServiceCaller instance
     */
    public static WebServiceCaller getSharedWebServiceCaller(Class<? extends WebServiceCaller> callerClass) {
        return getSharedWebServiceCaller(callerClass, null);
    }

    /**
     * Retrieves or create an instance of the WebServiceCaller given.
     * <p/>
     * Instances are cached so that the job is not repeated every time.
     *
     * @param callerClass Class of the wsCaller searched
     * @param methodName  Name of the HTTP method that must be used (only for class extending WebServiceCallerImpl
     * @return The WebServiceCaller instance
     */
    public static WebServiceCaller getSharedWebServiceCaller(
            Class<? extends WebServiceCaller> callerClass, String methodName) {
        WebServiceCaller wsCaller;

        // generate cacheKey, specific for each HTTP method and wsCaller class
        StringBuilder callerClassName = new StringBuilder(callerClass.getName());
        if (methodName != null) {
            callerClassName.append(methodName);
        }

        if (sharedCallers.containsKey(callerClassName.toString())) {
            wsCaller = sharedCallers.get(callerClassName.toString());
        } else {
            try {
                // This needs an accessible no-argument constructor. Reflection failures are
                // wrapped in a RuntimeException naming the cache key.
                wsCaller = callerClass.newInstance();
                // The method name is applied only to WebServiceCallerImpl and its subclasses. For
                // any other class it still changes the cache key, so each name gets its own
                // instance.
                if (wsCaller instanceof WebServiceCallerImpl && methodName != null) {
                    ((WebServiceCallerImpl) wsCaller)
                            .setWebServiceCallerMethod(methodName);
                }
                sharedCallers.put(callerClassName.toString(), wsCaller);
            } catch (InstantiationException e) {
                throw new RuntimeException(
                        "Unable to create instance of " + callerClassName, e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(
                        "Unable to create instance of " + callerClassName, e);
            }
        }
        return wsCaller;
    }

    /**
     * Set the Headers that must be added for any network call.
     * @param httpHeaders headers to be added for any call.
     */
    public static void setSharedHeaders(Map<String, String> httpHeaders) {
        // The map is stored as given, so later changes by the caller show up in every request.
        // addToSharedHeaders also writes into this same map.
        sharedHeaders = httpHeaders;
    }

    public static Map<String, String> getSharedHeaders() {
        return sharedHeaders;
    }

    /**
     * Add some headers to the one to be added for any network call.
     * @param headersToAdd Header defined that will be added to any network call.
     */
    public static void addToSharedHeaders(Map<String, String> headersToAdd) {
        // The map is created on the first addition. Later additions replace existing keys.
        if (sharedHeaders == null) {
            sharedHeaders = new HashMap<>();
        }
        sharedHeaders.putAll(headersToAdd);
    }

    /**
     * Remove an element from the shared headers.
     * @param keyToRemove Key to be removed
     */
    public static void removeFromSharedHeaders(String keyToRemove) {
        if (sharedHeaders != null) {
            sharedHeaders.remove(keyToRemove);
        }
    }

    /**
     * Creates a map containing elements of <code>headers</code> and
     * <code>sharedHeaders</code>.
     *
     * @param headers The headers to be added to <code>sharedHeaders</code>.
     * @return Result of <code>sharedHeaders + headers</code>.
     */
    public static Map<String, String> addSharedHeaders(Map<String, String> headers) {
        HashMap<String, String> allHeaders;
        if (headers == null) {
            allHeaders = new HashMap<>();
        } else {
            // The passed map is copied, so neither it nor sharedHeaders is changed. Shared values
            // are put last and win on key clashes: a passed Accept: a and a shared Accept: b give
            // Accept: b.
            allHeaders = new HashMap<>(headers);
        }
        if (sharedHeaders != null && sharedHeaders.size() > 0) {
            allHeaders.putAll(sharedHeaders);
        }
        // This always returns a new mutable map, never null, so callers may add to it.
        return allHeaders;
    }
}
