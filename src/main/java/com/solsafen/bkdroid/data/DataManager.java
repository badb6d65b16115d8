package com.solsafen.bkdroid.data;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Holds a single {@link OrmLiteSqliteOpenHelper} instance shared by the application.
 */
public class DataManager {
	private static final String TAG = DataManager.class.getSimpleName();
	/** Number of references handed out for the current helper. */
	private static int instanceCount = 0;
	private OrmLiteSqliteOpenHelper mOrmLiteHelper;

	private SqliteOpenHelperFactory mSqliteOpenHelperFactory;

	private Context mApplicationContext;

	public static DataManager getInstance() {
		return DataManagerHolder.INSTANCE;
	}

	private static class DataManagerHolder {
		private static final DataManager INSTANCE = new DataManager();
	}

	private DataManager() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Sets the context used to build the helper. Must be called before {@link #getHelper()}.
	 * 
	 * @param context
	 *            any context; its application context is kept.
	 */
	public void setApplicationContext(Context context) {
		mApplicationContext = context.getApplicationContext();
	}

	/**
	 * If set, this factory creates the helper returned by {@link #getHelper()}.
	 * 
	 * If this is not set, the helper class is looked up from the generic parameters of the application class.
	 */
	public void setOpenHelperFactory(SqliteOpenHelperFactory factory) {
		mSqliteOpenHelperFactory = factory;
	}

	/**
	 * Reset the internal helper.
	 */
	public void resetHelper() {
		release();
	}

	/**
	 * Get the helper, creating it if needed.
	 */
	public synchronized OrmLiteSqliteOpenHelper getHelper() {
		if (mApplicationContext == null) {
			throw new IllegalStateException("A Context must be set before any attempt to get the Helper.");
		}
		if (mOrmLiteHelper == null) {
			if (mSqliteOpenHelperFactory != null) {
				mOrmLiteHelper = mSqliteOpenHelperFactory.getHelper(mApplicationContext);
			} else {
				Class<? extends OrmLiteSqliteOpenHelper> openHelperClass = lookupHelperClass(mApplicationContext,
						mApplicationContext.getClass());
				Constructor<?> constructor;
				try {
					constructor = openHelperClass.getConstructor(Context.class);
				} catch (Exception e) {
					throw new IllegalStateException("Could not find constructor that takes a Context argument for "
							+ openHelperClass, e);
				}
				try {
					mOrmLiteHelper = (OrmLiteSqliteOpenHelper) constructor.newInstance(mApplicationContext);
				} catch (Exception e) {
					throw new IllegalStateException("Could not construct instance of helper class " + openHelperClass,
							e);
				}
			}
			instanceCount = 0;
		}
		instanceCount++;
		return mOrmLiteHelper;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends OrmLiteSqliteOpenHelper> lookupHelperClass(Context context, Class<?> componentClass) {
		while (componentClass != null) {
			Type superType = componentClass.getGenericSuperclass();
			if (superType != null && superType instanceof ParameterizedType) {
				Type[] types = ((ParameterizedType) superType).getActualTypeArguments();
				if (types != null && types.length != 0) {
					for (Type type : types) {
						if (type instanceof Class
								&& OrmLiteSqliteOpenHelper.class.isAssignableFrom((Class<?>) type)) {
							return (Class<? extends OrmLiteSqliteOpenHelper>) type;
						}
					}
				}
			}
			componentClass = componentClass.getSuperclass();
		}
		throw new IllegalStateException(
				"Could not find OpenHelperClass because none of its generic parameters extends OrmLiteSqliteOpenHelper: "
						+ componentClass);
	}

	public void deleteDatabase() {
		AbstractDatabaseHelper helper = (AbstractDatabaseHelper) getHelper();
		if (mApplicationContext.deleteDatabase(helper.getDatabaseName())) {
			Log.d(TAG, String.format("Database %s deleted.", helper.getDatabaseName()));
		} else {
			Log.e(TAG, String.format("Unable to delete database %s.", helper.getDatabaseName()));
		}
		release();
	}

	/**
	 * Releases the current helper reference and forgets the helper.
	 */
	public synchronized void release() {
		if (mOrmLiteHelper != null) {
			mOrmLiteHelper.close();
		}
		mOrmLiteHelper = null;
	}

	/**
	 * Call this when the helper is no longer needed. The helper is closed once every reference has been released.
	 */
	public synchronized void releaseHelper() {
		instanceCount--;
		if (instanceCount == 0) {
			if (mOrmLiteHelper != null) {
				mOrmLiteHelper.close();
				mOrmLiteHelper = null;
			}
		} else if (instanceCount < 0) {
			throw new IllegalStateException("Too many calls to release helper.  Instance count = " + instanceCount);
		}
	}

	/**
	 * Factory to allow the application to create and initialize its OpenHelper.
	 */
	public static interface SqliteOpenHelperFactory {

		/**
		 * Create and return the database helper for this context.
		 */
		public OrmLiteSqliteOpenHelper getHelper(Context context);
	}
}
