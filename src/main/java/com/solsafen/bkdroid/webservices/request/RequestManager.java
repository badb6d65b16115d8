package com.solsafen.bkdroid.webservices.request;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solsafen.bkdroid.core.weak.LocalServiceBinderWeak;
import com.solsafen.bkdroid.data.InterfaceDataEnvelope;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.ParsingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class that acts as a factory to send requests and store them in a queue.
 * <p>Besides, it allows to set a {@link RequestListener} to be notified when a request has been executed.</p>
 * <p>It can also set a {@link RequestSpecificListener} for particular events.</p>
 *
 */
@SuppressWarnings("unused")
public class RequestManager implements ServiceConnection {
    private static final String TAG = "RequestManager";
    private Context mApplicationContext;
    private RequestService mRequestService;
    private RequestFactory mRequestFactory;

    /**
     * Requests are keyed by Request's equals/hashCode, and nothing here removes an entry. A
     * finished request keeps its COMPLETED, FAILED or CANCELLED state, and that state is what lets
     * executeRequest send it again.
     */
    private Map<Request, Request.State> mRequestMap;
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove listeners while
     * a notification loop is running.
     */
    private Set<RequestListener> mListeners;
    private RequestListener.OnPostFinished mOnPostFinishedListener;

    /**
     * Only dumpRequests reads this. When it is true, every start and finish logs the whole request
     * map instead of just the STARTED count.
     */
    private boolean mDumpAllRequests = false;

    /**
     * Constructor.
     */
    private RequestManager() {
        mListeners = new CopyOnWriteArraySet<>();
        // The initial capacity of 5 is only a sizing hint; the map grows as needed.
        mRequestMap = new ConcurrentHashMap<>(5);
    }

    /**
     * Gets the instance.
     */
    public static RequestManager getInstance() {
        // INSTANCE is built on the first call, when the holder class is initialised. The JVM's
        // class initialisation guarantees a single instance without locking.
        return RequestManagerHolder.INSTANCE;
    }

    private static class RequestManagerHolder {
        private static final RequestManager INSTANCE = new RequestManager();
    }

