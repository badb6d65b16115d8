/*
 * Stores and reads local notification registration records through an ORMLite DAO, and builds JSON
 * request bodies for subscribe and unsubscribe calls. The static query methods filter stored
 * records by type, station codes, surveillance id or return-from id. The ones that return a single
 * record take the first row, and return null when nothing matches or the query fails. The
 * singleton needs setApplicationContext before any prepare method runs, because the shared request
 * fields read the device kind and a stored GUID through that context. The save and delete methods
 * turn API subscription objects into registration rows and hand them to AsyncTasks, so database
 * writes run off the calling thread.
 */
package com.renvibex.androidapp.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solsafen.bkdroid.data.DataManager;
import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.renvibex.androidapp.GCMIntentService;
import com.renvibex.androidapp.fragments.alert.model.TFTAbstractParams;
import com.renvibex.androidapp.fragments.alert.model.TFTSMSUnsubscriptionParam;
import com.renvibex.androidapp.fragments.alert.model.TFTSubscriptionParam;
import com.renvibex.androidapp.fragments.alert.model.TFTUnsubscriptionParam;
import com.renvibex.androidapp.util.UIUtils;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.TFTSMSUnsubscription;
import com.renvibex.androidlib.model.TFTSubscription;
import com.renvibex.androidlib.model.TFTSubscriptionCreated;
import com.renvibex.androidlib.model.TFTUnsubscription;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TFTNotificationRegistrationHelper {

	private static final String TAG = "TFTNotificationRegistrationHelper";

	/**
	 * Extra record that the next SaveNotificationAsyncTask writes after its batch and then clears.
	 * Every task of this instance shares it.
	 */
	private TFTNotificationRegistration mNotification;
	/**
	 * Read by setSubcriptionCommonParams. It stays null until setApplicationContext is called.
	 */
	private Context mApplicationContext;

	/**
	 * Holder for the lazily created singleton instance
	 */
	private static class TFTNotificationHolder {
		/**
		 * The JVM builds INSTANCE only when getInstance first touches this holder class, and class
		 * initialization makes that creation thread-safe.
		 */
		private final static TFTNotificationRegistrationHelper INSTANCE = new TFTNotificationRegistrationHelper();
	}

	/**
	 * Singleton instance creation
	 */
	public static TFTNotificationRegistrationHelper getInstance() {
		return TFTNotificationHolder.INSTANCE;
	}

	public void setApplicationContext(Context mApplicationContext) {
		this.mApplicationContext = mApplicationContext;
	}

	/**
	 * Casts the shared data helper to DatabaseHelper and fetches the DAO again on each call, so
	 * each query method below looks it up twice.
	 */
	public static Dao<TFTNotificationRegistration, String> getDao() throws SQLException {
		return ((DatabaseHelper) DataManager.getInstance().getHelper()).getDao(TFTNotificationRegistration.class);
	}

	/**
	 * Returns every stored registration. When the query throws it returns null rather than an
	 * empty list, so callers must null-check.
	 */
	public static List<TFTNotificationRegistration> getAllRegistrations() {
		List<TFTNotificationRegistration> registrationList = null;
		try {
			QueryBuilder<TFTNotificationRegistration, String> queryBuilder = getDao().queryBuilder();
			PreparedQuery<TFTNotificationRegistration> preparedQuery = queryBuilder.prepare();
			registrationList = getDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
		return registrationList;
	}

	/**
	 * Returns the first record whose returnFrom column equals id. It gives null when none matches
	 * or the query fails, and with several matches the row depends on database order.
	 */
	public static TFTNotificationRegistration getNotificationRegistrationStepReturnFromId(String id) {
		List<TFTNotificationRegistration> registrationList = null;
		try {
			QueryBuilder<TFTNotificationRegistration, String> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("returnFrom", id);
			PreparedQuery<TFTNotificationRegistration> preparedQuery = queryBuilder.prepare();
			registrationList = getDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
		return (registrationList != null && registrationList.size() > 0) ? registrationList.get(0) : null;
	}

	public static TFTNotificationRegistration getNotificationRegistrationStepWithId(String id) {
		// Primary-key lookup handed to DatabaseHelper.get, unlike the column queries in this
		// class.
		return DatabaseHelper.get(TFTNotificationRegistration.class, id);
	}

	/**
	 * All three conditions are joined with AND, so a row must match type, origin and destination.
	 * The result is null on an SQL error.
	 */
	public static List<TFTNotificationRegistration> getAllRegistrationsWithTypeAndUICs(int type, String uicOrigin, String uicDestination) {
		List<TFTNotificationRegistration> registrationList = null;
		try {
			QueryBuilder<TFTNotificationRegistration, String> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("type", type).and().eq("uicOrigin", uicOrigin).and().eq("uicDestination", uicDestination);
			PreparedQuery<TFTNotificationRegistration> preparedQuery = queryBuilder.prepare();
			registrationList = getDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
		return registrationList;
	}

	/**
	 * Matches on the Id_surveillance column and returns the first row, or null when there is no
	 * row or an error.
	 */
	public static TFTNotificationRegistration getRegistrationsWithSurveillanceId(int id) {
		List<TFTNotificationRegistration> registrationList = null;
		try {
			QueryBuilder<TFTNotificationRegistration, String> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("Id_surveillance", id);
			PreparedQuery<TFTNotificationRegistration> preparedQuery = queryBuilder.prepare();
			registrationList = getDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
		return (registrationList != null && registrationList.size() > 0) ? registrationList.get(0) : null;
	}

	/**
	 * Sorting Id_surveillance descending puts the highest surveillance id for this
	 * origin/destination pair first. For example, stored ids 5, 9 and 7 return the row with 9. The
	 * arguments are used as given, and saveTFTSubscription passes them swapped to find the
	 * opposite direction.
	 */
	public static TFTNotificationRegistration getLastRegistrationStepWithUICs(String uicOrigin, String uicDestination) {
		List<TFTNotificationRegistration> registrationList = null;
		try {
			QueryBuilder<TFTNotificationRegistration, String> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("uicDestination", uicDestination)
					.and().eq("uicOrigin", uicOrigin);
			queryBuilder.orderBy("Id_surveillance", false);
			PreparedQuery<TFTNotificationRegistration> preparedQuery = queryBuilder.prepare();
			registrationList = getDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
		return (registrationList != null && registrationList.size() > 0) ? registrationList.get(0) : null;
	}

	public static List<TFTNotificationRegistration> getAllRegistrationsWithType(int type) {
		List<TFTNotificationRegistration> registrationList = null;
		try {
			QueryBuilder<TFTNotificationRegistration, String> queryBuilder = getDao().queryBuilder();
			queryBuilder.where().eq("type", type);
			PreparedQuery<TFTNotificationRegistration> preparedQuery = queryBuilder.prepare();
			registrationList = getDao().query(preparedQuery);
		} catch (SQLException e) {
			Log.w(TAG, e);
		}
		return registrationList;
	}

	/**
	 * Passes false, so the SMS request carries no device field but still gets the GUID and token.
	 */
	public String prepareSuspendSMSListParams(List<TFTSMSUnsubscription> subscriptions) {
		TFTSMSUnsubscriptionParam mUnsubscriptionParams = new TFTSMSUnsubscriptionParam();
		setSubcriptionCommonParams(mUnsubscriptionParams, false);
		mUnsubscriptionParams.setSMSUnsubscriptions(subscriptions);
		return mUnsubscriptionParams.getAsJSON();
	}

	public String prepareSubscribeTFTListParams(List<TFTSubscription> subscriptions) {
		TFTSubscriptionParam mSubscriptionParams = new TFTSubscriptionParam();
		setSubcriptionCommonParams(mSubscriptionParams, true);
		mSubscriptionParams.setSubscriptions(subscriptions);
		return mSubscriptionParams.getAsJSON();
	}

	/**
	 * Fills the fields shared by every request type. mApplicationContext must already be set. The
	 * GUID comes from default shared preferences under a fixed key and is null if it was never
	 * stored.
	 */
	private void setSubcriptionCommonParams(TFTAbstractParams list, boolean specifyDevice) {
		if (specifyDevice) {
			// "4" for tablets, "3" for phones
			list.setDevice(UIUtils.isTablet(mApplicationContext) ? "4" : "3");
		}
		list.setGuid(SharedPreferenceManager.getDefaultSharedPreferences(mApplicationContext).getString("com.renvibex.androidapp.GCMIntentService.BKPNS_GUID_KEY", null));
		list.setToken(GCMIntentService.getToken());
	}

	public String prepareUnsubscribeTFTListParams(List<TFTUnsubscription> unsubscriptions) {
		TFTUnsubscriptionParam mUnsubscriptionParams = new TFTUnsubscriptionParam();
		setSubcriptionCommonParams(mUnsubscriptionParams, true);
		mUnsubscriptionParams.setUnsubscriptions(unsubscriptions);
		return mUnsubscriptionParams.getAsJSON();
	}

	public void deleteTFTSubscription(List<TFTUnsubscription> subscriptionsToDelete) {
		// The task keeps the list it was started with.
		new DeleteNotificationAsyncTask(subscriptionsToDelete).execute();
	}

	/**
	 * Copies each subscription one-to-one into a new registration row, keeping its surveillance id
	 * and return-from link as sent. trainNumber is applied to every row only when non-null;
	 * otherwise the rows leave it unset.
	 */
	public void updateTFTSubscriptionState(List<TFTSubscription> subscriptionsToUpdate, String trainNumber) {
		List<TFTNotificationRegistration> notificationSteps = new ArrayList<TFTNotificationRegistration>();
		for (int i = 0; i < subscriptionsToUpdate.size(); i++) {
			TFTSubscription surveillanceToUpdate = subscriptionsToUpdate.get(i);
			TFTNotificationRegistration nr = new TFTNotificationRegistration();
			nr.setActivityId(surveillanceToUpdate.getActivityId());
			nr.setBeginTimeslot(surveillanceToUpdate.getBeginTimeslot());
			nr.setEndTimeslot(surveillanceToUpdate.getEndTimeslot());
			nr.setEndDate(surveillanceToUpdate.getEndDate());
			nr.setStartDate(surveillanceToUpdate.getStartDate());
			nr.setUicDestination(surveillanceToUpdate.getUicDestination());
			nr.setUicOrigin(surveillanceToUpdate.getUicOrigin());
			nr.setState(surveillanceToUpdate.getState());
			nr.setReturnFromId(surveillanceToUpdate.getReturnFromId());
			nr.setType(surveillanceToUpdate.getType());
			nr.setSurveillanceId(surveillanceToUpdate.getSurveillanceId());
			nr.setValidityPatternDays(surveillanceToUpdate.getValidityPatternDays());
			if (trainNumber != null) {
				nr.setTrainNumber(trainNumber);
			}
			notificationSteps.add(nr);
		}
		// The task saves the list built here.
		new SaveNotificationAsyncTask(notificationSteps).execute();
	}

	/**
	 * Pairs each created entry with the request entry whose temp id matches. Row i takes
	 * trainsNumbers.get(i), so trainsNumbers must follow the order of subscriptionsCreated and be
	 * at least as long. typeAbonnes true gives type 1, false gives type 2.
	 */
	public void saveTFTSubscription(List<TFTSubscription> subscriptionsToCreate, List<TFTSubscriptionCreated> subscriptionsCreated, boolean typeAbonnes, List<String> trainsNumbers) {
		List<TFTNotificationRegistration> notificationSteps = new ArrayList<TFTNotificationRegistration>();
		for (int i = 0; i < subscriptionsCreated.size(); i++) {
			TFTSubscriptionCreated subscriptionCreated = subscriptionsCreated.get(i);
			TFTSubscription surveillanceToCreate = getSubscriptionWithTempId(subscriptionsToCreate, subscriptionCreated.getId());
			TFTNotificationRegistration nr = new TFTNotificationRegistration();
			// When no request entry matches, the row carries only the surveillance id. The
			// return-trip lookup below then receives null station codes.
			if (surveillanceToCreate != null) {
				nr.setActivityId(surveillanceToCreate.getActivityId());
				nr.setBeginTimeslot(surveillanceToCreate.getBeginTimeslot());
				nr.setEndTimeslot(surveillanceToCreate.getEndTimeslot());
				nr.setEndDate(surveillanceToCreate.getEndDate());
				nr.setStartDate(surveillanceToCreate.getStartDate());
				nr.setUicDestination(surveillanceToCreate.getUicDestination());
				nr.setUicOrigin(surveillanceToCreate.getUicOrigin());
				nr.setState(surveillanceToCreate.getState());
				nr.setType(typeAbonnes ? 1 : 2);
				nr.setValidityPatternDays(surveillanceToCreate.getValidityPatternDays());
				nr.setTrainNumber(trainsNumbers.get(i));
			}
			nr.setSurveillanceId(subscriptionCreated.getSurveillanceId());
			// Look up the step in the opposite direction to link it as the return trip
			TFTNotificationRegistration nrReturn = getLastRegistrationStepWithUICs(nr.getUicDestination(), nr.getUicOrigin());
			// The lookup reads the database, so rows queued earlier in this loop are not visible
			// to it until the task saves them. For a row from A to B it searches stored rows from
			// B to A and links the one with the newest surveillance id.
			if (nrReturn != null) {
				nr.setReturnFromId(nrReturn.getSurveillanceId());
			}
			notificationSteps.add(nr);
		}
		new SaveNotificationAsyncTask(notificationSteps).execute();
	}

	/**
	 * Linear scan that calls equals on each entry's id, so the id argument itself may be null. It
	 * returns the first match, or null when none is found.
	 */
	public static TFTSubscription getSubscriptionWithTempId(List<TFTSubscription> subscriptions, String id) {
		TFTSubscription subscription = null;
		for (int i = 0; i < subscriptions.size(); i++) {
			subscription = subscriptions.get(i);
			if (subscription.getId().equals(id)) {
				return subscription;
			}
		}
		return null;
	}

	/**
	 * Runs on the AsyncTask background thread and issues one delete per unsubscription. Each
	 * delete targets the rows whose Id_surveillance equals that entry's surveillance id.
	 */
	private class DeleteNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

		private final List<TFTUnsubscription> mToDelete;

		DeleteNotificationAsyncTask(List<TFTUnsubscription> toDelete) {
			mToDelete = toDelete;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (TFTUnsubscription unsub : mToDelete) {
				DatabaseHelper.delete(TFTNotificationRegistration.class, "Id_surveillance", unsub.getSurveillanceId());
			}
			return null;
		}
	}

	/**
	 * Writes the whole batch first, then the shared pending record if one is set. This background
	 * thread reads and clears the field without synchronization.
	 */
	private class SaveNotificationAsyncTask extends AsyncTask<Void, Void, Void> {

		private final List<TFTNotificationRegistration> mSteps;

		SaveNotificationAsyncTask(List<TFTNotificationRegistration> steps) {
			mSteps = steps;
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHelper.save(mSteps);
			if (mNotification != null) {
				DatabaseHelper.save(mNotification);
			}
			// Clearing it after saving leaves no stale state behind.
			mNotification = null;
			return null;
		}
	}
}
