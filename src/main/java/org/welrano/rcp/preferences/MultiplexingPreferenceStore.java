package org.welrano.rcp.preferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.welrano.util.ArrayUtilities;
import org.welrano.util.IEnvironmentVarListener;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * This class multiplexes access to multiple preference stores.
 * 
 * Only one of the preference stores holds a given entry. Keys without an assigned store
 * are handled by the "main" store, which is the first store (stores[0]).
 * It is possible to change the store that is used by calling setPreferenceStore(index,
 * store) or addPreferenceStore(store).
 * 
 * If a client should use the {@link #setDefaultsFrom(IEnvironmentVarListener)} method to
 * set a defaults, the client should pass an implementation of the IKeySetProvider
 * interface to the constructor of this class to determine which keys the current store
 * will be used for.
 * 
 */
public class MultiplexingPreferenceStore implements IPersistentPreferenceStore {

    /**
     * Array of the preference stores, where the actual store for a key is specified in
     * {@link #key2store}. Store 0 is always the "default" store.
     */
    IPreferenceStore[] stores = new IPreferenceStore[0];

    /**
     * Map from keys to the actual preference store that holds the value of this key.
     */
    Map<String, IPreferenceStore> key2store = new HashMap<String, IPreferenceStore>();

    /**
     * Create a new {@link MultiplexingPreferenceStore} with the given store as main store.
     */
    public MultiplexingPreferenceStore(IPreferenceStore store) {
        // Keys reported by an IKeySetProvider are routed to this store explicitly. Keys without an
        // assignment reach it anyway, because it becomes stores[0].
        if (store instanceof IKeySetProvider) {
            Set<String> set = ((IKeySetProvider) store).keySet();
            addPreferenceStore(store, set.toArray(new String[set.size()]));
        } else {
            addPreferenceStore(store);
        }
    }

    /**
     * Add an additional preference store. Only the given keys will be used for the given
     * store.
     * <p>
     * If the given key already had an assigned preference store, it will be
     * overwritten with this one.
     * 
     * @param store
     *          the new store. If the store was already added before, it is not added
     *          again. A store can be removed by calling
     *          {@link #removeStore(IPreferenceStore)}.
     * @param keys
     *          the keys that the new store will responsible for. This method will
     *          overwrite all store assigments of the given key.
     */
    public synchronized void addPreferenceStore(IPreferenceStore store, String... keys) {
        // Key assignments are updated even when the store is already registered. A later call for
        // the same key replaces the earlier store.
        stores = ArrayUtilities.addIfUnique(stores, store);
        for (String key : keys) {
            key2store.put(key, store);
        }
    }

    /**
     * @param key
     * @return either the defined store for the given key or the main store (
     *         <code>store[0]</code>) if no value is set.
     */
    private synchronized IPreferenceStore getStore(String key) {
        IPreferenceStore store = key2store.get(key);
        // With no store registered, stores[0] throws ArrayIndexOutOfBoundsException.
        return store == null ? this.stores[0] : store;
    }

    @Override
    public synchronized void addPropertyChangeListener(IPropertyChangeListener listener) {
        // Only stores registered now get the listener. Stores added later do not receive listeners
        // added earlier.
        for (IPreferenceStore store : stores) {
            store.addPropertyChangeListener(listener);
        }
    }

    @Override
    public synchronized void removePropertyChangeListener(IPropertyChangeListener listener) {
        for (IPreferenceStore store : stores) {
            store.removePropertyChangeListener(listener);
        }
    }

    @Override
    public synchronized boolean contains(String name) {
        // Checks every store, not only the one assigned to name. A key can therefore be reported
        // as contained while reads go to a different store.
        for (IPreferenceStore store : stores) {
            if (store.contains(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void firePropertyChangeEvent(String name, Object oldValue,
            Object newValue) {
        // getStore holds the lock only for the lookup. The delegated call runs unsynchronized, and
        // so do all single-key accessors below.
        getStore(name).firePropertyChangeEvent(name, oldValue, newValue);
    }

    @Override
    public void setValue(String name, boolean value) {
        getStore(name).setValue(name, value);
    }

    @Override
    public boolean getBoolean(String name) {
        return getStore(name).getBoolean(name);
    }

    @Override
    public void setDefault(String name, boolean value) {
        getStore(name).setDefault(name, value);
    }

    @Override
    public boolean getDefaultBoolean(String name) {
        return getStore(name).getDefaultBoolean(name);
    }

    @Override
    public void setValue(String name, int value) {
        getStore(name).setValue(name, value);
    }

    @Override
    public int getInt(String name) {
        return getStore(name).getInt(name);
    }

    @Override
    public void setDefault(String name, int value) {
        getStore(name).setDefault(name, value);
    }

    @Override
    public int getDefaultInt(String name) {
        return getStore(name).getDefaultInt(name);
    }

    @Override
    public void setValue(String name, long value) {
        getStore(name).setValue(name, value);
    }

    @Override
    public long getLong(String name) {
        return getStore(name).getLong(name);
    }

    @Override
    public void setDefault(String name, long value) {
        getStore(name).setDefault(name, value);
    }

    @Override
    public long getDefaultLong(String name) {
        return getStore(name).getDefaultLong(name);
    }

    @Override
    public void setValue(String name, float value) {
        getStore(name).setValue(name, value);
    }

    @Override
    public float getFloat(String name) {
        return getStore(name).getFloat(name);
    }

    @Override
    public void setDefault(String name, float value) {
        getStore(name).setDefault(name, value);
    }

    @Override
    public float getDefaultFloat(String name) {
        return getStore(name).getDefaultFloat(name);
    }

    @Override
    public void setValue(String name, double value) {
        getStore(name).setValue(name, value);
    }

    @Override
    public double getDouble(String name) {
        return getStore(name).getDouble(name);
    }

    @Override
    public void setDefault(String name, double value) {
        getStore(name).setDefault(name, value);
    }

    @Override
    public double getDefaultDouble(String name) {
        return getStore(name).getDefaultDouble(name);
    }

    @Override
    public void setValue(String name, String value) {
        getStore(name).setValue(name, value);
    }

    @Override
    public String getString(String name) {
        return getStore(name).getString(name);
    }

    @Override
    public void setDefault(String name, String value) {
        getStore(name).setDefault(name, value);
    }

    @Override
    public String getDefaultString(String name) {
        return getStore(name).getDefaultString(name);
    }

    @Override
    public synchronized boolean needsSaving() {
        for (IPreferenceStore store : stores) {
            if (store.needsSaving()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void save() throws IOException {
        for (IPreferenceStore store : stores) {
            // Non-persistent stores are skipped. An IOException from one store stops the stores
            // after it from saving.
            if (store instanceof IPersistentPreferenceStore) {
                ((IPersistentPreferenceStore)store).save();
            }
        }
    }

    @Override
    public boolean isDefault(String name) {
        return getStore(name).isDefault(name);
    }

    @Override
    public void putValue(String name, String value) {
        getStore(name).putValue(name, value);
    }

    @Override
    public void setToDefault(String name) {
        getStore(name).setToDefault(name);
    }

    /**
     * @return all preference stores that are used by this
     *         {@link MultiplexingPreferenceStore}.
     */
    public synchronized IPreferenceStore[] getStores() {
        // A copy, so callers cannot reorder or replace the registered stores.
        return stores.clone();
    }

    /**
     * Change the preference store for the given keys. If the given position is valid, then
     * the store at this position is overwritten with the new store. Otherwise
     * {@link #addPreferenceStore(IPreferenceStore, String...)} is called to add the new
     * store.
     * 
     * @param index
     * @param store
     * @param keys
     */
    public synchronized void setPreferenceStore(int index, IPreferenceStore store, String... keys) {
        if (stores.length > index) {
            // Every key assigned to the old store loses its assignment here. Keys not listed in
            // keys fall back to stores[0].
            removeStore(stores[index]);
            stores = ArrayUtilities.insert(stores, store, index);
            for (String key : keys) {
                key2store.put(key, store);
            }
        } else {
            addPreferenceStore(store, keys);
        }
    }

    /**
     * Remove all occurrences of the given store.
     * 
     * @param store
     */
    public synchronized void removeStore(IPreferenceStore store) {
        Iterator<Map.Entry<String, IPreferenceStore>> iterator = key2store.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IPreferenceStore> next = iterator.next();
            // Compares by identity, so an equal but distinct store keeps its keys.
            if (next.getValue() == store) iterator.remove();
        }
        stores = ArrayUtilities.remove(stores, store);
    }

    /**
     * Set defaults from the given {@link IEnvironmentVarListener}. It is necessary that
     * the {@link IEnvironmentVarListener} knows all used keys and , which type their
     * assigned values have (Objects do not know about their assigned types).
     * 
     * @param listener
     */
    public void setDefaultsFrom(IEnvironmentVarListener listener) {
        // Type checks run in this order: long, double, boolean, string. A key reported under
        // several types gets the first match, and int values only arrive as long.
        for (String key : listener.knownKeys()) {
            if (listener.hasLongEnv(key)) {
                // setDefault routes by key, so key assignments must be in place before this runs,
                // or the defaults land in stores[0].
                setDefault(key, listener.getLongEnv(key));
            } else if (listener.hasDoubleEnv(key)) {
                setDefault(key, listener.getDoubleEnv(key));
            } else if (listener.hasBooleanEnv(key)) {
                setDefault(key, listener.getBooleanEnv(key));
            } else if (listener.hasStringEnv(key)) {
                setDefault(key, listener.getStringEnv(key));
            }
        }
    }
}
