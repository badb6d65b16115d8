/*
 * Abstract base for response models that carry a return code: Jackson maps the JSON "code" key
 * through setSocleError into one string field, which getSocleReturnCode reads back. CODE_OK and
 * CODE_KO hold the strings "OK" and "KO", but nothing here checks the stored code against them, so
 * any string, or null, is kept as given.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class TFTAbstractModel {

	private final static String TAG = "SocleErrorEnveloppe";
	
	public static final String CODE_OK = "OK";
	public static final String CODE_KO = "KO";

	// ====================================================================================================================
	// FIELDS
	// ====================================================================================================================

	private String mSocleReturnCode;

	// ====================================================================================================================
	// METHODS
	// ====================================================================================================================

	/**
	 * Default constructor.
	 */
	public TFTAbstractModel() {
		super();
	}

	// ====================================================================================================================
	// GETTERS & SETTERS
	// ====================================================================================================================

	/**
	 * Gets the return code.
	 * 
	 * @return socle's return code
	 */
	public String getSocleReturnCode() {
		return mSocleReturnCode;
	}

	/**
	 * The setter and getter names differ; the JSON key, not the method names, ties them to the
	 * same field.
	 */
	@JsonProperty("code")
	public void setSocleError(final String returnCode) {
		this.mSocleReturnCode = returnCode;
	}


}
