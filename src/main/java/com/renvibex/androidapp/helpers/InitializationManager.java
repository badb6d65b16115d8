package com.renvibex.androidapp.helpers;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.solsafen.bkdroid.util.BkLog;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.solsafen.bkdroid.util.StreamUtils;
import com.solsafen.bkdroid.webservices.ParsingException;
import com.solsafen.bkdroid.webservices.parser.Parser;
import com.solsafen.bkdroid.webservices.parser.ParserJackson;
import com.solsafen.bkdroid.webservices.parser.Parsers;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.solsafen.bkdroid.webservices.request.RequestManager;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.StationsAutocompleteEnveloppe;
import com.renvibex.androidlib.model.StationsList;
import com.renvibex.androidlib.util.StringOperation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that fills the local station table from the bundled asset on first run, then asks the
 * server for a newer list using the stored ETag. It receives Caller results for both its requests
 * and tells the current InitializerListener when it is done.
 */
public class InitializationManager implements Caller.OnCallerResultListener {

    /** the Tag for AutoCompleteStationsManager */
    private static final String TAG = "AutoCompleteStationsManager";

    /**
     * Listener for informing that the station list has been updated.
     */
    private WeakReference<InitializerListener> mInitializerListener;

    /**
     * The request for the stations web service.
     */
    private Request mRequest;

    /**
     * The local application context
     */
    private Application aplication;

    /**
     * All the EntryPoint used for geolocation and completion.
     */
    private List<EntryPoint> mUpdatedEntryPointForCompletion;

    /**
     * A boolean used to determine if something has to be displayed to the user.
     * <p/>
     * If there is some data, this boolean will be set to false.
     * <p/>
     * If we haven't any data to display, this boolean will be set to true.
     */
    private boolean mHasNothingToDisplay = false;

    /** Request for the station list. */
    private Request mStationList = null;

    private InitializationManager() {

    }

    /**
     * @return the single instance of the manager
     */
    public static InitializationManager getInstance() {
        // The holder class is loaded on the first call, so the instance is created lazily, and the
        // JVM's class initialization makes this thread-safe.
        return AutoCompleteStationsManagerHolder.INSTANCE;
    }

    /**
     * @throws CloneNotSupportedException
     *             always, the manager is a singleton
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * 
     * @param aplication
     *            the android Application Class
     */
    public void initialize(Application aplication) {
        BkLog.d(TAG, "ref - initialize");
        this.mRequest = null;
        this.aplication = aplication;

        // Start listening for Caller response
        Caller.getInstance().addOnCallerResultListener(this);
        // The listener is registered before the copy starts because CopyHandler.onPostExecute
        // starts the station list request, whose result must reach onCallResult.
        CopyHandler stationDB = new CopyHandler();
        stationDB.execute(aplication);

    }

    public void copyFromAssetsToDb(Application aplication) {
        CopyHandler stationDB = new CopyHandler();
        stationDB.execute(aplication);
    }

    /** Calls the stations web service. */
    public void callRequestStationsWs() {
        mRequest = null;
        mRequest = Caller.getInstance().callStationsWS();

    }

    /**
     * This method is used to initiate the update of the stations list
     */
    public void initStationUpdate() {

        // obtain the previous etag
        String etag = SharedPreferenceManager.getDefaultSharedPreferences(aplication).getString(
                "stations_list_etag", "");
        // The etag is empty on first run. The request is kept so onCallResult and onCallError can
        // recognise its response with equals().
        mStationList = Caller.getInstance().callStationsListWS(etag,
                aplication.getResources().getString(R.string.dbGaresURL));



    }

    /**
     * This method is used to update the current local database
     * 
     * @param stationList
     */
    public void update(StationsList stationList) {
        List<EntryPoint> pointToDelete = stationList.getDeletedEntries();
        List<EntryPoint> pointToModify = stationList.getModifiedEntries();
        DatabaseOperationHandler operator = new DatabaseOperationHandler(pointToDelete, pointToModify,
                mInitializerListener);
        operator.execute();

    }

    /**
     * This method is used to reload the local data
     * */
    public void update() {
        DatabaseOperationHandler operator = new DatabaseOperationHandler(null, null, mInitializerListener);
        operator.execute();
    }

    /**
     * This method is used to make comunication with the activity in order to instore the stationList when the search
     * have finished
     * 
     * 
     * @return mUpdatedEntryPointForCompletion
     * */
    public List<EntryPoint> getStationList() {

        return getUpdatedEntryPointForCompletion();
    }

    private List<EntryPoint> getUpdatedEntryPointForCompletion() {
        return mUpdatedEntryPointForCompletion;
    }

    /**
     * @param mUpdatedEntryPointForCompletion
     *            the mUpdatedEntryPointForCompletion to set
     */
    private void setUpdatedEntryPointForCompletion(List<EntryPoint> mUpdatedEntryPointForCompletion) {
        this.mUpdatedEntryPointForCompletion = mUpdatedEntryPointForCompletion;
    }