    /**
     * Cloning is not supported in this singleton.
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Sets the provided context.
     */
    public void setApplicationContext(Context context) {
        // Keeps only the application context, so this process-wide singleton never holds an
        // Activity. It must be called before executeRequest, and a null context throws here.
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Sets the {@link RequestFactory} to create requests.
     */
    public void setRequestFactory(RequestFactory requestFactory) {
        // It must be set before any createRequest call, which otherwise throws
        // IllegalStateException.
        mRequestFactory = requestFactory;
    }

    /**
     * Set the value about dumping all requests each time a request is completed.
     * @param dumpAllRequest
     */
    public void setDumpAllRequest(boolean dumpAllRequest) {
        mDumpAllRequests = dumpAllRequest;
    }

    /**
     * Creates a {@link Request}.
     * <p>It won't execute it.</p>
     * @param method name of the method in the xml file
     * @param parameters map of parameters
     */
    public Request createRequest(String method, Map<String, Object> parameters) {
        return createRequest(method, parameters, null);
    }

    /**
     * Creates a {@link Request} with the specified {@link RequestSpecificListener}.
     * <p>It won't execute it.</p>
     * @param method name of the method in the xml file
     * @param parameters map of parameters
     * @param listener the specific listener for this request
     */
    public Request createRequest(String method, Map<String, Object> parameters, RequestSpecificListener listener) {
        // A non-null listener is made exclusive by default, so the global listeners are not told
        // about this request.
        return createRequest(method, parameters, listener, listener != null);
    }

    /**
     * Creates a {@link Request} with the specified {@link RequestSpecificListener}.
     * <p>It won't execute it.</p>
     * @param method name of the method in the xml file
     * @param parameters map of parameters
     * @param requestSpecificListener the specific listener for this request
     * @param exclusiveListener set this to true if you don't want any other listener called when the request completes
     */
    public Request createRequest(String method, Map<String, Object> parameters, RequestSpecificListener requestSpecificListener, boolean exclusiveListener) {
        if (mRequestFactory == null) {
            throw new IllegalStateException("A RequestFactory must be set before any attempt to create a Request.");
        }

        // The factory may return null; callers then get null back and nothing is executed.
        Request request = mRequestFactory.create(method, parameters);

        // The exclusive flag is applied only together with a specific listener. Without one, the
        // request keeps whatever isNeedCallAllListener default it already has.
        if (request != null && requestSpecificListener != null) {
            request.setRequestSpecificListener(requestSpecificListener);
            request.setNeedCallAllListener(!exclusiveListener);
        }

        return request;
    }

    /**
     * Creates a {@link Request} with the specified method & parameters.
     * <p>It will call the request service to execute it asynchronously.</p>
     * <p>It will notify all the {@link RequestListener}s set in this {@link RequestManager}.</p>
     * @param method name of the method in the xml file
     * @param parameters map of parameters
     */
    public Request createAndExecuteRequest(String method, Map<String, Object> parameters) {
        return createAndExecuteRequest(method, parameters, null);
    }

    /**
     * Creates a {@link Request} with the specified method & parameters
     * <p>It will call the request service to execute it asynchronously.</p>
     * <p>It will notify all the {@link RequestListener}s set in this {@link RequestManager}
     * plus the provided {@link RequestSpecificListener}.</p>
     * @param method name of the method in the xml file
     * @param parameters map of parameters
     */
    public Request createAndExecuteRequest(String method, Map<String, Object> parameters, RequestSpecificListener requestSpecificListener) {
        // As with createRequest, passing a listener makes it exclusive unless the four-argument
        // form is used.
        return createAndExecuteRequest(method, parameters, requestSpecificListener, null != requestSpecificListener);
    }

    /**
     * Creates a {@link Request} with the specified method & parameters.
     * <p>It will call the request service to execute it asynchronously.</p>
     * <p>It will notify only all the {@link RequestSpecificListener}s set in this {@link RequestManager}</p>
     * @param method name of the method in the xml file
     * @param parameters map of parameters
     * @param requestSpecificListener a listner that will be called when the request completes
     * @param exclusiveListener true only the {@link RequestSpecificListener} will be called
     */
    public Request createAndExecuteRequest(String method, Map<String, Object> parameters, RequestSpecificListener requestSpecificListener, boolean exclusiveListener) {
        Request request = createRequest(method, parameters, requestSpecificListener, exclusiveListener);

        if (request != null) {
            executeRequest(request);
        }

        return request;
    }

    /**
     * Executes a custom request.
     * <p>Use it if you created a subclass that you want to execute.</p>
     * @param request the request to execute
     * @return <code>true</code> if the request was sent, <code>false</code> otherwise
     */
    public boolean executeRequest(Request request) {
        boolean requestSent = true;

        if (mApplicationContext == null) {
            throw new IllegalStateException("A Context must be set before any attempt to execute a Request.");
        }

        // Duplicate detection goes through the map, so an equal request that is still PENDING or
        // STARTED is dropped and false is returned. A request whose last state is COMPLETED,
        // FAILED or CANCELLED is sent again.
        Request.State requestState = mRequestMap.get(request);
        if(requestState == Request.State.PENDING || requestState == Request.State.STARTED) {
            requestSent = false;
            BkLog.d(TAG, "Duplicated request ignored: %s", request);
        }
        else {
            // we post the request in the map that we keep
            mRequestMap.put(request, Request.State.PENDING);

            // The entry is marked PENDING before binding because onServiceConnected starts every
            // PENDING entry. Requests queued while the bind is in progress therefore all start
            // once the service is up.
            if (isServiceConnected()) {
                internalStartRequest(request);
            }
            else {
                // bind the service
                mApplicationContext.bindService(new Intent(mApplicationContext, RequestService.class), this, Context.BIND_AUTO_CREATE);
            }
        }

        return requestSent;
    }

    /**
     * Executes a custom request synchronously.
     * <p>Use it if you created a subclass that you want to execute.</p>
     * @param <TResult> result from the request
     * @param request the request to execute
     */
    public <TResult> TResult executeRequestSync(Request request) throws IOException, ParsingException {
        // This runs on the caller's thread and bypasses the map, the listeners and the service.
        // The status code is not inspected; the response goes straight to parseResponse.
        // IOException and ParsingException reach the caller.
        Response response = request.callWebService();
        TResult result = request.parseResponse(response);

        // save data envelopes
        if (result instanceof InterfaceDataEnvelope) {
            InterfaceDataEnvelope dataEnvelope = (InterfaceDataEnvelope)result;
            // Every envelope is saved here, whatever shouldSaveInBackground returns.
            dataEnvelope.saveByWS();
        }

        return result;
    }

    /**
     * Cancels a request's execution.
     * <p>If the provided request is currently running, it will be cancelled if possible.
     * This process depends in which method was called and how long it has been running when this method is called.</p>
     *
     * @param request the request to cancel
     * @param mayInterruptIfRunning you can set this to true if you are sure it is fine to cancel the execution of the request while it is running or set it to false if you want to just prevent its execution.
     */
    public void cancelRequest(Request request, boolean mayInterruptIfRunning) {
        // Only PENDING or STARTED requests are affected; unknown or finished ones are ignored. If
        // the service is not bound yet, the CANCELLED mark alone keeps onServiceConnected from
        // starting the request, because it starts only PENDING entries.
        if(isRunning(request)) {
            // we post the request in the map that we keep as cancelled in advance. This is not perfect as it can be already currently running and if the cancel is not complete, its status is wrong,
            // but we prefer to relax the accuracy while it is low risk.
            mRequestMap.put(request, Request.State.CANCELLED);

            if (isServiceConnected()) {
                mRequestService.cancelRequest(request, mayInterruptIfRunning);
            }
        }
    }

    /**
     * Cancels all requests' execution.
     *
     * @param mayInterruptIfRunning you can set this to true if you are sure it is fine to cancel the execution of the requests while they are running or set it to false if you want to just prevent their execution.
     */
    public void cancelAllRequests(boolean mayInterruptIfRunning) {
        // setValue on a ConcurrentHashMap entry writes through to the map.
        for(Map.Entry<Request, Request.State> entry : mRequestMap.entrySet()) {
            if(isRunning(entry.getKey())) {
                // we post the request in the map that we keep as cancelled in advance. This is not perfect as it can be already currently running and if the cancel is not complete, its status is wrong,
                // but we prefer to relax the accuracy while it is low risk.
                entry.setValue(Request.State.CANCELLED);
            }
        }

        // This call is made whether or not any entry was running, and it cancels every task the
        // service still tracks.
        if (isServiceConnected()) {
            mRequestService.cancelAllRequests(mayInterruptIfRunning);
        }
    }

    private void internalStartRequest(Request request) {
        if (mRequestService != null) {
            // The request is marked STARTED before it is handed over, so an executeRequest call
            // made during the run is still rejected as a duplicate.
            mRequestMap.put(request, Request.State.STARTED);
            mRequestService.executeRequest(request);

            dumpRequests(request);
        }
        else {
            // Callers check isServiceConnected first, so this path only triggers if the service is
            // cleared in between.
            throw new IllegalStateException("The request service must not be null to start a request.");
        }
    }

    /**
     * @return the request's given state if it is in this {@link RequestManager}, null otherwise
     */
    public Request.State getState(Request request) {
        // Returns null for a request that was never passed to executeRequest.
        return mRequestMap.get(request);
    }

    /**
     * Returns the set of requests that are currently running.
     * @return a new set with requests.
     */
    public Set<Request> getRunningRequests() {
        // This is a snapshot; later state changes do not alter the returned set.
        Set<Request> runningRequests = new HashSet<>();

        for (Request request : mRequestMap.keySet()) {
            if (isRunning(request)) {
                runningRequests.add(request);
            }
        }

        return runningRequests;
    }

    /**
     * Checks if the provided request is currently running.
     * @return <code>true</code> if the request is running.
     */
    public boolean isRunning(Request request) {
        // PENDING counts as running: such a request is queued and waiting for the service bind.
        return mRequestMap.get(request) == Request.State.PENDING || mRequestMap.get(request) == Request.State.STARTED;
    }

    /**
     * Checks if a request is pending or running.
     * @return <code>true</code> if there is at least one request running.
     */
    public boolean hasRunningRequest() {
        return mRequestMap.containsValue(Request.State.STARTED) || mRequestMap.containsValue(Request.State.PENDING);
    }

    /**
     * RequestTask calls this when a request succeeds. The state is set to COMPLETED first, so a
     * listener that calls isRunning sees the request as finished and may execute it again.
     */
    void notifyOnCompleted(Request request, Object result) {
        mRequestMap.put(request, Request.State.COMPLETED);
        // The listener is read before the callback so the dump still names it even if it detaches
        // itself.
        RequestSpecificListener requestSpecificListener = request.getRequestSpecificListener();

        // the requestSpecificListener listener is called first
        if (requestSpecificListener != null) {
            boolean deleteListener = requestSpecificListener.onSpecificRequestCompleted(request, result);

            // Detaching means a later run of the same request will not call this listener again.
            if (deleteListener) {
                request.setRequestSpecificListener(null);
            }
        }

        // When the specific listener is exclusive, the global listeners and the post-finished hook
        // are both skipped.
        if(request.isNeedCallAllListener()) {
            // then call all the listeners
            synchronized (mListeners) {
                for (RequestListener requestListener : mListeners) {
                    requestListener.onCompleted(request, result);
                }
            }

            if (mOnPostFinishedListener != null) {
                mOnPostFinishedListener.onPostFinished(request);
            }
        }

        dumpRequests(request, request.isNeedCallAllListener(), requestSpecificListener);
    }

    /**
     * This is the failure counterpart of notifyOnCompleted and follows the same order: state
     * first, then the specific listener, then the global listeners, then the hook.
     */
    void notifyOnFailed(Request request, RequestError error) {
        mRequestMap.put(request, Request.State.FAILED);

        RequestSpecificListener requestSpecificListener = request.getRequestSpecificListener();

        // the requestSpecificListener listener is called first
        if (requestSpecificListener != null) {
            boolean deleteListener = requestSpecificListener.onSpecificRequestFailed(request, error);

            if (deleteListener) {
                request.setRequestSpecificListener(null);
            }
        }

        if( request.isNeedCallAllListener()) {
            // then call all the listeners
            for (RequestListener requestListener : mListeners) {
                requestListener.onFailed(request, error);
            }

            if (mOnPostFinishedListener != null) {
                mOnPostFinishedListener.onPostFinished(request);
            }
        }

        dumpRequests(request, request.isNeedCallAllListener(), requestSpecificListener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // This assumes the binder is a LocalServiceBinderWeak; any other binder type throws
        // ClassCastException at this cast.
        Service service = (Service) ((LocalServiceBinderWeak)binder).getService();
        if (service instanceof RequestService) {
            mRequestService = (RequestService)service;

            // we know the service to be ready
            // start all pending requests
            for (Map.Entry<Request, Request.State> requestEntry : mRequestMap.entrySet()) {
                // Only PENDING entries start. Entries set to CANCELLED while the service was
                // unbound stay unstarted.
                if (requestEntry.getValue() == Request.State.PENDING) {
                    internalStartRequest(requestEntry.getKey());
                }
            }
        }
        else {
            throw new ClassCastException("The service bound to the RequestManager must be a RequestService.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The next executeRequest binds again. Entries already marked STARTED keep that state in
        // the map.
        mRequestService = null;
    }

    /**
     * @return <code>true</code> if the service is not null.
     */
    private boolean isServiceConnected() {
        return mRequestService != null;
    }

    /**
     * Adds a {@link RequestListener}.
     * @param requestListener the new listener
     */
    public void addRequestListener(RequestListener requestListener) {
        // Set semantics apply: adding an equal listener twice registers it only once.
        mListeners.add(requestListener);
    }

    /**
     * Removes a {@link RequestListener}.
     * @param requestListener the listener to be removed
     */
    public void removeRequestListener(RequestListener requestListener) {
        mListeners.remove(requestListener);
    }

    /**
     * Allow do to some action after all callback (Success, Failed) are executed for a request
     * @param listener listener to be callback after all others
     */
    public void setOnPostFinishedListener(RequestListener.OnPostFinished listener) {
        // The hook runs only for requests that notify all listeners, after those listeners have
        // run.
        this.mOnPostFinishedListener = listener;
    }

    private void dumpRequests(Request request) {
        // A null message resolves to the String overload, so the log shows the request's state
        // without a listener summary.
        dumpRequests(request, null);
    }

    /**
     * Print in logcat all listener called
     */
    private void dumpRequests(Request request, boolean allGlobalListenerCalled, RequestSpecificListener specificListener) {
        // Example with two global listeners A and B and a specific listener C:
        // "(RequestManagerListener (A, B) AND RequestSpecificListener (C) called)".
        if(BkLog.isEnabled()) {
            StringBuilder sb = new StringBuilder("(");

            // Global listener called
            if (allGlobalListenerCalled && mListeners.size() > 0) {
                sb.append("RequestManagerListener (");

                synchronized (mListeners) {
                    boolean firstRequestListener = true;
                    for (RequestListener requestListener : mListeners) {
                        if (!firstRequestListener) {
                            sb.append(", ");
                        } else {
                            firstRequestListener = false;
                        }

                        sb.append(requestListener.getClass().getSimpleName());
                    }
                }

                sb.append(")");
            }

            // Specific listener called
            if (specificListener != null) {
                if (sb.length() > 1) {
                    sb.append(String.format(" AND "));
                }

                sb.append("RequestSpecificListener (");
                sb.append(specificListener.getClass().getSimpleName());
                sb.append(")");
            }

            if (sb.length() > 1) {
                sb.append(String.format(" called"));
            } else {
                sb.append("No listener called");
            }

            sb.append(")");

            dumpRequests(request, sb.toString());
        }
    }

    private void dumpRequests(Request request, String listenerMessage) {
        if(BkLog.isEnabled()) {
            if(request != null) {
                if(request.isLogAsError()) {
                    // The error level is used when the request asks for it. The state is read from
                    // the map at logging time, not when the event happened.
                    BkLog.e(TAG, "# Request (%s) %s %s : %s", request.getMethodName(), mRequestMap.get(request), listenerMessage == null ? "" : listenerMessage, request);
                }
                else {
                    BkLog.v(TAG, "# Request (%s) %s %s : %s", request.getMethodName(), mRequestMap.get(request), listenerMessage == null ? "" : listenerMessage, request);
                }
            }

            if(mDumpAllRequests) {
                BkLog.v(TAG, "Requests list:\n");
                for(Map.Entry<Request, Request.State> entry : mRequestMap.entrySet()) {
                    Request r = entry.getKey();
                    if(r.isLogAsError()) {
                        BkLog.e(TAG, "   %s | %s", entry.getValue(), entry.getKey());
                    }
                    else {
                        BkLog.v(TAG, "   %s | %s", entry.getValue(), entry.getKey());
                    }
                }
            }
            else {
                // Only STARTED entries are counted; PENDING ones are left out.
                int nbLeft=0;
                for(Map.Entry<Request, Request.State> entry : mRequestMap.entrySet()) {
                    if(Request.State.STARTED.equals(entry.getValue())) {
                        nbLeft++;
                    }
                }
                BkLog.v(TAG, "Requests left STARTED : %d\n", nbLeft);
            }
        }
    }
}
