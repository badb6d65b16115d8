package com.solsafen.bkdroid.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the disk caches.
 */
public final class FileUtils {

	private static final String TAG = "FileUtils";

	private FileUtils() {
	}

	/**
	 * Returns the file name in dir, created empty if it does not exist yet. A failed creation is
	 * only logged: writeBytes creates the file anyway.
	 */
	public static File createFileIfNeeded(File dir, String name) {
		File file = new File(dir, name);
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		return file;
	}

	public static byte[] readBytes(File file) throws IOException {
		return StreamUtils.getBytesFromInputStream(new FileInputStream(file));
	}

	/**
	 * Replaces the content of file with bytes.
	 */
	public static void writeBytes(byte[] bytes, File file) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(file);
		try {
			outputStream.write(bytes);
		} finally {
			outputStream.close();
		}
	}
}
