package org.welrano.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands out names that are unique among all names returned so far by this instance, making
 * collisions unique by appending a counter.
 */
public class NamePreparator {

	public enum DigitsSuffixMode {
		/** Digits at the end are ignored. So, the name will be extended by the delimiter (if one is used) and one number */
		IGNORE, REPLACE
	};

	protected boolean ignoreCase;
	protected boolean useDelimiter = false;
	protected char delimiter;
	protected boolean useLengthLimit = false;
	protected int lengthLimit;
	protected DigitsSuffixMode digitsSuffixMode = DigitsSuffixMode.REPLACE;

	protected Set<String> takenNames = new HashSet<String>();
	/** key is the common name with remaining numbers are ignored. So, counting does ignore numbers at the name end of the name to add to a single counter.<br> */
	protected Map<String, Integer> counters = new HashMap<String, Integer>();

	public NamePreparator(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public NamePreparator(boolean ignoreCase, DigitsSuffixMode digitsSuffixMode) {
		this.ignoreCase = ignoreCase;
		this.digitsSuffixMode = digitsSuffixMode;
	}

	public NamePreparator(boolean ignoreCase, char delimiter) {
		this.ignoreCase = ignoreCase;
		this.useDelimiter = true;
		this.delimiter = delimiter;
	}

	public NamePreparator(boolean ignoreCase, char delimiter, DigitsSuffixMode digitsSuffixMode) {
		this.ignoreCase = ignoreCase;
		this.useDelimiter = true;
		this.delimiter = delimiter;
		this.digitsSuffixMode = digitsSuffixMode;
	}

	public NamePreparator(boolean ignoreCase, int lengthLimit) {
		this.ignoreCase = ignoreCase;
		this.useLengthLimit = true;
		this.lengthLimit = lengthLimit;
	}

	public NamePreparator(boolean ignoreCase, char delimiter, int lengthLimit) {
		this.ignoreCase = ignoreCase;
		this.useDelimiter = true;
		this.delimiter = delimiter;
		this.useLengthLimit = true;
		this.lengthLimit = lengthLimit;
	}

	/** Yields and remembers a unique String for the given String in the without any effort other than appending numbers.<br>
	 */
	public String makeUniqueByNumber(String name) {
		if (useLengthLimit) {
			if (name.length() > lengthLimit) {
				name = name.substring(0, lengthLimit);
			}
		}
		// Names are stored lower-cased when ignoreCase is set, so "Foo" and "foo" collide; the
		// caller still gets the original casing.
		if (takenNames.add(ignoreCase ? name.toLowerCase() : name)) {
			return name;
		}
		// Name has been taken!
		StringBuilder sb = new StringBuilder(name);
		int length = sb.length();
		if (useLengthLimit) {
			if (length > lengthLimit) {
				length = lengthLimit - 1;
			}
		}
		if (digitsSuffixMode == DigitsSuffixMode.IGNORE) {
			// check if the given name ends with the delimiter
			if (useDelimiter && name.charAt(name.length() - 1) != delimiter) {
				// no delimiter present
				sb.append(delimiter);
			}
			length = sb.length();
		} else {
			if (useDelimiter) {
				// when using a delimiter, stop searching as soon as the delimiter is found.
				int delimIndex = name.lastIndexOf(delimiter);
				length = delimIndex + 1;
				// always append an extra delimiter unless it is already part of the name and followed only by digits.
				if (delimIndex >= 0) {
					// found
					// when the end of the name can't be only digits:
					for (int i = delimIndex + 1; i < sb.length(); i++) {
						if (!Character.isDigit(sb.charAt(i))) {
							// append the delimiter to finish the name
							sb.append(delimiter);
							length = sb.length();
							break;
						}
					}
				} else {
					sb.append(delimiter);
					length = sb.length();
				}
			} else {
				// Without a delimiter, trailing digits are stripped so "item7" and "item12" share
				// the common name "item" and one counter.
				while (length > 0 && Character.isDigit(sb.charAt(length - 1))) {
					length--;
				}
			}
		}
		// commonName is the prefix before the counter; it is the key into counters, so later
		// collisions continue numbering where the last one stopped.
		sb.setLength(length);
		String commonName = sb.toString();
		Integer counterInt = counters.get(commonName);
		int counter = counterInt == null ? 1 : counterInt;
		do {
			// found a common name. Let's name the next this way.
			if (useLengthLimit) {
				// shorten the common part so that the number still fits into the length limit
				length = Math.min(length, lengthLimit - ((int) Math.floor(Math.log10(counter))) - 1);
				if (length < 0) {
					throw new IllegalArgumentException("Too many items or not enough string length to uniquify all of them.");
				}
			}
			sb.setLength(length);
			// The counter is incremented past every attempted value, so numbers already taken are
			// skipped rather than retried.
			sb.append(counter++);
			name = sb.toString();
		} while (!takenNames.add(ignoreCase ? name.toLowerCase() : name));
		// Stores the next unused counter, so the next collision on this common name starts there.
		counters.put(commonName, counter);
		return name;
	}

}