    /**
     * Sets the a new wheakreference to the InitializerListener
     * 
     * @param listener
     */
    public void setInitializerListener(InitializerListener listener) {
        // Held weakly so the manager, which lives as long as the process, does not keep an
        // activity alive.
        mInitializerListener = new WeakReference<InitializerListener>(listener);
    }

    /**
     * Clears the reference to the initializer listener
     */
    public void releaseInitializerListener() {
        // we clear the listener reference to prevent memory leak
        if (mInitializerListener != null) {
            // Clearing empties the existing reference rather than dropping it, so every later
            // get() check returns null and no callback fires.
            mInitializerListener.clear();



        }

    }

    @Override
    public boolean onCallResult(Request request, Object result) {

        // we set up the lastupdate shared preferences
        if (request.equals(mStationList)) {

            // 304 means the list is unchanged since the stored ETag, so only the listener is told.
            // Any other status is handled as a new list.
            if (request.getLastResponse() == null || request.getLastResponse().getStatusCode() != 304) {
                // we retrieve the eTag; a result with no response has no headers
                Map<String, List<String>> headers = request.getLastResponse() == null
                        ? new HashMap<String, List<String>>() : request.getLastResponse().getHeaders();
                String etag = "";
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    // matches() needs the whole key to match "ETag" exactly, case included. Only
                    // the first value is kept. With no such header the etag stays "" and that is
                    // what gets stored.
                    if (entry.getKey().matches("ETag")) {
                        etag = entry.getValue().get(0);
                        break;
                    }
                }

                // we obtain the new EntryPoints List
                if (result instanceof StationsAutocompleteEnveloppe) {
                    // With no entry list nothing is written, and this path calls no listener.
                    if (((StationsAutocompleteEnveloppe) result).getEntryPoints() != null) {

                        WriteStationsHandler writeHandler = new WriteStationsHandler(
                                ((StationsAutocompleteEnveloppe) result).getEntryPoints(), etag);
                        writeHandler.execute(aplication);
                    }
                }
                // Cleared so that a later result for the same request object is not handled again.
                mStationList = null;
            } else {

                if (mInitializerListener != null && mInitializerListener.get() != null) {
                    mInitializerListener.get().onFinishUpdating();
                }

                mStationList = null;
            }
        }

