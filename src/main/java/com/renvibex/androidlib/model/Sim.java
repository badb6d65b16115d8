package com.renvibex.androidlib.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Link shown under the routes: an image or, without one, a name, opening the url.
 */
public class Sim {

	private String mImage;
	private String mName;
	private String mUrl;

	public String getImage() {
		return mImage;
	}

	@JsonProperty("image")
	public void setImage(String image) {
		mImage = image;
	}

	public String getName() {
		return mName;
	}

	@JsonProperty("name")
	public void setName(String name) {
		mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	@JsonProperty("url")
	public void setUrl(String url) {
		mUrl = url;
	}
}
