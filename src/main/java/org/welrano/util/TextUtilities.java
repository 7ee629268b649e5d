package org.welrano.util;

import java.lang.ref.Reference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Helpers for splitting, formatting and converting text.
 */
public final class TextUtilities {

	/**
	 * Indexed by a nibble 0..15, giving lower case digits.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private TextUtilities() {
	}

	/**
	 * @return the canonical instance of s, or null for null
	 */
	public static String intern(String s) {
		return s == null ? null : s.intern();
	}

	/**
	 * Splits at every separator and keeps empty parts, so "a;;b;" gives "a", "", "b" and "".
	 *
	 * @return the parts; a string without separator gives one part
	 */
	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		int index;
		// An empty s gives one part "", and a trailing separator gives a trailing "".
		while ((index = s.indexOf(separator, start)) >= 0) {
			parts.add(s.substring(start, index));
			start = index + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * @return how often c occurs in s
	 */
	public static int count(String s, char c) {
		int n = 0;
		for (int i = s.length(); --i >= 0;) {
			if (s.charAt(i) == c) {
				++n;
			}
		}
		return n;
	}

	/**
	 * @return the longest string both a and b start with, "" when they differ at the first char
	 */
	public static String commonPrefix(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) {
			++i;
		}
		// The prefix of a equals that of b, so it does not matter which one is cut.
		return a.substring(0, i);
	}

