package com.solsafen.bkdroid.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsafen.bkdroid.util.BkLog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 
 * This class is an abstract class to be implemented in children application to define the entire data structure. By
 * using this class in combinaison of AbstractManagedData, you can create a very flexible way of synchronized data
 * between other application (SQLite and other sources).
 * 
 */
public abstract class AbstractDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/** The tag used for logs. */
	private static final String TAG = "AbstractDatabaseHelper";

	/** Name of the database used at creation. */
	private final String DATABASE_NAME;

	/**
	 * List which register all class which have to be created in database.
	 */
	private static List<Class<? extends AbstractManagedData<?>>> mTableToCreateList = new ArrayList<Class<? extends AbstractManagedData<?>>>();

	/**
	 * Cache of Dao, cleared when the helper is closed. This may speed up and save some CPU / memory resources.
	 */
	private Map<Class<?>, Dao<?, ?>> mDaoMap = new HashMap<Class<?>, Dao<?, ?>>();

	/**
	 * Constructor which is a full replication of super class except for the way the name is managed.
	 * 
	 * @param context
	 * @param databaseName
	 * @param factory
	 * @param databaseVersion
	 */
	public AbstractDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
		// The name is kept separately so getDatabaseName and getDatabaseFile report exactly what
		// was passed here.
		DATABASE_NAME = databaseName;
	}

	@Override
	public String getDatabaseName() {
		return DATABASE_NAME;
	}

	/**
	 * Get a File instance which define the database used in this application. In SQLite, database is a simple file.
	 * 
	 * So, this method is useful for backup or for database initialisation.
	 * 
	 * @param context
	 * @return
	 */
	public File getDatabaseFile(Context context) {
		// getDatabasePath resolves the name inside the app's private database directory; the file
		// need not exist yet.
		return context.getDatabasePath(DATABASE_NAME);
	}

	@Override
	public void close() {
		// Clean cache of Dao, to remove them.
		super.close();
		// Cleared after the parent closes, so the next getDao call asks the parent for a new Dao
		// instead of reusing one from before the close.
		mDaoMap.clear();
	}

	/**
	 * Add a class in list of table to create. (No create is performed at this time, only the class is registered for
	 * future creating with OrmLite).
	 * 
	 * To call this method, your class to register must extend AbstractManagedData class.
	 * 
	 * <br><br><b>Warning: </b> This method is protected to force the use of this method only the constructor of your
	 * class which will extend AbstractDataBaseHelper. <br>
	 * If you call this method from another place, it may not be called in the right moment internally. If you want to
	 * create a dao and that your dabase doesn't exist, use the prepareAllDao().
	 * 
	 * @param classToCreate
	 * @see prepareAllDao
	 */
	protected final void addTableToCreate(Class<? extends AbstractManagedData<?>> classToCreate) {
		// The list is static and shared by every helper instance, and nothing filters duplicates,
		// so constructing the helper twice registers each class twice. Registration must be
		// complete before the database is first opened, because onCreate reads this list.
		mTableToCreateList.add(classToCreate);
	}

	/**
	 * Prepare all DAO of the application This method should not be called by the developer directly, it is only use when
	 * application is starting. Be aware that this method force internally the creation of Dao and VERY important can,
	 * depends on your application size and the number of entities to create, have an big impact on start time.
	 * 
	 * To call this method, your database must extend AbstractDatabaseHelper and you must have called
	 * DataManager.createDataManager in your application.
	 * 
	 * @see AbstractDatabaseHelper
	 * @see DataManager
	 */
	public static void prepareAllDao() {
		try {
			// Each Dao is opened through the helper held by DataManager, so that helper must
			// already be set. The first SQLException stops the loop and is rethrown unchecked, and
			// later classes stay unopened.
			for (Class<? extends AbstractManagedData<?>> tableClassToCreate : mTableToCreateList) {
				forceOpenDao(tableClassToCreate);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Can't open a dao", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is the live static list, not a copy. Changes made through it affect which tables
	 * onCreate creates.
	 */
	public static List<Class<? extends AbstractManagedData<?>>> getListTableToCreate() {
		return mTableToCreateList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			BkLog.d(TAG, "Tables created in %s", getDatabaseName());
			// Android calls onCreate only when the database does not exist yet, so classes
			// registered later never get a table from here. Tables are created in registration
			// order.
			for (Class<?> tableClassToCreate : mTableToCreateList) {
				TableUtils.createTable(connectionSource, tableClassToCreate);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			// onCreate cannot throw SQLException, so the failure is rethrown unchecked and opening
			// the database fails.
			throw new RuntimeException(e);
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public final <D extends Dao<T, ?>, T> D getDao(Class<T> objectClass) throws SQLException {
		// Cached per entity class. The unchecked cast holds only if callers ask for the same Dao
		// type for a given class each time.
		D dao = (D) mDaoMap.get(objectClass);
		if (dao == null) {
			dao = super.getDao(objectClass);
			mDaoMap.put(objectClass, dao);
		}
		return dao;
	}

	/**
	 * Get a Dao for the class of a specific object.
	 * 
	 * 
	 * @param object
	 *            object to retrieve the dao for
	 * @return Dao
	 * @throws SQLException
	 * @see AbstractManagedData
	 */
	public static <T extends AbstractManagedData<E>, E> Dao<T, E> getDao(T object) throws SQLException {
		return getDaoClass(object.getClass());
	}

	/**
	 * Get a Dao of a specific class.
	 * 
	 * @param classToRetrieve
	 *            class to retrieve the dao for
	 * @return Dao
	 * @throws SQLException
	 * @see AbstractManagedData
	 */
	public static <T extends AbstractManagedData<E>, E> Dao<T, E> getDaoClass(Class<T> classToRetrieve)
			throws SQLException {
		// Throws ClassCastException if DataManager holds a helper of another type.
		AbstractDatabaseHelper helper = (AbstractDatabaseHelper) DataManager.getInstance().getHelper();
		return helper.getDao(classToRetrieve);
	}

	/**
	 * Get a Dao of a specific class when id is not resolved
	 * 
	 * @param classToRetrieve
	 *            class to retrieve the dao for
	 * @return Dao
	 * @throws SQLException
	 * @see AbstractManagedData
	 */
	public static <T extends AbstractManagedData<?>> Dao<T, ?> getDaoClassUnknowId(Class<T> classToRetrieve)
			throws SQLException {
		AbstractDatabaseHelper helper = (AbstractDatabaseHelper) DataManager.getInstance().getHelper();
		return helper.getDao(classToRetrieve);
	}

	/**
	 * Force a dao to be created and registered in database.
	 * 
	 * 
	 * @param classToRetrieve
	 * @throws SQLException
	 */
	public static void forceOpenDao(Class<?> classToRetrieve) throws SQLException {
		AbstractDatabaseHelper helper = (AbstractDatabaseHelper) DataManager.getInstance().getHelper();
		// The returned Dao is dropped; the call only fills the cache.
		helper.getDao(classToRetrieve);
	}

	/**
	 * Get the name of the table in SQLite for a specific Dao class.
	 * 
	 * 
	 * @param classToRetrieve
	 *            class to retrieve the table name
	 * @return nameOfTable
	 */
	public static final String getTableName(Class<? extends AbstractManagedData> classToRetrieve) {

		// Uses ORMLite's own naming rules, so the result matches the table that TableUtils created
		// for the class.
		return DatabaseTableConfig.extractTableName(classToRetrieve);
	}

	/**
	 * This method will reset completly a table (drop it then create it again) when this new table is the same entity
	 * than your tablet to reset.
	 * 
	 * 
	 * @param db
	 * @param tableToReset
	 * @throws SQLException
	 */
	protected final void dropAndCreateTable(SQLiteDatabase db, Class<? extends AbstractManagedData<?>> tableToReset)
			throws SQLException {
		dropTable(db, tableToReset);

		// The table is recreated through the helper's connection source, not through db; only the
		// drop goes through db.
		TableUtils.createTable(connectionSource, tableToReset);
	}

	/**
	 * This method will drop a table.
	 * 
	 * 
	 * @param db
	 * @param tableToDrop
	 */
	protected final void dropTable(SQLiteDatabase db, Class<? extends AbstractManagedData<?>> tableToDrop) {
		dropTable(db, getTableName(tableToDrop));
	}

	/**
	 * This method will drop a table.
	 * 
	 * 
	 * @param db
	 * @param tableToDrop
	 */
	protected final void dropTable(SQLiteDatabase db, String tableToDrop) {

		// The name is double-quoted, so it may be a reserved word or contain spaces. IF EXISTS
		// makes dropping an absent table a no-op.
		db.execSQL(String.format("DROP TABLE IF EXISTS \"%s\"", tableToDrop));
	}

	/**
	 * This method will create a column in a table.
	 * 
	 * @param db
	 * @param tableName
	 * @param columnName
	 */
	protected final void addColumnInTable(SQLiteDatabase db, String tableName, String columnName) {
		// A null default adds no DEFAULT clause, so existing rows get NULL in the new column.
		addColumnInTable(db, tableName, columnName, (String) null);
	}

	/**
	 * This method will create a column in a table.
	 * <p>
	 * Boolean is saved in SQLite like an Integer. So this method automatically set tableName as an integer column.
	 * </p>
	 * 
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @param defaultValue
	 *            value when it is created
	 */
	protected final void addColumnInTable(SQLiteDatabase db, String tableName, String columnName, boolean defaultValue) {
		// SQLite has no boolean type, so true is stored as 1 and false as 0.
		addColumnInTable(db, tableName, columnName, defaultValue ? 1 : 0);
	}

	/**
	 * This method will create a column in a table.
	 * 
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @param defaultValue
	 *            value when it is created
	 */
	protected final void addColumnInTable(SQLiteDatabase db, String tableName, String columnName, int defaultValue) {
		// add column to the table
		String request = String.format("%s DEFAULT %d", getRequestAddColumnInTable(tableName, columnName), defaultValue);
		// Example: table item, column count and default 5 give "ALTER TABLE item ADD COLUMN count
		// DEFAULT 5". The column is declared without a type.
		db.execSQL(request);
	}

	/**
	 * This method will create a column in a table.
	 * 
	 * @param db
	 * @param tableName
	 * @param columnName
	 * @param defaultValue
	 *            value when it is created
	 */
	protected final void addColumnInTable(SQLiteDatabase db, String tableName, String columnName, String defaultValue) {
		// add column to the table
		String request = getRequestAddColumnInTable(tableName, columnName);
		if (defaultValue != null) {
			// The value is placed between single quotes as is; for example abc gives DEFAULT
			// 'abc'.
			request = String.format("%s DEFAULT '%s'", request, defaultValue);
		}
		db.execSQL(request);
	}

	/**
	 * Get the default request to add a column in a table this request is parametrized by the other sub method of this
	 * class.
	 * 
	 * @param tableName
	 * @param columnName
	 * @return request to execute
	 */
	protected String getRequestAddColumnInTable(String tableName, String columnName) {
		// The trailing space lets the overloads append a DEFAULT clause directly. Unlike
		// dropTable, the names are not quoted. Subclasses may override this to change the
		// statement prefix.
		return String.format("ALTER TABLE %s ADD COLUMN %s ", tableName, columnName);
	}

	// ---------------------------------------------
	// CRUD methods
	// ---------------------------------------------

	/**
	 * Retrieve an object from database, given it's dao and ID Usually to get an object by its ID, you should use the
	 * Dao.
	 * 
	 * 
	 * @param classToRetrieve
	 *            class to retrieve the Dao for
	 * @param id
	 *            id of the object to retrieve
	 * @return object find in database, or null when not found
	 * @see Dao
	 * @see AbstractManagedData
	 */
	public static <T extends AbstractManagedData<E>, E> T get(Class<T> classToRetrieve, E id) {
		T result = null;
		// A null class or id returns null without a query. An SQLException is only logged, so null
		// means either not found or failed.
		if (classToRetrieve != null && id != null) {
			try {
				result = getDaoClass(classToRetrieve).queryForId(id);
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
		return result;
	}

	/**
	 * Retrieve all objects for a specific Class.
	 * 
	 * 
	 * Usually to get all objects by its Class you should use the Dao. Look at DB_FIELD_ID, for know the id SQLite
	 * column.
	 * 
	 * 
	 * @param classToRetrieve
	 *            class to retrieve the Dao for
	 * @return list of objects find in database, or null when not found.
	 * @see Dao
	 * @see AbstractManagedData
	 */
	public static <T extends AbstractManagedData<E>, E> List<T> getList(Class<T> classToRetrieve) {
		List<T> results = null;
		// Null is returned for a null class or an SQLException, while an empty table gives an
		// empty list.
		if (classToRetrieve != null) {
			try {
				results = getDaoClass(classToRetrieve).queryForAll();
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
		return results;
	}

	/**
	 * Extract the list of ID based on a list of object.
	 * 
	 * @param listObject
	 *            the list of object to treat
	 * @return the correspondence list of ID
	 */
	public static <T extends AbstractManagedData<E>, E> List<E> extractListId(List<T> listObject) {
		List<E> listId = new ArrayList<E>();
		// A null list gives an empty list. Objects whose ID is null are skipped, so the result can
		// be shorter than the input.
		if (listObject != null) {
			for (AbstractManagedData<E> object : listObject) {
				E id = object.getId();
				if (id != null) {
					listId.add(id);
				}
			}
		}
		return listId;
	}

	/**
	 * Retrieve all IDs stored in database for a specific Class. The ID is returned as a String type in any case.
	 * 
	 * @param classToRetrieve
	 *            class to retrieve the IDs for
	 * @return list of IDs found in database
	 * @see Dao
	 * @see AbstractManagedData
	 */

	public static <T extends AbstractManagedData<E>, E> List<String> getListId(Class<T> classToRetrieve) {
		String request = String.format("SELECT %s FROM %s", extractIdFieldName(classToRetrieve),
				getTableName(classToRetrieve));
		// Every ID is read with getString, so an integer key 7 comes back as "7".
		return extractListString(request);
	}

	/**
	 * Retrieve all IDs associated to a dao and a condition. The ID is returned as a String type in any case.
	 * 
	 * @param dao
	 * @param where
	 * @return a list which contains all ID which are matching the request.
	 * @throws SQLException
	 */
	public static <T extends AbstractManagedData<E>, E> List<String> getListId(Dao<T, E> dao, Where<T, E> where)
			throws SQLException {
		String fieldIdName = extractIdFieldName(dao);
		String tableName = extractTableName(dao);

		// The WHERE text is taken from the ORMLite builder as is. The table name is null when the
		// Dao is not a BaseDaoImpl.
		String request = String.format("SELECT %s FROM %s WHERE %s", fieldIdName, tableName, where.getStatement());
		return extractListString(request);

	}

	/**
	 * Only the first column of each row is read, always as text. An IllegalStateException is
	 * logged and the rows read so far are returned; other exceptions from rawQuery propagate.
	 */
	public static List<String> extractListString(String request) {
		List<String> listId = new ArrayList<String>();
		try {
			Cursor cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(request, new String[] {});
			if (cur != null) {
				while (cur.moveToNext()) {
					listId.add(cur.getString(0));
				}
				cur.close();
			}
		} catch (IllegalStateException ex) {
			Log.w(TAG, ex);
		}

		return listId;

	}

	@SuppressWarnings("unchecked")
	private static <E> E extractValueForCursor(Cursor cur, Class<E> classE) {
		return extractValueForCursor(cur, classE, 0);
	}

	@SuppressWarnings("unchecked")
	private static <E> E extractValueForCursor(Cursor cur, Class<E> classE, int columnPosition) {
		// Only these five boxed number types are converted. Any other type gets the column's text
		// value through an unchecked cast, which fails with ClassCastException when the element is
		// later used as a non-String type.
		if (classE.equals(Integer.class)) {
			return (E) Integer.valueOf(cur.getInt(columnPosition));
		} else if (classE.equals(Long.class)) {
			return (E) Long.valueOf(cur.getLong(columnPosition));
		} else if (classE.equals(Double.class)) {
			return (E) Double.valueOf(cur.getDouble(columnPosition));
		} else if (classE.equals(Float.class)) {
			return (E) Float.valueOf(cur.getFloat(columnPosition));
		} else if (classE.equals(Short.class)) {
			return (E) Short.valueOf(cur.getShort(columnPosition));
		}
		return (E) cur.getString(columnPosition);

	}

	/**
	 * Retrieve all IDs stored in database for a specific Class, converted to the given ID type.
	 * 
	 * @param classToRetrieve
	 * @param classId
	 *            type of the ID
	 * @return a list which contains all ID of the table.
	 */
	public static <T extends AbstractManagedData<E>, E> List<E> getListId(Class<T> classToRetrieve, Class<E> classId) {
		// A null class gives an empty list. An IllegalStateException is swallowed without logging
		// and the IDs read so far are returned.
		List<E> listId = new ArrayList<E>();
		if (classToRetrieve != null) {
			String request = String.format("SELECT %s FROM %s", extractIdFieldName(classToRetrieve),
					getTableName(classToRetrieve));
			try {
				Cursor cur = DataManager.getInstance().getHelper().getReadableDatabase()
						.rawQuery(request, new String[] {});
				if (cur != null) {
					while (cur.moveToNext()) {
						listId.add(extractValueForCursor(cur, classId));
					}
					cur.close();
				}
			} catch (IllegalStateException e) {
			}
		}
		return listId;
	}

	public static <T extends AbstractManagedData<E>, E> int getCountElementInDB(Class<T> classToRetrieve) {
		int count = 0;
		// count(*) always yields one row, so the else branch only covers an unexpected empty
		// cursor. A null cursor or an IllegalStateException returns 0.
		String request = String.format("SELECT count(*) from %s", getTableName(classToRetrieve));
		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(request, new String[] {});
			if (cur == null) {
				return count;
			}
		} catch (IllegalStateException e) {
			return count;
		}
		if (cur.moveToFirst()) {
			count = cur.getInt(0);
		} else {
			count = 0;
		}
		cur.close();

		return count;
	}

	/**
	 * Will check that the given object is already in the DB.
	 * 
	 * @param object
	 * @return True if the object is found in DB false otherwise
	 */
	public static <E> boolean exist(AbstractManagedData<E> object) {
		if (object != null) {
			try {
				// An SQLException is logged and reported as false, so false also covers a failed
				// lookup.
				return getDao(object).idExists(object.getId());
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
		return false;
	}

	/**
	 * Will check if an id exist for a specific class in DB.
	 * 
	 * @param id
	 * @return True if exist this specific ID false otherwise
	 */
	public static <E> boolean exist(E id, Class<? extends AbstractManagedData<E>> classModel) {
		if (classModel != null) {
			try {
				return getDaoClass(classModel).idExists(id);
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
		return false;
	}

	/**
	 * @deprecated replace by exist(E id, Class<? extends AbstractManagedData<E>> classModel)
	 */
	@Deprecated
	public static <E> boolean exist(E id, String tableName) {
		if (id != null) {
			// Always compares against the _id column, whatever the class's actual ID column is.
			// The id is bound as an argument through its toString value.
			String request = String.format("SELECT count(*) from %s where %s = ?", tableName,
					AbstractManagedData.DB_FIELD_ID);
			Cursor cur;
			try {
				cur = DataManager.getInstance().getHelper().getReadableDatabase()
						.rawQuery(request, new String[] { id.toString() });
				if (cur == null) {
					return false;
				}
			} catch (IllegalStateException e) {
				return false;
			}
			if (cur.moveToFirst()) {
				int count = cur.getInt(0);
				cur.close();
				return (count > 0);
			} else {
				Log.e(TAG, "Error to find if an id exist or not");
				cur.close();
				return false;
			}
		}
		return false;
	}

	/**
	 * This method will generate an ID based on information ( max(_ID) +1) This method is painful, so you should avoid to
	 * use it inside a loop for example.
	 * 
	 * @deprecated
	 * 
	 * @param classToRetrieve
	 * @return String
	 */
	@Deprecated
	public static <T extends AbstractManagedData<E>, E> String generateId(Class<T> classToRetrieve) {
		// Example: a largest ID of 41 yields "42". On an empty table max() is NULL, so the result
		// falls back to "0". The value is only read, not reserved.
		String request = String.format("SELECT (max(%s) + 1) from %s", extractIdFieldName(classToRetrieve),
				getTableName(classToRetrieve));
		Cursor cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(request, new String[] {});

		String result = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				result = cur.getString(0);
			}
			cur.close();
		}
		// When no id is found, then set 0
		if (result == null) {
			result = "0";
		}
		return result;
	}

	/**
	 * Extract the name of the ID field for a specific class.
	 * 
	 * @param classToRetrieve
	 * @return the name of the column in database which represent the ID field.
	 */
	private static <T extends AbstractManagedData<E>, E> String extractIdFieldName(
			Class<T> classToRetrieve) {
		Dao<T, ?> dao = null;
		// For a null class or a failed Dao lookup the Dao stays null, and the name falls back to
		// _id.
		if (classToRetrieve != null) {
			try {
				dao = getDaoClass(classToRetrieve);
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
		return extractIdFieldName(dao);
	}

	/**
	 * Extract the name of the ID field of a Dao instance.
	 * 
	 * @param dao
	 * @return the name of the column in the database that represents the ID field.
	 */
	private static <T extends AbstractManagedData<E>, E> String extractIdFieldName(Dao<T, ?> dao) {
		String fieldIdName = null;
		// Only BaseDaoImpl exposes table info. Any other Dao, or null, gets the _id column name.
		if (dao instanceof BaseDaoImpl<?, ?>) {
			fieldIdName = ((BaseDaoImpl<?, ?>) dao).getTableInfo().getIdField().getColumnName();
		}
		if (fieldIdName == null) {
			fieldIdName = AbstractManagedData.DB_FIELD_ID;
		}
		return fieldIdName;

	}

	/**
	 * Extracting the table name from a Dao
	 * 
	 * @param dao
	 * @return
	 */
	private static <T extends AbstractManagedData<E>, E> String extractTableName(Dao<T, ?> dao) {
		String tableName = null;
		if (dao instanceof BaseDaoImpl<?, ?>) {
			// Returns null for any Dao that is not a BaseDaoImpl.
			tableName = ((BaseDaoImpl<?, ?>) dao).getTableInfo().getTableName();
		}
		return tableName;

	}

	/**
	 * Delete all elements in DB according to the given classToRetrieve
	 * 
	 * @param classToRetrieve
	 */
	public static <T extends AbstractManagedData<E>, E> void deleteAll(Class<T> classToRetrieve) {
		// A null list makes deleteNotIn build no WHERE clause, which empties the whole table.
		deleteNotIn(null, classToRetrieve);
	}

	@Deprecated
	public static <T extends AbstractManagedData<E>, E> String getRequestIn(List<T> objects,
			boolean notIn) {
		return getRequestIn(AbstractManagedData.DB_FIELD_ID, objects, notIn);
	}

	/**
	 * Generate IN or NOT IN request.
	 * 
	 * @param objects
	 *            objects use to generate the list in the WHERE statement.
	 * 
	 * @return the string formated to be in the request.
	 */
	public static <T extends AbstractManagedData<E>, E> String getRequestIn(
			String fieldToCompare, List<T> objects, boolean notIn) {
		// Example: field _id, IDs 3 and o'k with notIn true give " _id NOT IN ('3', 'o''k') ". A
		// null or empty list gives empty parentheses.
		StringBuilder notInRequest = new StringBuilder(String.format(" %s %s IN (", fieldToCompare, (notIn) ? "NOT"
				: ""));
		if (objects != null) {
			if (objects.size() > 0) {
				boolean firstObject = true;
				for (AbstractManagedData<?> object : objects) {
					if (!firstObject) {
						notInRequest.append(", ");
					} else {
						firstObject = false;
					}
					// Every ID is quoted as text with single quotes doubled. An object with a null
					// ID throws NullPointerException here.
					notInRequest.append(String.format("'%s'", object.getId().toString().replace("'", "''")));
				}
			}
		}
		notInRequest.append(") ");
		return notInRequest.toString();
	}

	@Deprecated
	public static String getRequestInString(List<String> objects, boolean notIn) {
		return getRequestInString(AbstractManagedData.DB_FIELD_ID, objects, notIn);
	}

	/**
	 * Generate IN or NOT IN request.
	 * 
	 * @param objects
	 *            objects use to generate the list in the WHERE statement.
	 * 
	 * @return the string formated to be in the request.
	 */
	public static String getRequestInString(String fieldToCompare, List<String> objects, boolean notIn) {
		StringBuilder notInRequest = new StringBuilder(String.format(" %s %s IN (", fieldToCompare, (notIn) ? "NOT"
				: ""));
		if (objects != null) {
			if (objects.size() > 0) {
				boolean firstObject = true;
				for (String id : objects) {
					if (!firstObject) {
						notInRequest.append(", ");
					} else {
						firstObject = false;
					}
					// A null entry is formatted as the text 'null', not as SQL NULL.
					notInRequest.append(String.format("'%s'", id == null ? null : id.replace("'", "''")));
				}
			}
		}
		notInRequest.append(") ");
		return notInRequest.toString();
	}

	/**
	 * Delete all elements of the table whose ID is not in the given list of objects.
	 * 
	 * @param objects
	 * @param classToRetrieve
	 */
	public static <T extends AbstractManagedData<E>, E> void deleteNotIn(List<T> objects,
			Class<T> classToRetrieve) {
		StringBuilder notInRequest = new StringBuilder();
		if (objects != null) {
			if (objects.size() > 0) {
				// With a null or empty list no WHERE clause is added, so every row of the table is
				// deleted.
				notInRequest.append(String.format("WHERE %s",
						getRequestIn(extractIdFieldName(classToRetrieve), objects, true)));
			}
		}
		String request = String.format("DELETE FROM %s %s", getTableName(classToRetrieve), notInRequest);
		// rawQuery only compiles the DELETE. It runs when the cursor is first stepped, which is
		// why moveToFirst is called before close.
		Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(request, new String[] {});
		if (cur != null) {
			cur.moveToFirst();
			cur.close();
		}
	}

	/**
	 * Delete all elements of the table whose ID is not in the given list of IDs.
	 * 
	 * @param objects
	 * @param classToRetrieve
	 */
	public static <T extends AbstractManagedData<E>, E> void deleteNotInString(List<String> objects,
			Class<T> classToRetrieve) {
		StringBuilder notInRequest = new StringBuilder();
		if (objects != null) {
			if (objects.size() > 0) {
				// Same rule as deleteNotIn: a null or empty list deletes every row.
				notInRequest.append(String.format("WHERE %s",
						getRequestInString(extractIdFieldName(classToRetrieve), objects, true)));
			}
		}
		String request = String.format("DELETE FROM %s %s", getTableName(classToRetrieve), notInRequest);
		Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(request, new String[] {});
		if (cur != null) {
			cur.moveToFirst();
			cur.close();
		}
	}

	/**
	 * Will do a delete of one object according to the given id.
	 * 
	 * @param id
	 * @param classToRetrieve
	 */
	public static <T extends AbstractManagedData<E>, E> void delete(E id, Class<T> classToRetrieve) {
		// Null arguments do nothing, and an SQLException is only logged.
		if (id != null && classToRetrieve != null) {
			try {
				getDaoClass(classToRetrieve).deleteById(id);
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Will do a delete by object.
	 * 
	 * @param object
	 */
	public static <T extends AbstractManagedData<E>, E> void delete(T object) {
		if (object != null) {
			try {
				getDao(object).delete(object);
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Save and update a list of objects. This method will delete all other items that are not present in the new list
	 * according to their class type.
	 * 
	 * @param objects
	 * @param deleteMissingInThisNewList
	 *            true if you want to delete all old elements that are not presents in this new list. else false
	 */
	public static <T extends AbstractManagedData<E>, E> void save(Class<T> classToRetrieve, List<T> objects,
			boolean deleteMissingInThisNewList) {
		// Deletion runs before saving. With deleteMissingInThisNewList true and a null or empty
		// list, the table is emptied and nothing is saved.
		if (deleteMissingInThisNewList) {
			deleteNotIn(objects, classToRetrieve);
		}
		save(objects);
	}

	/**
	 * This method save a list into database. But this list is given in parameter of this method. It use the list to
	 * determine if this object should be deleted from database. When no object is absent in the list and if the
	 * condition is performed (field / value) then all object which has this field / value are removed from database.
	 * This method can be useful to delete all object for a specific search, for example remove all items for a user
	 * when the search is filter by user.
	 * 
	 * @param classToRetrieve
	 * @param objects
	 * @param fieldToCheck
	 *            the name of the column in database
	 * @param valueToCheck
	 *            the search value to filter to remove objects of database
	 */
	public static <T extends AbstractManagedData<E>, E> void save(Class<T> classToRetrieve, List<T> objects,
			String fieldToCheck, Object valueToCheck) {
		try {
			Dao<T, E> dao = getDaoClass(classToRetrieve);
			DeleteBuilder<T, E> deleteBuilder = dao.deleteBuilder();
			Where<T, E> where = deleteBuilder.where();
			List<E> listId = extractListId(objects);
			// With IDs, rows matching fieldToCheck = valueToCheck whose ID is not in the list are
			// deleted. With no IDs, every matching row is deleted.
			if (listId != null && listId.size() > 0) {
				where.not(where.in(extractIdFieldName(dao), listId));
				where.and();
			}
			where.eq(fieldToCheck, valueToCheck);
			PreparedDelete<T> preparedDelete = deleteBuilder.prepare();
			dao.delete(preparedDelete);
		} catch (SQLException e) {
			// A failed delete is only logged; the objects are still saved below.
			Log.w(TAG, e);
		}
		save(classToRetrieve, objects, false);

	}

	/**
	 * Will create or update the object.
	 * 
	 * @param object
	 */
	public static <T> void save(AbstractManagedData<T> object) {
		if (object != null) {
			try {
				getDao(object).createOrUpdate(object);
			} catch (SQLException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Save list of objects.
	 * 
	 * <p>
	 * The Dao is chosen from the class of the first object of the list. Existing items are updated and new ones are
	 * created, all within one batch.
	 * </p>
	 * 
	 * @param objects
	 *            all objects to save
	 * @see AbstractDataEnvelope
	 */
	public static <T extends AbstractManagedData<E>, E> void save(List<T> objects) {
		// The Dao comes from the class of the first element, so every object in the list is
		// written through that one Dao. Stored IDs are loaded once, before the loop.
		if (objects != null && objects.size() > 0) {
			try {
				@SuppressWarnings("unchecked")
				Class<T> objectClass = (Class<T>) objects.get(0).getClass();
				final List<String> listId = getListId(objectClass);
				final List<T> listObjectToCreate = new ArrayList<T>();
				final List<T> listObjectToUpdate = new ArrayList<T>();
				// Split list between new item and existing one
				List<E> listIdAlreadyAdded = new ArrayList<E>();
				for (T object : objects) {
					E id = object.getId();
					// IDs from the database are read as strings
					if (listId.contains(id == null ? null : id.toString())) {
						listObjectToUpdate.add(object);
					} else {
						if (!listIdAlreadyAdded.contains(id)) {
							if (id != null && !(id instanceof Integer && ((Integer) id) == 0)) {
								// Only Integer zero is exempt; a Long 0 is tracked like any other
								// ID.
								listIdAlreadyAdded.add(id);
							}
							listObjectToCreate.add(object);

						}
					}
				}

				final Dao<T, E> dao = getDaoClass(objectClass);
				dao.callBatchTasks(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (T objectToUpdate : listObjectToUpdate) {
							// All updates run before any creates, inside one callBatchTasks call.
							dao.update(objectToUpdate);
						}
						for (T objectToCreate : listObjectToCreate) {
							dao.create(objectToCreate);
						}
						return null;
					}
				});

			} catch (SQLException e) {
				// Failures are logged and not rethrown, so callers cannot tell whether anything
				// was saved.
				Log.w(TAG, e);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends AbstractManagedData<?>> void createOrUpdateUnknowId(List<T> objects) {
		if (objects != null && objects.size() > 0) {
			try {
				// The Dao is chosen from the first element's class, and createOrUpdate checks each
				// object's existence separately.
				Class<T> objectClass = (Class<T>) objects.get(0).getClass();
				final Dao<T, ?> dao = getDaoClassUnknowId(objectClass);
				dao.callBatchTasks(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (T objectToCreate : objects) {
							dao.createOrUpdate(objectToCreate);
						}
						return null;
					}
				});

			} catch (SQLException e) {
				Log.w(TAG, e);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Delete list of objects
	 * 
	 * <p>
	 * The Dao is chosen from the class of the first object of the list. All items are deleted within one batch.
	 * </p>
	 * @param objects
	 *            all objects to delete
	 * @see AbstractDataEnvelope
	 */
	public static <T extends AbstractManagedData<E>, E> void delete(List<T> objects) {
		if (objects != null && objects.size() > 0) {
			try {
				@SuppressWarnings("unchecked")
				Class<T> objectClass = (Class<T>) objects.get(0).getClass();
				// Every object is deleted through the Dao of the first element's class; failures
				// are only logged.
				final Dao<T, E> dao = getDaoClass(objectClass);
				dao.callBatchTasks(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (T objectToDelete : objects) {
							dao.delete(objectToDelete);
						}
						return null;
					}
				});

			} catch (SQLException e) {
				Log.w(TAG, e);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}

}
