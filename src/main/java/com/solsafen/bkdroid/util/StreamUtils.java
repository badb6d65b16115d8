/*
 * Drains a whole stream into memory through an 8 KB buffer; the text form decodes all the gathered
 * bytes at once, so a UTF-8 character split across two reads still decodes whole.
 */
package com.solsafen.bkdroid.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams to their end. The stream is closed afterwards.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				// A read can fill only part of the buffer, so just count bytes are copied; a
				// 10000-byte file could come as 8192, then 1808.
				bytes.write(buffer, 0, count);
			}
		} finally {
			inputStream.close();
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads the stream as UTF-8 text.
	 */
	public static String inputStreamToString(InputStream inputStream) throws IOException {
		return new String(getBytesFromInputStream(inputStream), StandardCharsets.UTF_8);
	}
}
