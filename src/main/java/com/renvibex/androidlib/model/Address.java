package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Street and city of a location, as found under the "location" key.
 */
public class Address {

	private String mStreet;
	private String mCity;

	public Address() {
	}

	public String getStreet() {
		return mStreet;
	}

	@JsonProperty("street")
	public void setStreet(String street) {
		mStreet = street;
	}

	public String getCity() {
		return mCity;
	}

	@JsonProperty("city")
	public void setCity(String city) {
		mCity = city;
	}
}
