package com.solsafen.bkdroid.webservices.request;

import com.solsafen.bkdroid.response.Response;

/**
 * Class defining a {@link RequestError}, i.e. a class that encapsulates error information
 * (not necessarily an exception. See {@link Type}) and the {@link Response} returned from the
 * server (if any).
 * <p>
 * A call to <code>requestError.getException().getCause()</code> can be made to determine what
 * was the cause for failure.
 * </p>
 * 
 */
public class RequestError {

    /**
     * An enum defining the possible types of error that is provided by this class
     */
    public static enum Type {
        /**
         * Indicates that the failure was related to a problem trying to establish connection with
         * server.
         */
        CONNECTION,
        /**
         * Indicates that the returned response could not be parsed because it does not correspond
         * to what was expected.
         */
        PARSING,
        /**
         * Indicates that a failure occurred but still a response from server was received.
         * <p>
         * The application may analyze the response received from server, because it may contain
         * further information about what specifically was wrong.
         * </p>
         */
        OTHER,

        /**
         * The error type was not set
         */
        UNKNOWN
    }

    /** the type of error */
    private Type mErrorType = Type.UNKNOWN;

    /**
     * The exception that caused the failure
     */
    private Exception mException;

    /**
     * A {@link Response} returned by server
     */
    private Response mResponse;

    /**
     * The type is taken as given, so a null type replaces the UNKNOWN default.
     */
    public RequestError(Type argErrorType, Exception argCause, Response argResponse) {
        super();
        mErrorType = argErrorType;
        mException = argCause;
        mResponse = argResponse;
    }

    /**
     * For errors raised before any response was received; getHttpResponse() then returns null.
     */
    public RequestError(Type argErrorType, Exception argCause) {
        this(argErrorType, argCause, null);
    }

    /**
     * Retrieve the {@link #mErrorType}
     * 
     * @return the Type for this Data Error
     */
    public Type getErrorType() {
        return mErrorType;
    }

    /**
     * Retrieve the {@link #mException}. NOTE: The exception may be chained. Use
     * {@link Exception#getCause()} to retrieve the desired.
     * 
     * @return The actual exception
     */
    public Exception getException() {
        return mException;
    }

    /**
     * @return the httpResponse
     */
    public Response getHttpResponse() {
        return mResponse;
    }

    @Override
    public String toString() {
        // Gives e.g. "PARSING ERROR: " followed by the exception's toString(), or "CONNECTION
        // ERROR: null" when no exception was given.
        return String.format("%s ERROR: %s", mErrorType, mException);
    }
}
