package com.solsafen.bkdroid.webservices;

/**
 * Marks the objects built from web service data, as kept in the business object caches.
 */
public interface BusinessObject {
}
