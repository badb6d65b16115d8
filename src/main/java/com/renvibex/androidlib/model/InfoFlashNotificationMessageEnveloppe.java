/*
 * Turns a JSON envelope into two typed notification lists: the "infoTrafic" value becomes
 * InfoNotificationMessageResponse objects and the "TFT" value becomes
 * TFTNotificationMessageResponse objects. Both setters take the raw JsonNode and convert each
 * child node separately with ParserUtils.parse. The two lists are independent and are filled only
 * when the JSON carries the matching key.
 */
package com.renvibex.androidlib.model;

import com.renvibex.androidlib.util.ParserUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;

public class InfoFlashNotificationMessageEnveloppe extends AbstractModel {

	private static final String TAG = InfoFlashNotificationMessageEnveloppe.class
			.getSimpleName();
	
	private List<InfoNotificationMessageResponse> mInfoNotifications;
	
	public List<InfoNotificationMessageResponse> getInfoNotifications() {
		return mInfoNotifications;
	}

	@JsonProperty("infoTrafic")
	public void setInfoNotifications(JsonNode jsonNode) {
		List<InfoNotificationMessageResponse> infoNotifications = null;
		// A null node or a textual node, such as a string sent in place of an array, leaves the
		// list null instead of empty; an empty array gives an empty list.
		if (jsonNode != null && !jsonNode.isTextual()) {
			infoNotifications = new ArrayList<InfoNotificationMessageResponse>();
			
			// getElements walks the values of an array node, or the field values of an object
			// node, in their JSON order.
			for (Iterator<JsonNode> iter = jsonNode.getElements(); iter.hasNext();) {
				JsonNode element = iter.next();
				
				infoNotifications.add(ParserUtils.parse(InfoNotificationMessageResponse.class, element));
			}
		}
		mInfoNotifications = infoNotifications;
	}

	private List<TFTNotificationMessageResponse> mFlashNotifications;

	public List<TFTNotificationMessageResponse> getFlashNotifications() {
		return mFlashNotifications;
	}

	@JsonProperty("TFT")
	public void setFlashNotifications(JsonNode jsonNode) {
		List<TFTNotificationMessageResponse> flashNotifications = null;
		// Same rule as the info list: a null or textual node leaves the list null.
		if (jsonNode != null && !jsonNode.isTextual()) {
			flashNotifications = new ArrayList<TFTNotificationMessageResponse>();
			for (Iterator<JsonNode> iter = jsonNode.getElements(); iter.hasNext();) {
				JsonNode element = iter.next();
				
				flashNotifications.add(ParserUtils.parse(TFTNotificationMessageResponse.class, element));
			}
		}
		mFlashNotifications = flashNotifications;
	}	
}
