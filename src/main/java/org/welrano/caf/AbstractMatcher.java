/*
 * Base for matchers that test an item's attribute with a comparison operator. As each OP constant
 * is built, it adds its symbols to the shared OP_SYMBOLS set, and getChars and isOpChar read that
 * set.
 */
package org.welrano.caf;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractMatcher {

	public static HashSet<String> OP_SYMBOLS = new HashSet<>();
	protected String attribute;
	protected OP op;

	public enum OP {
		LT("<"), LE("<="), EQ("==", "="), NEQ("!=", "<>"), GE(">="), GT(">");

		private String[] opSymbols;
		private static char[] OP_CHARS;

		OP(String... opSymbols) {
			this.opSymbols = opSymbols;
			for (String s : opSymbols)
				OP_SYMBOLS.add(s);
		}

		/**
		 * An unknown or null symbol falls back to EQ, so "=>" yields EQ, while "<>" yields NEQ.
		 */
		public static OP getOp(String t) {
			for (OP op : values())
				for (String s : op.opSymbols)
					if (s.equals(t))
						return op;
			return EQ;
		}
		
		@Override
		public String toString() {
			return opSymbols[0];
		}

		/**
		 * Built once on the first call from every registered symbol, so the symbols here give the
		 * four characters <, =, ! and >, in HashSet order.
		 */
		public static synchronized char[] getChars() {
			if (OP_CHARS == null) {
				final Set<Character> set = new HashSet<>();
				for (String s : OP_SYMBOLS) {
					for (int i=s.length(); --i >= 0; )
						set.add(s.charAt(i));
				}
				OP_CHARS = new char[set.size()];
				int i = 0;
				for (Character c : set)
					OP_CHARS[i++] = c.charValue(); 
			}
			return OP_CHARS;
		}
		
		public static boolean isOpChar(char ch) {
			for (char c : getChars())
				if (c == ch)
					return true;
			return false;
		}
	}
	
	AbstractMatcher(String attribute, OP op) {
		this.attribute = attribute;
		this.op = op;
	}

	public abstract boolean match(Object item);

	@Override
	public String toString() {
		// A null attribute prints as "*": null with LE gives "*<=", and "size" with NEQ gives
		// "size!=".
		return (attribute == null ? "*" : attribute) + op;
	}

	/** Returns the attribute. */
	public String getAttribute() {
		return attribute;
	}
}
