package org.welrano.util;

/**
 * Translates between Unicode text and a native notation, e.g. XML entities, by a table of
 * pairs.
 */
public class UnicodeTranslator {

	private final String[] unicode2native;
	private final String[] native2unicode;

	/**
	 * @param unicode2native pairs alternating a Unicode text and its native form
	 */
	public UnicodeTranslator(String[] unicode2native) {
		this.unicode2native = unicode2native;
		// The inverse is built once, here. The given array is kept rather than copied, so changing
		// it later affects getNative only.
		this.native2unicode = invTable(unicode2native);
	}

	/**
	 * @return a new table with each pair swapped, so it translates the other way
	 */
	public static String[] invTable(String[] pairs) {
		String[] inv = new String[pairs.length];
		// For an odd length the last slot stays null, and _trans never reads that slot as a key.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			inv[i] = pairs[i + 1];
			inv[i + 1] = pairs[i];
		}
		return inv;
	}

	/**
	 * @return s with every native form replaced by its Unicode text
	 */
	public String getUnicode(String s) {
		return UnicodeTrans._trans(s, native2unicode);
	}

	/**
	 * @return s with every Unicode text of the table replaced by its native form
	 */
	public String getNative(String s) {
		return UnicodeTrans._trans(s, unicode2native);
	}
}
