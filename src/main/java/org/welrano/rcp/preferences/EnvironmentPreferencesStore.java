package org.welrano.rcp.preferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.welrano.util.BooleanUtilities;
import org.welrano.util.EnvironmentVar;
import org.welrano.util.NumberUtilities;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;

/**
 * A preference store keeping preferences in the environment.
 * These preferences do not have to be persisted or initialized from XML
 * preference pages, as the environment is always there.
 * A KeySet is supported, for initializing the Global Preferences Page.
 */
public class EnvironmentPreferencesStore extends EventManager implements
		IPreferenceStore, IKeySetProvider {
	
	/**
	 * A hashtable that hold the default values of the preferences
	 */
	private Hashtable<String,String> defaultProperties;

	/**
	 * The keyset of all keys in this store.
	 */
	private Set<String> keyset = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Construct a new environment preference store.
	 */
	public EnvironmentPreferencesStore() {
		super();
		defaultProperties = new Hashtable<String,String>();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#addPropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		addListenerObject(listener);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#contains(java.lang.String)
	 */
	@Override
	public boolean contains(String name) {
		boolean result = true;
		if (!EnvironmentVar.hasVar(name)) {
			result = defaultProperties.containsKey(name);
		}
		return result;
	}

	/**
	 * Records the given name in the keyset and fires a property change event
	 * corresponding to a change to the current value of the property with the
	 * given name, unless the old value equals the new value.
	 */
	@Override
	public void firePropertyChangeEvent(String name, Object oldValue,
			Object newValue) {
		keyset.add(name);
		Object[] listeners = getListeners();
		if (listeners.length > 0
				&& ((oldValue == null) || (!oldValue.equals(newValue)))) {
			final PropertyChangeEvent pe = new PropertyChangeEvent(this, name,
					oldValue, newValue);
			for (int i = 0; i < listeners.length; i++) {
				final IPropertyChangeListener l = (IPropertyChangeListener) listeners[i];
				SafeRunnable runnable = new SafeRunnable(JFaceResources
						.getString("PreferenceStore.changeError")) { //$NON-NLS-1$
					public void run() {
						l.propertyChange(pe);
					}
				};
				SafeRunnable.run(runnable);
			}
		}		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getBoolean(java.lang.String)
	 */
	@Override
	public boolean getBoolean(String name) {
		return EnvironmentPreferencesStore.getBoolean(null, name);
	}
	
	/**
	 * Answers if property <code>key</code> is true. The properties in <code>host</code>
	 * are used; if null, the environment is used.
	 * @param host	properties, if null, use the environment
	 * @param key	property key
	 * @return value when true, false in all other cases or when a Throwable was caught internally
	 */
	static private boolean getBoolean(Hashtable<String,String> host, String key) {
		try {
			if (host==null && !EnvironmentVar.hasBoolean(key))
				return false;
			String val = host!=null ? host.get(key) : Boolean.toString(EnvironmentVar.getBoolean(key));
			if (val==null || !val.equals("true"))
				return false;
			return true;
		} catch (Throwable skip) { return false; }
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultBoolean(java.lang.String)
	 */
	@Override
	public boolean getDefaultBoolean(String name) {
		return EnvironmentPreferencesStore.getBoolean(defaultProperties, name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultDouble(java.lang.String)
	 */
	@Override
	public double getDefaultDouble(String name) {
		return EnvironmentPreferencesStore.getDouble(defaultProperties, name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultFloat(java.lang.String)
	 */
	@Override
	public float getDefaultFloat(String name) {
		return EnvironmentPreferencesStore.getFloat(defaultProperties, name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultInt(java.lang.String)
	 */
	@Override
	public int getDefaultInt(String name) {
		return EnvironmentPreferencesStore.getInt(defaultProperties, name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultLong(java.lang.String)
	 */
	@Override
	public long getDefaultLong(String name) {
		return EnvironmentPreferencesStore.getLong(defaultProperties, name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDefaultString(java.lang.String)
	 */
	@Override
	public String getDefaultString(String name) {
		return EnvironmentPreferencesStore.getString(defaultProperties, name);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getDouble(java.lang.String)
	 */
	@Override
	public double getDouble(String name) {
		return EnvironmentPreferencesStore.getDouble(null, name);
	}

	/**
	 * Returns the parsed double value of property <code>key</code>. The properties in <code>host</code>
	 * are used; if null, the environment is used.
	 * If the property does not exist or the value can't be parsed, 0 is returned
	 * @param host	properties, if null, use the environment
	 * @param key	property key
	 * @return the parsed double value of property <code>key</code>, 0 in all other cases or when a Throwable was caught internally
	 */
	static private double getDouble(Hashtable<String,String> host, String key) {
		try {
			String val = host!=null ? host.get(key) : Double.toString(EnvironmentVar.getDouble(key));
			if (val==null)
				return 0.0;
			double ret = 0.0;
			try { ret = Double.valueOf(val); } catch (NumberFormatException useDefault) {}
			return ret;
		} catch (Throwable skip) { return 0.0; }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getFloat(java.lang.String)
	 */
	@Override
	public float getFloat(String name) {
		return EnvironmentPreferencesStore.getFloat(null, name);
	}

	/**
	 * Returns the parsed float value of property <code>key</code>. The properties in <code>host</code>
	 * are used; if null, the environment is used. If the property does not exist or the value
	 * can't be parsed, 0 is returned
	 * @param host	properties, if null, use the environment
	 * @param key	property key
	 * @return the parsed float value of property <code>key</code>, 0 in all other cases or when a Throwable was caught internally
	 */
	static private float getFloat(Hashtable<String,String> host, String key) {
		try {
			String val = host!=null ? host.get(key) : Double.toString(EnvironmentVar.getDouble(key));
			if (val==null)
				return 0f;
			float ret = 0.0f;
			try { ret = Float.valueOf(val); } catch (NumberFormatException useDefault) {}
			return ret;
		} catch (Throwable skip) { return 0f; }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getInt(java.lang.String)
	 */
	@Override
	public int getInt(String name) {
		return EnvironmentPreferencesStore.getInt(null, name);
	}

	/**
	 * Returns the parsed integer value of property <code>key</code>. The properties in <code>host</code>
	 * are used; if null, the environment is used. If the property does not exist or the value
	 * can't be parsed, 0 is returned
	 * @param host	properties, if null, use the environment
	 * @param key	property key
	 * @return the parsed integer value of property <code>key</code>, 0 in all other cases or when a Throwable was caught internally
	 */
	static private int getInt(Hashtable<String,String> host, String key) {
		try {
			String val = host!=null ? host.get(key) : Long.toString(EnvironmentVar.getLong(key));
			if (val==null)
				return 0;
			int ret = 0;
			try { ret = Integer.parseInt(val); } catch (NumberFormatException useDefault) {}
			return ret;
		} catch (Throwable skip) { return 0; }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getLong(java.lang.String)
	 */
	@Override
	public long getLong(String name) {
		return EnvironmentPreferencesStore.getLong(null, name);
	}

	/**
	 * Returns the parsed long value of property <code>key</code>. The properties in <code>host</code>
	 * are used; if null, the environment is used. If the property does not exist or the value
	 * can't be parsed, 0 is returned
	 * @param host	properties, if null, use the environment
	 * @param key	property key
	 * @return the parsed long value of property <code>key</code>, 0 in all other cases or when a Throwable was caught internally
	 */
	static private long getLong(Hashtable<String,String> host, String key) {
		try {
			String val = host!=null ? host.get(key) : Long.toString(EnvironmentVar.getLong(key));
			if (val==null)
				return 0l;
			long ret = 0l;
			try { ret = Long.parseLong(val); } catch (NumberFormatException useDefault) {}
			return ret;
		} catch (Throwable skip) { return 0l; }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#getString(java.lang.String)
	 */
	@Override
	public String getString(String name) {
		return EnvironmentPreferencesStore.getString(null, name);
	}

	/**
	 * Returns the string value of property <code>key</code>. The properties in <code>host</code>
	 * are used; if null, the environment is used. If the property does not exist, "" is returned
	 * @param host	properties, if null, use the environment
	 * @param key	property key
	 * @return the string value of property <code>key</code>, "" in all other cases or when a Throwable was caught internally
	 */
	static private String getString(Hashtable<String,String> host, String key) {
		try {
			String val = host!=null ? host.get(key) : EnvironmentVar.getString(key);
			return val != null ? val : "";
		} catch (Throwable skip) { return ""; }
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#isDefault(java.lang.String)
	 */
	@Override
	public boolean isDefault(String name) {
		if (!defaultProperties.containsKey(name)) return false;
		if (!EnvironmentVar.hasVar(name)) return true;
		Object val = EnvironmentVar.getValue(name);
		if (val==null) return true;
		return defaultProperties.get(name).equals(val.toString());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#needsSaving()
	 */
	@Override
	public boolean needsSaving() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#putValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void putValue(String name, String value) {
		String oldValue = getString(name);
		if (oldValue==null || !oldValue.equals(value)) {
			EnvironmentPreferencesStore.setValue(null, name, value);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#removePropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		removeListenerObject(listener);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, double)
	 */
	@Override
	public void setDefault(String name, double value) {
		EnvironmentPreferencesStore.setValue(defaultProperties, name, value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, float)
	 */
	@Override
	public void setDefault(String name, float value) {
		EnvironmentPreferencesStore.setValue(defaultProperties, name, value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, int)
	 */
	@Override
	public void setDefault(String name, int value) {
		EnvironmentPreferencesStore.setValue(defaultProperties, name, value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, long)
	 */
	@Override
	public void setDefault(String name, long value) {
		EnvironmentPreferencesStore.setValue(defaultProperties, name, value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, java.lang.String)
	 */
	@Override
	public void setDefault(String name, String value) {
		EnvironmentPreferencesStore.setValue(defaultProperties, name, value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setDefault(java.lang.String, boolean)
	 */
	@Override
	public void setDefault(String name, boolean value) {
		EnvironmentPreferencesStore.setValue(defaultProperties, name, value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setToDefault(java.lang.String)
	 */
	@Override
	public void setToDefault(String name) {
		Object oldValue = EnvironmentVar.getValue(name);
		String newValue = null;
		if (defaultProperties!=null)
			newValue = defaultProperties.get(name);
		if (newValue != null)
		try { setValue(name, Long.parseLong(newValue)); }
		catch (NumberFormatException larger) {
			try { setValue(name, Double.parseDouble(newValue)); }
			catch (NumberFormatException larger1) {
				try { setValue(name, BooleanUtilities.parseBoolean(newValue, true)); }
				catch (IllegalArgumentException larger2) {
					setValue(name, newValue);
				}
			}
		}
		this.firePropertyChangeEvent(name, oldValue, newValue);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, double)
	 */
	@Override
	public void setValue(String name, double value) {
		double oldValue = getDouble(name);
		if (oldValue != value) {
			EnvironmentPreferencesStore.setValue(null, name, value);
			this.firePropertyChangeEvent(name, oldValue, value);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, float)
	 */
	@Override
	public void setValue(String name, float value) {
		float oldValue = getFloat(name);
		if (oldValue != value) {
			EnvironmentPreferencesStore.setValue(null, name, value);
			this.firePropertyChangeEvent(name, NumberUtilities.valueOf(oldValue), NumberUtilities.valueOf(value));
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, int)
	 */
	@Override
	public void setValue(String name, int value) {
		int oldValue = getInt(name);
		if (oldValue != value) {
			EnvironmentPreferencesStore.setValue(null, name, value);
			this.firePropertyChangeEvent(name, oldValue, value);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, long)
	 */
	@Override
	public void setValue(String name, long value) {
		long oldValue = getLong(name);
		if (oldValue != value) {
			EnvironmentPreferencesStore.setValue(null, name, value);
			this.firePropertyChangeEvent(name, oldValue, value);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setValue(String name, String value) {
		String oldValue = getString(name);
		if (oldValue==null || !oldValue.equals(value)) {
			EnvironmentPreferencesStore.setValue(null, name, value);
			this.firePropertyChangeEvent(name, oldValue, value);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferenceStore#setValue(java.lang.String, boolean)
	 */
	@Override
	public void setValue(String name, boolean value) {
		boolean oldValue = getBoolean(name);
		if (oldValue != value) {
			EnvironmentPreferencesStore.setValue(null, name, value);
			this.firePropertyChangeEvent(name, oldValue ? Boolean.TRUE : Boolean.FALSE, value ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	/**
	 * Set a property into the map. If the property container <code>host</code>
	 * is null, set the key-value pair into the environment.
	 * @param host		properties, may be null
	 * @param key		property key
	 * @param value		property value
	 */
	static private void setValue(Hashtable<String,String> host, String key, double value) {
		if (host==null)
			EnvironmentVar.setDouble(key, value);
		else
			host.put(key, Double.toString(value));
	}
	
	/**
	 * Set a property into the map. If the property container <code>host</code>
	 * is null, set the key-value pair into the environment.
	 * @param host		properties, may be null
	 * @param key		property key
	 * @param value		property value
	 */
	static private void setValue(Hashtable<String,String> host, String key, float value) {
		if (host==null)
			EnvironmentVar.setDouble(key, value);
		else
			host.put(key, Float.toString(value));
	}

	/**
	 * Set a property into the map. If the property container <code>host</code>
	 * is null, set the key-value pair into the environment.
	 * @param host		properties, may be null
	 * @param key		property key
	 * @param value		property value
	 */
	static private void setValue(Hashtable<String,String> host, String key, int value) {
		if (host==null)
			EnvironmentVar.setLong(key, value);
		else
			host.put(key, Integer.toString(value));
	}

	/**
	 * Set a property into the map. If the property container <code>host</code>
	 * is null, set the key-value pair into the environment.
	 * @param host		properties, may be null
	 * @param key		property key
	 * @param value		property value
	 */
	static private void setValue(Hashtable<String,String> host, String key, long value) {
		if (host==null)
			EnvironmentVar.setLong(key, value);
		else
			host.put(key, Long.toString(value));
	}

	/**
	 * Set a property into the map. If the property container <code>host</code>
	 * is null, set the key-value pair into the environment.
	 * @param host		properties, may be null
	 * @param key		property key
	 * @param value		property value
	 */
	static private void setValue(Hashtable<String,String> host, String key, String value) {
		if (host==null)
			EnvironmentVar.setString(key, value);
		else
			host.put(key, value);
	}

	/**
	 * Set a property into the map. If the property container <code>host</code>
	 * is null, set the key-value pair into the environment.
	 * @param host		properties, may be null
	 * @param key		property key
	 * @param value		property value
	 */
	static private void setValue(Hashtable<String,String> host, String key, boolean value) {
		if (host==null)
			EnvironmentVar.setBoolean(key, value);
		else
			host.put(key, value ? "true" : "false");
	}

	@Override
	public synchronized Set<String> keySet() {
		// Copying iterates keyset, which must hold its own lock for that.
		synchronized (keyset) {
			return new HashSet<>(keyset);
		}
	}

	@Override
	public synchronized void addKey(String key) {
		keyset.add(key);
	}

}
