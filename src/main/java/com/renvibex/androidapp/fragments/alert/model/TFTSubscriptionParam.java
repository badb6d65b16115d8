/*
 * Request body for subscriptions: holds a list of TFTSubscription entries and serialises itself
 * with a Jackson ObjectMapper, writing the list under the key "SubscriptionList". getAsJSON logs
 * any failure and returns an empty string instead of throwing.
 */
package com.renvibex.androidapp.fragments.alert.model;

import android.util.Log;

import com.renvibex.androidlib.model.TFTSubscription;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class TFTSubscriptionParam extends TFTAbstractParams {

    private static final String TAG = "TFTSubscriptionParam";
    private List<TFTSubscription> subscriptions;

    /**
     * @return the subscriptions
     */
    @JsonProperty("SubscriptionList")
    public List<TFTSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<TFTSubscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @JsonIgnore
    public String getAsJSON() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonGenerationException e) {
            Log.w(TAG, e);
        } catch (JsonMappingException e) {
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        }

        // Only reached after a caught exception, so callers see an empty string on failure.
        return "";
    }
}
