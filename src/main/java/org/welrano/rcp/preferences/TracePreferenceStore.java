/*
 * Wraps the preference store of a UI plugin and forwards every IPreferenceStore call to it
 * unchanged, printing one line per call to standard output. Each line starts with "##", followed
 * by the name returned by ClassUtilities.getCallerMethodName() and the call's arguments as
 * rendered by TextUtilities.toString. Setters, listener calls and events are printed before they
 * are forwarded. Getters are forwarded first, so the printed line can end with " = " and the
 * result that is then returned.
 */
package org.welrano.rcp.preferences;

import org.welrano.util.ClassUtilities;
import org.welrano.util.NumberUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class TracePreferenceStore implements IPreferenceStore {
	/**
	 * Captured once at construction; every method reads and writes through this same store, so
	 * nothing is cached in this wrapper.
	 */
	private IPreferenceStore target;

	public TracePreferenceStore(AbstractUIPlugin plugin) {
		this.target = plugin.getPreferenceStore();
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		// Printed before forwarding, so a call that fails in the target still leaves a line for
		// the attempt.
		trace(listener);
		target.addPropertyChangeListener(listener);
	}

	public boolean contains(String key) {
		// The target is queried first; tracef prints the key and the answer and hands back the
		// same boolean.
		return tracef(target.contains(key), key);
	}

	@Override
	public void firePropertyChangeEvent(String property, Object oldValue, Object newValue) {
		trace(property, oldValue, newValue);
		target.firePropertyChangeEvent(property, oldValue, newValue);
	}

	@Override
	public boolean getBoolean(String key) {
		return tracef(target.getBoolean(key), key);
	}

	@Override
	public boolean getDefaultBoolean(String key) {
		return tracef(target.getDefaultBoolean(key), key);
	}

	@Override
	public double getDefaultDouble(String key) {
		return tracef(target.getDefaultDouble(key), key);
	}

	@Override
	public float getDefaultFloat(String key) {
		return tracef(target.getDefaultFloat(key), key);
	}

	@Override
	public int getDefaultInt(String key) {
		return tracef(target.getDefaultInt(key), key);
	}

	@Override
	public long getDefaultLong(String key) {
		return tracef(target.getDefaultLong(key), key);
	}

	@Override
	public String getDefaultString(String key) {
		return tracef(target.getDefaultString(key), key);
	}

	@Override
	public double getDouble(String key) {
		return tracef(target.getDouble(key), key);
	}

	@Override
	public float getFloat(String key) {
		return tracef(target.getFloat(key), key);
	}

	@Override
	public int getInt(String key) {
		return tracef(target.getInt(key), key);
	}

	@Override
	public long getLong(String key) {
		return tracef(target.getLong(key), key);
	}

	@Override
	public String getString(String key) {
		return tracef(target.getString(key), key);
	}

	@Override
	public boolean isDefault(String key) {
		return tracef(target.isDefault(key), key);
	}

	@Override
	public boolean needsSaving() {
		// No arguments are passed, so the printed argument list comes from an empty array.
		return tracef(target.needsSaving());
	}

	@Override
	public void putValue(String key, String value) {
		trace(key, value);
		target.putValue(key, value);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		trace(listener);
		target.removePropertyChangeListener(listener);
	}

	@Override
	public void setDefault(String key, double value) {
		// The double goes through NumberUtilities.valueOf only for printing; the target still
		// receives the primitive value.
		trace(key, NumberUtilities.valueOf(value));
		target.setDefault(key, value);
	}

	@Override
	public void setDefault(String key, float value) {
		trace(key, NumberUtilities.valueOf(value));
		target.setDefault(key, value);
	}

	@Override
	public void setDefault(String key, int value) {
		// The int is autoboxed into the varargs array for printing only.
		trace(key, value);
		target.setDefault(key, value);
	}

	@Override
	public void setDefault(String key, long value) {
		trace(key, value);
		target.setDefault(key, value);
	}

	@Override
	public void setDefault(String key, String value) {
		trace(key, value);
		target.setDefault(key, value);
	}

	@Override
	public void setDefault(String key, boolean value) {
		trace(key, value);
		target.setDefault(key, value);
	}

	@Override
	public void setToDefault(String key) {
		trace(key);
		target.setToDefault(key);
	}

	@Override
	public void setValue(String key, double value) {
		trace(key, NumberUtilities.valueOf(value));
		target.setValue(key, value);
	}

	@Override
	public void setValue(String key, float value) {
		trace(key, NumberUtilities.valueOf(value));
		target.setValue(key, value);
	}

	@Override
	public void setValue(String key, int value) {
		trace(key, value);
		target.setValue(key, value);
	}

	@Override
	public void setValue(String key, long value) {
		trace(key, value);
		target.setValue(key, value);
	}

	@Override
	public void setValue(String key, String value) {
		trace(key, value);
		target.setValue(key, value);
	}

	@Override
	public void setValue(String key, boolean value) {
		trace(key, value);
		target.setValue(key, value);
	}

	private void trace(Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args));
	}

	/**
	 * There is one tracef overload per primitive and String return type, so the compiler picks the
	 * one matching the first argument's static type and the result comes back unboxed. For
	 * example, getInt resolves to the int overload and returns exactly the int it printed.
	 */
	private boolean tracef(boolean value, Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args) + " = " + value);
		return value;
	}

	private int tracef(int value, Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args) + " = " + value);
		return value;
	}

	private long tracef(long value, Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args) + " = " + value);
		return value;
	}

	private float tracef(float value, Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args) + " = " + value);
		return value;
	}

	private double tracef(double value, Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args) + " = " + value);
		return value;
	}

	/**
	 * A null String result is printed as "null" by string concatenation and is still returned as
	 * null.
	 */
	private String tracef(String value, Object...args) {
		System.out.println("##" + ClassUtilities.getCallerMethodName() + TextUtilities.toString(args) + " = " + value);
		return value;
	}
}
