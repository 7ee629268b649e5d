/*
 * Each flag is an Action built from one "globalSwitch" element of Activator.ID, created when the
 * class loads and stored in a static map keyed by its property attribute. The constructor reads
 * the description, runtime, env-var, page, type and group attributes. It builds a
 * GlobalFlagProfile for the profile type and takes its checked state from the boolean stored under
 * the flag's name in GlobalPreferencePage's store; run writes that state back. An element that
 * repeats an existing property adds its group to the existing flag instead of creating a second
 * one. Order, equality and hash depend only on the name.
 */
package org.welrano.rcp;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.welrano.rcp.preferences.GlobalPreferencePage;
import org.welrano.rcp.preferences.GlobalPreferencePage.Page;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Global flag which controls the global user preferences.
 * <ul>
 * <li>The basic built-in flag types are Boolean, Integer, Float, String</li>
 * </ul>
 */
@SuppressWarnings("restriction")
public class GlobalFlag extends Action implements Comparable<GlobalFlag> {
	private static Log log = Activator.getDefault().log;
	public static final String EXTENSION = "globalSwitch";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_PROPERTY = "property";
	public static final String ATTR_GROUP = "group";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_RUNTIME = "runtime";
	public static final String ATTR_IS_ENV_VAR = "isEnvVar";
	public static final String ATTR_PAGE = "page";
	/**
	 * Keeps contribution order; getFlags sorts separately by name.
	 */
	private static Map<String, GlobalFlag> name2flag = new LinkedHashMap<String, GlobalFlag>();

	static {
		if (Platform.getExtensionRegistry() != null)
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
					Activator.ID, EXTENSION)) {

				try {
					GlobalFlag flag = name2flag.get(element.getAttribute(GlobalFlag.ATTR_PROPERTY));
					if (flag == null) {
						name2flag.put(element.getAttribute(GlobalFlag.ATTR_PROPERTY), new GlobalFlag(element));
					} else {
						// For example, groups "Rendering" then "Debug" for the same property give
						// "Rendering, Debug".
						flag.group = flag.group + ", " + element.getAttribute(GlobalFlag.ATTR_GROUP);
					}
				} catch (Exception e) {
					// Elements lacking the runtime or isEnvVar attribute throw in the constructor
					// (null toLowerCase); they are logged under the contributing namespace and
					// skipped.
					log.severe(element.getNamespaceIdentifier(), e);
				}
			}
	}

	public enum Type {
		UNKNOWN, BOOLEAN, INTEGER, FLOAT, STRING, PROFILE
	}

	private Type type = Type.UNKNOWN;
	private String name;
	private String group;
	private boolean runtime;
	private Page page = Page.DEBUG;
	private GlobalFlagProfile profiles;
	private String icon;
	private boolean isEnvVar;

	public GlobalFlag(IConfigurationElement element) {
		super(element.getAttribute(GlobalFlag.ATTR_DESCRIPTION));
		setDescription(element.getAttribute(GlobalFlag.ATTR_DESCRIPTION));
		setToolTipText(element.getAttribute(GlobalFlag.ATTR_DESCRIPTION));
		// Any value starting with "t" or "T", such as "true" or "T", counts as true; anything else
		// counts as false.
		this.runtime = element.getAttribute(GlobalFlag.ATTR_RUNTIME).toLowerCase().startsWith("t");
		this.isEnvVar = element.getAttribute(GlobalFlag.ATTR_IS_ENV_VAR).toLowerCase().startsWith("t");
		try {
			// The page name is matched case-insensitively by uppercasing it; a missing or unknown
			// value falls back to DEBUG.
			this.page = Page.valueOf(element.getAttribute(GlobalFlag.ATTR_PAGE).toUpperCase());
		} catch (Exception e) {
			this.page = Page.DEBUG;
		}
		this.type = parseType(element.getAttribute(GlobalFlag.ATTR_TYPE));
		this.name = element.getAttribute(GlobalFlag.ATTR_PROPERTY);
		this.group = element.getAttribute(GlobalFlag.ATTR_GROUP);
		// The name must be set first, because GlobalFlagProfile reads system properties prefixed
		// with getName().
		if (getType() == Type.PROFILE) {
			profiles = new GlobalFlagProfile(this);
		}
		// The checked state is read from the preference stored under the flag's name, which must
		// already be set.
		setChecked(GlobalPreferencePage.getPrefsStore().getBoolean(getName()));
		icon = element.getAttribute("icon");
		if (icon != null) {
			// The icon path is resolved inside the plugin that contributed the element.
			setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(element.getContributor().getName(), icon));
		}
	}

	/**
	 * Needs fully qualified class names: "java.lang.Integer" gives INTEGER, while "Integer" or
	 * null gives UNKNOWN.
	 */
	public static Type parseType(String type) {
		if (Boolean.class.getName().equals(type)) {
			return Type.BOOLEAN;
		} else if (Integer.class.getName().equals(type)) {
			return Type.INTEGER;
		} else if (Float.class.getName().equals(type)) {
			return Type.FLOAT;
		} else if (String.class.getName().equals(type)) {
			return Type.STRING;
		} else if (GlobalFlagProfile.class.getName().equals(type)) {
			return Type.PROFILE;
		} else {
			return Type.UNKNOWN;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isRuntime() {
		return runtime;
	}

	public boolean isEnvVar() {
		return isEnvVar;
	}

	public Type getType() {
		return type;
	}

	public String getGroup() {
		return group;
	}

	public boolean hasIcon() {
		if (icon != null) {
			return true;
		}
		return false;
	}

	public static Collection<GlobalFlag> getFlags() {
		// Returns a new set on each call, sorted by name; nothing is lost, because the map keys
		// are the names.
		return new TreeSet<GlobalFlag>(name2flag.values());
	}

	public static int getFlagsCount() {
		return name2flag.size();
	}

	public static GlobalFlag getGlobalFlag(String name) {
		return name2flag.get(name);
	}

	public void run() {
		// Saves the current checked state under the flag's name.
		GlobalPreferencePage.getPrefsStore().setValue(getName(), isChecked());
	}

	public Page getPage() {
		return page;
	}

	/**
	 * Only for profile flags; profiles is null otherwise, so check isProfile first.
	 */
	public String[][] getProfileList() {
		return profiles.getProfileList();
	}

	public boolean isProfile() {
		if (profiles != null) {
			return true;
		} else {
			return false;
		}
	}

	public GlobalFlagProfile getProfiles() {
		return profiles;
	}

	public int compareTo(GlobalFlag other) {
		// Lexicographic, case-sensitive order by name.
		return getName().compareTo(other.getName());
	}

	public boolean equals(Object obj) {
		try {
			// A non-GlobalFlag argument makes the cast throw, which is caught and gives false.
			if (obj != null && compareTo((GlobalFlag) obj) == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}
	}

	public int hashCode() {
		// Based on the name alone, consistent with equals.
		return getName().hashCode();
	}
}
