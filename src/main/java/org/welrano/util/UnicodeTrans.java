package org.welrano.util;

/**
 * Replacement of text by a table of pairs.
 */
public final class UnicodeTrans {

	private UnicodeTrans() {
	}

	/**
	 * Replaces in one pass from left to right: at each position the longest key of pairs that
	 * starts there is replaced by its value, and the scan continues after the key, so replaced
	 * text is not scanned again.
	 *
	 * @param pairs keys and values alternating: key, value, key, value...
	 * @return the translated text; null for null
	 */
	public static String _trans(String s, String[] pairs) {
		if (s == null) {
			return null;
		}
		// sb stays null until the first replacement, so text without any key returns s itself.
		StringBuilder sb = null;
		int i = 0;
		while (i < s.length()) {
			int best = -1;
			// In a table of odd length, a last key without a value is ignored.
			for (int k = 0; k + 1 < pairs.length; k += 2) {
				String key = pairs[k];
				// Empty keys are skipped because they would never advance i. Of equally long keys,
				// the earlier pair wins.
				if (key.length() > 0 && (best < 0 || key.length() > pairs[best].length()) && s.startsWith(key, i)) {
					best = k;
				}
			}
			if (best < 0) {
				if (sb != null) {
					sb.append(s.charAt(i));
				}
				++i;
			} else {
				if (sb == null) {
					sb = new StringBuilder(s.length() + 16).append(s, 0, i);
				}
				sb.append(pairs[best + 1]);
				i += pairs[best].length();
			}
		}
		return sb == null ? s : sb.toString();
	}
}
