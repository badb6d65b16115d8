package com.renvibex.androidapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.solsafen.bkdroid.webservices.request.RequestListener;
import com.solsafen.bkdroid.webservices.request.RequestManager;
import com.renvibex.androidapp.GCMIntentService;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.Contact;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.ErrorEnveloppe;
import com.renvibex.androidlib.model.SearchDirection;
import com.renvibex.androidlib.model.SearchType;
import com.renvibex.androidlib.model.StationsList;
import com.renvibex.androidlib.util.ParserUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Caller implements RequestListener {

    private static final String TAG = Caller.class.getSimpleName();

    private static final String WS_KEY_AUTOCOMPLETE_STATIONS = "stations";


    /**
     * The set of listeners.
     */
    private Set<OnCallerResultListener> mListeners = new CopyOnWriteArraySet<OnCallerResultListener>();
    private Context mApplicationContext;
    private List<EntryPoint> mCurrentStationsList;
    private ArrayList<Contact> mContactsList;

    /**
     * Map linking a request key (returned by request.getKey()) to the number of times the
     * request was send again after a failure.
     */
    private Map<String, Integer> callerRequestNumber = new HashMap<String, Integer>();

    /**
     * Default private constructor.
     */
    private Caller() {

        // The singleton registers itself once with the RequestManager, so completions and failures
        // of every request that manager runs arrive in onCompleted and onFailed.
        RequestManager.getInstance().addRequestListener(this);
    }

    /**
     * This must be set before any method that reads or writes preferences, such as callStationsWS,
     * the push calls or a stations refresh. Those methods use this context directly.
     */
    public void setApplicationContext(Context a_applicationContext) {
        this.mApplicationContext = a_applicationContext;
    }

    /**
     * Sends the request.
     *
     * @param request          The request to call.
     * @param a_checkInternet  A boolean to determine whether the request needs a network connection to be executed.
     *                         The network is currently always considered available.
     * @return The corresponding Request.
     */
    public Request call(Request request, boolean a_checkInternet) {
        boolean networkAvailable = true;
        // Registering the key with a count of 0 is what makes onFailed retry this request. Calling
        // again with a request that has the same key resets the count shared by both.
        callerRequestNumber.put(request.getKey(), 0);

        // check network connection
        if (a_checkInternet && !networkAvailable) {
            handleOnWebServiceError(request, new RequestError(RequestError.Type.CONNECTION, null));
        } else {
            RequestManager.getInstance().executeRequest(request);
        }

        return request;
    }

    /**
     * Static method to test network connection.
     * @param a_context The context from which the test is done.
     * @return True if the network is available, false if a network connection is required to continue.
     */
    public static boolean isNetworkAvailable(Context a_context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) a_context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means the device has no connection at the moment; this says
        // nothing about whether a connected network can reach the server.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * If a request is ongoing, cancel it.
     *
     * @param request The request to cancel.
     */
    public void cancelRequest(Request request) {
        if (request != null) {
            RequestManager.getInstance().cancelRequest(request, true);
        }
    }

    /**
     * Lazy load of the singleton.
     * @return The unique instance of the caller class.
     */
    public static Caller getInstance() {
        // The holder class is initialized on the first call, and JVM class initialization makes
        // that single construction thread-safe without locking.
        return CallerHolder.INSTANCE;
    }

    /**
     * Holder class for the singleton.
     */
    private static class CallerHolder {
        private static final Caller INSTANCE = new Caller();
    }

    /**
     * This is an inner, non-static class, so creating one needs an enclosing Caller. It carries
     * the server Error out of onCompleted inside a RequestError.
     */
    public class CallerException extends Exception {
        private com.renvibex.androidlib.model.Error error;

        public CallerException(com.renvibex.androidlib.model.Error error) {
            this.error = error;
        }

        public com.renvibex.androidlib.model.Error getError() {
            return error;
        }

        public void setError(com.renvibex.androidlib.model.Error error) {
            this.error = error;
        }
    }

    /*
     * CALLBACKS
     */
    /**
     * Interface for listeners of the Caller class.
     * A call to onCallResult or onCallError is made for a finished request. It is advised to
     * perform results processing when a call to onFinishAllRequest() occurs.
     */
    public interface OnCallerResultListener {

        /**
         * This method is called before all other results processing method.
         * @param request The request that finished.
         * @param o The corresponding results object.
         * @return True to consume the event, false otherwise.
         */
        boolean onCallResult(Request request, Object o);

        /**
         * This method is called when a request returned an error. The error may be connection, or
         * server side.
         * @param request The request that finished with errors.
         * @param error The corresponding error object.
         * @return True to consume the event, false otherwise.
         */
        boolean onCallError(Request request, RequestError error);

        /**
         * This method is called when all requests are finished (waiting queue is empty). It is
         * advised to perform all changes relative to request responses, using this method. This
         * method is called on all finished requests.
         * @return True to consume the event, false otherwise.
         */
        boolean onFinishAllRequest();
    }

    @Override
    public void onCompleted(Request request, Object response) {
        // A well-formed response carrying an ErrorEnveloppe is a server-side failure. Routing it
        // through onFailed lets it use the same retry count as network errors, and listeners
        // receive it as a RequestError of type OTHER that wraps a CallerException.
        if (response != null && response instanceof ErrorEnveloppe) {
            ErrorEnveloppe errorEnveloppe = (ErrorEnveloppe) response;

            // wrap the server error in a request error
            RequestError requestError = new RequestError(RequestError.Type.OTHER, new CallerException(errorEnveloppe.getError()));
            onFailed(request, requestError);
        } else {
            handleOnRefresh(request, response);
        }
    }

    @Override
    public void onFailed(Request request, RequestError error) {
        // A request is retried only if its key was registered by call(); the count starts at 0
        // there, so it is re-executed while the count is 0 or 1. That gives at most two retries
        // and three attempts in all before listeners see the error. Requests that the
        // RequestManager runs without going through call() fail straight away.
        if (callerRequestNumber.containsKey(request.getKey()) && callerRequestNumber.get(request.getKey()) < 2) {

            callerRequestNumber.put(request.getKey(), callerRequestNumber.get(request.getKey()) + 1);

            RequestManager.getInstance().executeRequest(request);
            return;
        }
        handleOnWebServiceError(request, error);

    }

    public void addOnCallerResultListener(OnCallerResultListener listener) {
        mListeners.add(listener);
    }

    public void removeOnCallerResultListener(OnCallerResultListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notifies the listeners that a request failed, inside a block synchronized on the listeners set.
     */
    private void handleOnWebServiceError(Request request, RequestError error) {
        // This is evaluated once, before notifying anyone, so every listener in this pass sees the
        // same answer even if requests start during the callbacks.
        boolean callOnFinishAllRequest = RequestManager.getInstance().getRunningRequests().size() == 0;
        synchronized (mListeners) {
            for (OnCallerResultListener wsl : mListeners) {
                boolean catchWS = false;
                if(request!=null){
                    catchWS = wsl.onCallError(request, error);
                }
                if (callOnFinishAllRequest) {
                    // When no request is running, the value returned by onFinishAllRequest
                    // replaces the one from onCallError. Whether later listeners are reached then
                    // depends only on onFinishAllRequest.
                    catchWS = wsl.onFinishAllRequest();
                }
                // A consuming listener stops the loop. Listeners registered later get neither
                // callback, so registration order sets priority. CopyOnWriteArraySet iterates in
                // insertion order over a snapshot, so adding or removing listeners from inside a
                // callback does not disturb this loop.
                if(catchWS){
                    break;
                }
            }
        }
    }

    private void handleOnRefresh(Request request, Object result) {

        // Only the "stations" method returning a StationsList updates the stored time.
        // callStationsWS later sends that time as lastUpdate, and it is written before the
        // InitializationManager and the listeners see the data.
        if (result instanceof StationsList && WS_KEY_AUTOCOMPLETE_STATIONS.equals(request.getMethodName())) {
            // update initialization manager
            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext)
            .edit();
            editor.putLong("com.renvibex.androidapp.ter_stations_update_time", System.currentTimeMillis());
            SharedPreferenceManager.apply(editor);

            InitializationManager.getInstance().update((StationsList) result);
        }

        // manage null result when the data are not modified (http code 304)
        boolean no_modification = false;
        // A 304 answer to an If-None-Match request (see callStationsListWS) has a null result. It
        // is still forwarded, with null, so listeners must accept a null object. Any other null
        // result reaches no listener, not even onFinishAllRequest.
        if (request.getLastResponse()!=null && request.getLastResponse().getStatusCode()==304
                && result == null) {
            no_modification = true;
        }
        if (result != null || no_modification) {
            if (mListeners != null && mListeners.size() > 0) {
                boolean callOnFinishAllRequest = RequestManager.getInstance().getRunningRequests().size() == 0;
                synchronized (mListeners) {
                    for (OnCallerResultListener wsl : mListeners) {
                        boolean catchWS = false;
                        if(request != null){
                            catchWS = wsl.onCallResult(request, result);
                        }
                        // Same override rule as in handleOnWebServiceError: when the queue is
                        // empty, the result of onFinishAllRequest decides whether the loop stops.
                        if (callOnFinishAllRequest) {
                            catchWS = wsl.onFinishAllRequest();
                        }
                        if(catchWS){
                            break;
                        }
                    }
                }
            }
        }
    }

    public static boolean isConnectionError(RequestError error) {
       // The instanceof test is false for null, so a null error yields false rather than throwing.
       return (error instanceof RequestError && error.getErrorType()==RequestError.Type.CONNECTION);
    }

    /*
     * WEBSERVICES CALLS
     */

    public List<EntryPoint> getCurrentStationsList() {
        // This never returns null. A null passed to setCurrentStationsList is replaced by a new
        // empty list on the next read.
        if (mCurrentStationsList == null) {
            mCurrentStationsList = new ArrayList<EntryPoint>();
        }
        return mCurrentStationsList;
    }

    public void setCurrentStationsList(List<EntryPoint> a_stationsList) {
        mCurrentStationsList = a_stationsList;
    }

    public Request callAddressWS(double a_latitude, double a_longitude) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("latitude", a_latitude);
        args.put("longitude", a_longitude);

        Request request = RequestManager.getInstance().createRequest("addresslocation", args);
        return call(request, true);
    }

    public Request callEntryPointsWS(double a_latitude, double a_longitude, int a_radius) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("latitude", a_latitude);
        args.put("longitude", a_longitude);
        args.put("distance", a_radius);

        Request request = RequestManager.getInstance().createRequest("entrypoints", args);

        return call(request, true);
    }

    public Request callArealocation(double a_latitude, double a_longitude) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("latitude", a_latitude);
        args.put("longitude", a_longitude);

        Request request = RequestManager.getInstance().createRequest("arealocation", args);

        return call(request, true);
    }

    /**
     * Call the autocomplete entry points service with the appropriate type (st).
     *
     * @param name The name to search.
     * @return The corresponding Request.
     */
    public Request callEntryPointsWS(String name) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("name", name);
        args.put("type", "st");

        Request request = RequestManager.getInstance().createRequest("entrypoints", args);
        return call(request, true);
    }

    /**
     * Call the autocomplete entrypoints service with the appropriate type (ad).
     *
     * @param address The street address to search.
     * @param city The city to search.
     * @return The corresponding Request.
     */
    public Request callCityEntryPointsWS(String address, String city) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // URLEncoder.encode(String) uses the platform default charset and turns spaces into '+';
        // for example, "Saint Malo" is sent as "Saint+Malo". The station-name overload
        // callEntryPointsWS(String) sends its name unencoded.
        args.put("name", URLEncoder.encode(address));
        args.put("city", URLEncoder.encode(city));
        args.put("type", "ad");

        Request request = RequestManager.getInstance().createRequest("entrypoints", args);
        return call(request, true);
    }

    /**
     * Call the autocomplete entry points service for cities with the appropriate type (ci).
     *
     * @param name The city name to search.
     * @return The corresponding Request.
     */
    public Request callCityEntryPointsWS(String name) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("name", URLEncoder.encode(name));
        args.put("type", "ci");

        Request request = RequestManager.getInstance().createRequest("entrypoints", args);
        return call(request, true);
    }

    /**
     * Call the station infos service.
     *
     * @param stationId Id of the station to search.
     * @param lastUpdate Unused.
     * @return The corresponding Request.
     */
    public Request callStationWS(String stationId, String lastUpdate) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("uic", stationId);

        Request request = RequestManager.getInstance().createRequest("station", args);
        return call(request, true);
    }

    /**
     * Call the train infos service with the train region.
     *
     * @param trainNumber The train number to search.
     * @param lastUpdate The date param, can be null.
     * @param regionId The id of the region.
     * @return The corresponding Request.
     */
    public Request callTrainWS(String trainNumber, String lastUpdate, int regionId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("number", trainNumber);
        args.put("region", regionId);
        if (lastUpdate != null) {
            args.put("date", lastUpdate);
        }

        Request request = RequestManager.getInstance().createRequest("train", args);
        return call(request, true);
    }

    /**
     * Call the train infos service with the train region, the uic of departure station, and the departure time.
     *
     * @param trainNumber The train number to search.
     * @param uic UIC of the departure station of the train.
     * @param code The code param, can be null.
     * @param timeDepart The departure time of the train.
     * @param regionId The id of the region.
     * @return The corresponding Request.
     */
    public Request callTrainWS(String trainNumber, String uic, String code, Date timeDepart, int regionId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("number", trainNumber);
        args.put("uic", uic);
        if (code != null) {
            args.put("code", code);
        }
        // timeDepart must be non-null, since it is formatted unconditionally. The code parameter
        // is sent only when it is non-null.
        args.put("date", ParserUtils.getTimeFormat().format(timeDepart));
        args.put("region", regionId);

        Request request = RequestManager.getInstance().createRequest("train", args);
        return call(request, true);
    }

    /**
     * Call the train infos service with the train region.
     *
     * @param trainNumber The train number to search.
     * @param timeDepart The departure time of the train to search.
     * @param regionId The region id of the train.
     * @return The corresponding Request.
     */
    public Request callTrainWS(String trainNumber, Date timeDepart, int regionId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("number", trainNumber);
        args.put("date", ParserUtils.getTimeFormat().format(timeDepart));
        args.put("region", regionId);

        Request request = RequestManager.getInstance().createRequest("train", args);
        return call(request, true);
    }

    /**
     * Call the train infos service with the train region and the uic of departure station.
     *
     * @param trainNumber The train number to search.
     * @param uic UIC of the departure station of the train.
     * @param code The code param, can be null.
     * @param regionId The id of the region.
     * @return The corresponding Request.
     */
    public Request callTrainWS(String trainNumber, String uic, String code, int regionId) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("number", trainNumber);
        args.put("uic", uic);
        if (code != null) {
            args.put("code", code);
        }
        args.put("region", regionId);

        Request request = RequestManager.getInstance().createRequest("train", args);
        return call(request, true);
    }

    /**
     * Call for a station list update. Uses the time of the last local update to notify of the changes.
     * @return The corresponding Request.
     */
    public Request callStationsWS() {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("lastUpdate",
                ParserUtils.getTimeFormat().format(new Date(SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getLong("com.renvibex.androidapp.ter_stations_update_time", 0))));

        Request request = RequestManager.getInstance().createRequest("stations", args);
        return call(request, true);
    }

    /**
     * Call for a station list update using a specified etag. Allows to receive a 304 status code
     * response when files are unchanged.
     * @param eTag The etag to add to the request.
     * @param url The base url of the request.
     * @return The corresponding Request.
     */
    public Request callStationsListWS(String eTag, String url) {
        HashMap<String, String> header = new HashMap<String, String>();
        Request request = RequestManager.getInstance().createRequest("stationList", null);
        // The etag lets the server answer 304 when nothing changed. handleOnRefresh forwards that
        // null result to listeners instead of dropping it.
        header.put("If-None-Match", eTag);
        request.addHeaders(header);
        // This request takes its base URL from the caller rather than from the request
        // configuration.
        request.setBaseUrl(url);
        return call(request, true);
    }

    public Request callCrowdSourcingData(double latitude, double longitude, String trainNumber, String appVersionName) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("lat", latitude);
        args.put("lgt", longitude);
        args.put("train", trainNumber);
        args.put("version", appVersionName);
        args.put("device", "android");


        Request request = RequestManager.getInstance().createRequest("crowdsourcingdata", args);
        return call(request, true);
    }

    public Request callContactsWS() {

        Request request = RequestManager.getInstance().createRequest("contacts", null);
        return call(request, true);

    }

    public Request callNationalInfoWS() {

        Request request = RequestManager.getInstance().createRequest("national", null);
        return call(request, true);

    }

    public Request callRouteWithIdWS(Date timeDepart, int departureUic, String departureName, int arrivalUic, String arrivalName,
                              SearchType searchMode, SearchDirection searchDirection) {
        HashMap<String, Object> args = new HashMap<String, Object>();

        args.put("date", ParserUtils.getTimeFormat().format(timeDepart));
        args.put("departureId", departureUic);
        args.put("departure", URLEncoder.encode(departureName));

        args.put("arrivalId", arrivalUic);
        args.put("arrival", URLEncoder.encode(arrivalName));
        args.put("type", searchMode.getValue());
        args.put("direction", searchDirection.getValue());

        Request request = RequestManager.getInstance().createRequest("route", args);
        return call(request, true);

    }

    public Request callRouteWithUicWS(Date timeDepart, int departureUic, String departureName, int arrivalUic, String arrivalName,
                                      SearchType type, SearchDirection direction) {
        HashMap<String, Object> args = new HashMap<String, Object>();

        args.put("date", ParserUtils.getTimeFormat().format(timeDepart));
        args.put("departureUic", departureUic);
        args.put("departure", URLEncoder.encode(departureName));

        args.put("arrivalUic", arrivalUic);
        args.put("arrival", URLEncoder.encode(arrivalName));
        args.put("type", type.getValue());
        args.put("direction", direction.getValue());

        Request request = RequestManager.getInstance().createRequest("route", args);
        return call(request, true);

    }

    /**
     * The caller's map is modified in place, and fixed type and direction values overwrite any
     * already present.
     */
    public Request callRouteDelayWithUicWS(HashMap<String, Object> args) {
        try {
            args.put("type", 1);
            args.put("direction", 2);

            // The value is encoded only when decoding leaves it unchanged, meaning it holds no
            // escape sequence yet. For example, "a b" becomes "a+b", while "a%20b" decodes to "a
            // b", differs, and is sent as is. This keeps already-encoded values from being encoded
            // twice.
            if (URLDecoder.decode((String) args.get("departureUic")).equals(
                    args.get("departureUic"))) {
                args.put("departureUic", URLEncoder.encode((String) args.get("departureUic")));
            }
            if (URLDecoder.decode((String) args.get("arrivalUic")).equals(args.get("arrivalUic"))) {
                args.put("arrivalUic", URLEncoder.encode((String) args.get("arrivalUic")));
            }
            if (URLDecoder.decode((String) args.get("date")).equals(args.get("date"))) {
                args.put("date", args.get("date"));
            }

            Request request = RequestManager.getInstance().createRequest("routedelay", args);
            return call(request, true);
        } catch (Exception e) {
            Request request = RequestManager.getInstance().createRequest("routedelay", args);
            return call(request, true);
        }
    }

    public Request callRouteWS(HashMap<String, Object> args) {

        try {
            // Trimming happens only on the branch that encodes, so a value that was already
            // encoded keeps any surrounding spaces it carries.
            if (URLDecoder.decode((String) args.get("departure")).equals(args.get("departure"))) {
                args.put("departure", URLEncoder.encode(((String) args.get("departure")).trim()));
            }
            if (URLDecoder.decode((String) args.get("arrival")).equals(args.get("arrival"))) {
                args.put("arrival", URLEncoder.encode(((String) args.get("arrival")).trim()));
            }
            Request request = RequestManager.getInstance().createRequest("route", args);
            return call(request, true);
        } catch (Exception e) {
            Request request = RequestManager.getInstance().createRequest("route", args);
            return call(request, true);
        }
    }

    public Request callInfosWS(int region) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("area", region);

        Request request = RequestManager.getInstance().createRequest("infos", args);
        return call(request, true);
    }

    public Request callRadioWS(int region) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("area", region);

        Request request = RequestManager.getInstance().createRequest("radio", args);
        return call(request, true);
    }

    public Request callUpdateWS() {
        Request request = RequestManager.getInstance().createRequest("update", null);
        return call(request, true);
    }


    public Request callSubscribePush(String subscribeToString) {
        //save pref
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApplicationContext).edit();
        editor.putBoolean("com.renvibex.androidapp.master_alerts_switch.prefs_key", true);
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }

        //push subscription
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("body", subscribeToString);

        Request request = RequestManager.getInstance().createRequest("PUSH subscribe", args);
        return call(request, true);
    }

    public Request callUpdatePush() {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("token", GCMIntentService.getToken());
        // The guid is null until the push service has stored one, and a null value goes into the
        // arguments as is. The same applies to every call that reads this key.
        args.put("guid", SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY", null));

        Request request = RequestManager.getInstance().createRequest("PUSH update", args);

        return call(request, true);
    }

    public Request callUnSubscribePush(String unSubscribeToString) {

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("body", unSubscribeToString);

        Request request = RequestManager.getInstance().createRequest("PUSH UNsubscribe", args);
        return call(request, true);
    }

    public Request callListPushMessages() {
        String lastDate = SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.last_date_call", null);
        //format yyyyMMdd-HH:mm:ss
        if (lastDate != null) {
            // The stored value is expected in the form yyyyMMdd-HH:mm:ss; spaces are removed
            // before it is sent.
            lastDate = lastDate.replace(" ", "");
        }
        // On the first call, the current time is stored and sent, so this listing starts from now
        // rather than from some earlier point.
        if (lastDate == null) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
            Date toDay = new Date();
            lastDate = dateFormat.format(toDay);

            SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).edit();
            editor.putString("com.renvibex.androidapp.last_date_call", lastDate);
            SharedPreferenceManager.apply(editor);
        }

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("guid", SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY", null));
        args.put("date", lastDate);

        Request request = RequestManager.getInstance().createRequest("PUSH List", args);
        return call(request, true);
    }

    public Request callListPushTFTMessages() {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("guid", SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY", null));
        // This reads the same key as callListPushMessages but never writes it and does not strip
        // spaces.
        String lastDate = SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.last_date_call", null);
        if (lastDate == null) {
            // With no stored date, the request covers the previous 24 hours.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR_OF_DAY, -24);
            lastDate = UIUtils.formatDate("yyyyMMdd-HH:mm:ss", c.getTime());
        } else {
            // Every dash is removed and one is reinserted after the first 8 characters, so a
            // date-time with or without its separator comes out as yyyyMMdd-rest. A stored value
            // shorter than 8 characters once dashes are removed makes substring throw.
            lastDate = lastDate.replace("-", "");
            StringBuilder str = new StringBuilder();
            str.append(lastDate.substring(0, 8)).append("-").append(lastDate.substring(8, lastDate.length()));
            lastDate = str.toString();
        }

        args.put("date", lastDate);

        Request request = RequestManager.getInstance().createRequest("pushData", args);
        return call(request, true);
    }

    public Request callAreasVadEligibilityWs() {
        // This call sends no arguments; the same goes for the contacts, national, update and
        // satisfaction calls.
        Request request = RequestManager.getInstance().createRequest("getvadeligibility", null);
        return call(request, true);
    }


    public Request callPartnerapplicationsWs() {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // The os value is fixed for this platform, just as the crowdsourcing call always sends
        // device "android".
        args.put("os", 1);

        Request request = RequestManager.getInstance().createRequest("getpartnerapplications", args);
        return call(request, true);
    }

    public Request callSatisfactionStatutWs() {
        Request request = RequestManager.getInstance().createRequest("getsatisfactionstatut", null);
        return call(request, true);
    }

    public Request callSubscribeTFT(String trainInfos) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("infos", trainInfos);

        Request request = RequestManager.getInstance().createRequest("subscribeTFT", args);
        return call(request, true);
    }

    public Request callUnsubscribeTFT(String trainInfos) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("infos", trainInfos);

        Request request = RequestManager.getInstance().createRequest("deleteTFT", args);
        return call(request, true);
    }

    public Request callUpdateTFT(String train) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("infos", train);

        Request request = RequestManager.getInstance().createRequest("updateTFT", args);
        return call(request, true);
    }

    public Request callSuspendSMS(String train) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("infos", train);

        Request request = RequestManager.getInstance().createRequest("suspendSMS", args);
        return call(request, true);
    }

    public Request callSuspendTrainAlert(int id, String numTrain) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("guid", SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY", null));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -24);
        args.put("id_surveillance", id);
        args.put("num_train", numTrain);

        Request request = RequestManager.getInstance().createRequest("suspendTrainAlert", args);
        return call(request, true);
    }

    public ArrayList<Contact> getContactsList() {
        return mContactsList;
    }

    public void setContactsList(ArrayList<Contact> mContactsList) {
        this.mContactsList = mContactsList;
    }
}
