/*
 * Builds a workbench preference page with field editors for every GlobalFlag assigned to one Page.
 * All editors are backed by a single static MultiplexingPreferenceStore, which the static helpers
 * share. getPrefsStore creates that store lazily around an EnvironmentPreferencesStore. getStore
 * also seeds it from globalSwitch extensions and, on request, from system properties. initDefaults
 * installs per-flag defaults, and setAlternateStore adds a second store for flags that are not
 * environment variables. getArgs reads the store back and turns non-default environment-variable
 * flags into -D arguments, expanding profile flags into their member keys, while performOk saves
 * the editors and then passes ini properties to ApplicationIni.storeProps.
 */
package org.welrano.rcp.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrano.caf.I18Ncaf;
import org.welrano.rcp.Activator;
import org.welrano.rcp.GlobalFlag;
import org.welrano.rcp.GlobalFlagProfile;
import org.welrano.rcp.I18N;
import org.welrano.rcp.Log;
import org.welrano.util.EnvironmentVar;
import org.welrano.util.TextUtilities;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobalPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private static final Log log = Activator.getDefault().log;
	
	/**
	 * Shared by every page instance and every static method here, and created by whichever of
	 * getStore or getPrefsStore runs first.
	 */
	private static MultiplexingPreferenceStore store;

	/**
	 * Per page instance, groups are keyed both by the flag that created them and by their title,
	 * so flags with the same group title land in one Group.
	 */
	private HashMap<String, Group> groupsByFlag = new HashMap<String, Group>();
	private HashMap<String, Group> groupsByTitle = new HashMap<String, Group>();

	public enum Page {
		DEBUG, SETTINGS
	};

	private Page page = Page.DEBUG;

	public GlobalPreferencePage() {
		this("Debuging and tracing", Page.DEBUG);
	}

	public GlobalPreferencePage(String title, Page page) {
		super(FieldEditorPreferencePage.GRID);
		this.page = page;
		// getStore(false) seeds the shared store without copying system properties.
		setPreferenceStore(getStore(false));
		// The restart note is appended only when some flag on this page is not runtime;
		// createFieldEditors marks those flags with a trailing asterisk.
		setDescription(I18N.title_SWITCHES_hasNonRuntimeFlags_PREFERENCES_MARKED_WITH_REQUIRE_RESTART_OF_APPLICATION_IN_ORDER_TO_TAKE_EFFECT_ClassUtilities_EMPTY_String.value(title, hasNonRuntimeFlags() ? I18N.PREFERENCES_MARKED_WITH_REQUIRE_RESTART_OF_APPLICATION_IN_ORDER_TO_TAKE_EFFECT.value() : ""));
	}

	public static MultiplexingPreferenceStore getStore(boolean withProperties) {
		synchronized (System.getProperties()) {
			// Seeding below runs only when this call creates the store; if getPrefsStore created
			// it earlier, the extension loop is skipped.
			if (store == null) {
				store = getPrefsStore();
				if (Platform.getExtensionRegistry() != null) {
					for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.ID, "globalSwitch")) {
						String property = element.getAttribute("property");
						switch (GlobalFlag.parseType(element.getAttribute("type"))) {
							case BOOLEAN:
								try {
									store.setValue(property, EnvironmentVar.getBoolean(property));
								} catch (Throwable e) {
									// If a boolean switch cannot be read from the environment, it
									// is seeded as false. Integer and float switches fall back to
									// 0.
									store.setValue(property, false);
								}
								break;
							case INTEGER:
								try {
									store.setValue(property, (int) EnvironmentVar.getLong(property));
								} catch (Throwable e) {
									store.setValue(property, 0);
								}
								break;
							case FLOAT:
								try {
									store.setValue(property, (float) EnvironmentVar.getDouble(property));
								} catch (Throwable e) {
									store.setValue(property, 0f);
								}
								break;
							case STRING:
								store.setValue(property, EnvironmentVar.getString(property));
								break;
						}
						((EnvironmentPreferencesStore) store.getStores()[0]).addKey(property);
					}
				}
			}
			// This runs on every call with true, not only the first, so each such call writes all
			// system properties into the store as strings over any seeded values.
			if (withProperties) {
				for (Enumeration<?> keys = System.getProperties().propertyNames(); keys.hasMoreElements();) {
					Object key = keys.nextElement();
					String value = System.getProperty(key.toString());
					if (value == null)
						continue;
					store.setValue(key.toString(), value);
				}
			}
			return GlobalPreferencePage.store;
		}
	}

	/**
	 * True when any flag on this page is not runtime and so needs a restart.
	 */
	private boolean hasNonRuntimeFlags() {
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (flag.getPage() == page && !flag.isRuntime())
				return true;
		}
		return false;
	}

	public void createFieldEditors() {
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (flag.getPage() != page)
				continue;
			String desc = flag.getDescription() + (flag.isRuntime() ? "" : "*");
			Group group = getGroup(flag.getName(), flag.getGroup());
			FieldEditor editor = null;
			switch (flag.getType()) {
				case BOOLEAN:
					editor = new BooleanFieldEditor(flag.getName(), desc, group);
					break;
				case INTEGER:
					editor = new IntegerFieldEditor(flag.getName(), desc, group);
					break;
				case FLOAT:
					editor = new FloatFieldEditor(flag.getName(), desc, group, 20);
					break;
				case STRING:
					editor = new StringFieldEditor(flag.getName(), desc, group);
					break;
				case PROFILE:
					// Each row is a label and a value, and only the label is translated, so the
					// stored value stays the raw profile index that the store() override parses.
					String[][] values = flag.getProfileList();
					String[][] translatedValues = new String[values.length][];
					for (int i = 0, n = values.length; i < n; i++) {
						translatedValues[i] = new String[2];
						translatedValues[i][0] = I18Ncaf.t(values[i][0]);
						translatedValues[i][1] = values[i][1];
					}
					editor = new ComboFieldEditor(flag.getName(), desc, translatedValues, group) {

						// After saving the combo, a default selection resets every
						// GlobalFlagProfile key to its default. Otherwise the chosen index selects
						// a profile whose entries are written as ints, so a non-integer entry
						// value throws NumberFormatException.
						@Override
						public void store() {
							super.store();
							if (presentsDefaultValue()) {
								for (String k : GlobalFlagProfile.KEYS) {
									getPrefsStore().setToDefault(k);
								}
							} else {
								int profileIndex = getPrefsStore().getInt(getPreferenceName());
								for (Map.Entry<String, String> entry : flag.getProfiles().getProfile(profileIndex).entrySet()) {
									getPrefsStore().setValue(entry.getKey(), Integer.parseInt(entry.getValue()));
								}
							}
						}
					};
					break;
			}
			if (editor != null) {
				// The assert only runs with assertions enabled; non-environment flags that are
				// absent from the store get a disabled editor.
				assert (!flag.isEnvVar() || store.contains(flag.getName()));
				if (!flag.isEnvVar() && !store.contains(flag.getName())) {
					editor.setEnabled(false, group);
				}
				addField(editor);
			}
		}
	}

	/**
	 * Looks up by flag name first, then by title. A new Group is a two-column equal-width grid
	 * spanning both parent columns and is registered under both keys. Example: flags a and b both
	 * titled Render share the Group created for a.
	 */
	private Group getGroup(String name, String group) {
		Group g = groupsByFlag.get(name);
		if (g == null)
			g = groupsByTitle.get(group);
		if (g == null) {
			g = new Group(getFieldEditorParent(), SWT.NONE);
			g.setText(group);
			GridLayout gridLayout = new GridLayout(2, true);
			g.setLayout(gridLayout);
			GridData layoutData = new GridData(SWT.FILL, SWT.DEFAULT, true, true, 2, 1);
			g.setLayoutData(layoutData);
			groupsByFlag.put(name, g);
			groupsByTitle.put(group, g);
		}
		return g;
	}

	/**
	 * Nothing to initialise here, because the constructor already sets the store.
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Works in two passes: first each non-default environment-variable flag's own value, then the
	 * entries of each selected profile. The blacklist stops a key from being emitted twice, so a
	 * first-pass value wins over a profile entry with the same key.
	 */
	static List<String> getArgs() {
		ArrayList<String> args = new ArrayList<String>();
		Set<String> blacklist = new HashSet<String>();
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (!flag.isEnvVar())
				continue;
			String name = flag.getName();
			String currentValue = getStore(false).getString(name);
			// isDefault is false when the default is missing, so such flags are still emitted.
			if (currentValue == null || getStore(false).isDefault(name)) {
				continue;
			}
			// Numeric values this close to a nonzero default are treated as unchanged.
			if (defaultFloatCloseEnough(name, currentValue))
				continue;
			if (!blacklist.add(name))
				continue;
			setArg(args, name, currentValue);
		}
		// Minimize profiles
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (!flag.isEnvVar())
				continue;
			String name = flag.getName();
			String currentValue = getStore(false).getString(name);
			if (isProfile(name)) {
				// The profile flag's value is parsed as the profile index. Entries already at
				// their default are skipped, and the emitted value comes from the profile rather
				// than the store.
				for (Map.Entry<String, String> entry : getFlag(name).getProfiles().getProfile(Integer.parseInt(currentValue)).entrySet()) {
					if (getStore(false).isDefault(entry.getKey()))
						continue;
					if (!blacklist.add(entry.getKey()))
						continue;
					setArg(args, entry.getKey(), entry.getValue());
				}
			}
		}
		return args;
	}

	/**
	 * True only for a parseable number, a nonzero default and a difference below 1e-6. Example:
	 * "0.5000001" against default 0.5 differs by 1e-7 and matches, but a zero default never
	 * matches.
	 */
	private static boolean defaultFloatCloseEnough(String name, String value) {
		double currentValue;
		try {
			currentValue = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return false;
		}
		double defaultValue = getStore(false).getDefaultDouble(name);
		if (defaultValue == 0)
			return false;
		if (Math.abs(currentValue - defaultValue) < 0.000001)
			return true;
		return false;
	}

	/**
	 * Null or empty values add nothing, and "true" becomes a bare flag. Example: foo with "true"
	 * gives -Dfoo, and foo with "3" gives -Dfoo=3.
	 */
	private static void setArg(ArrayList<String> args, String name, String currentValue) {
		if (currentValue == null || currentValue.length() == 0)
			return;
		args.add("-D" + name + (currentValue.length() > 0 && !currentValue.equals(Boolean.TRUE.toString()) ? "=" + currentValue : ""));
	}

	/**
	 * Linear search by name, returning null when no flag matches.
	 */
	static GlobalFlag getFlag(String name) {
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (flag.getName().equals(name))
				return flag;
		}
		return null;
	}

	private static boolean isProfile(String name) {
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (flag.getName().equals(name) && flag.isProfile())
				return true;
		}
		return false;
	}

	@Override
	public boolean performOk() {
		// Saves the editors first; this result is returned whatever happens to the ini properties
		// below.
		boolean ok = super.performOk();
		HashMap<String, String> props = new HashMap<String, String>();
		{
			File launcher = null;
			if (System.getProperty("eclipse.launcher") != null) {
				launcher = new File(System.getProperty("eclipse.launcher"));
				String name = TextUtilities.stripFileExtension(launcher.getName());
				try {
					
					// The file is the launcher name passed through stripFileExtension plus ".ini",
					// in the launcher's directory; read failures are ignored.
					ApplicationIni.readProps(props, new File(launcher.getParentFile(), name + ".ini"));
				} catch (Throwable t) {
				}
			}
			{
				try {
					// A second read into the same map, whose failures are also ignored.
					ApplicationIni.readProps(props);
				} catch (Throwable t) {
				}
			}
			try {
				// Only a failure to store is logged.
				ApplicationIni.storeProps(props);
			} catch (Throwable t) {
				log.warning(t);
			}
		}
		return ok;
	}

	/**
	 * Each default comes from the environment variable when it is set; otherwise it is false, 0,
	 * 0f or the empty string. A profile flag gets a default only when its variable is set.
	 * Exceptions are printed and the loop moves on to the next flag.
	 */
	static void initDefaults() {
		IPreferenceStore store = getPrefsStore();
		boolean hasProfile = false;
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (!flag.isEnvVar())
				continue;
			String name = flag.getName();
			try {
				if (!EnvironmentVar.hasVar(name)) {
					switch (flag.getType()) {
						case BOOLEAN:
							store.setDefault(name, false);
							break;
						case INTEGER:
							store.setDefault(name, 0);
							break;
						case FLOAT:
							store.setDefault(name, 0f);
							break;
						case STRING:
							store.setDefault(name, "");
							break;
					}
				} else {
					switch (flag.getType()) {
						case BOOLEAN:
							store.setDefault(name, EnvironmentVar.getBoolean(name));
							break;
						case INTEGER:
							store.setDefault(name, (int) EnvironmentVar.getLong(name));
							break;
						case FLOAT:
							store.setDefault(name, (float) EnvironmentVar.getDouble(name));
							break;
						case STRING:
							store.setDefault(name, EnvironmentVar.getString(name));
							break;
						case PROFILE:
							store.setDefault(name, (int) EnvironmentVar.getLong(name));
							hasProfile = true;
							break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// render_profile defaults to 2 unless the variable of some profile flag was set.
		if (!hasProfile) {
			store.setDefault("render_profile", 2);
		}
	}

	/**
	 * The store starts with only the environment store; setAlternateStore adds another.
	 */
	public static synchronized MultiplexingPreferenceStore getPrefsStore() {
		if (store == null) {
			store = new MultiplexingPreferenceStore(new EnvironmentPreferencesStore());
		}
		return store;
	}

	public static void setAlternateStore(IPreferenceStore astore) {
		List<String> nonEnv = new ArrayList<String>(GlobalFlag.getFlagsCount());
		for (GlobalFlag flag : GlobalFlag.getFlags()) {
			if (!flag.isEnvVar()) {
				nonEnv.add(flag.getName());
			}
		}
		// Index 1 comes after the environment store, and the alternate store receives the names of
		// all flags that are not environment variables.
		getPrefsStore().setPreferenceStore(1, astore, nonEnv.toArray(new String[nonEnv.size()]));
	}

	public static void removeStore(IPreferenceStore remoteStore) {
		getPrefsStore().removeStore(remoteStore);
	}

}
