package org.welrano.rcp.preferences;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;

/**
 * Keeps values under child node "val" and defaults under "def", and relays java.util.prefs changes
 * to JFace listeners.
 */
public class JavaPreferencesStore extends EventManager implements IPersistentPreferenceStore, PreferenceChangeListener {

	private Preferences node;
	private boolean needsSaving;
	/**
	 * The last value seen per key, reported as oldValue in change events. Synchronized, since
	 * java.util.prefs delivers the events on its own thread.
	 */
	private Map<String, Object> before = Collections.synchronizedMap(new HashMap<String, Object>());

	public JavaPreferencesStore(Preferences node) {
		this.node = node;
		valueNode().addPreferenceChangeListener(this);
		// Listening on both nodes makes default changes fire events as well.
		defaultNode().addPreferenceChangeListener(this);
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		addListenerObject(listener);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		removeListenerObject(listener);
	}

	/**
	 * Informs registered property change listeners that the named property has
	 * changed from given old value to the given new value.
	 * A property change event object is only created if one or more property
	 * change listeners is registered.
	 * This method does not fire events if
	 * <ul>
	 * <li> the two objects are equal (<code>equals</code>), or</li>
	 * <li> both are <code>null</code></li>
	 * </ul>
	 * 
	 * @param name the name of the property
	 * @param oldValue the old property value, or <code>null</code>
	 * @param newValue the new property value, or <code>null</code>
	 */
	@Override
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		// Equal values or two nulls fire nothing.
		if ((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))) {
			return;
		}
		Object listeners[] = getListeners();
		if (listeners.length > 0) {
			final PropertyChangeEvent pe = new PropertyChangeEvent(this, name, oldValue, newValue);
			for (int i = 0; i < listeners.length; ++i) {
				final IPropertyChangeListener l = (IPropertyChangeListener) listeners[i];
				// Each listener runs in its own SafeRunnable, so an exception in one listener
				// still lets the others run.
				SafeRunnable.run(new SafeRunnable(JFaceResources.getString("PreferenceStore.changeError")) {//$NON-NLS-1$
							public void run() {
								l.propertyChange(pe);
							}
						});
			}
		}

	}

	private Preferences valueNode() {
		return node.node("val");
	}

	private Preferences defaultNode() {
		return node.node("def");
	}

	@Override
	public boolean contains(String name) {
		return valueNode().get(name, null) != null || defaultNode().get(name, null) != null;
	}

	public void remove(String name) {
		valueNode().remove(name);
		defaultNode().remove(name);
	}

	public void clear() {
		try {
			valueNode().clear();
		} catch (Throwable t) {
		}
		try {
			defaultNode().clear();
		} catch (Throwable t) {
		}
	}

	@Override
	public boolean getBoolean(String name) {
		// Reads fall back to the stored default, and then to false, 0 or "".
		return valueNode().getBoolean(name, this.getDefaultBoolean(name));
	}

	@Override
	public int getInt(String name) {
		return valueNode().getInt(name, this.getDefaultInt(name));
	}

	@Override
	public long getLong(String name) {
		return valueNode().getLong(name, this.getDefaultLong(name));
	}

	@Override
	public float getFloat(String name) {
		return valueNode().getFloat(name, this.getDefaultFloat(name));
	}

	@Override
	public double getDouble(String name) {
		return valueNode().getDouble(name, this.getDefaultDouble(name));
	}

	@Override
	public String getString(String name) {
		return valueNode().get(name, this.getDefaultString(name));
	}

	@Override
	public boolean getDefaultBoolean(String name) {
		return defaultNode().getBoolean(name, false);
	}

	@Override
	public int getDefaultInt(String name) {
		return defaultNode().getInt(name, 0);
	}

	@Override
	public long getDefaultLong(String name) {
		return defaultNode().getLong(name, 0L);
	}

	@Override
	public float getDefaultFloat(String name) {
		return defaultNode().getFloat(name, 0f);
	}

	@Override
	public double getDefaultDouble(String name) {
		return defaultNode().getDouble(name, 0d);
	}

	@Override
	public String getDefaultString(String name) {
		return defaultNode().get(name, "");
	}

	@Override
	public void setDefault(String name, boolean value) {
		defaultNode().putBoolean(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, int value) {
		defaultNode().putInt(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, long value) {
		defaultNode().putLong(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, float value) {
		defaultNode().putFloat(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, double value) {
		defaultNode().putDouble(name, value);
		needsSaving = true;
	}

	@Override
	public void setDefault(String name, String value) {
		defaultNode().put(name, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, boolean value) {
		// The previous effective value, possibly a default, is recorded before writing so
		// preferenceChange can report it.
		before.put(name, getBoolean(name));
		valueNode().putBoolean(name, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, int value) {
		before.put(name, getInt(name));
		valueNode().putInt(name, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, long value) {
		before.put(name, getLong(name));
		valueNode().putLong(name, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, float value) {
		before.put(name, getFloat(name));
		valueNode().putFloat(name, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, double value) {
		before.put(name, getDouble(name));
		valueNode().putDouble(name, value);
		needsSaving = true;
	}

	@Override
	public void setValue(String name, String value) {
		before.put(name, getString(name));
		valueNode().put(name, value);
		needsSaving = true;
	}

	@Override
	public boolean isDefault(String name) {
		// A default must be stored, and a stored value must equal it as a string. For example,
		// "1.0" against "1" is not default, and a key with only a default is default.
		String value = valueNode().get(name, null);
		String defaultValue = defaultNode().get(name, null);
		if (value == null || defaultValue == null)
			return value == null && defaultValue != null;
		return value.equals(defaultValue);
	}

	@Override
	public boolean needsSaving() {
		return needsSaving;
	}

	@Override
	public void putValue(String name, String value) {
		// Unlike setValue, this records no previous value and leaves needsSaving unchanged.
		valueNode().put(name, value);
	}

	@Override
	public void setToDefault(String name) {
		String defaultValue = defaultNode().get(name, null);
		// With no stored default, the current value stays. Otherwise the default string is copied
		// into the value node.
		if (defaultValue != null) {
			valueNode().put(name, defaultValue);
		}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent event) {
		Object oldValue = before.get(event.getKey());
		// The new value is remembered as the old value of the next change.
		before.put(event.getKey(), event.getNewValue());
		firePropertyChangeEvent(event.getKey(), oldValue, event.getNewValue());
	}

	public Preferences getNode() {
		return node;
	}

	@Override
	public void save() throws IOException {
		try {
			// sync also flushes pending changes. A failure reaches the caller as an IOException.
			node.sync();
			needsSaving = false;
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
	}

}
