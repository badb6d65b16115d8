/*
 * Stores and queries NotificationRegistration rows through an ORMLite Dao, and builds JSON bodies
 * that register or unregister those rows with GCM. The static read methods log any SQLException
 * and return null, while the single and list deletes start a new thread and return at once. The
 * singleton holds the application context. setApplicationContext must run before the JSON
 * builders, because the device type and stored GUID are read through that context. Both builders
 * turn each registration into a Subscription, then add the device, GUID and token that they share.
 */
package com.renvibex.androidapp.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solsafen.bkdroid.data.DataManager;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.renvibex.androidapp.GCMIntentService;
import com.renvibex.androidapp.fragments.alert.model.AbstractParams;
import com.renvibex.androidapp.fragments.alert.model.Subscription;
import com.renvibex.androidapp.fragments.alert.model.SubscriptionParam;
import com.renvibex.androidapp.fragments.alert.model.SurveillanceType;
import com.renvibex.androidapp.fragments.alert.model.UnSubscriptionParam;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.InfoTraficMessage;
import com.renvibex.androidlib.model.InfoType;
import com.renvibex.androidlib.model.NotificationRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Services enabling storage of notification registrations.
 */
public class NotificationRegistrationHelper {

    /**
     * Logging tag.
     */
    private static final String TAG = "NotificationRegistrationHelper";

    /**
     * Notification registration list.
     */
    private List<NotificationRegistration> mNotificationList;

    /**
     * Application context.
     */
    private Context mApplicationContext;

    /**
     * Notification registration params.
     */
    private SubscriptionParam mSubscriptionParams;

    /**
     * Holds the latest body built by prepareDeleteNotifConstructionListParams and is replaced on
     * each call.
     */
    private UnSubscriptionParam mUnSubscriptionParams;

    /**
     * The JVM initializes this holder, and so creates INSTANCE, only on the first getInstance
     * call. Class initialization runs once even when several threads call it at the same moment.
     */
    private static class NotificationHolder {
        /**
         * Instance to singleton.
         */
        private static final NotificationRegistrationHelper INSTANCE = new NotificationRegistrationHelper();
    }

    public static NotificationRegistrationHelper getInstance() {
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
    public static Dao<NotificationRegistration, String> getDao()
            throws java.sql.SQLException {
        // Every query and delete in this class gets its Dao through this call, by casting the
        // shared helper from DataManager to DatabaseHelper.
        return ((DatabaseHelper) DataManager.getInstance().getHelper()).getDao(NotificationRegistration.class);
    }

    /**
     * Get all notif registrations for area and type
     *
     * @return notif registrations
     */
    public static List<NotificationRegistration> getAllRegistrations(int area, InfoType type) {
        // Stays null if the query throws, so on a database error callers get null rather than an
        // empty list.
        List<NotificationRegistration> registrationList = null;
        try {
            QueryBuilder<NotificationRegistration, String> queryBuilder = getDao().queryBuilder();
            // Both conditions must hold: for area 5 and type T, only rows with area 5 and type T
            // come back.
            queryBuilder.where().eq("area", area).and().eq("type", type);
            PreparedQuery<NotificationRegistration> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }

    /**
     * Get all notif registrations for area
     *
     * @return notif registrations
     */
    public static List<NotificationRegistration> getAllRegistrations(int area) {
        List<NotificationRegistration> registrationList = null;
        try {
            QueryBuilder<NotificationRegistration, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq("area", area);
            PreparedQuery<NotificationRegistration> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }

    /**
     * Unfiltered query that returns every stored registration, or null on an SQLException.
     */
    public static List<NotificationRegistration> getAllRegistrations() {
        List<NotificationRegistration> registrationList = null;
        try {
            QueryBuilder<NotificationRegistration, String> queryBuilder = getDao().queryBuilder();
            PreparedQuery<NotificationRegistration> preparedQuery = queryBuilder.prepare();
            registrationList = getDao().query(preparedQuery);

        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }

        return registrationList;
    }

    /**
     * Get notification registration.
     *
     * @param id notification id
     * @return notification registration
     */
    public static NotificationRegistration getNotifById(String id) {
        return DatabaseHelper.get(NotificationRegistration.class, id);
    }

    /**
     * Add notification registration to database.
     *
     * @param notif notification registration to save
     */
    public static void addNotifToDatabase(NotificationRegistration notif) {
        DatabaseHelper.save(notif);
    }

    /**
     * Delete notification registration from database.
     *
     * @param notif notification registration to delete
     */
    public static void deleteNotifFromDatabase(final NotificationRegistration notif) {
        // The delete runs on a new thread and this method returns before it finishes, so a read
        // made right after the call may still see the row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The link serves as the row's id, matching the _id column that
                // deleteNotificationsForLink filters on.
                DatabaseHelper.delete(notif.getLink(), NotificationRegistration.class);
            }
        }).start();
    }

    /**
     * Save notification registrations to database.
     *
     * @param list notification registrations to save
     */
    public static void saveNotificationsRegistrations(List<NotificationRegistration> list) {
        DatabaseHelper.save(list);
    }

