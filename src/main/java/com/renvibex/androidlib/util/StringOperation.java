package com.renvibex.androidlib.util;

import java.text.Normalizer;

/**
 * Text helpers shared by the station search and the version check.
 */
public class StringOperation {

	/**
	 * transform flag: accented letters lose their accents, e.g. "Sète" gives "Sete", so that typed
	 * text and station names compare without them.
	 */
	private static final int REMOVE_ACCENTS = 16;

	/**
	 * Applies the transformations whose flags are set in the given mask. The case, spaces and
	 * hyphens are kept.
	 */
	public static String transform(String input, int flags) {
		if (input == null || (flags & REMOVE_ACCENTS) == 0) {
			return input;
		}
		// Decomposing splits each accented letter into its base letter and combining marks, which
		// are then dropped.
		return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Compares two dotted version names number by number, a missing number counting as 0, e.g.
	 * "2.10" is newer than "2.9" and "2.1" equals "2.1.0". Anything but digits in a part is
	 * ignored.
	 *
	 * @return a positive value if first is newer than second, 0 if equal, negative otherwise
	 */
	public static int compareVersions(String first, String second) {
		String[] firstParts = first.split("\\.");
		String[] secondParts = second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			int difference = versionPart(firstParts, i) - versionPart(secondParts, i);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index) {
		String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
