package com.solsafen.bkdroid.data;

import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Use this in your webservice request to store the list in database if you need it. If it is useless, just create a
 * {@link ArrayList}
 * 
 * @param <T>
 *            the data type stored in this list
 */
public class ListDataEnvelope<T extends AbstractManagedData<?>> extends ArrayList<T> implements InterfaceDataEnvelope {
	private static final long serialVersionUID = 4261373320327738616L;
	private static final String TAG = ListDataEnvelope.class.getSimpleName();

	protected OrmLiteSqliteOpenHelper getHelper() {
		return DataManager.getInstance().getHelper();
	}

	protected void createOrUpdate() throws SQLException {
		for (int i = 0; i < this.size(); i++) {
			createOrUpdate(this.get(i));
		}
	}

	public List<T> getList() {
		return this;
	}

	/**
	 * Call {@link #createOrUpdate(Object, AbstractManagedData)} with {@link AbstractManagedData#getId()}
	 * 
	 * @param newObject
	 * @throws SQLException
	 */
	protected void createOrUpdate(T newObject) throws SQLException {
		this.createOrUpdate(newObject.getId(), newObject);
	}

	@SuppressWarnings("unchecked")
	protected <E> void createOrUpdate(E id, T newObject) throws SQLException {
		OrmLiteSqliteOpenHelper helper = getHelper();
		if (helper instanceof AbstractDatabaseHelper) {
			AbstractDatabaseHelper absHelper = (AbstractDatabaseHelper) helper;
			Dao<T, E> dao = absHelper.getDao((Class) newObject
					.getClass());
			T dbObject = dao.queryForId(id);
			if (dbObject == null) {
				dao.create(newObject);
			} else {
				T updatedObject = this.update(dbObject, newObject);
				dao.update(this.getObjectToUpdate(dbObject, updatedObject));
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
	 * @return updated object
	 */
	protected T update(T previousObject, T newObject) {
		return newObject;
	}

	/**
	 * Chooses the object written to the DB on update.
	 * 
	 * @param previousObject
	 *            loaded from DB
	 * @param newObject
	 *            result of {@link #update(AbstractManagedData, AbstractManagedData)}
	 * @return object to store
	 */
	protected T getObjectToUpdate(T previousObject, T newObject) {
		return newObject;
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

}
