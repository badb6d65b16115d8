/*
 * Stores and queries TFTNotificationMessageResponse rows through an ORMLite Dao. Read methods
 * build a query, and if it throws they log the SQLException and return null. The unread and latest
 * lists are sorted by date, newest first. The single and list deletes start a new thread and
 * return at once, while deleteNotificationsForLink runs on the caller's thread. The singleton
 * instance only holds an application context and a pending list that saveFavorites hands to a
 * background AsyncTask.
 */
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
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.TFTNotificationMessageResponse;

import java.util.List;

/**
 * Services enabling storage of notification messages.
 */
public class TFTNotificationMessageHelper {

    /**
     * Logging tag.
     */
    private static final String TAG = "TFTNotificationMessageHelper";

    /**
     * Notification message list.
     */
    private List<TFTNotificationMessageResponse> notifMessageList;

    /**
     * Application context.
     */
    private Context mApplicationContext;


    /**
     * The JVM initializes this holder, and so creates INSTANCE, only on the first getInstance
     * call, and does so once even with concurrent callers.
     */
    private static class NotificationHolder {
        /**
         * Instance to singleton.
         */
        private static final TFTNotificationMessageHelper INSTANCE = new TFTNotificationMessageHelper();
    }

    public static TFTNotificationMessageHelper getInstance() {
        return NotificationHolder.INSTANCE;
    }

    /**
     * Sets application context.
     *
     * @param applicationContext application context
     */
    public void setApplicationContext(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /* **************************************************** */

    /**
     * Get notification dao.
     *
     * @return notification dao.
     * @throws java.sql.SQLException
     */
    public static Dao<TFTNotificationMessageResponse, String> getDao()
            throws java.sql.SQLException {
        // Every query and delete in this class gets its Dao here, by casting the shared helper
        // from DataManager to DatabaseHelper.
        return ((DatabaseHelper) DataManager.getInstance().getHelper()).getDao(TFTNotificationMessageResponse.class);
    }

    /**
     * Get all unread notif message list
     *
     * @return notif registrations
     */
    public static List<TFTNotificationMessageResponse> getAllUnreadRegistrations() {
        // Stays null if the query throws, so on a database error callers get null rather than an
        // empty list.
        List<TFTNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<TFTNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            // Keeps only rows whose read column is false.
            queryBuilder.where().eq("read", false);
            // Passing false sorts in descending order, so the newest message comes first in the
            // list.
            queryBuilder.orderBy("date", false);
            PreparedQuery<TFTNotificationMessageResponse> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }

    /**
     * Get all notif message list for type
     *
     * @return notif registrations
     */
    public static List<TFTNotificationMessageResponse> getAllRegistrations(int area, InfoType type) {
        List<TFTNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<TFTNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            // Rows are matched on the type column.
            queryBuilder.where().eq("type", type);
            PreparedQuery<TFTNotificationMessageResponse> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }

    /**
     * Unfiltered and unsorted: returns every stored message in whatever order the database yields,
     * or null on an SQLException.
     */
    public static List<TFTNotificationMessageResponse> getAllRegistrations() {
        List<TFTNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<TFTNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            PreparedQuery<TFTNotificationMessageResponse> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }

    /**
     * Get all notif message list in descending order
     *
     * @return list
     */
    public static List<TFTNotificationMessageResponse> getLastRegistrations() {
        List<TFTNotificationMessageResponse> registrationList = null;
        try {
            QueryBuilder<TFTNotificationMessageResponse, String> queryBuilder = getDao().queryBuilder();
            // Sorts by date in descending order over all rows, unread or not, so index 0 is the
            // most recent message.
            queryBuilder.orderBy("date", false);
            PreparedQuery<TFTNotificationMessageResponse> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }


    /**
     * Get notification message.
     *
     * @param id notification id
     * @return notification message
     */
    public static TFTNotificationMessageResponse getNotifById(String id) {
        return DatabaseHelper.get(TFTNotificationMessageResponse.class, id);
    }

    /**
     * Add notification message to database.
     *
     * @param notif notification message to save
     */
    public static void addNotifToDatabase(TFTNotificationMessageResponse notif) {
        DatabaseHelper.save(notif);
    }

    /**
     * Delete notification message from database.
     *
     * @param notif notification message to delete
     */
    public static void deleteNotifMessageFromDatabase(final TFTNotificationMessageResponse notif) {
        // The delete runs on a new thread and this method returns before it finishes, so a read
        // made right after the call may still see the row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The link serves as the row id, matching the _id column used by
                // deleteNotificationsForLink.
                DatabaseHelper.delete(notif.getLink(), TFTNotificationMessageResponse.class);
            }
        }).start();
    }

    /**
     * Save notification messages to database.
     *
     * @param list notification messages to save
     */
    public static void saveNotifMessages(List<TFTNotificationMessageResponse> list) {
        DatabaseHelper.save(list);
    }

    /**
     * Delete notification messages from database.
     */
    public static void deleteNotifMessages(final List<TFTNotificationMessageResponse> list) {

        // Returns at once: the list delete runs on its own thread and nothing reports when it
        // completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.delete(list);
            }
        }).start();
    }

    /**
     * Delete notification messages matching the given link from database.
     *
     * @param link notification link
     */
    public static void deleteNotificationsForLink(String link) {
        // Runs on the calling thread, unlike the two deletes above; an SQLException is logged and
        // swallowed.
        try {
            DeleteBuilder<TFTNotificationMessageResponse, String> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("_id", link);
            PreparedDelete<TFTNotificationMessageResponse> preparedQuery = deleteBuilder.prepare();
            getDao().delete(preparedQuery);
        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }
    }


    /**
     * Saves notification messages to database in background.
     *
     * @param list
     */
    public void saveFavorites(List<TFTNotificationMessageResponse> list) {
        // The list is stored in the shared field, and the task reads that field only when
        // doInBackground runs.
        notifMessageList = list;
        new SaveNotificationAsyncTask().execute();

    }


    private class SaveNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Reads notifMessageList at run time, not when the task is created. If saveFavorites
            // is called again before this runs, the newer list is the one saved.
            DatabaseHelper.save(notifMessageList);
            return null;
        }
    }


}
