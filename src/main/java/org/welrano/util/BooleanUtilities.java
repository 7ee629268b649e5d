package org.welrano.util;

/**
 * Parsing of boolean text.
 */
public final class BooleanUtilities {

	private BooleanUtilities() {
	}

	/**
	 * Strict parsing accepts only "true" and "false"; lenient parsing also "yes", "no", "on" and
	 * "off" and ignores surrounding white space. Case is ignored in both. Numbers such as "1"
	 * are not booleans: callers try boolean before long.
	 *
	 * @throws IllegalArgumentException for null or any other text
	 */
	public static boolean parseBoolean(String s, boolean strict) {
		if (s != null) {
			// Strict parsing does not trim, so " true" is rejected there.
			String t = strict ? s : s.trim();
			if ("true".equalsIgnoreCase(t)) {
				return true;
			}
			if ("false".equalsIgnoreCase(t)) {
				return false;
			}
			if (!strict) {
				if ("yes".equalsIgnoreCase(t) || "on".equalsIgnoreCase(t)) {
					return true;
				}
				if ("no".equalsIgnoreCase(t) || "off".equalsIgnoreCase(t)) {
					return false;
				}
			}
		}
		// Null also ends up here, so the message then reads "Not a boolean: null".
		throw new IllegalArgumentException("Not a boolean: " + s);
	}
}
