package com.renvibex.androidapp.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solsafen.bkdroid.data.DataManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.renvibex.androidlib.model.InfoNotificationMessageResponse;
import com.renvibex.androidlib.model.InfoType;

import java.sql.SQLException;
import java.util.List;

/**
 * The instance is needed only for saveFavorites; the other operations are static and go through
 * the shared database helper.
 */
public class InfoNotificationMessageHelper {

    private static final String TAG = "InfoNotificationMessageHelper";

    private Context mApplicationContext;

    private List<InfoNotificationMessageResponse> notifMessageList;

    /**
     * Singleton mecanism
     * @return the unique instance of InfoNotificationMessageHelper
     */
    public static InfoNotificationMessageHelper getInstance(){
        // The holder is initialized on the first call, which creates the instance once.
        return NotificationHolder.INSTANCE;
    }

    public void setApplicationContext(Context applicationContext) {
        this.mApplicationContext = applicationContext;
    }

    public static Dao<InfoNotificationMessageResponse, String> getDao() throws SQLException {
        // Requires the DataManager helper to be a DatabaseHelper; any other helper type fails the
        // cast.
        return ((DatabaseHelper)DataManager.getInstance().getHelper()).getDao(InfoNotificationMessageResponse.class);
    }

    /**
     * Get all unread notifications
     *
     * @return the list of unread notifications, or null on error
     */
    public static List<InfoNotificationMessageResponse> getAllUnreadRegistrations() {
        // Returns null rather than an empty list when the query fails, while no matching rows
        // gives an empty list. Only rows whose "read" column is false are returned.
        List<InfoNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<InfoNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq("read", false);
            PreparedQuery<InfoNotificationMessageResponse> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return registrationList;
    }

    /**
     *
     * Retrieve all notifications that are in a area and for a type of notification
     *
     * @param area
     * @param type
     * @return the list of notifications
     */
    public static List<InfoNotificationMessageResponse> getAllRegistrations(int area, InfoType type) {
        List<InfoNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<InfoNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            // A row must match both the area and the type.
            queryBuilder.where().eq("area", area).and().eq("type", type);
            PreparedQuery<InfoNotificationMessageResponse> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return registrationList;
    }

    /**
     * Retrieve all notifications that are in a area
     * @param area
     * @return the list of notifications
     */
    public static List<InfoNotificationMessageResponse> getAllRegistrations(int area) {
        List<InfoNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<InfoNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq("area", area);
            PreparedQuery<InfoNotificationMessageResponse> preparedQuery = queryBuilder.prepare();

            registrationList = getDao().query(preparedQuery);

        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return registrationList;
    }

    /**
     * Get all the notifications
     * @return the list of notifications, or null on error
     */
    public static List<InfoNotificationMessageResponse> getAllRegistrations() {
        List<InfoNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<InfoNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            PreparedQuery<InfoNotificationMessageResponse> preparedQuery = queryBuilder.prepare();

            registrationList = getDao().query(preparedQuery);

        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        return registrationList;
    }

    /**
     * Retrieve notification by link
     *
     * @param id
     * @return the matching notification
     */
    public static InfoNotificationMessageResponse getNotifById(final String id){
        // Looks up by primary key. deleteNotificationsForLink matches the link against "_id", so a
        // link works as the id.
        return DatabaseHelper.get(InfoNotificationMessageResponse.class, id);
    }

    /**
     * Add notification to the database
     *
     * @param notif
     */
    public static void addNotifToDatabase(final InfoNotificationMessageResponse notif){
        // Writes synchronously on the calling thread, unlike the delete methods.
        DatabaseHelper.save(notif);
    }

    /**
     * Delete all notifications from the database with the same link
     *
     * @param notif
     */
    public static void deleteNotifMessageFromDatabase(final InfoNotificationMessageResponse notif){

        // Deletes by link on a new thread, so the method returns before the row is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.delete(notif.getLink(), InfoNotificationMessageResponse.class);
            }
        }).start();
    }

    public static void saveNotifMessages(List<InfoNotificationMessageResponse> list){
        // Synchronous on the calling thread; saveFavorites performs the same write in the
        // background.
        DatabaseHelper.save(list);
    }

    public static void deleteNotifMessages(final List<InfoNotificationMessageResponse> list){

        // Runs on a new thread, so callers must not change the list until the delete has run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.delete(list);
            }
        }).start();
    }

    /**
     * Delete the notifications for a specific link
     *
     * @param link
     */
    public static void deleteNotificationsForLink(String link){
        // Synchronous. A failed delete is only logged and leaves the rows in place.
        try {
            DeleteBuilder<InfoNotificationMessageResponse, String> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("_id", link);
            PreparedDelete<InfoNotificationMessageResponse> preparedQuery = deleteBuilder.prepare();
            getDao().delete(preparedQuery);

        } catch (SQLException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Saves the given notification messages in the database in the background
     */
    public void saveFavorites(List<InfoNotificationMessageResponse> list){

        // The task copies this field when it is created, so each call saves its own list.
        this.notifMessageList = list;

        new SaveNotificationAsyncTask().execute();
    }

    /**
     * Save a list of notification to the database
     */
    private class SaveNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

        private final List<InfoNotificationMessageResponse> mList = notifMessageList;

        @Override
        protected Void doInBackground(Void... params) {
            // Save DB state
            DatabaseHelper.save(mList);

            return null;
        }

    }

    private static class NotificationHolder {
        /**
         * Created once, on the first getInstance call.
         */
        private static final InfoNotificationMessageHelper INSTANCE = new InfoNotificationMessageHelper();
    }
}
