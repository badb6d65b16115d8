/*
 * Manages the app's local SQLite database through ORMLite and raw SQL. The constructor hands the
 * file name and schema version to the base helper and then copies the database file into the cache
 * directory. onCreate builds the tables, and onUpgrade walks an older schema forward step by step.
 * Every other method is static and reaches the database through
 * DataManager.getInstance().getHelper() rather than through its own instance, so the DataManager
 * must already hold a helper before any of them runs. The EntryPoint search methods run LIKE
 * queries over several spellings of "st", "saint", "ste" and "sainte", and turn each row into an
 * EntryPoint through createEntryPointFromCursor. Generic reads and list writes go through the Dao
 * returned by getDaoClass, and each list write runs in one callBatchTasks call.
 */
package com.renvibex.androidapp.helpers;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsafen.bkdroid.cache.CacheBase;
import com.solsafen.bkdroid.data.AbstractDatabaseHelper;
import com.solsafen.bkdroid.data.AbstractManagedData;
import com.solsafen.bkdroid.data.DataManager;
import com.solsafen.bkdroid.util.BkLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.InfoNotificationMessageResponse;
import com.renvibex.androidlib.model.NotificationRegistration;
import com.renvibex.androidlib.model.SuggestedEntryPoint;
import com.renvibex.androidlib.model.TFTNotificationMessageResponse;
import com.renvibex.androidlib.model.TFTNotificationRegistration;
import com.renvibex.androidlib.model.Widget;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;
import com.renvibex.androidlib.model.favorites.FavoriteStation;
import com.renvibex.androidlib.model.favorites.FavoriteTrain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The instance members open, copy and migrate the database, while the static members are query and
 * write utilities that work through the DataManager's helper.
 */
public class DatabaseHelper extends AbstractDatabaseHelper {

	/**
	 * Log tag passed to both BkLog and Log throughout this class.
	 */
	private static final String TAG = "DataBaseHelper";

	/**
	 * Passed to the base constructor; package-private, so other classes in this package can read
	 * the same file name.
	 */
	static final String DATABASE_NAME = "lcm.db";

	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 13;

	/**
	 * Context given to the constructor, kept as is and handed back by getContext; copy uses its
	 * application context instead.
	 */
	private Context mContext;

