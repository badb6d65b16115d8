package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Error sent by the service with a status of 400 or more. The info is the code of the message to
 * show, e.g. "103".
 */
public class Error {

	private String mInfo;

	public String getInfo() {
		return mInfo;
	}

	@JsonProperty("info")
	public void setInfo(String info) {
		mInfo = info;
	}
}
