/*
 * Translates English display texts to the default locale and back using two maps. A static
 * initializer fills them from property bundles under /OSGI-INF/l10n/. t and ta translate forward,
 * and ti and tia translate back. A text missing from the maps goes through add, which caches it
 * and, in debug mode, marks it with "!!" and appends a properties-style line to a trace file.
 * value separately resolves enum constant names to English from the root I18N bundle.
 */
package org.welrano.caf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.welrano.io.NullOutputStream;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;

public class I18Ncaf
{
	private static final Log log = Activator.getDefault().log;
	/**
	 * This is true whenever the build is not standalone. It turns on "!!" marking, warnings and
	 * the trace file.
	 */
	public static final boolean DEBUG = !Version.isStandalone();
	private static final String BUNDLE_PATH = "/OSGI-INF/l10n/";
	/**
	 * Prefixes the standard bundle name with the path. For example, "I18Ncaf" with locale de
	 * becomes "/OSGI-INF/l10n/I18Ncaf_de".
	 */
	static ResourceBundle.Control rbControl = new ResourceBundle.Control()
	{
		public String toBundleName(String baseName, Locale locale)
		{
			baseName = super.toBundleName(baseName,locale);
			return BUNDLE_PATH+baseName;
		}
	};
	private static final String BUNDLE_NAME = "I18Ncaf";
	/**
	 * These texts are passed through unchanged, never cached and never reported.
	 */
	static Set<String> nonNLS = new HashSet<>();
	static Map<String, String> en2loc = new HashMap<>();
	static Map<String, String> loc2en = new HashMap<>();
	/**
	 * Maps enum constant names to English and is filled lazily by value.
	 */
	static Map<String, String> key2en = new HashMap<>();
	/**
	 * Output is discarded until the static initializer opens the trace file.
	 */
	static PrintStream trace = new PrintStream(new NullOutputStream());
	private static final String NON_NLS_CHARS = "\t !?.,:;/\\xyzXYZ";

