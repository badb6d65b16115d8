/*
 * Deserialized notification response in which the "notifications" value is either a plain text
 * message or an object, and "status" is a boolean flag. The JSON object case is turned into an
 * InfoFlashNotificationMessageEnveloppe through ParserUtils.
 */
package com.renvibex.androidlib.model;

import com.renvibex.androidlib.util.ParserUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;

public class NotificationMessageEnveloppe extends AbstractModel {

    private static final String TAG = NotificationMessageEnveloppe.class.getSimpleName();

    private InfoFlashNotificationMessageEnveloppe mNotificationsEnveloppe;
    private String mNoNotificationsText;
    private boolean mStatus;


    public InfoFlashNotificationMessageEnveloppe getNotificationsEnveloppe() {
        return mNotificationsEnveloppe;
    }

    /**
     * Sets one of two fields per call. A textual node goes to the no-notifications text, and any
     * other node is handed to ParserUtils.parse. The other field keeps its previous value, which
     * is null on a fresh instance.
     */
    @JsonProperty("notifications")
    public void setNotificationsEnveloppe(JsonNode node) {
        if (node.isTextual()) {
            mNoNotificationsText = node.getTextValue();
        } else {
            mNotificationsEnveloppe = ParserUtils.parse(InfoFlashNotificationMessageEnveloppe.class, node);
        }
    }

    public boolean getStatus() {
        return mStatus;
    }

    @JsonProperty("status")
    public void setStatus(boolean status) {
        mStatus = status;
    }

    public String getNoNotificationsText() {
        return mNoNotificationsText;
    }
}