    /**
     * Delete notification registrations from database.
     */
    public static void deleteNotificationsRegistrations(final List<NotificationRegistration> list) {

        // Follows the same background pattern as deleteNotifFromDatabase: the method returns at
        // once and nothing reports when the delete completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.delete(list);
            }
        }).start();
    }

    /**
     * Delete notification registrations matching the given link from database.
     *
     * @param link notification link
     */
    public static void deleteNotificationsForLink(String link) {
        // Unlike the two deletes above, this runs on the calling thread; an SQLException is logged
        // and swallowed.
        try {
            DeleteBuilder<NotificationRegistration, String> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("_id", link);
            PreparedDelete<NotificationRegistration> preparedQuery = deleteBuilder.prepare();
            getDao().delete(preparedQuery);
        } catch (java.sql.SQLException e) {
            Log.w(TAG, e);
        }
    }

    /* ****************************************************** */

    public void saveSubscriptions(List<NotificationRegistration> list) {
        // Each task takes its own copy of the pending list when it is created.
        mNotificationList = list;
        // execute hands doInBackground to AsyncTask's executor, so the save happens off the
        // calling thread and nothing here waits for it.
        new SaveNotificationAsyncTask().execute();

    }

    private class SaveNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * The copy is taken while the task is constructed, on the caller's thread. A null list
         * therefore makes the ArrayList constructor throw there, before execute is reached.
         */
        private final List<NotificationRegistration> mList = new ArrayList<>(mNotificationList);

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseHelper.save(mList);
            return null;
        }
    }

    /**
     * Prepare string JSON body for notification GCM registration.
     * @param notificationRegistrationList
     * @return String params to register
     */
    public String prepareNotifConstructionListParams(List<NotificationRegistration> notificationRegistrationList) {
        List<Subscription> subscriptions = new ArrayList<>();

        createNotificationRegistration(notificationRegistrationList, subscriptions);

        // A new params object is created on each call and stored in mSubscriptionParams, so the
        // field only ever holds the latest body.
        mSubscriptionParams = new SubscriptionParam();
        // mApplicationContext must already be set, because the device type and the GUID are read
        // through it.
        setSubcriptionCommonParams(mSubscriptionParams);
        mSubscriptionParams.setSubscriptions(subscriptions);
        return mSubscriptionParams.getAsJSON();
    }

    public String prepareSubscribeTFTListParams(List<NotificationRegistration> notificationRegistrationList) {

        return null;
    }

    public String prepareDeleteNotifConstructionListParams(List<NotificationRegistration> notificationRegistrationList) {
        List<Subscription> subscriptions = new ArrayList<>();

        createNotificationRegistration(notificationRegistrationList, subscriptions);

        mUnSubscriptionParams = new UnSubscriptionParam();
        setSubcriptionCommonParams(mUnSubscriptionParams);
        mUnSubscriptionParams.setUnsubscriptions(subscriptions);
        return mUnSubscriptionParams.getAsJSON();
    }

    /**
     * Appends one Subscription per registration to the caller's list, in list order; an empty
     * input leaves that list empty.
     */
    private void createNotificationRegistration(List<NotificationRegistration> notificationRegistrationList, List<Subscription> subscriptions) {
        for (NotificationRegistration nr: notificationRegistrationList) {
            Subscription subscription = new Subscription();
            subscription.setArea(nr.getArea());
            // The registration's link becomes the subscription id, the same value used as the row
            // id in the deletes above.
            subscription.setId(nr.getLink());
            subscription.setType(nr.getInfoType().getNotifType());
            // The surveillance type is fixed to INFO_TRAFIC for every entry, whatever the
            // registration's info type is.
            subscription.setSurveillanceType(SurveillanceType.INFO_TRAFIC.getNotifType());

            subscriptions.add(subscription);
        }
    }

    private void setSubcriptionCommonParams(AbstractParams list) {
        // Tablets get device code 4 and all other devices get 3.
        int device = UIUtils.isTablet(mApplicationContext) ? 4 : 3;
        list.setDevice(device);
        // Reads the GUID stored under a fixed preference key; the null argument is the default
        // passed for the case where no value is stored.
        String guid = SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY", null);
        list.setGuid(guid);
        String token = GCMIntentService.getToken();
        list.setToken(token);
    }

    /**
     * Builds an unsaved registration from a traffic-info message. The message URL becomes the
     * link, which serves as the id for lookups and deletes. The title becomes the summary, and
     * line and last event start null.
     */
    public static NotificationRegistration createNotificationRegistration(InfoTraficMessage itm, InfoType type,
                                                                   NotificationRegistration.NotificationState state,
                                                                   boolean isRead){
        NotificationRegistration nr = new NotificationRegistration();
        nr.setLink(itm.getUrl());
        nr.setArea(itm.getArea());
        nr.setInfoType(type);
        nr.setState(state);
        nr.setLine(null);
        nr.setLastEvent(null);
        nr.setSummary(itm.getTitle());
        nr.setRead(isRead);
        return nr;
    }


}
