package com.renvibex.androidapp.fragments.alert.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Request body whose list is written as JSON under the key "suscriptionList", spelled like the
 * "unsuscriptionList" of UnSubscriptionParam.
 */
public class SubscriptionParam extends AbstractParams {

    private List<Subscription> subscriptions;

    /**
     * @return the subscriptions
     */
    @JsonProperty("suscriptionList")
    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
