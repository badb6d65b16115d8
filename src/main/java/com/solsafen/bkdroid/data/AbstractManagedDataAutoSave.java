package com.solsafen.bkdroid.data;

import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 
 * This class is highly linked and depends on other framework classes. For more information, look into <br>
 * <br>
 * DataManager <br>
 * AbstractDatabaseHelper <br>
 * AbstractDataEnvelope <br>
 * 
 */
public abstract class AbstractManagedDataAutoSave<T> extends AbstractManagedData<T> implements InterfaceDataEnvelope {

	/** Tag used for logs */
	private static final String TAG = "AbstractManagedDataAutoSave";

	/**
	 * Get the database helper registered in the DataManager.
	 */
	protected OrmLiteSqliteOpenHelper getHelper() {
		// The helper may be any OrmLiteSqliteOpenHelper, so createOrUpdate checks for
		// AbstractDatabaseHelper before using it.
		return DataManager.getInstance().getHelper();
	}

	/**
	 * This method will create the object in SQLite, or update it when an object with the same ID already exists.
	 * 
	 * @param newObject
	 *            the new object to save with data which should be save in details
	 * @throws SQLException
	 *             when error occurs
	 */
	public void createOrUpdate(AbstractManagedData<T> newObject) throws SQLException {
		// The ID is taken from newObject, not from this instance.
		T id = newObject.getId();

		createOrUpdate(id, newObject);
	}

	@SuppressWarnings("rawtypes")
	protected <E> void createOrUpdate(T id, AbstractManagedData<T> newObject) throws SQLException {

		OrmLiteSqliteOpenHelper helper = getHelper();
		if (helper instanceof AbstractDatabaseHelper) {
			AbstractDatabaseHelper absHelper = ((AbstractDatabaseHelper) helper);
			// The Dao is looked up by the runtime class of newObject.
			final Dao<AbstractManagedData<T>, T> dao = absHelper.getDao((Class) newObject.getClass());

			// Query to IDs
			AbstractManagedData<T> dbObject = dao.queryForId(id);
			// The stored row is read first so handleObjectToUpdate can see it before it is
			// overwritten. newObject always wins.
			if (dbObject == null) {
				// No object exists in database
				dao.create(newObject);
			} else {
				// The hook runs on this instance, which need not be newObject.
				handleObjectToUpdate(dbObject, newObject);
				dao.update(newObject);
			}
		} else {
			// Only logged: no exception is thrown and nothing is written.
			Log.e(TAG, "Object not created nor updated! Your Helper must inherit from AbstractDatabaseHelper.");
		}

	}

	/**
	 * Method to override if you need to notify any change between this and old state of the object in SQLite.
	 * 
	 * <p>
	 * In current method this is the update object who will prevail.
	 * </p>
	 * <p>
	 * If you need to add some warning to the user, please override this method and add a notification once this method
	 * is executed.
	 * </p>
	 * <p>
	 * The default implementation do nothing.
	 * </p>
	 * 
	 * @param previousObject
	 *            the old object in SQLite (not updated)
	 * @param newObject
	 *            the new object witch will be update in last instance of SQLite
	 */

	public void handleObjectToUpdate(AbstractManagedData<T> previousObject, AbstractManagedData<T> newObject) {
	}

	/**
	 * This not my responsibility to save so my object is ever synchronized with SQLite. Another manager will do it.
	 */
	@Override
	public void save() {
	}

	/**
	 * The method is overwritten to call the save method.
	 */
	@Override
	public void saveByWS() {
		// save does nothing here, so this stores nothing unless a subclass overrides save.
		save();
	}

	/**
	 * @return boolean value true
	 */
	@Override
	public boolean shouldSaveInBackground() {
		return true;
	}
}
