/*
 * Envelope for the JSON "contacts" list of Contact entries plus the inherited error; the list is
 * null until it is set.
 */
package com.renvibex.androidlib.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContactsEnveloppe extends AbstractModel {

	private static final String TAG = "ContactsEnveloppe";

    private List<Contact> mContacts;

    public List<Contact> getContacts() {
        return mContacts;
    }

    @JsonProperty("contacts")
    public void setContacts(List<Contact> contacts) {
        mContacts = contacts;
    }

}
