package org.welrano.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.welrano.collections.CollectionUtilities;
import org.eclipse.core.runtime.Assert;

/** Utility class to de/serialize set of strings.
 * <p>
 * Each string must not contain the delimiter.
 *
 */
public final class StringSetSerializer {

	/** String that is used to delimit elements */
	private static final String DELIM = "\u0000"; //$NON-NLS-1$

	private StringSetSerializer() {
		// noop
	}

	/** Serializes the set of Strings. The serialized form cannot be deserialized correctly if any of the elements contains {@link #DELIM}.
	 * @param set Set of Strings
	 * @return serialized string */
	public static String serialize(Set<String> set) {
		StringBuffer buff = new StringBuffer(set.size() * 20);
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			buff.append(it.next());
			if (it.hasNext()) {
				buff.append(DELIM);
			}
		}
		return buff.toString();
	}

	/** Deserialize set of Strings.
	 * @param s serialized string
	 * @return deseriazlied set */
	public static Set<String> deserialize(String s) {
		Assert.isLegal(s != null);
		Set<String> set = new HashSet<>();
		for (StringTokenizer tok = new StringTokenizer(s, DELIM); tok.hasMoreTokens();) {
			set.add(tok.nextToken());
		}
		return set;
	}

	public static String[] getDifference(String prev, String curr) {
		final Set<String> setPrev = deserialize(prev);
		final Set<String> setCurr = deserialize(curr);

		final Set<String> sameObjects = new HashSet<>(setPrev);
		sameObjects.retainAll(setCurr);

		CollectionUtilities.removeAll(setPrev, sameObjects);
		CollectionUtilities.removeAll(setCurr, sameObjects);
		CollectionUtilities.addAll(setPrev, setCurr);

		return setPrev.toArray(new String[setPrev.size()]);
	}

}
