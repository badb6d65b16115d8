package com.solsafen.bkdroid.data;

/**
 * The purpose of this class is to describe the default implementation of all
 * entites we should save in database. When you create a new entity, you have
 * to extends it with AbstractManagedData or AbstractManagedDataAutoSave.
 * 
 * The difference between AbstractManagedData and AbstractManagedDataAutoSave is
 * the role of management of this class. the AbstractManagedData is only a
 * representation of your data. Whereas AbstractManagedDataAutoSave is not only
 * a representation but is also aware how this object can be saved.
 * 
 * <p>
 * This class doesn't replace ORMLite field annotations. It is an abstract
 * definition used in several places of the framework.
 * <p>
 * 
 * @see AbstractDatabaseHelper
 * @see AbstractManagedDataAutoSave
 * 
 */
public abstract class AbstractManagedData<T> {
	/**
	 * Subclasses return the primary key from getId. The helper's bulk save and IN lists use its
	 * toString form, and DB_FIELD_ID is the column name assumed whenever a Dao exposes no table
	 * info.
	 */
	private static final String TAG = "AbstractManagedData";
	/** ID field for the DB */
	public final static String DB_FIELD_ID = "_id";

	/**
	 * Retrieve the id.
	 * 
	 * @return id of the object
	 */
	public abstract T getId();

}
