/*
 * Hands the user's saved data to an import activity reached through an intent action, uploading
 * that data first if no upload has yet succeeded. start reads the "decommission" preferences: a
 * stored id launches the activity at once, otherwise startMigration shows a blocking progress
 * dialog, builds the payload with generateData on a background thread, posts it with Volley and
 * waits for the reply. Only a successful post stores the random id and passes it to the activity,
 * so a failed upload leaves nothing saved and the next start retries. The toJsonObject overloads
 * and getAddress turn favourites and route alerts into the JSON the server receives.
 */
package com.renvibex.androidapp.helpers;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationHelper {

    private static final String ACTION_TER_IMPORT = "com.sncf.fusion.TER_IMPORT";
    private static final String EXTRA_TER_ID = "terId";

    private final Context mContext;
    /**
     * Private preferences holding only the "uuid" key, whose presence decides between uploading
     * and launching directly.
     */
    private final SharedPreferences mPreferences;
    /**
     * getAddress makes blocking lookups through this geocoder; they run inside generateData, which
     * is only called from doInBackground.
     */
    private final Geocoder mGeocoder;

    public MigrationHelper(@NonNull Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences("decommission", Context.MODE_PRIVATE);
        mGeocoder = new Geocoder(context);
    }

    /**
     * A stored id means an upload already succeeded, so once it is saved start never posts again;
     * nothing in this class removes it.
     */
    public void start() {
        String uuid = mPreferences.getString("uuid", null);
        if (uuid != null) {
            startActivity(uuid);
        } else {
            startMigration();
        }
    }

    private void startActivity(@NonNull String uuid) {
        Intent intent = new Intent(ACTION_TER_IMPORT);
        intent.putExtra(EXTRA_TER_ID, uuid);
        // NEW_TASK lets the launch work from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.migration_activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void startMigration() {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage(mContext.getString(R.string.migration_progress));
        // Not cancelable, so the user cannot leave it while the upload runs; onPostExecute
        // dismisses it on success and on failure alike.
        dialog.setCancelable(false);
        dialog.show();

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                String uuid;
                try {
                    // A fresh id per attempt; a failed attempt discards it, so each retry sends a
                    // new one.
                    uuid = UUID.randomUUID().toString();

                    JSONObject data = generateData();
                    String url = mContext.getString(R.string.baseURL) + "decommission/save";

                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("id", uuid);
                    jsonRequest.put("data", data);

                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    // The future is both success and error listener; future.get blocks this
                    // background thread until Volley answers, and an HTTP or network failure
                    // surfaces as ExecutionException.
                    JsonObjectRequest request = new JsonObjectRequest(url, jsonRequest, future, future);
                    // A new queue per upload; stopping it in the finally block halts its worker
                    // threads even when get throws.
                    RequestQueue queue = Volley.newRequestQueue(mContext);
                    queue.add(request);

                    try {
                        future.get();
                    } finally {
                        queue.stop();
                    }

                } catch (JSONException | InterruptedException | ExecutionException e) {
                    // Any JSON, interruption or request failure yields null, which onPostExecute
                    // turns into the network error toast without saving an id.
                    uuid = null;
                }
                return uuid;
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();

                if (result != null) {
                    // The id is written before the launch so later start calls skip the upload
                    // even if the activity cannot be found.
                    mPreferences.edit().putString("uuid", result).apply();
                    startActivity(result);
                } else {
                    Toast.makeText(mContext, R.string.migration_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @NonNull
    private JSONObject generateData() {
        JSONObject data = new JSONObject();
        try {
            JSONObject favorites = new JSONObject();
            favorites.put("routes", toJsonArray(DatabaseHelper.getList(FavoriteRoute.class)));
            favorites.put("stations", toJsonArray(DatabaseHelper.getList(FavoriteStation.class)));
            data.put("favorites", favorites);

            // Only registrations fetched with type 1 are sent as route alerts; a JSONException
            // stops filling, and keys already put are still returned and uploaded.
            data.put("routeAlerts", toJsonArray(TFTNotificationRegistrationHelper.getAllRegistrationsWithType(1)));
        } catch (JSONException ignored) {}

        return data;
    }

    @NonNull
    private JSONArray toJsonArray(@Nullable List<?> objects) {
        JSONArray jsonArray = new JSONArray();
        // A null list gives an empty array, and elements that toJsonObject cannot convert are
        // skipped rather than stored as null.
        if (objects != null) {
            for (Object object : objects) {
                JSONObject jsonObject = toJsonObject(object);
                if (jsonObject != null) {
                    jsonArray.put(jsonObject);
                }
            }
        }
        return jsonArray;
    }

    @Nullable
    private JSONObject toJsonObject(@Nullable Object object) {
        // Picks the typed overload by runtime class; a null or any other type falls through to
        // null.
        if (object instanceof FavoriteRoute) {
            return toJsonObject((FavoriteRoute) object);
        } else if (object instanceof FavoriteStation) {
            return toJsonObject((FavoriteStation) object);
        } else if (object instanceof TFTNotificationRegistration) {
            return toJsonObject((TFTNotificationRegistration) object);
        } else {
            return null;
        }
    }

    @NonNull
    private JSONObject toJsonObject(@NonNull FavoriteRoute object) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("departureName", object.getDepartureName());
            jsonObject.put("departureUIC", object.getDepartureUic());
            // Street comes first and the departure name second, so street "Main Street" with name
            // "Springfield" queries "Main Street Springfield"; coordinates are added only when a
            // match is found.
            Address departureAddress = getAddress(object.getDepartureStreet(), object.getDepartureName());
            if (departureAddress != null) {
                jsonObject.put("departureLatitude", departureAddress.getLatitude());
                jsonObject.put("departureLongitude", departureAddress.getLongitude());
            }

            jsonObject.put("arrivalName", object.getArrivalName());
            jsonObject.put("arrivalUIC", object.getArrivalUic());
            Address arrivalAddress = getAddress(object.getArrivalStreet(), object.getArrivalName());
            if (arrivalAddress != null) {
                jsonObject.put("arrivalLatitude", arrivalAddress.getLatitude());
                jsonObject.put("arrivalLongitude", arrivalAddress.getLongitude());
            }

        } catch (JSONException ignored) {}
        return jsonObject;
    }

    @NonNull
    private JSONObject toJsonObject(@NonNull FavoriteStation object) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("stationUIC", object.getUic());
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    @NonNull
    private JSONObject toJsonObject(@NonNull TFTNotificationRegistration object) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("departureUIC", object.getUicOrigin());
            jsonObject.put("arrivalUIC", object.getUicDestination());
            jsonObject.put("beginTimeSlot", object.getBeginTimeslot());
            jsonObject.put("endTimeSlot", object.getEndTimeslot());
            jsonObject.put("validityPatternDays", object.getValidityPatternDays());
            // Any state other than 1 is reported as suspended.
            jsonObject.put("suspended", object.getState() != 1);
            jsonObject.put("trainNumber", object.getTrainNumber());
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    @Nullable
    private Address getAddress(@Nullable String name, @Nullable String city) {
        // Both parts are required; a null in either skips the lookup entirely.
        if (name != null && city != null) {
            String locationName = name + " " + city;
            try {
                // Asks for at most one match; an IOException or an empty result leaves the caller
                // without coordinates.
                List<Address> addresses = mGeocoder.getFromLocationName(locationName, 1);
                if (addresses != null && addresses.size() > 0) {
                    return addresses.get(0);
                }
            } catch (IOException ignored) {}
        }
        return null;
    }
}
