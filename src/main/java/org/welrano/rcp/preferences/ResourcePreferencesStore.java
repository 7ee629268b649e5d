/*
 * Keeps preference values as persistent properties on one workspace resource, so each read and
 * each write goes straight to that resource instead of to an in-memory table. Two inner wrappers
 * share the resource and the name prefix: one holds current values under the suffix "n" and the
 * other holds defaults under "d". Getters look up the current value, then the default, then a zero
 * or an empty string. Value setters read the old value, write the new one, mark the store dirty
 * and notify listeners. Everything is stored as text and parsed back on each read.
 */
package org.welrano.rcp.preferences;

import java.io.IOException;

import org.welrano.io.WorkspaceResources;
import org.welrano.rcp.Activator;
import org.welrano.util.BooleanUtilities;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;

public class ResourcePreferencesStore extends EventManager implements IPersistentPreferenceStore {
	/**
	 * Resource whose persistent properties hold every value; the wrappers query it on each call,
	 * so it must be set before any get or put.
	 */
	IResource resource;
	/**
	 * Prefix of every property key: with name "editor", current value "tabs" is stored under
	 * "editor.n.tabs" and its default under "editor.d.tabs", both qualified by Activator.ID.
	 */
	String prefsName; 
	
	private PropertyWrapper values;
	private PropertyWrapper defaults;
	/**
	 * Set by each setDefault and setValue and cleared only by save; putValue and setToDefault
	 * leave it as it is.
	 */
	private boolean needsSaving;
	
	public ResourcePreferencesStore(IResource resource, String name) {
		prefsName = name;
		this.resource = resource;
		// created after prefsName is set, since the wrappers derive their base name from it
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
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		// Values are compared with equals after boxing, so setValue(name, 3) over an existing 3
		// notifies nobody.
		if ((oldValue == null && newValue == null)
				|| (oldValue != null && oldValue.equals(newValue)))
			return;

		Object[] listeners = getListeners();
		if (listeners.length <= 0)
			return;

		final PropertyChangeEvent pe = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (int i = 0; i < listeners.length; ++i) {
			final IPropertyChangeListener l = (IPropertyChangeListener) listeners[i];
			// Each listener runs inside a SafeRunnable, so an exception from one listener does not
			// keep the later ones from being called.
			SafeRunnable.run(new SafeRunnable(JFaceResources
					.getString("PreferenceStore.changeError")) //$NON-NLS-1$
					{
						@Override
						public void run() {
							l.propertyChange(pe);
						}
					});
		}
	}

	private PropertyWrapper values() {
		return values;
	}
	
	private PropertyWrapper defaults() {
		return defaults;
	}
	
	@Override
	public boolean contains(String name) {
		// Either a stored current value or a stored default makes the name present.
		String value = values().get(name, null);
		String defaultValue = defaults().get(name, null);
		if ((value == null) && (defaultValue == null))
			return false;
		return true;
	}

	@Override
	public boolean getBoolean(String name) {
		// The default is computed first and passed as the fallback. With no current value and a
		// stored default of "true", the result is true.
		return values().getBoolean(name, getDefaultBoolean(name));
	}

	@Override
	public int getInt(String name) {
		return values().getInt(name, getDefaultInt(name));
	}

	@Override
	public long getLong(String name) {
		return values().getLong(name, getDefaultLong(name));
	}

	@Override
	public float getFloat(String name) {
		return values().getFloat(name, getDefaultFloat(name));
	}

	@Override
	public double getDouble(String name) {
		return values().getDouble(name, getDefaultDouble(name));
	}

	@Override
	public String getString(String name) {
		return values().get(name, getDefaultString(name));
	}

	@Override
	public boolean getDefaultBoolean(String name) {
		return defaults().getBoolean(name, false);
	}

	@Override
	public int getDefaultInt(String name) {
		return defaults().getInt(name, 0);
	}

	@Override
	public long getDefaultLong(String name) {
		return defaults().getLong(name, 0L);
	}

	@Override
	public float getDefaultFloat(String name) {
		return defaults().getFloat(name, 0);
	}

	@Override
	public double getDefaultDouble(String name) {
		return defaults().getDouble(name, 0);
	}

	@Override
	public String getDefaultString(String name) {
		// Falls back to an empty string rather than null, so getString returns "" for a name that
		// has neither a value nor a default.
		return defaults().get(name, "");
	}

