/*
 * Keeps a shared list of typed key-value stores and routes typed reads and writes of named
 * settings through them. A built-in store backed by JVM system properties is registered when the
 * class loads. Further stores join through addEnvironmentVarListner, which first syncs their
 * declared keys with existing values. Writes go to every store that accepts the key, while reads
 * return the first answer a store gives without throwing, in registration order. getString
 * bypasses the stores and reads the process environment before system properties.
 */
package org.welrano.util;

import org.eclipse.core.runtime.ListenerList;

public class EnvironmentVar {

	/**
	 * Every static method iterates this list; it is declared above the static block so it exists
	 * before the built-in store is registered.
	 */
	private static final ListenerList<IEnvironmentVarListener> listeners = new ListenerList<>();

	public static void addEnvironmentVarListner(final IEnvironmentVarListener listener) {

		// A null array means the listener accepts any key, so nothing is synced at registration.
		final String[] keys = listener.knownKeys();
		if (keys != null) {

			for (final String key : keys) {

				// A system property for the key wins, and its text is pushed into the new
				// listener.
				final String string = System.getProperty(key);
				if (string != null) {

					// Tries boolean, then long, then double, then plain string; a throw from the
					// parse or from the listener's setter moves on to the next type. For example,
					// text that fails the boolean and long steps but reads "1.5" reaches
					// setDoubleEnv, and "abc" ends as a string.
					try {

						listener.setBooleanEnv(key, BooleanUtilities.parseBoolean(string, false));

					} catch (final Throwable ignored) {

						try {

							listener.setLongEnv(key, Long.parseLong(string));

						} catch (final Throwable ignored2) {

							try {

								listener.setDoubleEnv(key, Double.parseDouble(string));

							} catch (final Throwable ignored3) {

								listener.setStringEnv(key, string);

							}
						}
					}
				} else {

					// With no property, the new listener's own value, in the first type it
					// reports, is copied to the listeners registered before it.
					if (listener.hasBooleanEnv(key)) {
						for (final IEnvironmentVarListener l : listeners) {
							if (l == listener) {
								continue;
							}
							l.setBooleanEnv(key, listener.getBooleanEnv(key));
						}

					} else if (listener.hasLongEnv(key)) {

						for (final IEnvironmentVarListener l : listeners) {
							if (l == listener) {
								continue;
							}
							l.setLongEnv(key, listener.getLongEnv(key));
						}

					} else if (listener.hasDoubleEnv(key)) {
						for (final IEnvironmentVarListener l : listeners) {
							if (l == listener) {
								continue;
							}
							l.setDoubleEnv(key, listener.getDoubleEnv(key));
						}

					} else if (listener.hasStringEnv(key)) {

						for (final IEnvironmentVarListener l : listeners) {
							if (l == listener) {
								continue;
							}
							l.setStringEnv(key, listener.getStringEnv(key));
						}
					}

				}

			}
		}

		// The listener is added only after syncing, so the copy loops above reach only earlier
		// listeners.
		listeners.add(listener);
	}

	static {
		// Built-in store over System properties; it declares no keys and accepts every key, so
		// registering it syncs nothing.
		addEnvironmentVarListner(new IEnvironmentVarListener() {

			@Override
			public void setStringEnv(final String key, final String value) {
				System.setProperty(key, value);
			}

			@Override
			public void setLongEnv(final String key, final long value) {
				System.setProperty(key, Long.toString(value));
			}

			@Override
			public void setDoubleEnv(final String key, final double value) {
				System.setProperty(key, Double.toString(value));
			}

			@Override
			public void setBooleanEnv(final String key, final boolean value) {
				System.setProperty(key, Boolean.toString(value));
			}

			@Override
			public String getStringEnv(final String key) {
				return System.getProperty(key);
			}

			// Getters throw for a missing property, which the has* methods and the EnvironmentVar
			// readers catch and treat as absent.
			@Override
			public long getLongEnv(final String key) {
				final String string = System.getProperty(key);
				if (string == null) {
					throw new NumberFormatException(key);
				}
				return Long.parseLong(string);
			}

			@Override
			public double getDoubleEnv(final String key) {
				final String string = System.getProperty(key);
				if (string == null) {
					throw new NumberFormatException(key);
				}
				return Double.parseDouble(string);
			}

			@Override
			public boolean getBooleanEnv(final String key) {
				final String string = System.getProperty(key);
				if (string == null) {
					throw new IllegalArgumentException(key);
				}
				return BooleanUtilities.parseBoolean(string, true);
			}

			// True only if the property exists and the matching getter parses it without throwing;
			// hasLongEnv and hasDoubleEnv follow the same pattern.
			@Override
			public boolean hasBooleanEnv(final String key) {
				final String string = System.getProperty(key);
				if (string == null) {
					return false;
				}
				try {
					getBooleanEnv(key);
					return true;
				} catch (final Throwable ignore) {
					return false;
				}
			}

			@Override
			public boolean hasLongEnv(final String key) {
				final String string = System.getProperty(key);
				if (string == null) {
					return false;
				}
				try {
					getLongEnv(key);
					return true;
				} catch (final Throwable ignore) {
					return false;
				}
			}

			@Override
			public boolean hasDoubleEnv(final String key) {
				final String string = System.getProperty(key);
				if (string == null) {
					return false;
				}
				try {
					getDoubleEnv(key);
					return true;
				} catch (final Throwable ignore) {
					return false;
				}
			}

			@Override
			public boolean hasStringEnv(final String key) {
				final String string = System.getProperty(key);
				if (string != null) {
					return true;
				}
				return false;
			}

			@Override
			public String[] knownKeys() {
				return null;
			}

			@Override
			public boolean isKnownKey(final String key) {
				return true;
			}
		});
	}

