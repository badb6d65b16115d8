/*
 * Startup screen that runs app initialization, then fetches a decommission announcement before
 * opening the root activity. It registers itself as the InitializationManager listener, starts
 * initialization and sets up the favourites limit. When initialization reports it is finished, it
 * sends one Volley GET for the announcement. The response body, or the last cached body on any
 * Volley error, is parsed with Gson into the shared DecommissionResponse.sInstance before
 * RootActivity starts. Network failures during initialization either show a retry dialog
 * (connection errors) or continue with a database task.
 */
package com.renvibex.androidapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solsafen.bkdroid.webservices.request.Request;
import com.solsafen.bkdroid.webservices.request.RequestError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.helpers.FavoritesManager;
import com.renvibex.androidapp.helpers.InitializationManager;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidapp.util.UIUtils;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity implements InitializationManager.InitializerListener, Response.Listener<String>, Response.ErrorListener {

    private static final String TAG = "SplashActivity";

    /**
     * Holds the one retry dialog, so displayError does not open a second one while it is still
     * showing.
     */
    protected AlertDialog mErrorDialog;
    private AlertDialog mInfoDialog;
    /**
     * Kept so onResponse can stop the queue once its single request has answered; it is null again
     * after that.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);
        if (!UIUtils.isTablet(this)) {
            // Force portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.screen_splash);

        // The listener is set before initialize so that callbacks raised by initialization reach
        // this activity.
        InitializationManager.getInstance().setInitializerListener(this);
        InitializationManager.getInstance().initialize(getApplication());
        FavoritesManager.getInstance().setupFavLimit(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onFinishUpdating() {
        InitializationManager.getInstance().removeResultListener();

        // A new queue is made for each completion, and it is stored so the response handler can
        // stop it.
        RequestQueue queue = Volley.newRequestQueue(this);
        mQueue = queue;
        String url = getString(R.string.baseURL)
            + "decommission/annonce?region=all";

        // The constructor without a method argument sends a GET, and this activity acts as both
        // the success and the error listener.
        StringRequest stringRequest = new StringRequest(url, this, this);

        queue.add(stringRequest);

    }

    @Override
    public void onResponse(String response) {
        if (mQueue != null) {
            mQueue.stop();
            mQueue = null;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("decommission", MODE_PRIVATE);
        // A null response means the request failed, so the body cached under "response" is used
        // instead. If nothing was ever cached, Gson.fromJson returns null and sInstance becomes
        // null.
        if (response == null) {
            response = sharedPreferences.getString("response", null);
        } else {
            // A successful body replaces the cache, so a later failed request can still reuse it.
            // apply writes the value asynchronously.
            sharedPreferences.edit().putString("response", response).apply();
        }
        DecommissionResponse.sInstance = new Gson().fromJson(response, DecommissionResponse.class);
        startActivity(new Intent(this, RootActivity.class));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Every Volley error takes the cached-response path.
        onResponse(null);
    }

    @Override
    protected void onDestroy() {
        // Clears the singleton's listener so it does not call back into a destroyed activity.
        InitializationManager.getInstance().setInitializerListener(null);
        super.onDestroy();
    }

    @Override
    public void onNoNetwork(Request webServiceRequest, RequestError error) {
        // Only connection errors stop startup with a retry dialog. A null error or any other type
        // goes on with local data.
        if (error != null && error.getErrorType() == RequestError.Type.CONNECTION) {
            displayError(webServiceRequest, error);
        }
        else {
            continueWithNoNetwork();
        }
    }

    private void continueWithNoNetwork() {
        // Built with two null arguments and only a weak reference to this activity, so the running
        // task does not keep the activity in memory.
        InitializationManager.DatabaseOperationHandler operator =
                new InitializationManager.DatabaseOperationHandler(null, null, new WeakReference<>(this));
        operator.execute();
    }

    public void displayError(final Request request, RequestError error) {
        // When a dialog is already showing, a second error adds nothing.
        if (mErrorDialog == null || !mErrorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so the retry button is the only way out of it.
            builder.setMessage(getErrorMessage(error))
                .setTitle(getString(R.string.general_network_error_title))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.general_dialog_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Dismisses the dialog and clears the field, so a later error can open a
                        // fresh dialog. Only then is the station update started again.
                        dialog.dismiss();
                        if (mErrorDialog != null) {
                            mErrorDialog.dismiss();
                        }
                        mErrorDialog = null;
                        InitializationManager.getInstance().initStationUpdate();
                    }
                });

            mErrorDialog = builder.create();
            mErrorDialog.show();
        }
    }

    private String getErrorMessage(RequestError error) {
        // displayError is public, so this checks the type again: connection errors get the
        // no-network text, and everything else, including null, gets the generic retry text.
        return (error!=null && error.getErrorType()== RequestError.Type.CONNECTION)?
                getString(R.string.general_no_network) : getString(R.string.general_network_error_retry);
    }

}
