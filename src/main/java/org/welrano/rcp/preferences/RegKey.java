package org.welrano.rcp.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.prefs.Preferences;

import org.welrano.io.IOUtilities;
import org.welrano.util.TextUtilities;

/** Class that implements the registry functions to read and write to the
 * windows registry.
 * 
 */
public class RegKey {
	/**
	 * Registry root handle values that callers pass to create and open; rootStr maps only these
	 * two to HKCU and HKLM.
	 */
	public final static int HKEY_CURRENT_USER = 0x80000001;
	public final static int HKEY_LOCAL_MACHINE = 0x80000002;
	public final static int REG_SUCCESS = 0;
	public final static int REG_NOTFOUND = 2;
	public final static int REG_ACCESSDENIED = 5;
	public final static int KEY_ALL_ACCESS = 0x000f003F;
	public final static int KEY_READ = 0x00020019;
	private static Preferences userRoot = Preferences.userRoot();

	private static Method regOpenKey = null;
	private static Method regCloseKey = null;
	private static Method regQueryValueEx = null;
	private static Method regEnumValue = null;
	private static Method regQueryInfoKey = null;
	private static Method regEnumKeyEx = null;
	private static Method regCreateKeyEx = null;
	private static Method regSetValueEx = null;
	private static Method regDeleteKey = null;
	private static Method regDeleteValue = null;
	/**
	 * Set when any reflective lookup fails; from then on every operation goes to the Preferences
	 * tree instead of the registry.
	 */
	private static boolean useEmulation = false;

	public final static long ERROR_SUCCESS = 0L;

	static {
		try {
			Class prefsClass = Class.forName("java.util.prefs.WindowsPreferences");

			regOpenKey = prefsClass.getDeclaredMethod("WindowsRegOpenKey",
					new Class[] { Integer.TYPE, byte[].class, Integer.TYPE });
			regOpenKey.setAccessible(true);

			regCloseKey = prefsClass.getDeclaredMethod("WindowsRegCloseKey",
					new Class[] { Integer.TYPE });
			regCloseKey.setAccessible(true);

			regQueryValueEx = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx",
					new Class[] { Integer.TYPE, byte[].class });
			regQueryValueEx.setAccessible(true);

			regEnumValue = prefsClass.getDeclaredMethod("WindowsRegEnumValue",
					new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
			regEnumValue.setAccessible(true);

			regQueryInfoKey = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1",
					new Class[] { Integer.TYPE });
			regQueryInfoKey.setAccessible(true);

			regEnumKeyEx = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx",
					new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
			regEnumKeyEx.setAccessible(true);

			regCreateKeyEx = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx",
					new Class[] { Integer.TYPE, byte[].class });
			regCreateKeyEx.setAccessible(true);

			regSetValueEx = prefsClass.getDeclaredMethod("WindowsRegSetValueEx",
					new Class[] { Integer.TYPE, byte[].class, byte[].class });
			regSetValueEx.setAccessible(true);

			regDeleteValue = prefsClass.getDeclaredMethod("WindowsRegDeleteValue",
					new Class[] { Integer.TYPE, byte[].class });
			regDeleteValue.setAccessible(true);

