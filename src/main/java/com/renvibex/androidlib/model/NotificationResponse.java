package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Answer to a push subscription or unsubscription: the status tells whether it was taken into
 * account.
 */
public class NotificationResponse {

	private boolean mStatus;

	public boolean getStatus() {
		return mStatus;
	}

	@JsonProperty("status")
	public void setStatus(boolean status) {
		mStatus = status;
	}
}
