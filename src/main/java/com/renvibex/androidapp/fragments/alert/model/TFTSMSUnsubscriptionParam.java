/*
 * Request body for SMS unsubscriptions: holds a list of TFTSMSUnsubscription entries and turns
 * itself into JSON with a Jackson ObjectMapper, where the list appears under the key
 * "UnSubscriptionList". getAsJSON never throws; it logs any serialisation failure and returns an
 * empty string.
 */
package com.renvibex.androidapp.fragments.alert.model;

import android.util.Log;

import com.renvibex.androidlib.model.TFTSMSUnsubscription;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class TFTSMSUnsubscriptionParam extends TFTAbstractParams {

    private static final String TAG = "TFTSMSUnsubscriptionParam";
    private List<TFTSMSUnsubscription> unsubscriptions;

    /**
     * @return the SMS unsubscriptions
     */
    @JsonProperty("UnSubscriptionList")
    public List<TFTSMSUnsubscription> getSMSUnsubscriptions() {
        return unsubscriptions;
    }

    public void setSMSUnsubscriptions(List<TFTSMSUnsubscription> unsubscriptions) {
        this.unsubscriptions = unsubscriptions;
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

        // Reached only after one of the caught exceptions, so an empty string marks a failed
        // serialisation.
        return "";
    }

}