	/**
	 * Nulls are rejected up front, then each listener that accepts the key stores the value.
	 */
	public static void setString(final String key, final String value) {
		if (key == null) {
			throw new IllegalArgumentException("name == null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value == null");
		}
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			l.setStringEnv(key, value);
		}
	}

	/**
	 * Ignores listeners: an OS environment variable wins over a system property of the same name,
	 * and null comes back if neither exists.
	 */
	public static String getString(final String key) {
		if (key == null) {
			throw new IllegalArgumentException("name == null");
		}
		final String it = System.getenv(key);
		return it == null ? System.getProperty(key) : it;
	}

	/**
	 * Returns the first answer that does not throw; if no listener answers, throws
	 * IllegalArgumentException carrying the key.
	 */
	public static boolean getBoolean(final String key) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			try {
				return l.getBooleanEnv(key);
			} catch (final Throwable t) {
			}
		}
		throw new IllegalArgumentException(key);
	}

	/**
	 * When the key already reads as a boolean, the value is written and the method returns early;
	 * in every other case, including a failed read, the loop below writes it the same way.
	 */
	public static void setBoolean(final String key, final boolean value) {
		if (hasVar(key)) {
			try {
				getBoolean(key);
				for (final IEnvironmentVarListener l : listeners) {
					if (!l.isKnownKey(key)) {
						continue;
					}
					l.setBooleanEnv(key, value);
				}
				return;
			} catch (final Throwable t) {
			}
		}

		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			l.setBooleanEnv(key, value);
		}
	}

	public static void setLong(final String key, final long value) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			l.setLongEnv(key, value);
		}
	}

	public static void setDouble(final String key, final double value) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			l.setDoubleEnv(key, value);
		}
	}

	/**
	 * Unlike getBoolean, this returns 0 when no listener answers; for example, property "abc"
	 * makes the built-in getLongEnv throw, giving 0L.
	 */
	public static long getLong(final String key) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			try {
				return l.getLongEnv(key);
			} catch (final Throwable t) {
			}
		}
		return 0L;
	}

	/**
	 * Same lookup as getLong, falling back to 0.0.
	 */
	public static double getDouble(final String key) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			try {
				return l.getDoubleEnv(key);
			} catch (final Throwable t) {
			}
		}
		return 0.0;
	}

	/**
	 * True if any accepting listener holds a value of this type; hasLong, hasDouble and hasString
	 * use the same loop.
	 */
	public static boolean hasBoolean(final String key) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			if (!l.hasBooleanEnv(key)) {
				continue;
			}
			return true;
		}
		return false;
	}

	public static boolean hasLong(final String key) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			if (!l.hasLongEnv(key)) {
				continue;
			}
			return true;
		}
		return false;
	}

	public static boolean hasDouble(final String key) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(key)) {
				continue;
			}
			if (!l.hasDoubleEnv(key)) {
				continue;
			}
			return true;
		}
		return false;
	}

	public static boolean hasString(final String name) {
		for (final IEnvironmentVarListener l : listeners) {
			if (!l.isKnownKey(name)) {
				continue;
			}
			if (!l.hasStringEnv(name)) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Any type counts; with only the built-in store, every set property passes hasString.
	 */
	public static boolean hasVar(final String key) {
		if (hasBoolean(key) || hasLong(key) || hasDouble(key)) {
			return true;
		}
		if (hasString(key)) {
			return true;
		}
		return false;
	}

	/**
	 * Types are tried as long, then double, then boolean, so with the built-in store "42" comes
	 * back as a Long even though it also parses as a double, and "4.5" comes back as a Double. The
	 * string fallback uses getString, so an environment variable can shadow a property here. Any
	 * throw yields null.
	 */
	public static Object getValue(final String key) {
		try {
			if (EnvironmentVar.hasLong(key)) {
				return EnvironmentVar.getLong(key);
			}
			if (EnvironmentVar.hasDouble(key)) {
				return EnvironmentVar.getDouble(key);
			}
			if (EnvironmentVar.hasBoolean(key)) {
				return EnvironmentVar.getBoolean(key);
			}
			return EnvironmentVar.getString(key);
		} catch (final Throwable t) {
			return null;
		}
	}
}
