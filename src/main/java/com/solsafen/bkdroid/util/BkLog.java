package com.solsafen.bkdroid.util;

import android.util.Log;

/**
 * Log facade over {@link Log}, silent until enabled (BaseApplication enables it for debuggable
 * builds). With arguments the message is a String.format pattern; a Throwable given as the last
 * argument is also written with its stack trace.
 */
public final class BkLog {

	/** Longest piece written at once by d2/e2, below the logcat line limit. */
	private static final int CHUNK_SIZE = 4000;

	private static volatile boolean sEnabled = false;

	private BkLog() {
	}

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void v(String tag, String msg, Object... args) {
		log(Log.VERBOSE, tag, msg, args);
	}

	public static void d(String tag, String msg, Object... args) {
		log(Log.DEBUG, tag, msg, args);
	}

	public static void i(String tag, String msg, Object... args) {
		log(Log.INFO, tag, msg, args);
	}

	public static void w(String tag, String msg, Object... args) {
		log(Log.WARN, tag, msg, args);
	}

	public static void e(String tag, String msg, Object... args) {
		log(Log.ERROR, tag, msg, args);
	}

	/**
	 * Writes a text of any length (e.g. a whole response body) in pieces, each after preTag.
	 */
	public static void d2(String tag, String preTag, String text) {
		logLong(Log.DEBUG, tag, preTag, text);
	}

	public static void e2(String tag, String preTag, String text) {
		logLong(Log.ERROR, tag, preTag, text);
	}

	private static void logLong(int priority, String tag, String preTag, String text) {
		if (sEnabled) {
			for (int start = 0; start < text.length(); start += CHUNK_SIZE) {
				Log.println(priority, tag, preTag + text.substring(start, Math.min(text.length(), start + CHUNK_SIZE)));
			}
		}
	}

	private static void log(int priority, String tag, String msg, Object[] args) {
		if (sEnabled) {
			// Without arguments the message is written as is, so a '%' in it is harmless.
			String text = args.length == 0 ? msg : String.format(msg, args);
			if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
				text += '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
			}
			Log.println(priority, tag, String.valueOf(text));
		}
	}
}
