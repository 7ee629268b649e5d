package org.welrano.util;

public final class StringUtilities {

	public static String addApostrophes(String number) {
		// Without a '.' all of number is integer digits.
		int length = number.indexOf('.');
		if (length < 0)
			length = number.length();
		// Example: "1234567.8" has 7 integer digits, so start is 1 and the result is 1'234'567.8.
		int start = length % 3;
		if (start < 1) {
			start = 3;
		}
		StringBuilder buf = new StringBuilder(number.substring(0, start));
		while (start < length) {
			buf.append("'");
			buf.append(number.substring(start, start + 3));
			start += 3;
		}
		buf.append(number.substring(length));
		return buf.toString();
	}

	/** Fast and a bit inaccurate. Uses floating point math.<br>
	 * @param decimalPointShift number of digits after the decimal point */
	public static String toRoundedString(double d, int decimalPointShift) {
		double shiftVal = Math.pow(10d, decimalPointShift);
		// Example: d 1.2345 with shift 2 gives round(123.45) = 123, then 1.23.
		double val = Math.round(d * shiftVal) / shiftVal;
		return Double.toString(val);
	}

	/** @return s in front filled with the filler char until it reaches the specified length */
	public static String padStringFront(String s, int totalLength, char filler) {
		if (s.length() >= totalLength) {
			return s;
		}
		return repeatString(totalLength - s.length(), filler) + s;
	}

	/** @return string that consists of the given amount of the given char. (repeats the given char the given amount of times). */
	private static String repeatString(int repetitions, char c) {
		char[] line = new char[repetitions];
		for (int i = 0; i < repetitions; ++i) {
			line[i] = c;
		}
		return new String(line);
	}

	/** Utility to remove the end of the string starting at the first occurrence of the specified character in the given String
	 * @param s The String to change
	 * @param firstOccurence This char and everything after it is getting removed in the String.
	 * @return The trimmed String */
	public static String trimAfterFirst(String s, char firstOccurence) {
		int index = s.indexOf(firstOccurence);
		if (index >= 0) {
			s = s.substring(0, index);
		}
		return s;
	}

}
