/*
 * Keeps preferences in memory only, holding defaults as strings in a map and parsing them back on
 * each read; setValue, putValue and setToDefault do not change those strings. A typed getter first
 * obtains the typed default through its getDefault counterpart, then passes it to get, which
 * parses the stored string again and falls back to that default. contains also reports keys
 * recorded by setValue. Listeners are held by EventManager and are notified only when
 * firePropertyChangeEvent is called, as no method here calls it.
 */
package org.welrano.rcp.preferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;
import org.welrano.util.NumberUtilities;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;

/**
 * Non persistent {@link IPreferenceStore} implementation.
 */
public class TransientPreferencesStore extends EventManager implements IPreferenceStore {
	/**
	 * Shared by all instances and obtained once when the class is initialized; used only to report
	 * stored strings that fail to parse.
	 */
	private static final Log log = Activator.getDefault().log;

	private Map<String, String> defaults = new HashMap<String, String>();
	/**
	 * Only keys are kept here, not values, and a key stays once added, as nothing removes from
	 * this set.
	 */
	private Set<String> customized = new HashSet<String>();

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		addListenerObject(listener);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		removeListenerObject(listener);
	}

	@Override
	public void firePropertyChangeEvent(String property, final Object oldValue, final Object newValue) {
		Object[] listeners = getListeners();
		if (listeners.length > 0) {
			final PropertyChangeEvent pe = new PropertyChangeEvent(this, property, oldValue, newValue);
			for (int i = 0; i < listeners.length; ++i) {
				final IPropertyChangeListener l = (IPropertyChangeListener) listeners[i];
				// Each listener runs inside a SafeRunnable, so an exception thrown by one is
				// handled there and the loop still reaches the rest; no equal-value check is made
				// before notifying.
				SafeRunnable.run(new SafeRunnable(JFaceResources.getString("PreferenceStore.changeError")) { //$NON-NLS-1$
							public void run() {
								l.propertyChange(pe);
							}
						});
			}
		}
	}

	@Override
	public boolean contains(final String key) {
		return customized.contains(key) || defaults.containsKey(key);
	}

	@Override
	public boolean getBoolean(String key) {
		// Example: after setDefault("size", 12), getDefaultInt parses "12" to 12 and get("size",
		// 12) parses it again to 12; for an unknown key both steps yield 0.
		return get(key, getDefaultBoolean(key));
	}

	@Override
	public int getInt(String key) {
		return get(key, getDefaultInt(key));
	}

	@Override
	public long getLong(String key) {
		return get(key, getDefaultLong(key));
	}

	@Override
	public float getFloat(String key) {
		return get(key, NumberUtilities.valueOf(getDefaultFloat(key)));
	}

	@Override
	public double getDouble(String key) {
		return get(key, NumberUtilities.valueOf(getDefaultDouble(key)));
	}

	@Override
	public String getString(String key) {
		return get(key, getDefaultString(key));
	}

	@Override
	public boolean getDefaultBoolean(String key) {
		// Boolean.FALSE selects the boolean branch of get; since Boolean.valueOf never throws, any
		// stored text other than "true" in any letter case reads as false.
		return get(key, Boolean.FALSE);
	}

	@Override
	public int getDefaultInt(String key) {
		return get(key, 0);
	}

	@Override
	public long getDefaultLong(String key) {
		return get(key, 0L);
	}

	@Override
	public float getDefaultFloat(String key) {
		return get(key, NumberUtilities.valueOf(0.f));
	}

	@Override
	public double getDefaultDouble(String key) {
		return get(key, NumberUtilities.valueOf(0.));
	}

	@Override
	public String getDefaultString(String key) {
		return get(key, "");
	}

	@Override
	public void setDefault(String key, boolean value) {
		put(key, value);
	}

	@Override
	public void setDefault(String key, int value) {
		put(key, value);
	}

	@Override
	public void setDefault(String key, long value) {
		put(key, value);
	}

	@Override
	public void setDefault(String key, float value) {
		put(key, NumberUtilities.valueOf(value));
	}

	@Override
	public void setDefault(String key, double value) {
		put(key, NumberUtilities.valueOf(value));
	}

	@Override
	public void setDefault(String key, String value) {
		put(key, value);
	}

	@Override
	public void setValue(String key, boolean value) {
		customized.add(key);
	}

	@Override
	public void setValue(String key, int value) {
		customized.add(key);
	}

	@Override
	public void setValue(String key, long value) {
		customized.add(key);
	}

	@Override
	public void setValue(String key, float value) {
		customized.add(key);
	}

	@Override
	public void setValue(String key, double value) {
		customized.add(key);
	}

	@Override
	public void setValue(String key, String value) {
		customized.add(key);
	}

	/**
	 * Returns the value of the named property, or the given default if there is no such property.
	 * @param key the name of the value to return
	 * @param defaultValue the default value to return if there is no stored value or it cannot be parsed
	 * @return the value of the property
	 */
	@SuppressWarnings("unchecked")
	private <T> T get(String key, T defaultValue) {
		Object value = null;
		String stored = defaults.get(key);
		if (stored != null) {
			try {
				// The runtime class of defaultValue picks the parser, so callers must pass a boxed
				// value of the wanted type; a default of any other class leaves value null and the
				// default is returned. Example: stored "abc" with default Integer 0 makes
				// Integer.valueOf throw NumberFormatException, which is logged, and 0 is returned.
				if (defaultValue instanceof Boolean) {
					value = Boolean.valueOf(stored);
				} else if (defaultValue instanceof Integer) {
					value = Integer.valueOf(stored);
				} else if (defaultValue instanceof Long) {
					value = Long.valueOf(stored);
				} else if (defaultValue instanceof Float) {
					value = Float.valueOf(stored);
				} else if (defaultValue instanceof Double) {
					value = Double.valueOf(stored);
				} else if (defaultValue instanceof String) {
					value = stored;
				}
			} catch (Exception e) {
				log.warning(e);
			}
		}
		if (value == null) value = defaultValue;
		return (T) value;
	}

	/**
	 * Stores the value of the named property as a string.
	 * @param key the name of the value to store
	 * @param value the value to store
	 */
	private void put(String key, final Object value) {
		// value.toString() throws NullPointerException for a null String, so setDefault(key, null)
		// stores nothing. Storing the text form lets a later read of another type re-parse it; for
		// example, a default set as int 3 reads back as double 3.0.
		defaults.put(key, value.toString());
	}

	@Override
	public boolean isDefault(String key) {
		// True for any key with a stored default, whatever setValue was called with.
		return defaults.containsKey(key);
	}

	@Override
	public boolean needsSaving() {
		return false;
	}

	@Override
	public void putValue(String key, String value) {
		setValue(key, value);
	}

	@Override
	public void setToDefault(String key) {
		// KISS; just do nothing
	}

	@Override
	public String toString() {
		return defaults.toString();
	}
}
