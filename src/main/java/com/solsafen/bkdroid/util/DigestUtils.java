package com.solsafen.bkdroid.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes used as cache keys.
 */
public final class DigestUtils {

	private DigestUtils() {
	}

	/**
	 * @return the MD5 of the UTF-8 bytes of text, as 32 lowercase hex digits (safe as a file name)
	 */
	public static String getMd5Hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
