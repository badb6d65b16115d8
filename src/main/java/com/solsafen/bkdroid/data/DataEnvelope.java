package com.solsafen.bkdroid.data;

import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class DataEnvelope implements InterfaceDataEnvelope {
	private static final String TAG = DataEnvelope.class.getSimpleName();

	protected OrmLiteSqliteOpenHelper getHelper() {
		return DataManager.getInstance().getHelper();
	}

	@Override
	public void save() {

	}

	@Override
	public void saveByWS() {
		save();
	}

	@Override
	public boolean shouldSaveInBackground() {
		return false;
	}

	/**
	 * Call {@link #createOrUpdate(Object, Object)} with {@link AbstractManagedData#getId()}
	 * 
	 * @param newObject
	 * @throws SQLException
	 */
	public <T extends AbstractManagedData<E>, E> void createOrUpdate(T newObject) throws SQLException {
		this.createOrUpdate(newObject.getId(), newObject);
	}

	@SuppressWarnings("unchecked")
	protected <T, E> void createOrUpdate(E id, T newObject) throws SQLException {
		OrmLiteSqliteOpenHelper helper = getHelper();
		if (helper instanceof AbstractDatabaseHelper) {
			AbstractDatabaseHelper absHelper = (AbstractDatabaseHelper) helper;
			@SuppressWarnings("rawtypes")
			Dao<T, E> dao = absHelper.getDao((Class) newObject
					.getClass());
			T dbObject = dao.queryForId(id);
			if (dbObject == null) {
				dao.create(newObject);
			} else {
				this.handleObjectToUpdate(dbObject, newObject);
				dao.update(newObject);
			}
		} else {
			Log.e(TAG, "Object not created nor updated! Your Helper must inherit from AbstractDatabaseHelper.");
		}
	}

	/**
	 * You can update new object which will be stored in the DB from previous object stored
	 * 
	 * @param previousObject
	 *            loaded from DB
	 * @param newObject
	 *            which will be stored
	 */
	public <T> void handleObjectToUpdate(T previousObject, T newObject) {
		// do nothing by default
	}
}
