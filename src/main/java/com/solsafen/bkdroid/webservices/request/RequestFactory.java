package com.solsafen.bkdroid.webservices.request;

import java.util.Map;

/**
 * Builds the {@link Request} registered under a method name.
 */
public interface RequestFactory {

	Request create(String method, Map<String, Object> parameters);
}