	/**
	 * Calls the base constructor with the name and version, then copies the database file into the
	 * cache directory; since FileOutputStream truncates its target, each new helper replaces the
	 * previous copy.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		copy(context);
	}

	/**
	 * Copies the file returned by getDatabaseFile to bdd.db in the normalized cache directory,
	 * streaming it in 512 KB chunks. Every I/O failure is swallowed, so a missing source or an
	 * unwritable target simply leaves no copy and the caller never sees an error.
	 */
	public void copy(Context con) {
		File inFile = getDatabaseFile(con);
		File outFile;
		// getCacheDir only gates the copy; the target path itself comes from
		// CacheBase.getNormalizedCacheDirectory, which needs the application context cast to
		// Application. Without a cache directory the method returns before opening any stream.
		if (con.getCacheDir() != null) {
			outFile = new File(CacheBase.getNormalizedCacheDirectory((Application) con.getApplicationContext()).getAbsolutePath() + "/bdd.db");
		} else {
			return;
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int nbLecture;
		try {
			// createNewFile returns false without error when bdd.db already exists; the
			// FileOutputStream opened below then truncates it, so an older copy is fully replaced.
			outFile.createNewFile();
			fis = new FileInputStream(inFile);
			fos = new FileOutputStream(outFile);
			// Each read fills at most 524,288 bytes, and only the count actually read is written.
			// A 1,200,000-byte database takes three reads of 524,288, 524,288 and 151,424 bytes;
			// the fourth read returns -1 and ends the loop.
			byte[] buf = new byte[512 * 1024];
			while ((nbLecture = fis.read(buf)) != -1) {
				fos.write(buf, 0, nbLecture);
			}
			BkLog.d(TAG, "Database was copy in : %s. This option is activate only in debug mode but can be also delete from DataBaseHelper class.",
					outFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// Each stream is closed in its own try, so an exception while closing the input,
			// including one from a stream that was never opened, does not skip closing the output.
			try {
				fis.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the Context passed to the constructor, not the application context that copy uses.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Asks getDaoClass for the Dao of nine model classes in a fixed order and discards the
	 * results; the first SQLException stops the sequence and reaches the caller.
	 */
	public static void forceOpenAllDao() throws SQLException {
		getDaoClass(FavoriteRoute.class);
		getDaoClass(FavoriteStation.class);
		getDaoClass(FavoriteTrain.class);
		getDaoClass(EntryPoint.class);
		getDaoClass(SuggestedEntryPoint.class);
		getDaoClass(Widget.class);
		getDaoClass(NotificationRegistration.class);
		getDaoClass(InfoNotificationMessageResponse.class);
		getDaoClass(TFTNotificationMessageResponse.class);
	}

	/**
	 * Creates the ten tables straight from the model classes with TableUtils. Any SQLException is
	 * rethrown unchecked, so a failed creation reaches whoever opens the database instead of being
	 * only logged.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			BkLog.d(TAG, "Tables created in %s", getDatabaseName());

			TableUtils.createTable(connectionSource, FavoriteStation.class);
			TableUtils.createTable(connectionSource, FavoriteRoute.class);
			TableUtils.createTable(connectionSource, FavoriteTrain.class);
			TableUtils.createTable(connectionSource, EntryPoint.class);
			TableUtils.createTable(connectionSource, SuggestedEntryPoint.class);
			TableUtils.createTable(connectionSource, Widget.class);
			TableUtils.createTable(connectionSource, NotificationRegistration.class);
			TableUtils.createTable(connectionSource, TFTNotificationRegistration.class);
			TableUtils.createTable(connectionSource, InfoNotificationMessageResponse.class);
			TableUtils.createTable(connectionSource, TFTNotificationMessageResponse.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Steps are cumulative and keyed only on oldVersion, and newVersion is never read. A database
	 * at version 9 runs the blocks guarded by < 10, < 11, < 12 and < 13, in that order, while one
	 * at version 5 runs all eight blocks.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		BkLog.d(TAG, "Tables upgrade...");
		// Each block has its own try. An exception in a statement skips the rest of that block
		// only, and it is only printed, so the version still counts as upgraded.
		try {
			if (oldVersion < 6) {
				db.execSQL("ALTER TABLE favoriteroute ADD viaName String");
				db.execSQL("ALTER TABLE favoriteroute ADD viaUic String");
				db.execSQL("ALTER TABLE favoritetrain ADD destination String");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion < 7) {
				TableUtils.createTable(connectionSource, NotificationRegistration.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion < 8) {
				db.execSQL("ALTER TABLE favoriteroute ADD originalDepartureName String");
				db.execSQL("ALTER TABLE favoriteroute ADD originalDepartureId String");
				db.execSQL("ALTER TABLE favoriteroute ADD originalArrivalName String");
				db.execSQL("ALTER TABLE favoriteroute ADD originalArrivalId String");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The three createTable calls come before the favoriteroute ALTERs, so a failure
			// creating any of those tables also leaves departureStreet and arrivalStreet unadded.
			if (oldVersion < 9) {
				TableUtils.createTable(connectionSource, InfoNotificationMessageResponse.class);
				TableUtils.createTable(connectionSource, TFTNotificationMessageResponse.class);
				TableUtils.createTable(connectionSource, TFTNotificationRegistration.class);
				db.execSQL("ALTER TABLE favoriteroute ADD departureStreet String");
				db.execSQL("ALTER TABLE favoriteroute ADD arrivalStreet String");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE favoriteroute ADD departureLat DOUBLE");
				db.execSQL("ALTER TABLE favoriteroute ADD departureLng DOUBLE");
				db.execSQL("ALTER TABLE favoriteroute ADD arrivalLat DOUBLE");
				db.execSQL("ALTER TABLE favoriteroute ADD arrivalLng DOUBLE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE favoriteroute ADD modeParams String");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (oldVersion < 12) {
				// An older database gets these two TFT tables only from the < 9 block above, which
				// runs first in the same call; the blocks must therefore keep their order.
				db.execSQL("ALTER TABLE TFTNotificationMessageResponse ADD train String");
				db.execSQL("ALTER TABLE TFTNotificationMessageResponse ADD trainDate String");
				db.execSQL("ALTER TABLE TFTNotificationRegistration ADD trainDate String");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The two new columns are added before the rows are deleted; if either ALTER fails,
			// the DELETE is skipped and the old entrypoint rows remain.
			if (oldVersion < 13) {
				db.execSQL("ALTER TABLE entrypoint ADD normalizedName String");
				db.execSQL("ALTER TABLE entrypoint ADD searchNameWithTraits String");
				// Removes every entrypoint row, so the search methods below return nothing until
				// new rows are written.
				db.execSQL("DELETE FROM entrypoint");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the rows whose _id equals id, in the table named after the class's simple name; a
	 * null id does nothing, and the id is bound as a string argument.
	 */
	public static <T extends AbstractManagedData<Integer>> void delete(String id, Class<T> classToRetrieve) {
		if (id != null) {
			String sql = String.format("DELETE FROM %s WHERE %s = ?", classToRetrieve.getSimpleName(), "_id");
			BkLog.d(TAG, "Request : %s", sql);
			// rawQuery only prepares the statement; the DELETE actually runs when the cursor is
			// first moved, which is why moveToFirst is called before close.
			Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(sql, new String[]{id});
			if (cur != null) {
				cur.moveToFirst();
				cur.close();
			}
		}
	}

	/**
	 * Removes a row only when all three columns equal their values. The column names are placed
	 * into the SQL text as given, so they must be real column names, while the three values are
	 * bound.
	 */
	public static <T extends AbstractManagedData<Integer>> void delete(Class<T> classToRetrieve, String fColumn, String fValue, String sColumn, String sValue, String tColumn, String tValue) {
		if (classToRetrieve != null) {
			String sql = String.format("DELETE FROM %s WHERE %s = ? and %s = ? and %s = ?", classToRetrieve.getSimpleName(), fColumn, sColumn, tColumn);
			BkLog.d(TAG, "Request : %s", sql);
			Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(sql, new String[]{fValue, sValue, tValue});
			if (cur != null) {
				cur.moveToFirst();
				cur.close();
			}
		}
	}

	/**
	 * Two-column form of the same pattern; fColumn pairs with fValue, and tColumn with tValue.
	 */
	public static <T extends AbstractManagedData<Integer>> void delete(Class<T> classToRetrieve, String fColumn, String fValue, String tColumn, String tValue) {
		if (classToRetrieve != null) {
			String sql = String.format("DELETE FROM %s WHERE %s = ? and %s = ?", classToRetrieve.getSimpleName(), fColumn, tColumn);
			BkLog.d(TAG, "Request : %s", sql);
			Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(sql, new String[]{fValue, tValue});
			if (cur != null) {
				cur.moveToFirst();
				cur.close();
			}
		}
	}

	/**
	 * Single-column form for Integer-keyed data; a null class does nothing.
	 */
	public static <T extends AbstractManagedData<Integer>> void delete(Class<T> classToRetrieve, String fColumn, String fValue) {
		if (classToRetrieve != null) {
			String sql = String.format("DELETE FROM %s WHERE %s = ?", classToRetrieve.getSimpleName(), fColumn);
			BkLog.d(TAG, "Request : %s", sql);
			Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(sql, new String[]{fValue});
			if (cur != null) {
				cur.moveToFirst();
				cur.close();
			}
		}
	}

	/**
	 * Form for String-keyed data: the int value is bound as its decimal text, so 42 is sent as
	 * "42".
	 */
	public static <T extends AbstractManagedData<String>> void delete(Class<T> classToRetrieve, String fColumn, int fValue) {
		if (classToRetrieve != null) {
			String sql = String.format("DELETE FROM %s WHERE %s = ?", classToRetrieve.getSimpleName(), fColumn);
			BkLog.d(TAG, "Request : %s", sql);
			Cursor cur = DataManager.getInstance().getHelper().getWritableDatabase().rawQuery(sql, new String[]{String.valueOf(fValue)});
			if (cur != null) {
				cur.moveToFirst();
				cur.close();
			}
		}
	}

	/**
	 * Retrieve from the database the elements whose given column is true
	 *
	 * @param classToRetrieve the class of the elements to retrieve
	 * @param column          table column to filter with
	 * @return the matching elements, or null if the query failed
	 */
	public static <T extends AbstractManagedData<Integer>> List<T> get(Class<T> classToRetrieve, String column) {
		List<T> list = null;
		try {
			// A failure from getDaoClass or from the query is swallowed and leaves the null
			// result; queryForEq compares the column with Boolean true, so it should name a
			// boolean field.
			Dao<T, ?> dao = getDaoClass(classToRetrieve);
			// query the database
			list = dao.queryForEq(column, true);
		} catch (SQLException e) {
		}

		return list;
	}

	/**
	 * Retrieve from the database the first element whose given column equals the value
	 *
	 * @param classToRetrieve the class of the element to retrieve
	 * @param column          table column to filter with
	 * @param cond            value the column must equal
	 * @return the first matching element, or null if none
	 * @throws java.sql.SQLException
	 */
	public static <T extends AbstractManagedData<Integer>> T get(Class<T> classToRetrieve, String column, String cond) throws SQLException {
		Dao<T, Integer> dao = getDaoClass(classToRetrieve);
		QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
		Where<T, Integer> where = queryBuilder.where();
		where.eq(column, cond);
		// prepare it's now ready for use
		PreparedQuery<T> preparedQuery = queryBuilder.prepare();

		// query the database
		List<T> list = dao.query(preparedQuery);
		// The query has no ORDER BY, so when several rows match, list.get(0) is whichever row the
		// database returns first.
		T result = null;
		if (list != null && list.size() > 0) {
			result = list.get(0);
		}

		return result;
	}

	/**
	 * Runs the same equality query as get, but returns the whole list exactly as dao.query gives
	 * it and lets SQLException reach the caller.
	 */
	public static <T extends AbstractManagedData<Integer>> List<T> getList(Class<T> classToRetrieve, String column, String cond) throws SQLException {
		Dao<T, Integer> dao = getDaoClass(classToRetrieve);
		QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
		Where<T, Integer> where = queryBuilder.where();
		where.eq(column, cond);
		// prepare it's now ready for use
		PreparedQuery<T> preparedQuery = queryBuilder.prepare();

		// query the database
		List<T> list = dao.query(preparedQuery);
		return list;
	}

	/**
	 * cond goes to LIKE unchanged, so the caller supplies any % or _ wildcards; without them,
	 * "Paris" matches only values equal to it, ignoring ASCII case.
	 */
	public static <T extends AbstractManagedData<Integer>> List<T> getListLike(Class<T> classToRetrieve, String column, String cond) throws SQLException {
		Dao<T, Integer> dao = getDaoClass(classToRetrieve);
		QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
		Where<T, Integer> where = queryBuilder.where();
		where.like(column, cond);
		// prepare it's now ready for use
		PreparedQuery<T> preparedQuery = queryBuilder.prepare();

		// query the database
		return dao.query(preparedQuery);
	}

	/**
	 * Finds entry points whose searchName contains typed without starting with it, plus those that
	 * contain typed with every "st" written as "saint". For typed "lest" the arguments are
	 * "%lest%", "lest%", "%lesaint%" and "lesaint%". The first branch also drops names containing
	 * "s-t" or "s t" in any ASCII case. Because AND binds tighter than OR, the city exclusion
	 * applies only to the rewritten branch.
	 */
	public static List<EntryPoint> containsPredicateSt(String typed) {
		String replaced = typed.replaceAll("st", "saint");
		String sql = "select * from entrypoint where ((searchName like ?"
				+ " and not (normalizedName like \"%s-T%\" or "
				+ "normalizedName like \"%s T%\")) and not searchName like ?"
				+ ") or (searchName like ?"
				+ " and not searchName like ?"
				+ ") and not uic like \"city%\"";
		String[] args = new String[]{"%" + typed + "%", typed + "%", "%" + replaced + "%", replaced + "%"};
		List<EntryPoint> entries = new ArrayList<>();
		Cursor cur;
		// An IllegalStateException from opening the database or running the query makes these
		// search methods return null rather than an empty list, so callers must tell the two
		// apart.
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	/**
	 * typed is bound with no wildcards added, so unless the caller includes % or _, the LIKE is an
	 * exact searchName match that ignores ASCII case; results are flagged as starts-with matches.
	 */
	public static List<EntryPoint> stations2Letters(String typed) {
		String sql = "select * from entrypoint where searchName like ?";
		List<EntryPoint> entries = new ArrayList<>();
		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, new String[]{typed});
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}
		cur.close();
		return entries;
	}

	/**
	 * Prefix search on typed and on typed with every "st" written as "saint": "stmal" gives
	 * "stmal%" and "saintmal%". The trailing conditions are ANDed onto both prefixes, so city rows
	 * and names containing "ste" or "sainte" anywhere are excluded from either.
	 */
	public static List<EntryPoint> beginsPredicateSt(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where (searchName like ?"
				+ " or searchName like ?"
				+ ") and not uic like \"city%\" and not (normalizedName like " + "\"%ste%\"" + " or normalizedName like " + "\"%sainte%\"" + ")";
		String[] args = new String[]{typed + "%", typed.replaceAll("st", "saint") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}

		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}

		cur.close();
		return entries;
	}

	/**
	 * Prefix search on typed and on typed with "sainte" shortened to "ste": "saintemar" gives
	 * "saintemar%" and "stemar%". Only rows whose normalizedName starts with "Ste-", "Ste " or
	 * "Sainte" and whose uic does not start with city are kept. Both prefixes are parenthesized
	 * together, so each gets both filters.
	 */
	public static List<EntryPoint> beginsPredicateSainte(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where ((searchName like ?"
				+ " or searchName like ?"
				+ ") and (normalizedName like \"Ste-%\" or normalizedName like \"Ste %\" or normalizedName like \"Sainte%\")) and not uic like \"city%\"";
		String[] args = new String[]{typed + "%", typed.replaceAll("sainte", "ste") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}

		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}

		cur.close();
		return entries;
	}

	/**
	 * The first branch keeps rows whose searchName contains typed but does not start with it. The
	 * second branch keeps rows that contain typed with "sainte" shortened to "ste", do not start
	 * with it, have "-STE-" or "-SAINTE-" inside normalizedName, and have neither "s-te" nor "s
	 * te". The city exclusion binds to the second branch only.
	 */
	public static List<EntryPoint> containsPredicateSainte(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String replaced = typed.replaceAll("sainte", "ste");
		String sql = "select * from entrypoint where (searchName like ?"
				+ " and not searchName like ?"
				+ ") or ((searchName like ?"
				+ " and not (normalizedName like \"%s-Te%\" or normalizedName like \"%s Te%\") "
				+ "and (normalizedName like \"%-STE-%\" or normalizedName like \"%-SAINTE-%\"))"
				+ " and not searchName like ?)"
				+ " and not uic like \"city%\"";
		String[] args = new String[]{"%" + typed + "%", typed + "%", "%" + replaced + "%", replaced + "%"};
		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	/**
	 * Prefix search on typed and on typed with "saint" shortened to "st", limited to a
	 * normalizedName containing "St-", "St " or "Saint". The "%Saint%" pattern would also accept
	 * "Sainte", which the later "%sainte%" exclusion removes; names beginning with "sta" are
	 * dropped as well.
	 */
	public static List<EntryPoint> beginsPredicateSaint(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where " + "((searchName like ?"
				+ " or searchName like ?"
				+ ") and (normalizedName like \"%St-%\" or normalizedName like \"%St %\" " + "or normalizedName like \"%Saint%\")) and not uic like \"city%\" " + "and not (normalizedName like \"%ste%\" or normalizedName like \"%sainte%\") AND NOT normalizedName like "
				+ "\"sta%\"";
		String[] args = new String[]{typed + "%", typed.replaceAll("saint", "st") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}
		cur.close();
		return entries;
	}

	/**
	 * Same two-branch shape as containsPredicateSainte, but with "saint" shortened to "st". The
	 * second branch accepts "-ST-", "-SAINT-" or "-SAINTE-" in normalizedName and rejects "s-t"
	 * and "s t". The city exclusion again binds to the second branch only.
	 */
	public static List<EntryPoint> containsPredicateSaint(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String replaced = typed.replaceAll("saint", "st");
		String sql = "select * from entrypoint where (searchName like ?"
				+ " and not searchName like ?"
				+ ") or ((searchName like ?"
				+ " and not (normalizedName like \"%s-T%\" or normalizedName like \"%s T%\") "
				+ "and (normalizedName like \"%-ST-%\" or normalizedName like \"%-SAINT-%\""
				+ " or normalizedName like \"%-SAINTE-%\"))" + " and not searchName like ?"
				+ ")" + " and not uic like \"city%\"";
		String[] args = new String[]{"%" + typed + "%", typed + "%", "%" + replaced + "%", replaced + "%"};
		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	/**
	 * The first placeholder stands alone before OR, so any row whose searchName starts with typed
	 * is returned with no name or uic filter. Only rows found through the "sainte" to "ste"
	 * rewrite must start with "Ste-", "Ste " or "Sainte" and avoid a city uic.
	 */
	public static List<EntryPoint> beginsPredicateSteEble(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where searchName like ?"
				+ " or ((searchName like ?"
				+ ") and (normalizedName like \"Ste-%\" or "
				+ "normalizedName like \"Ste %\" or normalizedName like \"Sainte%\")) and not uic like \"city%\"";
		String[] args = new String[]{typed + "%", typed.replaceAll("sainte", "ste") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}
		cur.close();
		return entries;
	}

	/**
	 * Both prefixes are filtered the same way. The "Ste%" pattern accepts any normalizedName
	 * beginning with "ste" in any ASCII case, which includes the "Ste-" and "Ste " forms.
	 */
	public static List<EntryPoint> beginsPredicateSte(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where ((searchName like ?"
				+ " or searchName like ?"
				+ ") and (normalizedName like \"Ste%\" or normalizedName like \"Ste-%\" or normalizedName like \"Ste %\" or normalizedName like \"Sainte%\"))" + " and not uic like \"city%\"";
		String[] args = new String[]{typed + "%", typed.replaceAll("sainte", "ste") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}

		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}

		cur.close();
		return entries;
	}

	/**
	 * The branches are the reverse of containsPredicateSainte. The name-pattern filter applies to
	 * typed itself, while the rewritten text, with "ste" expanded to "sainte" (so "steloi" becomes
	 * "sainteloi"), only has to be contained and not at the start. The city exclusion binds to
	 * that second branch.
	 */
	public static List<EntryPoint> containsPredicateSte(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String replaced = typed.replaceAll("ste", "sainte");
		String sql = "select * from entrypoint where ((searchName like ?"
				+ " and not (normalizedName like \"%s-Te%\" or normalizedName like \"%s Te%\") "
				+ "and (normalizedName like \"%-STE-%\" or normalizedName like \"%-SAINTE-%\") and not searchName like ?"
				+ ")) or (searchName like ?"
				+ " and not searchName like ?"
				+ ") and not uic like \"city%\"";
		String[] args = new String[]{"%" + typed + "%", typed + "%", "%" + replaced + "%", replaced + "%"};
		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	/**
	 * Same structure as containsPredicateSte, but rewriting "st" to "saint" and accepting any of
	 * "-ST-", "-STE-", "-SAINT-" or "-SAINTE-" for the unmodified text. replaceAll rewrites every
	 * match, so "stes" becomes "saintes".
	 */
	public static List<EntryPoint> containsPredicateSt2(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String replaced = typed.replaceAll("st", "saint");
		String sql = "select * from entrypoint where ((searchName like ?"
				+ " and not (normalizedName like \"%s-T%\" or normalizedName like \"%s T%\") "
				+ "and (normalizedName like \"%-ST-%\" or normalizedName like \"%-STE-%\" "
				+ "or normalizedName like \"%-SAINT-%\" or normalizedName like \"%-SAINTE-%\")) "
				+ "and not searchName like ?"
				+ ")"
				+ " or (searchName like ?"
				+ " and"
				+ " not searchName like ?) and not uic like \"city%\"";
		String[] args = new String[]{"%" + typed + "%", typed + "%", "%" + replaced + "%", replaced + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	/**
	 * Prefix search on typed and on typed with "saint" shortened to "st". It excludes city rows
	 * and any normalizedName that starts with "STE" or contains "ste" or "sainte", in any ASCII
	 * case.
	 */
	public static List<EntryPoint> beginsPredicateSt2(String typed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where ((searchName like ?"
				+ " or searchName like ?"
				+ ") and not normalizedName like \"STE%\")" + " and not uic like \"city%\" AND NOT (normalizedName like " + "\"%sainte%\"" + " or normalizedName like " + "\"%ste%\"" + ")";
		String[] args = new String[]{typed + "%", typed.replaceAll("saint", "st") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}

		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}

		cur.close();
		return entries;
	}

	/**
	 * Each of the three pairs requires searchName to start with typed and normalizedName to start
	 * with one spelling of dashed: as given, with spaces turned into dashes, or with dashes turned
	 * into spaces. For dashed "St Jean-de" the prefixes are "St Jean-de%", "St-Jean-de%" and "St
	 * Jean de%". No uic filter is applied.
	 */
	public static List<EntryPoint> beginsPredicateStAll(String typed, String dashed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where " + "(searchName like ?"
				+ " and normalizedName like ?"
				+ ") or " + "(searchName like ?"
				+ " and normalizedName like ?"
				+ ") or " + "(searchName like ?"
				+ " and normalizedName like ?"
				+ ")";
		String[] args = new String[]{typed + "%", dashed + "%",
				typed + "%", dashed.replaceAll(" ", "-") + "%",
				typed + "%", dashed.replaceAll("-", " ") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}
		cur.close();
		return entries;
	}

	/**
	 * Adds a fourth pair that matches searchNameWithTraits against the dashed spelling. All four
	 * pairs are wrapped in parentheses before the uic exclusion, so that exclusion covers every
	 * pair.
	 */
	public static List<EntryPoint> beginsPredicateStNotAll(String typed, String dashed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where " + "((searchName like ?"
				+ " and normalizedName like ?"
				+ ") or " + "(searchName like ?"
				+ " and normalizedName like ?"
				+ ") or " + "(searchName like ?"
				+ " and normalizedName like ?"
				+ ") or " + "(searchName like ?"
				+ " and searchNameWithTraits like ?"
				+ "))" + " and not uic like \"city%\"";
		String[] args = new String[]{typed + "%", dashed + "%",
				typed + "%", dashed.replaceAll(" ", "-") + "%",
				typed + "%", dashed.replaceAll("-", " ") + "%",
				typed + "%", dashed.replaceAll(" ", "-") + "%"};

		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, true));
		}
		cur.close();
		return entries;
	}

	/**
	 * Each of the three branches needs searchName to contain typed without starting with it, and
	 * normalizedName to contain one of the three spellings of dashed. The final exclusion sits
	 * outside the grouped branches and tests searchName: allStations true removes rows containing
	 * "toutesgares", and false removes rows containing "city".
	 */
	public static List<EntryPoint> containsPredicate(String typed, String dashed, boolean allStations) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "select * from entrypoint where ((("
				+ "searchName like ?"
				+ " and not searchName like ?"
				+ ") and normalizedName like ?"
				+ ") or ((searchName like ?"
				+ " and not searchName like ?"
				+ ") and normalizedName like"
				+ " ?"
				+ ") "
				+ "or ((searchName like ?"
				+ " "
				+ "and not searchName like ?) and normalizedName like ?)) "
				+ "and not " + "searchName like \"%" + (allStations ? "toutesgares" : "city") + "%\"";
		String[] args = new String[]{"%" + typed + "%", typed + "%", "%" + dashed + "%",
				"%" + typed + "%", typed + "%", "%" + dashed.replaceAll(" ", "-") + "%",
				"%" + typed + "%", typed + "%", "%" + dashed.replaceAll("-", " ") + "%"};

		Cursor cur;

		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, args);
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	public static List<EntryPoint> containsPredicateStAll(String typed, String dashed) {
		List<EntryPoint> entries = new ArrayList<>();
		String sql = "";
		Cursor cur;
		try {
			cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, new String[]{});
		} catch (IllegalStateException e) {
			return null;
		}
		while (cur.moveToNext()) {
			entries.add(createEntryPointFromCursor(cur, false));
		}
		cur.close();
		return entries;
	}

	/**
	 * Reads the current cursor row by column name; the name column fills both the displayable name
	 * and the name. The flag records which kind of search produced the row: the begins methods and
	 * stations2Letters pass true, and the contains methods pass false.
	 */
	public static EntryPoint createEntryPointFromCursor(Cursor cur, boolean autocompleteStartsWith) {
		EntryPoint e = new EntryPoint();
		e.setCodeuic(cur.getString(cur.getColumnIndex("uic")));
		e.setDisplayableName(cur.getString(cur.getColumnIndex("name")));
		e.setSearchName(cur.getString(cur.getColumnIndex("searchName")));
		e.setName(cur.getString(cur.getColumnIndex("name")));
		e.setId(cur.getInt(cur.getColumnIndex("_id")));
		e.setAutocompleteStartsWith(autocompleteStartsWith);
		return e;
	}

	/**
	 * Counts matching rows with count(*) and returns true when the count is above zero. The table
	 * name comes from getTableName, whereas the delete methods use the class's simple name. A null
	 * class, a null cursor or an IllegalStateException all give false.
	 */
	public static boolean exist(Class<? extends AbstractManagedData<Integer>> classToRetrieve, String fColumn, String fValue) {
		boolean result = false;
		if (classToRetrieve != null) {
			String sql = String.format("SELECT count(*) from %s where %s = ?", getTableName(classToRetrieve), fColumn);
			Cursor cur;
			try {
				cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, new String[]{fValue});
				if (cur == null) {
					return false;
				}
			} catch (IllegalStateException e) {
				return false;
			}
			if (cur.moveToFirst()) {
				int count = cur.getInt(0);
				cur.close();
				result = count > 0;
			} else {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Two-column form: true only if some row matches both column-value pairs.
	 */
	public static boolean exist(Class<? extends AbstractManagedData<Integer>> classToRetrieve, String fColumn, String fValue, String tColumn, String tValue) {
		boolean result = false;
		if (classToRetrieve != null) {
			String sql = String.format("SELECT count(*) from %s where %s = ? and %s = ?", getTableName(classToRetrieve), fColumn, tColumn);
			Cursor cur;
			try {
				cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, new String[]{fValue, tValue});
				if (cur == null) {
					return false;
				}
			} catch (IllegalStateException e) {
				return false;
			}
			if (cur.moveToFirst()) {
				int count = cur.getInt(0);
				cur.close();
				result = count > 0;
			} else {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Three-column form of the same count check; every pair must match in the same row.
	 */
	public static boolean exist(Class<? extends AbstractManagedData<Integer>> classToRetrieve, String fColumn, String fValue, String sColumn, String sValue, String tColumn, String tValue) {
		boolean result = false;
		if (classToRetrieve != null) {
			String sql = String.format("SELECT count(*) from %s where %s = ? and %s = ? and %s = ?", getTableName(classToRetrieve), fColumn, sColumn, tColumn);
			Cursor cur;
			try {
				cur = DataManager.getInstance().getHelper().getReadableDatabase().rawQuery(sql, new String[]{fValue, sValue, tValue});
				if (cur == null) {
					return false;
				}
			} catch (IllegalStateException e) {
				return false;
			}
			if (cur.moveToFirst()) {
				int count = cur.getInt(0);
				cur.close();
				result = count > 0;
			} else {
				cur.close();
			}
		}
		return result;
	}

	/**
	 * Deletes one object through the Dao that getDao returns for it. A null object is ignored, and
	 * an SQLException is dropped without logging, so the caller gets no sign of failure.
	 */
	public static <T> void deleteObject(AbstractManagedData<T> objectToDelete) {
		if (objectToDelete != null) {
			try {
				getDao(objectToDelete).delete(objectToDelete);
			} catch (SQLException e) {
			}

		}
	}

	/**
	 * Creates all elements in the database in a single batch
	 *
	 * @param objects list to save into the database
	 */
	public static <T extends AbstractManagedData<E>, E> void saveAll(final List<T> objects) {
		// An empty or null list does nothing. Any failure inside the batch is logged.
		if (objects != null && objects.size() > 0) {

			try {
				// The first element's runtime class picks the Dao, so every element in the list is
				// written through that one Dao.
				Class<T> objectClass = (Class<T>) objects.get(0).getClass();
				final Dao<T, E> dao = DatabaseHelper.getDaoClass(objectClass);

				// All creates run inside one callBatchTasks call; an exception from any create
				// ends the loop and is caught below and logged.
				dao.callBatchTasks(new Callable<Void>() {
					public Void call() throws Exception {
						for (T objectToCreate : objects) {
							dao.create(objectToCreate);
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
	 * Saves all elements in the database: elements whose id already exists are updated,
	 * the others are created once per id
	 *
	 * @param objects list to save into the database
	 */
	public static <T extends AbstractManagedData<E>, E> void save(final List<T> objects) {
		if (objects != null && objects.size() > 0) {

			try {
				Class<T> objectClass = (Class<T>) objects.get(0).getClass();

				// The stored ids are fetched once, before sorting. An object counts as existing
				// when String.valueOf of its id is in this list, so rows created by this same call
				// are not seen.
				List<String> listId = getListId(objectClass);
				final List<T> listObjectToCreate = new ArrayList<>();
				final List<T> listObjectToUpdate = new ArrayList<>();
				List<E> listIdAlreadyAdded = new ArrayList<>();

				// With 5 already stored and objects whose ids are 5, 7, 7, 0 and 0, the 5 goes to
				// updates, the first 7 is created while the second is dropped, and both zeros are
				// created, because 0 and null ids are never recorded as already added. A stored id
				// listed twice is updated twice.
				for (T object : objects) {
					E id = object.getId();
					if (listId.contains(String.valueOf(id))) {
						listObjectToUpdate.add(object);
					} else if (!listIdAlreadyAdded.contains(id)) {
						if ((id != null) && !(id instanceof Integer && (Integer) id == 0)) {
							listIdAlreadyAdded.add(id);
						}
						listObjectToCreate.add(object);
					}
				}

				final Dao<T, E> dao = DatabaseHelper.getDaoClass(objectClass);

				// Inside the single batch, every update runs before any create.
				dao.callBatchTasks(new Callable<Void>() {

					public Void call() throws Exception {
						for (T objectToUpdate : listObjectToUpdate) {
							dao.update(objectToUpdate);
						}
						for (T objectToCreate : listObjectToCreate) {
							dao.create(objectToCreate);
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
	 * Updates all elements in the database in a single batch
	 *
	 * @param objects list to update in the database
	 */
	public static <T extends AbstractManagedData<E>, E> void update(final List<T> objects) {
		// Updates every element through the Dao of the first element's class in one callBatchTasks
		// call; a null or empty list does nothing, and failures are logged, not thrown.
		if (objects != null && objects.size() > 0) {

			try {
				Class<T> objectClass = (Class<T>) objects.get(0).getClass();
				final Dao<T, E> dao = DatabaseHelper.getDaoClass(objectClass);

				dao.callBatchTasks(new Callable<Void>() {
					public Void call() throws Exception {
						for (T objectToUpdate : objects) {
							dao.update(objectToUpdate);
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

	public static void saveEntryPointForSuggestion(EntryPoint pointSuggestion) {
	}

}
