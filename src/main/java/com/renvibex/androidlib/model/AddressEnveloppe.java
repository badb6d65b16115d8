/*
 * Envelope for an address response; the constructor puts an empty Address in place, so
 * getAddresses is non-null until the JSON "location" value replaces it.
 */
package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class AddressEnveloppe extends AbstractModel {

	private static final String TAG = "AddressEnveloppe";
    private Address mAddresses;
    
    public AddressEnveloppe() {
    	mAddresses = new Address();
    }

    public Address getAddresses() {
        return mAddresses;
    }

    @JsonProperty("location")
    public void setAddresses(Address addresses) {
        mAddresses = addresses;
    }
}