			regDeleteKey = prefsClass.getDeclaredMethod("WindowsRegDeleteKey",
					new Class[] { Integer.TYPE, byte[].class });
			regDeleteKey.setAccessible(true);
		} catch (Throwable t) {
			useEmulation = true;
		}

	}

	public RegKey() {
	}

	/**
	 * handles[0] is the native key handle and handles[1] the status code. In emulation both
	 * entries stay zero, so the status reads as REG_SUCCESS.
	 */
	private int[] handles;
	private int hkey;
	private Preferences root;
	private String key;

	/**
	 * Creates a new key.
	 * 
	 * @param hkey
	 *            HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE
	 * @param key
	 *            path of the key to create. Use normal backslashes.
	 */
	public int create(int hkey, String key) {
		try {
			this.key = key;
			this.hkey = hkey;
			// Must be set before the emulation branch returns, because later value calls read and
			// write through root.
			root = root(hkey);
			if (useEmulation) {
				handles = new int[2];
				handles[1] = REG_SUCCESS;
				return handles[1];
			} else {
				// The handle from the create call is closed right away, and the key is reopened
				// with full access so that handles holds a usable handle.
				handles = (int[]) regCreateKeyEx.invoke(root, hkey, TextUtilities.toCString(key));
				if (handles[1] == REG_SUCCESS)
					regCloseKey.invoke(root, handles[0]);
			}
			return open(hkey, key, KEY_ALL_ACCESS);
		} catch (Throwable e) {
			return REG_ACCESSDENIED;
		}
	}

	/**
	 * Opens an existing key.
	 * 
	 * @param hkey
	 *            HKEY_CURRENT_USER or HKEY_LOCAL_MACHINE
	 * @param key
	 *            path of the key to open. Use normal backslashes.
	 * @param access
	 *            one of KEY_ALL_ACCESS or KEY_READ
	 */
	public int open(int hkey, String key, int access) {
		try {
			this.key = key;
			this.hkey = hkey;
			root = root(hkey);
			if (useEmulation) {
				handles = new int[2];
			} else {
				handles = (int[]) regOpenKey.invoke(root, hkey, TextUtilities.toCString(key), access);
			}
			// The status code becomes the return value. In emulation it is zero, so opening never
			// fails.
			return handles[1];
		} catch (Throwable e) {
			return REG_ACCESSDENIED;
		}
	}

	/**
	 * Deletes the value identified by the given name from the key.
	 * 
	 * @param name
	 *            the name of the value to delete.
	 * @return One of REG_SUCCESS, REG_NOTFOUND or REG_ACCESSDENIED.
	 */
	public int deleteValue(String name) {
		try {
			if (useEmulation) {
				root.node(getKey()).remove(name);
				return REG_SUCCESS;
			} else {
				return ((Integer) regDeleteValue.invoke(root, handles[0], TextUtilities.toCString(name))).intValue();
			}
		} catch (Throwable e) {
			return REG_ACCESSDENIED;
		}
	}

	/**
	 * Sets binary data to the given value.
	 * 
	 * @param name
	 *            name of the value to set.
	 * @param value
	 *            binary data.
	 * @return One of REG_SUCCESS, REG_NOTFOUND or REG_ACCESSDENIED.
	 */
	public int setBinaryValue(String name, byte[] value) {
		try {
			if (useEmulation) {
				root.node(getKey()).putByteArray(name, value);
				return REG_SUCCESS;
			} else {
				// Binary and DWORD writes go through the reg command-line tool instead of the
				// reflected setter; only string queries and deletes use the native handle.
				return ((Integer) runRegEdit(name, value)).intValue();
			}
		} catch (Throwable e) {
			return REG_ACCESSDENIED;
		}
	}

	/**
	 * Queries a dword value.
	 * 
	 * @param name
	 *            name of the value to query.
	 * @return the 32bit value or <code>null</code> if it could not be read.
	 */
	public Integer queryDWORDValue(String name) {
		try {
			if (useEmulation) {
				// In emulation a missing value reads as 0 rather than null.
				return root.node(getKey()).getInt(name, 0);
			} else {
				return (Integer) runRegEdit(name);
			}
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Sets a dword value.
	 * 
	 * @param name
	 *            name of the value to set.
	 * @param value
	 *            32bit value to set.
	 * @return One of REG_SUCCESS, REG_NOTFOUND or REG_ACCESSDENIED.
	 */
	public int setDWORDValue(String name, int value) {
		try {
			if (useEmulation) {
				root.node(getKey()).putInt(name, value);
				return REG_SUCCESS;
			} else {
				return ((Integer) runRegEdit(name, value)).intValue();
			}
		} catch (Throwable e) {
			return REG_ACCESSDENIED;
		}
	}

	private Object runRegEdit(String name) throws InterruptedException, IOException {
		return runRegEdit(name, null);
	}

	/**
	 * A null value means a query, and anything else means an add. For an add the reg exit code is
	 * returned; for a query the parsed data or null is returned.
	 */
	private Object runRegEdit(String name, Object value) throws InterruptedException, IOException {
		String path = rootStr() + '\\' + key;
		if (path.endsWith("\\"))
			path = path.substring(0, path.length() - 1);
		String[] command;
		if (value == null) {
			command = new String[] { "reg", "query", path, "/v", name };
		} else {
			command = new String[] { "reg", "add", path, "/f", "/v", name, "/t", regType(value), "/d", encode(value) };
		}
		Process process = Runtime.getRuntime().exec(command);
		String text;
		// Both streams are drained before waitFor so that the child cannot block on a full pipe.
		try (InputStream stream = process.getInputStream()) {
			text = IOUtilities.readFullyString(stream, Charset.defaultCharset());
		}
		try (InputStream stream = process.getErrorStream()) {
			IOUtilities.readFully(stream);
		}
		int returnValue = process.waitFor();
		process.destroy();
		if (value != null)
			return returnValue;
		// Parses the first line of the form "name  REG_TYPE  data". Any type other than binary or
		// DWORD gives null.
		int pos = text.indexOf("REG_");
		if (pos == -1)
			return null;
		int space = text.indexOf(" ", pos);
		String type = text.substring(pos, space);
		if ("REG_BINARY".equals(type)) {
			return TextUtilities.fromHexString(text.substring(space));
		} else if ("REG_DWORD".equals(type)) {
			// skip the "0x" prefix; parse as long so values above 0x7fffffff wrap to negative ints
			String number = text.substring(space).trim().substring(2);
			return (int) Long.parseLong(number, 16);
		} else {
			return null;
		}
	}

	private static String encode(Object value) {
		if (value instanceof Integer) {
			// Negative ints give eight hex digits here, so -1 is written as "0xffffffff" and reads
			// back as -1.
			return "0x" + Integer.toHexString(((Integer) value).intValue());
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof byte[]) {
			return TextUtilities.toHex((byte[]) value);
		} else {
			throw new IllegalArgumentException(value.getClass().getName());
		}
	}

	private static String regType(Object value) {
		if (value instanceof Integer) {
			return "REG_DWORD";
		} else if (value instanceof String) {
			return "REG_SZ";
		} else if (value instanceof byte[]) {
			return "REG_BINARY";
		} else {
			throw new IllegalArgumentException(value.getClass().getName());
		}
	}

	/**
	 * Queries binary data from a value.
	 * 
	 * @param name
	 *            name of the value to query.
	 * @return binary data or <code>null</code> if none was found.
	 */
	public byte[] queryBinaryValue(String name) {
		try {
			if (useEmulation) {
				return root.node(getKey()).getByteArray(name, null);
			} else {
				return (byte[]) runRegEdit(name);
			}
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Queries string data from a value.
	 * 
	 * @param name
	 *            name of the value to query.
	 * @return key value as a string or <code>null</code> if none was found.
	 */
	public String queryStringValue(String name) {
		try {
			if (useEmulation) {
				return root.node(getKey()).get(name, null);
			} else {
				// The returned bytes are decoded with the default charset, and trim removes a
				// trailing terminator or whitespace.
				byte[] data = (byte[]) regQueryValueEx.invoke(root, handles[0], TextUtilities.toCString(name));
				return data != null ? new String(data).trim() : null;
			}
		} catch (Throwable e) {
			return null;
		}
	}

	private String rootStr() {
		switch (hkey) {
		case HKEY_CURRENT_USER:
			return "HKCU";
		case HKEY_LOCAL_MACHINE:
			return "HKLM";
		default:
			return null;
		}
	}

	/**
	 * hkey is ignored: all keys share the user preferences root.
	 */
	private static Preferences root(int hkey) {
		return userRoot;
	}

	/**
	 * Closes a key.
	 * 
	 * @return One of REG_SUCCESS, REG_NOTFOUND or REG_ACCESSDENIED.
	 */
	public int close() {
		// Close can be called more than once and does nothing after the first call, since handles
		// is cleared.
		if (handles == null)
			return REG_SUCCESS;
		try {
			if (handles[1] == REG_SUCCESS && !useEmulation)
				regCloseKey.invoke(root, handles[0]);
			handles = null;
			return REG_SUCCESS;
		} catch (Throwable e) {
			return REG_ACCESSDENIED;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	}

	private String getKey() {
		if (useEmulation) {
			// In emulation the node path becomes "HKCU/path" with forward slashes and no trailing
			// slash. An unknown hkey gives "null/path".
			String path = key.replace('\\', '/');
			if (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			return rootStr() + "/" + path;
		} else {
			return key;
		}
	}

	@Override
	public String toString() {
		switch (hkey) {
		case HKEY_CURRENT_USER:
			return "HKCU\\" + getKey();
		case HKEY_LOCAL_MACHINE:
			return "HKLM\\" + getKey();
		default:
			return "????\\" + getKey();
		}
	}
}
