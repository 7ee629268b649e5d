/*
 * Wraps an Eclipse runtime Preferences object, possibly null, and forwards each typed getter and
 * setter to it. With no Preferences every setter does nothing and every getter returns null, zero
 * or false. Listeners use this class's own listener and event types: addPropertyChangeListener
 * wraps each one in an adapter that copies every runtime event into a PropertyChangeEvent, and
 * listenerMap remembers the adapter so removePropertyChangeListener can unregister it.
 */
package org.welrano.rcp.preferences;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Map;

import org.welrano.collections.IdentityHashMap;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Preferences;

/**
 * This is a simple class to interact with plugin preferences. If no preferences are
 * available, all setters do nothing and all getters return default values.
 * 
 */
public class PluginPreferences {

    /**
     * May be null, which turns every forwarding method into a no-op or a fixed result.
     */
    Preferences prefs;

    /**
     * Maps each caller's listener to the runtime adapter registered for it.
     */
    private Map<IPropertyChangeListener, Preferences.IPropertyChangeListener> listenerMap = new IdentityHashMap<IPropertyChangeListener, Preferences.IPropertyChangeListener>();

    public PluginPreferences(Preferences prefs) {
        this.prefs = prefs;
    }

    public static PluginPreferences get(Plugin p) {
        // Any Throwable from the lookup, including a NullPointerException for a null plugin,
        // yields a wrapper with no Preferences instead of propagating.
        try {
            return new PluginPreferences(p.getPluginPreferences());
        } catch (Throwable e) {
            return new PluginPreferences(null);
        }
    }

    public void setValue(String name, String value) {
        if (prefs != null) prefs.setValue(name, value);
    }

    public void setValue(String name, int value) {
        if (prefs != null) prefs.setValue(name, value);
    }

    public void setValue(String name, float value) {
        if (prefs != null) prefs.setValue(name, value);
    }

    public void setValue(String name, long value) {
        if (prefs != null) prefs.setValue(name, value);
    }

    public void setValue(String name, boolean value) {
        if (prefs != null) prefs.setValue(name, value);
    }

    public String getString(String name) {
        // Without Preferences this returns null, not an empty string.
        return prefs == null ? null : prefs.getString(name);
    }

    public int getInt(String name) {
        return prefs == null ? 0 : prefs.getInt(name);
    }

    public float getFloat(String name) {
        return prefs == null ? 0 : prefs.getFloat(name);
    }

    public boolean getBoolean(String name) {
        return prefs == null ? false : prefs.getBoolean(name);
    }

    public long getLong(String name) {
        return prefs == null ? 0L : prefs.getLong(name);
    }

    public void setDefault(String name, int value) {
        if (prefs != null) prefs.setDefault(name, value);
    }

    public void setDefault(String name, float value) {
        if (prefs != null) prefs.setDefault(name, value);
    }

    public void setDefault(String name, boolean value) {
        if (prefs != null) prefs.setDefault(name, value);
    }

    public void setDefault(String key, String value) {
        if (prefs != null) prefs.setDefault(key, value);
    }

    public boolean contains(String name) {
        return prefs == null ? false : prefs.contains(name);
    }

    public void addPropertyChangeListener(final IPropertyChangeListener listener) {
        Preferences.IPropertyChangeListener propertyChangeListener = new Preferences.IPropertyChangeListener() {
            @Override
            public void propertyChange(Preferences.PropertyChangeEvent event) {
                // Copies source, property name and both values into this class's event type; the
                // event constructor rejects a null property name.
                listener.propertyChange(new PropertyChangeEvent(event.getSource(), event.getProperty(), event.getOldValue(), event.getNewValue()));
            }
        };

        // When there are no Preferences the adapter is dropped unregistered, so the listener is
        // never called and is not recorded for removal.
        if (prefs == null) return;
        this.prefs.addPropertyChangeListener(propertyChangeListener);
        this.listenerMap.put(listener, propertyChangeListener);
    }

    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        // Only listeners added while prefs was set have an entry, so prefs is not null inside the
        // branch; an unknown listener is ignored.
        Preferences.IPropertyChangeListener orgListener = this.listenerMap.get(listener);
        if (orgListener != null) {
            this.prefs.removePropertyChangeListener(orgListener);
            this.listenerMap.remove(listener);
        }

    }

    /**
     * Saves the plugin preferences of the given plugin.
     * 
     * @see Plugin#savePluginPreferences()
     */
    public static void save(Plugin p) {
        // Unlike get, this has no guard: a null plugin or any error from saving propagates to the
        // caller.
        p.savePluginPreferences();
    }

    // ---------------------------------------------------------------
    public static interface IPropertyChangeListener extends EventListener {
        /**
         * Receives the copied events produced by the adapter in addPropertyChangeListener.
         */
        public void propertyChange(PropertyChangeEvent event);
    }

    // ---------------------------------------------------------------
    public static class PropertyChangeEvent extends EventObject {
        private static final long serialVersionUID = 1L;

        private String propertyName;

        private Object oldValue;

        private Object newValue;

        /**
         * The constructor is protected, so code outside this package and its subclasses cannot
         * create these events directly.
         */
        protected PropertyChangeEvent(Object source, String name, Object oldValue, Object newValue) {
            super(source);
            if (name == null) throw new IllegalArgumentException();
            this.propertyName = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getProperty() {
            return propertyName;
        }

        public Object getNewValue() {
            return newValue;
        }

        public Object getOldValue() {
            return oldValue;
        }
    }
}
