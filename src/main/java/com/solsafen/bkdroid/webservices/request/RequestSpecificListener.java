package com.solsafen.bkdroid.webservices.request;

/**
 * Interface to define specific listeners to specific {@link Request}s.
 *
 */
@SuppressWarnings("unused")
public interface RequestSpecificListener {
    /**
     * Callback method that will be called only for the specific {@link Request} that was notified.
     * <p>It will be called by the {@link RequestManager} when a Request completes successfully.</p>
     * @param request the completed request
     * @param result result of the API call
     * @return <code>true</code> if the listener must be removed from the request
     */
    public boolean onSpecificRequestCompleted(Request request, Object result);

    /**
     * Callback method that will be called only for the specific {@link Request} that was notified.
     * <p>It will be called by the {@link RequestManager} when a Request fails on any error (scope included).</p>
     *
     * @param request   the request
     * @param error     the reason (network, scope, parsing, etc.)
     * @return <code>true</code> if the listener must be removed from the request
     */
    public boolean onSpecificRequestFailed(Request request, RequestError error);
}
