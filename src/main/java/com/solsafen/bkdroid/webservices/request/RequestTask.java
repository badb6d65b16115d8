/*
 * Runs one Request on a worker task and reports its outcome to the RequestManager singleton.
 * doWork calls the web service, stores the response on the request and parses either an error body
 * or a normal body; IO and parsing exceptions are not rethrown but kept in mError. onTaskCompleted
 * then uses mError and the cancelled flag to choose between notifyOnFailed, a log-only
 * cancellation, or notifyOnCompleted. shouldSaveInBackground decides whether a data envelope is
 * saved in doWork or in onTaskCompleted, so at most one of them saves it.
 */
package com.solsafen.bkdroid.webservices.request;

import com.solsafen.bkdroid.data.InterfaceDataEnvelope;
import com.solsafen.bkdroid.response.Response;
import com.solsafen.bkdroid.tasks.Task;
import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.webservices.ParsingException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Task that sends a network request and notifies the {@link RequestManager} of its outcome.
 *
 */
class RequestTask<TResult> extends Task<Map<Object, String>, Void, TResult> {
    private static final String TAG = "RequestTask";

    /**
     * Set only through raiseError during doWork; a non-null value routes onTaskCompleted to
     * notifyOnFailed whatever result was returned.
     */
    private RequestError mError = null;
    private Request mRequest;

    public RequestTask(Request request) {
        super();

        mRequest = request;
        setPriority(mRequest.getPriority());
    }

    public Request getRequest() {
        return mRequest;
    }

    private void raiseError(RequestError error) {
        this.mError = error;
    }

    @Override
    protected TResult doWork(Map<Object, String> param) {
        Response response = null;
        Object result = null;

        try {
            response = mRequest.callWebService();
            mRequest.setLastResponse(response);

            // Any status of 400 or above takes the error path, e.g. 404 or 500; 200 or 304 take
            // the normal path.
            if(response.getStatusCode() >= 400) {
                // Error case, we try to parse the response and if nothing is parsed, we generate a generic request error
                try {
                    result = mRequest.parseErrorResponse(response);
                } catch (NullPointerException e) {
                    BkLog.w(TAG, "NPE on error response", e);
                }

                // A parsed error body counts as a result, so such a request reaches
                // notifyOnCompleted with that object. With nothing parsed, a 404 whose phrase is
                // "Not Found" gives the message "[404] Not Found".
                if (result == null) {
                    raiseError(new RequestError(RequestError.Type.OTHER, new IOException(String.format("[%d] %s", response.getStatusCode(), response.getStatusPhrase())), response));
                }
            }
            else {
                // Normal case, parse the result
                if(response.getBytesResponse() != null) {
                    result = mRequest.parseResponse(response);
                }

                // preventively save the result, some data envelope can be saved by the ws
                if (mError == null && !isCancelled() && result instanceof InterfaceDataEnvelope) {
                    InterfaceDataEnvelope dataEnvelope = (InterfaceDataEnvelope)result;

                    if (dataEnvelope.shouldSaveInBackground()) {
                        dataEnvelope.saveByWS();
                    }
                }
            }
        } catch (IOException e) {
            raiseError(new RequestError(RequestError.Type.CONNECTION, e, response));
        } catch (ParsingException e) {
            raiseError(new RequestError(RequestError.Type.PARSING, e, response));
        }

        return (TResult) result;
    }

    @Override
    protected void onTaskCompleted(TResult result) {
        if (mError != null) {
            BkLog.d(TAG, "onTaskCompleted but Error encountered - Error: %s", mError);
            RequestManager.getInstance().notifyOnFailed(mRequest, mError);
        }
        else {
            // A cancelled task with no error is only logged: no listener is called and the
            // manager's map entry is not changed here.
            if (isCancelled()) {
                // if cancelled, we notify, not complete
                onTaskCancelled(new CancellationException("Task completed but was cancelled in the mean time."));
            }
            else {
                // Save request envelopes that were not already saved in the background
                if (result instanceof InterfaceDataEnvelope) {
                    InterfaceDataEnvelope dataEnvelope = (InterfaceDataEnvelope)result;

                    if (!dataEnvelope.shouldSaveInBackground()) {
                        dataEnvelope.saveByWS();
                    }
                }

                BkLog.d(TAG, "onTaskCompleted - Result: %s", result);
                RequestManager.getInstance().notifyOnCompleted(mRequest, result);
            }
        }
    }

    @Override
    protected void onTaskCancelled(Exception e) {
        BkLog.d(TAG, "Task cancelled. Request: %s Exception: %s", mRequest, e);
    }

    @Override
    protected void onTaskFailed(Exception e) {
        BkLog.d(TAG, "onTaskFailed:", e);
        // Unlike errors raised in doWork, this error carries no response.
        RequestManager.getInstance().notifyOnFailed(mRequest, new RequestError(RequestError.Type.OTHER, e));
    }
}