	@Override
	public void setDefault(String name, boolean value) {
		// Defaults are written at once, and no change event is fired for them.
		defaults().putBoolean(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, int value) {
		defaults().putInt(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, long value) {
		defaults().putLong(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, float value) {
		defaults().putFloat(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, double value) {
		defaults().putDouble(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, String defaultObject) {
		defaults().put(name, defaultObject);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, boolean value) {
		// The old value is read through the getter, so it already includes the default fallback;
		// the event compares against what callers saw before the write.
		boolean oldValue = getBoolean(name);
		values().putBoolean(name, value);
		needsSaving = true;
		firePropertyChangeEvent(name, oldValue, value);
	}

	@Override
	public void setValue(String name, int value) {
		int oldValue = getInt(name);
		values().putInt(name, value);
		needsSaving = true;
		firePropertyChangeEvent(name, oldValue, value);
	}

	@Override
	public void setValue(String name, long value) {
		long oldValue = getLong(name);
		values().putLong(name, value);
		needsSaving = true;
		firePropertyChangeEvent(name, oldValue, value);
	}

	@Override
	public void setValue(String name, float value) {
		float oldValue = getFloat(name);
		values().putFloat(name, value);
		needsSaving = true;
		firePropertyChangeEvent(name, oldValue, value);
	}

	@Override
	public void setValue(String name, double value) {
		double oldValue = getDouble(name);
		values().putDouble(name, value);
		needsSaving = true;
		firePropertyChangeEvent(name, oldValue, value);
	}

	@Override
	public void setValue(String name, String value) {
		String oldValue = getString(name);
		values().put(name, value);
		needsSaving = true;
		firePropertyChangeEvent(name, oldValue, value);
	}

	@Override
	public boolean isDefault(String name) {
		String value = values().get(name, null);
		String defaultValue = defaults().get(name, null);
		// A name that has a default and no explicit current value is default.
		if (defaultValue == null)
			return false;
		if (value == null)
			return true;
		return value.equals(defaultValue);
	}

	@Override
	public boolean needsSaving() {
		return needsSaving;
	}

	@Override
	public void putValue(String name, String value) {
		// Writes without setting needsSaving and without firing an event.
		values().put(name, value);
	}

	@Override
	public void setToDefault(String name) {
		// The default is copied into the current values rather than removing the current value, so
		// isDefault is true afterwards. For example, value "5" with default "3" becomes "3" and
		// fires "5" to "3". With no default nothing is written and old and new are equal, so no
		// event fires.
		String oldValue = values().get(name, null);
		String defaultValue = defaults().get(name, null);
		if (defaultValue != null)
			values().put(name, defaultValue);
		firePropertyChangeEvent(name, oldValue, values().get(name, null));
	}

	/**
	 * Every put is written straight to the resource, so there is nothing left to flush here; only
	 * needsSaving is cleared.
	 */
	@Override
	public void save() throws IOException {
		needsSaving = false;
	}

	/**
	 * Inner class so it can read the enclosing store's resource and prefsName. That is why the
	 * constructor creates the wrappers only after those fields are assigned.
	 */
	class PropertyWrapper {

		private String baseName;

		public PropertyWrapper(String baseName) {
			this.baseName = prefsName + "." + baseName;
		}

		public String get(String suffix, String defaultValue) {
			try {
				// A CoreException when reading the property gives the caller's default, the same
				// as when the property is absent.
				String result = resource.getPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, baseName + "." + suffix));
				return result == null ? defaultValue : result;
			} catch (CoreException e) {
				return defaultValue;
			}
		}

		public void put(String suffix, String value) {
			try {
				// Any failure is swallowed, so a write that did not happen still leaves
				// needsSaving set by the caller.
				resource.setPersistentProperty(WorkspaceResources.getQualifiedName(Activator.ID, baseName + "." + suffix), value);
			} catch (Throwable t) {
			}
		}

		public void putBoolean(String suffix, boolean value) {
			put(suffix, Boolean.toString(value));
		}

		public void putInt(String suffix, int value) {
			put(suffix, Integer.toString(value));
		}

		public void putLong(String suffix, long value) {
			put(suffix, Long.toString(value));
		}

		public void putFloat(String suffix, float value) {
			put(suffix, Float.toString(value));
		}

		public void putDouble(String suffix, double value) {
			put(suffix, Double.toString(value));
		}

		public boolean getBoolean(String suffix, boolean defaultValue) {
			try {
				return BooleanUtilities.parseBoolean(get(suffix, Boolean.toString(defaultValue)), true);
			} catch (Throwable e) {
				return defaultValue;
			}
		}

		public int getInt(String suffix, int defaultValue) {
			try {
				// When nothing is stored, the default is turned into text and parsed back, giving
				// the same number. When the stored text cannot be parsed, such as "abc", the
				// default is returned.
				return Integer.parseInt(get(suffix, Integer.toString(defaultValue)));
			} catch (Throwable e) {
				return defaultValue;
			}
		}

		public long getLong(String suffix, long defaultValue) {
			try {
				return Long.parseLong(get(suffix, Long.toString(defaultValue)));
			} catch (Throwable e) {
				return defaultValue;
			}
		}

		public float getFloat(String suffix, float defaultValue) {
			try {
				return Float.parseFloat(get(suffix, Float.toString(defaultValue)));
			} catch (Throwable e) {
				return defaultValue;
			}
		}

		public double getDouble(String suffix, double defaultValue) {
			try {
				return Double.parseDouble(get(suffix, Double.toString(defaultValue)));
			} catch (Throwable e) {
				return defaultValue;
			}
		}
	}

}
