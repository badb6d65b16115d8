package com.renvibex.androidlib.util;

import android.text.format.Time;
import android.util.Log;

import com.solsafen.bkdroid.util.BkLog;

import java.io.EOFException;
import java.io.IOException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class ParserUtils {

	private static final String TAG = "ParserUtils"; //$NON-NLS-1$

	/**
	 * One instance is shared by all parseTime calls, and each call overwrites its fields before
	 * reading them back.
	 */
	private static Time sTime = new Time();
	
	/** Date format for building strings */
	private static final ThreadLocal<SimpleDateFormat> timeDateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$
			return dateFormat;
		}
	};
	
	/** Date format for building strings */
	private static final ThreadLocal<SimpleDateFormat> lastUpdateDateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm"); //$NON-NLS-1$
			return dateFormat;
		}
	};

	/** Date format for building strings */
	private static final ThreadLocal<SimpleDateFormat> shareDateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy"); //$NON-NLS-1$
			return dateFormat;
		}
	};

	private static ObjectMapper mapper = new ObjectMapper();

	static {
		// description in the class is JSON like, but other properties appear
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// do not automatically deduct getters (we want a complete Java Object ...)
		mapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, false);
		mapper.configure(SerializationConfig.Feature.AUTO_DETECT_FIELDS, false);
		mapper.configure(SerializationConfig.Feature.AUTO_DETECT_IS_GETTERS, false);
		// With field, setter and getter detection off, only explicitly annotated members are read
		// or written.
		mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_FIELDS, false);
		mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);

	}

	/**
	 * Parse the given string as a RFC 3339-compatible date string.
	 * 
	 * @param time
	 * @return
	 */
	public static long parseTime(String time) {
		// Invalid input makes parse3339 throw rather than return a marker value. toMillis(false)
		// takes daylight saving time into account.
		synchronized (sTime) {
			sTime.parse3339(time);
			return sTime.toMillis(false);
		}

	}

	/**
	 * Get the DateFormat associated with Time.
	 * 
	 * @return timeDateFormat
	 */
	public static SimpleDateFormat getTimeFormat() {
		return timeDateFormat.get();
	}

	/**
	 * Get the Date format associated with last update
	 * 
	 * @return lastUpdateDateFormat
	 */
	public static SimpleDateFormat getLastUpdateTimeFormat() {
		return lastUpdateDateFormat.get();
	}

	/**
	 * Get the Date format associated with share update
	 * 
	 * @return shareDateFormat
	 */
	public static SimpleDateFormat getShareTimeFormat() {
		return shareDateFormat.get();
	}

	/**
	 * Format the given long as a date string in the form dd/MM/yy HH:mm
	 * 
	 * @param lastUpdate
	 * @return
	 */
	public static String formatLastUpdate(long lastUpdate) {
		Date date = new Date(lastUpdate);
		return getLastUpdateTimeFormat().format(date);
	}

	/**
	 * Parse the given string in the form yyyy-MM-dd'T'HH:mm:ss as a Date
	 * 
	 * @param date
	 * @return the parsed Date, or null if parsing failed
	 */
	public static Date getDateFromFormattedString(String date) {
		// A fresh formatter per call means no state is shared. Parsing uses the default time zone
		// and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$
		Date myDate = null;
		try {
			myDate = formatter.parse(date);
		} catch (ParseException e) {
			BkLog.d(TAG, e.toString());
		}

		return myDate;
	}

	/**
	 * @param string
	 *            original string from UI
	 * @return
	 */
	public static String removeDiacriticalMarks(String string) {
		// NFD splits an accented letter into its base letter plus a combining mark, and the regex
		// then drops every non-ASCII character. "Saint-Étienne" becomes "Saint-Etienne", but "œ"
		// has no ASCII base and disappears.
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}

	/**
	 * General Object parsing method, to ease the reading of JSON values to create BusinessObjects
	 * 
	 * @param <TBusinessObject>
	 * @param businessObjectClass
	 *            Class to parse
	 * @param stringSource
	 *            JsonParseString
	 * @return TBusinessObject
	 */
	public static <TBusinessObject> TBusinessObject parse(Class<TBusinessObject> businessObjectClass, String stringSource) {
		TBusinessObject businessObject = null;

		// A null class or source returns null without calling the mapper.
		if ((businessObjectClass != null) && (stringSource != null)) {
			try {
				// Logs the whole source string at verbose level.
				BkLog.v(TAG, String.format("parse (%s) : %s", businessObjectClass.getSimpleName(), stringSource));
				// Every exception leaves the result null, because readValue throws before the
				// assignment. EOFException is only left out of the log.
				businessObject = mapper.readValue(stringSource, businessObjectClass);
			} catch (JsonParseException e) {
				Log.w(TAG, e);
				businessObject = null;
			} catch (JsonMappingException e) {
				Log.w(TAG, e);
				businessObject = null;
			} catch (EOFException e) {
				// this exception is not significant for us
				// just means that we reach the end of the parsing
			} catch (IOException e) {
				Log.w(TAG, e);
				businessObject = null;
			}
		}

		return businessObject;
	}

	/**
	 * General Object parsing method, to ease the reading of JSON values to create BusinessObjects
	 * 
	 * @param <TBusinessObject>
	 * @param businessObjectClass
	 *            Class to parse
	 * @param jsonNode
	 *            JsonParseString
	 * @return TBusinessObject
	 */
	public static <TBusinessObject> TBusinessObject parse(Class<TBusinessObject> businessObjectClass, JsonNode jsonNode) {
		TBusinessObject businessObject = null;

		if (businessObjectClass != null) {
			try {
				// The node is not null-checked before it reaches the mapper. Any failure returns
				// null, as in the string version.
				businessObject = mapper.readValue(jsonNode, businessObjectClass);
			} catch (JsonParseException e) {
				Log.w(TAG, e);
				businessObject = null;
			} catch (JsonMappingException e) {
				Log.w(TAG, e);
				businessObject = null;
			} catch (EOFException e) {
				// this exception is not significant for us
				// just means that we reach the end of the parsing
			} catch (IOException e) {
				Log.w(TAG, e);
				businessObject = null;
			}
		}

		return businessObject;
	}
}
