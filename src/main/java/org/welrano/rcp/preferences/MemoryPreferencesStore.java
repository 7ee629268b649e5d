/*
 * Keeps preferences in memory as strings in two hash tables, one for explicitly set values and one
 * for defaults, and implements the JFace preference-store contract over them. Each typed getter
 * reads through table(name), which picks the current-values table when it holds the name and the
 * defaults table otherwise, then parses the string, falling back to zero, false or an empty
 * string. Typed setters store the string form of the value and, when it differs from what the
 * matching getter returned before, notify listeners through firePropertyChangeEvent. Nothing is
 * written out, so needsSaving reports false.
 */
package org.welrano.rcp.preferences;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.welrano.util.NumberUtilities;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;

/**
 * Generic memory preference store that holds preference entries by name. The default
 * values are stored in a different table.
 * 
 */
public class MemoryPreferencesStore extends EventManager implements
        IPreferenceStore {

    /**
     * Explicitly set values; an entry here shadows the default of the same name until setToDefault
     * removes it.
     */
    private Hashtable<String, String> properties;

    private Hashtable<String, String> defaultProperties = new Hashtable<String, String>();

    /**
     * Create an empty preference store.
     */
    public MemoryPreferencesStore() {
        // Field initializers run before this body, so defaultProperties is still empty here and
        // properties starts as an empty table.
        this.properties = new Hashtable<String, String>(defaultProperties);
    }

    /** The table that holds the value of name: the current values, else the defaults. */
    private Hashtable<String, String> table(String name) {
        // Falls back to the defaults table even when neither table has the name; the typed readers
        // then find no value and return their zero, false or empty result.
        return properties.containsKey(name) ? properties : defaultProperties;
    }

    @Override
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        addListenerObject(listener);
    }

    @Override
    public boolean contains(String name) {
        return properties.containsKey(name) || defaultProperties.containsKey(name);
    }

    @Override
    public void firePropertyChangeEvent(String name, Object oldValue,
            Object newValue) {
        Object[] listeners = getListeners();
        // With a null oldValue the event always fires when there are listeners, even if newValue
        // is null too.
        if (listeners.length == 0 || (oldValue != null && oldValue.equals(newValue))) {
            return;
        }
        final PropertyChangeEvent pe = new PropertyChangeEvent(this, name,
                oldValue, newValue);

        for (int i = 0; i < listeners.length; i++) {
            final IPropertyChangeListener l = (IPropertyChangeListener) listeners[i];
            // Each listener runs inside its own SafeRunnable, so an exception from one listener is
            // handled there and the remaining listeners are still notified.
            SafeRunnable.run(new SafeRunnable(JFaceResources.getString("PreferenceStore.changeError")) {//$NON-NLS-1$
                public void run() {
                    l.propertyChange(pe);
                }
            });
        }
    }

    @Override
    public boolean getBoolean(String name) {
        return getBoolean(table(name), name);
    }

    /**
     * Reads only the given table.
     */
    private static boolean getBoolean(Hashtable<String, String> table, String name) {
        String value = (table != null) ? table.get(name) : null;
        if (value == null)
            return false;
        // Only the exact text "true" gives true; "TRUE" or "yes" read as false.
        return (value.equals("true") ? true : false); //$NON-NLS-1$
    }

    @Override
    public boolean getDefaultBoolean(String name) {
        return getBoolean(defaultProperties, name);
    }

    @Override
    public double getDefaultDouble(String name) {
        return getDouble(defaultProperties, name);
    }

    @Override
    public float getDefaultFloat(String name) {
        return getFloat(defaultProperties, name);
    }

    @Override
    public int getDefaultInt(String name) {
        return getInt(defaultProperties, name);
    }

    @Override
    public long getDefaultLong(String name) {
        return getLong(defaultProperties, name);
    }

    @Override
    public String getDefaultString(String name) {
        return getString(defaultProperties, name);
    }

    @Override
    public double getDouble(String name) {
        return getDouble(table(name), name);
    }

    private static double getDouble(Hashtable<String, String> table, String name) {
        String value = (table != null) ? table.get(name) : null;
        if (value == null)
            return 0.0;
        double result = 0.0;
        try {
            // Text that does not parse, for example "abc", leaves result at 0.0 instead of
            // throwing.
            result = Double.valueOf(value).doubleValue();
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    @Override
    public float getFloat(String name) {
        return getFloat(table(name), name);
    }

    private static float getFloat(Hashtable<String, String> table, String name) {
        String value = (table != null) ? table.get(name) : null;
        if (value == null)
            return 0.0f;
        float result = 0.0f;
        try {
            result = Float.valueOf(value).floatValue();
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    @Override
    public int getInt(String name) {
        return getInt(table(name), name);
    }

    private static int getInt(Hashtable<String, String> table, String name) {
        String value = (table != null) ? table.get(name) : null;
        if (value == null)
            return 0;
        int result = 0;
        try {
            // parseInt rejects "1.5" and values outside the int range such as "3000000000", and
            // both read as 0.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    @Override
    public long getLong(String name) {
        return getLong(table(name), name);
    }

    private static long getLong(Hashtable<String, String> table, String name) {
        String value = (table != null) ? table.get(name) : null;
        if (value == null)
            return 0L;
        long result = 0L;
        try {
            // Decimals and values beyond the long range read as 0.
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    @Override
    public String getString(String name) {
        return getString(table(name), name);
    }

    private static String getString(Hashtable<String, String> table, String name) {
        String value = (table != null) ? table.get(name) : null;
        if (value == null)
            return ""; //$NON-NLS-1$
        return value;
    }

    @Override
    public boolean isDefault(String name) {
        // True only when no value has been set and a default exists; a name in neither table is
        // not a default.
        return !properties.containsKey(name) && defaultProperties.containsKey(name);
    }

    /**
     * Returns the names of the properties contained in this store.
     * 
     * @return the property names
     */
    public String[] preferenceNames() {
        // Lists only names with an explicitly set value; names that only have a default are left
        // out.
        ArrayList<String> list = new ArrayList<String>();
        Enumeration<String> enumeration = properties.keys();
        while (enumeration.hasMoreElements()) {
            list.add(enumeration.nextElement());
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public void putValue(String name, String value) {
        // The comparison uses getString, which falls back to the default, so putting a value equal
        // to the default stores nothing and isDefault stays true. Unlike setValue, no change event
        // is fired.
        String current = getString(name);
        if ((current == null) || (!current.equals(value))) {
            setValue(properties, name, value);
        }
    }

    @Override
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        removeListenerObject(listener);
    }

    @Override
    public void setDefault(String name, double value) {
        setValue(defaultProperties, name, value);
    }

    @Override
    public void setDefault(String name, float value) {
        setValue(defaultProperties, name, value);
    }

    @Override
    public void setDefault(String name, int value) {
        setValue(defaultProperties, name, value);
    }

    @Override
    public void setDefault(String name, long value) {
        setValue(defaultProperties, name, value);
    }

    @Override
    public void setDefault(String name, String defaultObject) {
        setValue(defaultProperties, name, defaultObject);
    }

    @Override
    public void setDefault(String name, boolean value) {
        setValue(defaultProperties, name, value);
    }

    @Override
    public void setToDefault(String name) {
        // The event carries the removed current value, or null when there was none, and the
        // default, or null when there is no default.
        Object oldValue = properties.get(name);
        properties.remove(name);
        Object defaultValue = null;
        if (defaultProperties != null)
            defaultValue = defaultProperties.get(name);
        firePropertyChangeEvent(name, oldValue, defaultValue);
    }

    @Override
    public void setValue(String name, double value) {
        // oldValue comes from getDouble, which falls back to the default and then to 0.0; so
        // setValue(name, 0.0) on an unknown name, or setting a value equal to the default, stores
        // nothing and fires no event.
        double oldValue = getDouble(name);
        if (oldValue != value) {
            setValue(properties, name, value);
            firePropertyChangeEvent(name, oldValue, value);
        }
    }

    @Override
    public void setValue(String name, float value) {
        float oldValue = getFloat(name);
        if (oldValue != value) {
            setValue(properties, name, value);
            firePropertyChangeEvent(name, NumberUtilities.valueOf(oldValue), NumberUtilities.valueOf(value));
        }
    }

    @Override
    public void setValue(String name, int value) {
        // An unknown name reads as 0, so setValue(name, 0) leaves the store unchanged.
        int oldValue = getInt(name);
        if (oldValue != value) {
            setValue(properties, name, value);
            firePropertyChangeEvent(name, oldValue, value);
        }
    }

    @Override
    public void setValue(String name, long value) {
        long oldValue = getLong(name);
        if (oldValue != value) {
            setValue(properties, name, value);
            firePropertyChangeEvent(name, oldValue, value);
        }
    }

    @Override
    public void setValue(String name, String value) {
        String oldValue = getString(name);
        // value must not be null, because Hashtable.put rejects null values with a
        // NullPointerException.
        if ((oldValue == null) || (!oldValue.equals(value))) {
            setValue(properties, name, value);
            firePropertyChangeEvent(name, oldValue, value);
        }
    }

    @Override
    public void setValue(String name, boolean value) {
        // An unknown name reads as false, so setValue(name, false) stores nothing and fires
        // nothing.
        boolean oldValue = getBoolean(name);
        if (oldValue != value) {
            setValue(properties, name, value);
            firePropertyChangeEvent(name,
                    oldValue ? Boolean.TRUE : Boolean.FALSE, value ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    private static void setValue(Hashtable<String, String> table, String name, double value) {
        table.put(name, Double.toString(value));
    }

    private static void setValue(Hashtable<String, String> table, String name, float value) {
        table.put(name, Float.toString(value));
    }

    private static void setValue(Hashtable<String, String> table, String name, int value) {
        table.put(name, Integer.toString(value));
    }

    private static void setValue(Hashtable<String, String> table, String name, long value) {
        table.put(name, Long.toString(value));
    }

    private static void setValue(Hashtable<String, String> table, String name, String value) {
        table.put(name, value);
    }

    private static void setValue(Hashtable<String, String> table, String name, boolean value) {
        // Written as "true" or "false" so getBoolean's exact match reads it back.
        table.put(name, value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean needsSaving() {
        return false;
    }

    public Map<String, String> getInternalStore() {
        // Hands out the live table of current values, without the defaults; changes made through
        // it fire no events.
        return properties;
    }
}