	/**
	 * @return the text after the last dot of the last path segment, "" when there is none
	 */
	public static String getFileExtensionWithoutDot(String fileName) {
		int dot = extensionDot(fileName);
		// A name ending in a dot, e.g. "a.", gives "".
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * @return fileName without its last dot and the text after it; unchanged when it has no
	 *         extension
	 */
	public static String stripFileExtension(String fileName) {
		int dot = extensionDot(fileName);
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	private static int extensionDot(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A dot before the last path separator lies in a directory name, so "a.b/c" has no
		// extension.
		if (dot < 0 || fileName.indexOf('/', dot) >= 0 || fileName.indexOf('\\', dot) >= 0) {
			return -1;
		}
		return dot;
	}

	/**
	 * Text for tracing: arrays of any component type element by element as "[a, b]", an IPath
	 * in its portable form, an InetAddress as its address text, a Class by its name and a
	 * Reference by its referent.
	 */
	public static String toString(Object o) {
		if (o == null) {
			return "null";
		}
		if (o.getClass().isArray()) {
			// Arrays of primitives are not Object[], so they go through the reflective overload.
			return toString("[", ", ", "]", o, 0);
		}
		if (o instanceof IPath) {
			return ((IPath) o).toPortableString();
		}
		if (o instanceof InetAddress) {
			return ((InetAddress) o).getHostAddress();
		}
		if (o instanceof Class) {
			return ((Class<?>) o).getName();
		}
		if (o instanceof Reference) {
			// A cleared reference prints as "null".
			return toString(((Reference<?>) o).get());
		}
		return o.toString();
	}

	/**
	 * @return pre, the elements as given by {@link #toString(Object)} separated by sep, and post
	 */
	public static String toString(String pre, String sep, String post, Object[] elements) {
		if (elements == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(pre);
		for (int i = 0; i < elements.length; ++i) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(toString(elements[i]));
		}
		return sb.append(post).toString();
	}

	/**
	 * Lists an Iterable or an array element by element like
	 * {@link #toString(String, String, String, Object[])}. Any other object is dumped by
	 * reflection as "name=value" for each field of its class and superclasses, without calling
	 * its own toString, so it may be used inside toString.
	 *
	 * @param excludedModifiers fields having any of these {@link Modifier} bits are left out,
	 *            e.g. Modifier.STATIC
	 */
	public static String toString(String pre, String sep, String post, Object o, int excludedModifiers) {
		if (o == null) {
			return "null";
		}
		List<String> parts = new ArrayList<>();
		if (o instanceof Iterable) {
			for (Object e : (Iterable<?>) o) {
				parts.add(toString(e));
			}
		} else if (o.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(o); i < n; ++i) {
				parts.add(toString(Array.get(o, i)));
			}
		} else {
			for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Synthetic fields, such as the outer instance held by an inner class, are
					// skipped. Fields that trySetAccessible refuses are left out instead of
					// failing.
					if ((f.getModifiers() & excludedModifiers) != 0 || f.isSynthetic() || !f.trySetAccessible()) {
						continue;
					}
					try {
						Object v = f.get(o);
						// A field referring back to o would recurse through o's toString.
						parts.add(f.getName() + '=' + (v == o ? "this" : toString(v)));
					} catch (IllegalAccessException e) {
						// trySetAccessible succeeded, so this does not happen
					}
				}
			}
		}
		return toString(pre, sep, post, parts.toArray());
	}

	/**
	 * Formats a byte count with one decimal in the largest fitting unit, e.g. 1536 gives
	 * "1.5 KB" and -2048 gives "-2.0 KB"; the unit texts are given by the caller.
	 */
	public static String formatSize(long size, String b, String kb, String mb, String gb) {
		// Math.abs of Long.MIN_VALUE stays negative as a long but not as a double.
		double abs = Math.abs((double) size);
		if (abs < 1024) {
			// Counts under 1024 in either sign are shown unscaled, e.g. "512 B".
			return size + " " + b;
		}
		double value = size / 1024.0;
		String unit = kb;
		if (abs >= 1024.0 * 1024 * 1024) {
			value = size / (1024.0 * 1024 * 1024);
			unit = gb;
		} else if (abs >= 1024.0 * 1024) {
			value = size / (1024.0 * 1024);
			unit = mb;
		}
		// Locale.ROOT keeps '.' as the decimal separator. %.1f rounds, so 1600 gives 1.5625 and
		// prints "1.6 KB".
		return String.format(Locale.ROOT, "%.1f %s", value, unit);
	}

	/**
	 * @return a new DecimalFormat for pattern with '.' as decimal separator, whatever the locale
	 */
	public static DecimalFormat decimalFormat(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	/**
	 * @return a new DecimalFormat without grouping that always shows the given number of
	 *         decimals, e.g. 2 gives "0.00"
	 */
	public static DecimalFormat decimalFormatFix(int decimals) {
		StringBuilder pattern = new StringBuilder("0");
		// Zero or negative decimals give the pattern "0", without a point.
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; ++i) {
				pattern.append('0');
			}
		}
		return decimalFormat(pattern.toString());
	}

	/**
	 * @return s in the platform's default encoding followed by a NUL byte
	 */
	public static byte[] toCString(String s) {
		byte[] bytes = s.getBytes();
		// The new array is zero-filled, so its last byte is the NUL. For example, "ab" gives 3
		// bytes.
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	/**
	 * Reads two hex digits per byte; white space anywhere is skipped.
	 *
	 * @throws NumberFormatException for other characters or an odd number of digits
	 */
	public static byte[] fromHexString(String hex) {
		StringBuilder digits = new StringBuilder(hex.length());
		for (int i = 0; i < hex.length(); ++i) {
			char c = hex.charAt(i);
			if (!Character.isWhitespace(c)) {
				digits.append(c);
			}
		}
		// Digits are counted after white space is removed, so "a 5" gives one byte.
		if (digits.length() % 2 != 0) {
			throw new NumberFormatException("Odd number of hex digits: " + hex);
		}
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; ++i) {
			int hi = Character.digit(digits.charAt(2 * i), 16);
			int lo = Character.digit(digits.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new NumberFormatException("Not a hex string: " + hex);
			}
			// For example, "a5" gives 0xa5, which is stored as the byte -91.
			result[i] = (byte) ((hi << 4) | lo);
		}
		return result;
	}

	/**
	 * @return two lower case hex digits for each byte, without separators
	 */
	public static String toHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			// The shift keeps the sign, so the mask is needed: byte -1 gives "ff".
			result[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			result[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(result);
	}

	/**
	 * @return c as four upper case hex digits, e.g. "00E4"
	 */
	public static String shortToHex(char c) {
		return String.format("%04X", (int) c);
	}

	/**
	 * @return s URL-decoded as UTF-8; s unchanged if it holds a malformed escape
	 */
	public static String urlDecodeUTF8(String s) {
		try {
			// "+" also decodes to a space.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * @return the class name of o without its package, nested classes keep their "$"
	 */
	public static String getShortClassName(Object o) {
		String name = o.getClass().getName();
		// A name without a package has no dot, so lastIndexOf gives -1 and the whole name is kept.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Guesses the encoding of text: a byte order mark names UTF-8, UTF-16 or UTF-32; without
	 * one, bytes that are valid UTF-8 give UTF-8 and anything else ISO-8859-1.
	 */
	public static Charset guessCharset(byte[] bytes) {
		int n = bytes.length;
		// A missing byte reads as -1, which no masked byte 0..255 equals, so short arrays match no
		// mark.
		int b0 = n > 0 ? bytes[0] & 0xff : -1;
		int b1 = n > 1 ? bytes[1] & 0xff : -1;
		int b2 = n > 2 ? bytes[2] & 0xff : -1;
		int b3 = n > 3 ? bytes[3] & 0xff : -1;
		if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			return StandardCharsets.UTF_8;
		}
		if (b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF) {
			return Charset.forName("UTF-32BE");
		}
		// This is checked before UTF-16LE, because the UTF-16LE mark FF FE is also the start of
		// this one.
		if (b0 == 0xFF && b1 == 0xFE && b2 == 0 && b3 == 0) {
			return Charset.forName("UTF-32LE");
		}
		if (b0 == 0xFE && b1 == 0xFF) {
			return StandardCharsets.UTF_16BE;
		}
		if (b0 == 0xFF && b1 == 0xFE) {
			return StandardCharsets.UTF_16LE;
		}
		try {
			// An empty or pure ASCII array is valid UTF-8 and gives UTF-8.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8;
		} catch (CharacterCodingException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * @return the charset of that name, UTF-8 for null
	 * @throws IllegalArgumentException for an unknown or illegal name
	 */
	public static Charset getCharset(String name) {
		// For an unknown name, Charset.forName throws UnsupportedCharsetException, which is an
		// IllegalArgumentException.
		return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
	}

	/**
	 * @return the width of text drawn with the control's font, measured with a temporary GC
	 */
	public static int getStringWidthInPixels(String text, Control control) {
		// The GC holds a native resource. It is disposed in finally, even when measuring throws.
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			return gc.stringExtent(text).x;
		} finally {
			gc.dispose();
		}
	}
}
