/*
 * Persists preferences in the plugin's instance-scope ScopedPreferenceStore, keeping both user
 * values and defaults in that one store under plain string keys. Two PropertyWrapper objects add
 * the prefixes prefsName + ".n." for values and prefsName + ".d." for defaults, so prefsName
 * "editor" and key "font" map to "editor.n.font" and "editor.d.font". Each typed getter reads the
 * value slot, falls back to the default slot, then to false, 0 or "". The typed setValue methods
 * read the old value, write, set needsSaving and fire a change event; save writes the store and
 * clears the flag.
 */
package org.welrano.rcp.preferences;

import java.io.IOException;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The <code>WorkspacePreferencesStore</code> class is an implementation of
 * {@link IPersistentPreferenceStore} that wraps a {@link ScopedPreferenceStore}.
 *
 */
public class WorkspacePreferencesStore extends EventManager implements IPersistentPreferenceStore {

	/**
	 * Shared with the inner PropertyWrapper instances, which do all reads and writes against it.
	 */
	final ScopedPreferenceStore store;

	final String prefsName;

	private final PropertyWrapper values;
	private final PropertyWrapper defaults;

	/**
	 * Set by every setDefault and typed setValue call, even when the value is unchanged, and
	 * cleared only after a successful save; putValue and setToDefault leave it alone.
	 */
	private boolean needsSaving;

