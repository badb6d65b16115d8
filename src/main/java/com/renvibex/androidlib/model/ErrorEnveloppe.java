package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Error body of the service: the error sits under the "error" key.
 */
public class ErrorEnveloppe {

	private Error mError;

	public Error getError() {
		return mError;
	}

	@JsonProperty("error")
	public void setError(Error error) {
		mError = error;
	}
}
