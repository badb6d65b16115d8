package com.solsafen.bkdroid.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL building helpers for the web service callers.
 */
public final class StringUtils {

	/** A "{name}" placeholder in a path. */
	private static final Pattern PATH_PARAMETER = Pattern.compile("\\{([^{}/]+)\\}");

	private StringUtils() {
	}

	/**
	 * Appends the parameters to url as a query string, e.g. "http://h/p" and {a=1, b=x} give
	 * "http://h/p?a=1&b=x" ("&" first when url already has a query). Values are written as
	 * String.valueOf text, not encoded: callers encode what needs it. A null or empty map leaves url
	 * unchanged.
	 */
	public static String buildUrl(String url, Map<String, ?> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return url;
		}
		StringBuilder builder = new StringBuilder(url);
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, ?> entry : parameters.entrySet()) {
			builder.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
			separator = '&';
		}
		return builder.toString();
	}

	/**
	 * Same as {@link #insertParametersInPath(String, Map, boolean)}, taking the used parameters out of
	 * the map.
	 */
	public static String insertParametersInPath(String path, Map<String, Object> parameters) {
		return insertParametersInPath(path, parameters, true);
	}

	/**
	 * Fills each "{name}" placeholder of path with the String.valueOf text of parameter "name", e.g.
	 * "/station/{uic}" and {uic=87, date=d} give "/station/87". Placeholders with no such parameter
	 * stay as they are.
	 * 
	 * @param removeUsedParameters whether the parameters put in the path are removed from the map, so
	 *            that only the others go on to the query string or the form ({date=d} above)
	 */
	public static String insertParametersInPath(String path, Map<String, Object> parameters,
			boolean removeUsedParameters) {
		if (path == null || parameters == null) {
			return path;
		}
		Matcher matcher = PATH_PARAMETER.matcher(path);
		StringBuffer result = new StringBuffer();
		List<String> used = new ArrayList<String>();
		while (matcher.find()) {
			String name = matcher.group(1);
			if (parameters.containsKey(name)) {
				matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(parameters.get(name))));
				used.add(name);
			}
		}
		matcher.appendTail(result);
		if (removeUsedParameters) {
			parameters.keySet().removeAll(used);
		}
		return result.toString();
	}
}