	public WorkspacePreferencesStore(Plugin plugin, String prefsName) {
		// prefsName must be assigned before the wrappers are built, because the PropertyWrapper
		// constructor reads it to form its prefix; if it were assigned later, the prefix would
		// start with "null".
		this.prefsName = prefsName;
		// The qualifier is the bundle's symbolic name, so stores with different prefsName in the
		// same plugin share one scoped store and are kept apart only by their key prefixes.
		this.store = new ScopedPreferenceStore(InstanceScope.INSTANCE, plugin.getBundle().getSymbolicName());
		values = new PropertyWrapper("n");
		defaults = new PropertyWrapper("d");
	}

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
		// Skips the event when both are null or the values are equal.
		if (((oldValue == null) && (newValue == null)) || ((oldValue != null) && oldValue.equals(newValue))) return;
		Object[] listeners = getListeners();
		if (listeners.length > 0) {
			final PropertyChangeEvent pe = new PropertyChangeEvent(this, property, oldValue, newValue);
			for (int i = 0; i < listeners.length; ++i) {
				final IPropertyChangeListener l = (IPropertyChangeListener) listeners[i];
				// Each listener is called inside a SafeRunnable, so an exception from one is
				// handled there and the remaining listeners are still notified.
				SafeRunnable.run(new SafeRunnable(JFaceResources.getString("PreferenceStore.changeError")) { //$NON-NLS-1$
							public void run() {
								l.propertyChange(pe);
							}
						});
			}
		}
	}

	private PropertyWrapper values() {
		return values;
	}

	private PropertyWrapper defaults() {
		return defaults;
	}

	public boolean contains(final String key) {
		// A key counts as present when either slot holds a string, so a key that has only a
		// default is contained.
		if (values().get(key, null) == null && defaults().get(key, null) == null) return false;
		return true;
	}

	@Override
	public boolean getBoolean(String key) {
		// The default is computed first and passed as the fallback, so a stored value always wins
		// over the stored default.
		return values().getBoolean(key, getDefaultBoolean(key));
	}

	@Override
	public int getInt(String key) {
		return values().getInt(key, getDefaultInt(key));
	}

	@Override
	public long getLong(String key) {
		return values().getLong(key, getDefaultLong(key));
	}

	@Override
	public float getFloat(String key) {
		return values().getFloat(key, getDefaultFloat(key));
	}

	@Override
	public double getDouble(String key) {
		return values().getDouble(key, getDefaultDouble(key));
	}

	@Override
	public String getString(String key) {
		return values().get(key, getDefaultString(key));
	}

	@Override
	public boolean getDefaultBoolean(String key) {
		return defaults().getBoolean(key, false);
	}

	@Override
	public int getDefaultInt(String key) {
		return defaults().getInt(key, 0);
	}

	@Override
	public long getDefaultLong(String key) {
		return defaults().getLong(key, 0);
	}

	@Override
	public float getDefaultFloat(String key) {
		return defaults().getFloat(key, 0);
	}

	@Override
	public double getDefaultDouble(String key) {
		return defaults().getDouble(key, 0);
	}

	@Override
	public String getDefaultString(String key) {
		return defaults().get(key, "");
	}

	@Override
	public void setDefault(String key, boolean value) {
		defaults().putBoolean(key, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String key, int value) {
		defaults().putInt(key, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String key, long value) {
		defaults().putLong(key, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String key, float value) {
		defaults().putFloat(key, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String key, double value) {
		defaults().putDouble(key, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String key, String value) {
		defaults().put(key, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String key, boolean value) {
		// The old value is read before the write so the event can compare old and new; the
		// primitives are autoboxed for that comparison.
		boolean oldValue = getBoolean(key);
		values().putBoolean(key, value);
		needsSaving = true;
		firePropertyChangeEvent(key, oldValue, value);
	}

	@Override
	public void setValue(String key, int value) {
		// Example: setting 5 when 5 is already the effective value still marks needsSaving, but
		// fires no event, because both boxed Integers are equal.
		int oldValue = getInt(key);
		values().putInt(key, value);
		needsSaving = true;
		firePropertyChangeEvent(key, oldValue, value);
	}

	@Override
	public void setValue(String key, long value) {
		long oldValue = getLong(key);
		values().putLong(key, value);
		needsSaving = true;
		firePropertyChangeEvent(key, oldValue, value);
	}

	@Override
	public void setValue(String key, float value) {
		float oldValue = getFloat(key);
		values().putFloat(key, value);
		needsSaving = true;
		firePropertyChangeEvent(key, oldValue, value);
	}

	@Override
	public void setValue(String key, double value) {
		double oldValue = getDouble(key);
		values().putDouble(key, value);
		needsSaving = true;
		firePropertyChangeEvent(key, oldValue, value);
	}

	@Override
	public void setValue(String key, String value) {
		String oldValue = getString(key);
		values().put(key, value);
		needsSaving = true;
		firePropertyChangeEvent(key, oldValue, value);
	}

	@Override
	public boolean isDefault(String key) {
		String value = values().get(key, null);
		String defaultValue = defaults().get(key, null);
		// A key counts as default when a default is stored and either no value is stored or the
		// strings are equal.
		if (value != null && defaultValue != null) return value.equals(defaultValue);
		return value == null && defaultValue != null;
	}

	@Override
	public boolean needsSaving() {
		return needsSaving;
	}

	@Override
	public void putValue(String key, String value) {
		// Writes the string directly, firing no event and leaving needsSaving unchanged.
		values().put(key, value);
	}

	@Override
	public void setToDefault(String key) {
		// Reads raw strings, so the event carries strings rather than typed values.
		String oldValue = values().get(key, null);
		String defaultValue = defaults().get(key, null);
		// The default is copied into the value slot rather than the value being removed; with no
		// default stored, the value stays as it is and the event is skipped because old and new
		// are equal.
		if (defaultValue != null) values().put(key, defaultValue);
		firePropertyChangeEvent(key, oldValue, values().get(key, null));
	}

	public void save() throws IOException {
		store.save();
		// Cleared only after store.save() returns, so an IOException leaves needsSaving true.
		needsSaving = false;
	}

	/**
	 * Maps plain keys to prefixed keys in the outer store; each lookup checks contains first, so
	 * an absent key yields the caller's fallback rather than whatever the underlying store would
	 * return for it.
	 */
	class PropertyWrapper {
		private String baseName;

		public PropertyWrapper(String name) {
			this.baseName = prefsName + "." + name;
		}

		public String get(String key, String defaultValue) {
			String fullKey = baseName + "." + key;
			return store.contains(fullKey) ? store.getString(fullKey) : defaultValue;
		}

		public void put(String key, String value) {
			store.putValue(baseName + "." + key, value);
		}

		public void putBoolean(String key, boolean value) {
			// Primitives are stored in their String.valueOf form and read back through the
			// underlying store's typed getters.
			store.putValue(baseName + "." + key, String.valueOf(value));
		}

		public void putInt(String key, int value) {
			store.putValue(baseName + "." + key, String.valueOf(value));
		}

		public void putLong(String key, long value) {
			store.putValue(baseName + "." + key, String.valueOf(value));
		}

		public void putFloat(String key, float value) {
			store.putValue(baseName + "." + key, String.valueOf(value));
		}

		public void putDouble(String key, double value) {
			store.putValue(baseName + "." + key, String.valueOf(value));
		}

		public boolean getBoolean(String key, boolean defaultValue) {
			return store.contains(baseName + "." + key) ? store.getBoolean(baseName + "." + key) : defaultValue;
		}

		public int getInt(String key, int defaultValue) {
			return store.contains(baseName + "." + key) ? store.getInt(baseName + "." + key) : defaultValue;
		}

		public long getLong(String key, long defaultValue) {
			return store.contains(baseName + "." + key) ? store.getLong(baseName + "." + key) : defaultValue;
		}

		public float getFloat(String key, float defaultValue) {
			return store.contains(baseName + "." + key) ? store.getFloat(baseName + "." + key) : defaultValue;
		}

		public double getDouble(String key, double defaultValue) {
			return store.contains(baseName + "." + key) ? store.getDouble(baseName + "." + key) : defaultValue;
		}
	}
}
