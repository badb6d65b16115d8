/*
 * Treats every 301 or 302 reply as a redirect for HttpClient to follow. When the reply also has a
 * Location header, a content type other than JSON and a live listener, the last Location value is
 * reported as a hotspot redirect.
 */
package com.solsafen.bkdroid.network;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class JsonRedirectHandler extends AbstractRedirectHandler{

	/**
	 * check if the redirection is requested and notify the listeners accordingly
	 */
	@Override public boolean isRedirectRequested(final HttpResponse response,final HttpContext context) {
		boolean redirect = false;
		final int responseCode = response.getStatusLine().getStatusCode();
		
		if(responseCode == 301 || responseCode == 302) {
			final Header[] headers = response.getHeaders("Location");
			if(headers!=null && headers.length!=0) {
				final String newUrl = headers[headers.length-1].getValue();
				final Header contentTypeHeader = response.getEntity().getContentType();
				if(mWeakListener.get() != null) {
					// Only the media type before any ";" is compared, so "application/json;
					// charset=utf-8" still counts as JSON.
					if(contentTypeHeader != null && !contentTypeHeader.getValue().split(";")[0].equals("application/json")) {
						mWeakListener.get().onHotSpotRedirectDetected(newUrl);
					}
				}
			}
			redirect = true;
		}
		
		return redirect;
	}

}