	static ResourceBundle getBundle(String bundleName, Locale locale)
	{
		try
		{
			return ResourceBundle.getBundle(bundleName, locale, rbControl);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	public static String addNonNLS(String nonNLSword)
	{
		nonNLS.add(nonNLSword);
		return nonNLSword;
	}

	/**
	 * nonNLS is filled before any bundle is read. For the same English text, entries from the I18N
	 * bundles overwrite those from I18Ncaf.
	 */
	static
	{
		// Add all numbers, single characters and some special chars as non-NLS strings:
		addNonNLS("0.0");
		// The range 0 to 128 is inclusive.
		for (int i = 0; i <= 128; ++i)
			addNonNLS(Integer.toString(i));
		for (int i = 0; i < NON_NLS_CHARS.length(); ++i)
			addNonNLS(Character.toString(NON_NLS_CHARS.charAt(i)));
		// Add all available translations from I18Ncaf.properties:
		ResourceBundle rb = getBundle(BUNDLE_NAME, Locale.getDefault());
		for (Enumeration<String> enu = rb.getKeys(); enu.hasMoreElements();)
		{
			String key = enu.nextElement();
			en2loc.put(key, rb.getString(key));
			loc2en.put(rb.getString(key), key);
		}
		// Add all available translations from l10n/I18N_*.properties:
		ResourceBundle rbEn = getBundle("I18N", Locale.forLanguageTag("en"));
		ResourceBundle rbLoc = getBundle("I18N", Locale.getDefault());
		// English and localized texts are paired through their shared key in the two I18N bundles.
		for (Enumeration<String> enu = rbEn.getKeys(); enu.hasMoreElements();)
		{
			String key = enu.nextElement();
			String sEn = rbEn.getString(key);
			String sLoc = rbLoc.getString(key);
			if (sEn != null && sLoc != null)
			{
				en2loc.put(sEn, sLoc);
				loc2en.put(sLoc, sEn);
			}
		}
		try
		{
			if (!Version.isStandalone())
			{
				File traceFile = new File("I18Ncaf_missing_trace.txt");
				log.info("Tracing missing CAF translations to '" + traceFile.getAbsolutePath() + "'");
				// The file is opened in append mode. Any failure is ignored, and trace then keeps
				// discarding.
				trace = new PrintStream(new FileOutputStream(traceFile, true));
				trace.println("-----" + new Date() + "-----");
			}
		}
		catch (Throwable e)
		{ }
	}

	/**
	 * The flagged text is cached in both directions so later lookups hit the maps and are not
	 * reported again. For example, in debug mode "Save" maps to "!!Save!!" and back, and
	 * "Save=Save" is traced.
	 */
	private static String add(String english)
	{
		if (nonNLS.contains(english))
		{
			return english;
		}
		if (DEBUG)
		{
			String entry = escape(english)+"="+escape(english);
			trace.println(entry);
			trace.flush();
			log.warning("Missing translation '" + entry + "' in I18Ncaf.properties, locale = " + Locale.getDefault(), new Throwable());
		}
		en2loc.put(english, flagText(english));
		loc2en.put(flagText(english), english);
		return en2loc.get(english);
	}

	/**
	 * In debug mode, surrounds the text with "!!" markers so that untranslated texts stand out.
	 */
	public static String flagText(String text)
	{
		return DEBUG ? "!!" + text + "!!" : text;
	}


	private static String escape(String s)
	{
		boolean escapeSpace = true;
		boolean escapeUnicode = true;
		int len = s.length();
		// When len * 2 overflows int it turns negative, and the capacity is capped instead.
		int bufLen = len * 2;
		if (bufLen < 0)
		{
			bufLen = Integer.MAX_VALUE;
		}
		StringBuffer outBuffer = new StringBuffer(bufLen);

		for (int x = 0; x < len; x++)
		{
			char aChar = s.charAt(x);
			// Handle common case first, selecting largest block that
			// avoids the specials below
			if ((aChar > 61) && (aChar < 127))
			{
				if (aChar == '\\')
				{
					outBuffer.append('\\');
					outBuffer.append('\\');
					continue;
				}
				outBuffer.append(aChar);
				continue;
			}
			switch (aChar)
			{
				case ' ':
					if(x == 0 || escapeSpace)
					{
						outBuffer.append('\\');
					}
					outBuffer.append(' ');
					break;
				case '\t':
					outBuffer.append('\\');
					outBuffer.append('t');
					break;
				case '\n':
					outBuffer.append('\\');
					outBuffer.append('n');
					break;
				case '\r':
					outBuffer.append('\\');
					outBuffer.append('r');
					break;
				case '\f':
					outBuffer.append('\\');
					outBuffer.append('f');
					break;
				case '=':
				case ':':
				case '#':
				case '!':
					outBuffer.append('\\');
					outBuffer.append(aChar);
					break;
				default:
					boolean unicodeEscape = aChar < ' ' || aChar > '~';
					unicodeEscape &= escapeUnicode;
					if (unicodeEscape)
					{
						outBuffer.append('\\');
						outBuffer.append('u');
						outBuffer.append(TextUtilities.shortToHex(aChar));
					}
					else
					{
						outBuffer.append(aChar);
					}
			}
		}
		return outBuffer.toString();
	}

	/**
	 * o must be non-null because toString is called first. Strings are looked up directly.
	 * Throwables give their localized message without caching. Other objects are localized by
	 * their own toLocalizedString and cached under their toString text, or looked up by that text
	 * if the call fails.
	 */
	public static String t(Object o)
	{
		String str = o.toString();
		if (o instanceof String)
		{
			String result = en2loc.get(str);
			if (result == null)
			{
				result = add(str);
			}
			return result;
		}
		else
			if (o instanceof Throwable)
			{
				return ((Throwable) o).getLocalizedMessage();
			}
			else
			{
				// Aha, it's a type or not a string, check if it knows how to localize itself.
				try
				{
					String localized = o.getClass().getMethod("toLocalizedString", ClassUtilities.EMPTY_ClassA).invoke(o).toString();
					en2loc.put(str, localized);
					loc2en.put(localized, str);
					return localized;
				}
				catch (Throwable t)
				{ };
				// It's a non-localizable object, most probably a resource name or any other value not intended for display or editing
				String s = en2loc.get(str);
				if (s == null)
					s = add(str);
				return s;
			}
	}

	@SuppressWarnings("unchecked")
	public static String[] ta(Object o)
	{
		// Iterables and arrays, including primitive arrays read reflectively, are translated
		// element by element. Any other object becomes a one-element array.
		if (o instanceof Iterable)
		{
			List<String> list = new ArrayList<>();
			for (Object oo : (Iterable<Object>) o)
				list.add(t(oo));
			return list.toArray(new String[list.size()]);
		}
		else
			if (o.getClass().isArray())
			{
				String[] a = new String[Array.getLength(o)];
				for (int i = 0; i < a.length; ++i)
					a[i] = t(ArrayUtilities.get(o, i));
				return a;
			}
			else
				return new String[] {t(o)};
	}

	/**
	 * Reverse lookup. An unknown localized text is treated as English by add, so it comes back
	 * unchanged or "!!"-marked.
	 */
	public static String ti(String in)
	{
		String result = loc2en.get(in);
		if (result == null)
		{
			result = add(in);
		}
		return result;
	}
	public static String[] tia(String[] objects)
	{
		String[] result = new String[objects.length];
		for (int i = 0; i < result.length; ++i)
			result[i] = ti(objects[i]);
		return result;
	}

	/**
	 * On a miss, the whole root I18N bundle at "/OSGI-INF/l10n/I18N" is loaded through the enum's
	 * class loader and merged into key2en. Lookups go by name alone, so same-named constants of
	 * different enums share one entry.
	 */
	public static String value(Enum<?> enumConstant)
	{
		String string = key2en.get(enumConstant.name());
		if (string == null)
		{
			ResourceBundle rb = ResourceBundle.getBundle("I18N", Locale.ENGLISH, enumConstant.getClass().getClassLoader(), new ResourceBundle.Control()
			{
				public List<Locale> getCandidateLocales(String baseName, Locale locale)
				{
					return Collections.singletonList(Locale.ROOT);
				}
				public String toBundleName(String baseName, Locale locale)
				{
					baseName = super.toBundleName(baseName, locale);
					return BUNDLE_PATH + baseName;
				}
			});
			for (String str : rb.keySet())
			{
				key2en.put(str, rb.getString(str));
			}
			string = key2en.get(enumConstant.name());
			if (string == null)
			{
				// add missing NLS:
				string = enumConstant.name();
				// The name is cached as its own English text, so the bundle is not reloaded for
				// it.
				key2en.put(string, string);
			}
			return string;
		}
		return string;
	}
}