        return false;
    }

    @Override
    public boolean onCallError(Request request, RequestError error) {
        // Set for any failed request, including ones this manager did not start.
        mHasNothingToDisplay = true;
        if (request.equals(mRequest)) {
            if (mInitializerListener != null && mInitializerListener.get() != null)
                mInitializerListener.get().onNoNetwork(request, error);
        } else if (request.equals(mStationList)) {
            // No HTTP response, or a 404, ends the update quietly. Any other status is reported
            // through onNoNetwork.
            if ((error.getHttpResponse() == null || error.getHttpResponse().getStatusCode() == 404)
                    && mInitializerListener != null && mInitializerListener.get() != null) {
                mInitializerListener.get().onFinishUpdating();
            } else if (mInitializerListener != null && mInitializerListener.get() != null) {
                mInitializerListener.get().onNoNetwork(request, error);
            }
        }
        return false;
    }

    public boolean hasNothingToDisplay() {
        return mHasNothingToDisplay;
    }

    public void setHasNothingToDisplay(boolean hasNothingToDisplay) {
        mHasNothingToDisplay = hasNothingToDisplay;
    }

    /** Cancels the pending stations request */
    private void removeRequest() {

        // Only the stations web service request is cancelled. A pending station list request keeps
        // running.
        if (mRequest != null) {
            RequestManager.getInstance().cancelRequest(mRequest, true);
        }
    }

    @Override
    public boolean onFinishAllRequest() {
        return false;
    }

    /**
     * Listener used to determine if the network call is finished and if we have to update the Adapter
     */
    public interface InitializerListener {
        /**
         * Called when the entry point req is finished.
         */
        void onFinishUpdating();

        /**
         * @param error
         *            RequestError containing the error description.
         */
        void onNoNetwork(Request request, RequestError error);
    }

    /**
     * This method is used to stop the request and unregister listener
     */
    public void onPause() {
        // we remove the request
        removeRequest();

        // Listener is useless when the acivty is pause
        Caller.getInstance().removeOnCallerResultListener(this);

    }

    public void removeResultListener() {
        Caller.getInstance().removeOnCallerResultListener(this);
    }

    /**
     * 
     * The class used to process DatabaseHelper operation in order to keep the ui responsiveness
     * 
     */
    public static class DatabaseOperationHandler extends AsyncTask<Void, Void, Void> {

        List<EntryPoint> mPointToDelete = new ArrayList<EntryPoint>();
        List<EntryPoint> mPointToModify = new ArrayList<EntryPoint>();

        WeakReference<InitializerListener> mOnFinishUpdatingListener;

        public DatabaseOperationHandler(List<EntryPoint> pointToDelete, List<EntryPoint> pointToModify,
                WeakReference<InitializerListener> onFinishUpdatingListener) {
            this.mPointToDelete = pointToDelete;
            this.mPointToModify = pointToModify;
            this.mOnFinishUpdatingListener = onFinishUpdatingListener;
        }

        /**
         * Both lists null (from update()) or both empty only reloads the cached list. Otherwise
         * changes are applied to the database before the reload.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // indexation function
            if (mPointToModify == null && mPointToDelete == null) { // database seeding
                InitializationManager.getInstance().setUpdatedEntryPointForCompletion(
                        DatabaseHelper.getList(EntryPoint.class));
            }

            else if (mPointToDelete.size() == 0 && mPointToModify.size() == 0) {// switching

                InitializationManager.getInstance().setUpdatedEntryPointForCompletion(
                        DatabaseHelper.getList(EntryPoint.class));
            } else { // renewing
                DatabaseHelper.save(mPointToModify);
                DatabaseHelper.delete(mPointToDelete);
                InitializationManager.getInstance().setUpdatedEntryPointForCompletion(
                        DatabaseHelper.getList(EntryPoint.class));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // If the listener has been collected or cleared, the work still completes but nobody
            // is notified.
            if (mOnFinishUpdatingListener != null && mOnFinishUpdatingListener.get() != null) {
                mOnFinishUpdatingListener.get().onFinishUpdating();
            }

            super.onPostExecute(result);
        }

    }

    /**
     * The holder for singleton
     */
    private static class AutoCompleteStationsManagerHolder {
        private static final InitializationManager INSTANCE = new InitializationManager();
    }

    /**
     * 
     * The class used to process DatabaseHelper operation in order to keep the ui responsiveness
     * 
     */
    public class WriteStationsHandler extends AsyncTask<Application, Void, Application> {

        List<EntryPoint> mEntriesToWrite = new ArrayList<EntryPoint>();
        String etag = "";

        public WriteStationsHandler(List<EntryPoint> entriesToWrite, String etag) {
            this.mEntriesToWrite = entriesToWrite;
            this.etag = etag;
        }

        @Override
        protected Application doInBackground(Application... params) {
            Application application = params[0];
            // An empty list keeps the current table and the old ETag, so the next request sends
            // the old ETag again. Otherwise the table is fully replaced.
            if (!mEntriesToWrite.isEmpty()) {
                // we delete the database
                DatabaseHelper.deleteAll(EntryPoint.class);
                // we save the entries
                DatabaseHelper.save(mEntriesToWrite);

                // puts the new and write the new etag
                SharedPreferences.Editor editor = SharedPreferenceManager.getDefaultSharedPreferences(application)
                        .edit();
                // The ETag is stored only after the entries are saved. If the process dies in
                // between, the next run fetches the full list again.
                editor.putString("stations_list_etag", etag);
                // commit() writes synchronously, which is acceptable on this background thread.
                editor.commit();
            }
            return application;
        }

        @Override
        protected void onPostExecute(Application result) {
            if (mInitializerListener != null && mInitializerListener.get() != null) {
                mInitializerListener.get().onFinishUpdating();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 
     * The class used to process DatabaseHelper operation in order to keep the ui responsiveness
     * 
     */
    public class CopyHandler extends AsyncTask<Application, Void, Application> {

        // insert values into database
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        protected Application doInBackground(Application... params) {

            Application application = params[0];
            // retrieve data from database
            List<EntryPoint> dbList = DatabaseHelper.getList(EntryPoint.class);
            // if there is no data, embedded data will be loaded

            if (dbList.isEmpty()) {

                // A Class literal cannot be cast straight to a generic Class type, so it goes
                // through Class<?> first.
                Class<? extends Parser<?>> jacksonParserClass = (Class<? extends Parser<?>>) (Class<?>) ParserJackson.class;
                ParserJackson<StationsAutocompleteEnveloppe> parser = (ParserJackson) Parsers.getSharedParser(jacksonParserClass);

                try {
                    Class<StationsAutocompleteEnveloppe> enveloppeClass = StationsAutocompleteEnveloppe.class;
                    String jsonStringMap = StreamUtils.inputStreamToString(application.getAssets().open(
                            "repository/gares.json"));
                    StationsAutocompleteEnveloppe enveloppe = parser.parse(enveloppeClass, jsonStringMap);
                    for (EntryPoint entry : enveloppe.getEntryPoints()) {
                        // Entries with a null search name are saved unchanged.
                        if (entry.getSearchName() != null) {
                            entry.setSearchName(StringOperation.transform(entry.getSearchName(),
                                    16));
                        }
                    }
                    DatabaseHelper.save(enveloppe.getEntryPoints());

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParsingException e) {
                    e.printStackTrace();
                }
            }
            return application;
        }

        protected void onPostExecute(Application application) {
            // Runs on the main thread after the seeding attempt, whether it succeeded or not, and
            // starts the ETag-conditional update.
            InitializationManager.getInstance().initStationUpdate();
            super.onPostExecute(application);

        }
    };
}
