/*
 * Gathers the configuration elements contributed to one extension point, optionally narrowed to
 * one extension id, when the registry is constructed. For each element it either creates the
 * object named by its "class" attribute or only loads that class, then keeps the result under the
 * element's id. Every registration passes through register, which ends by calling a configure hook
 * that subclasses can override. getProperty first reads values stored with setProperty and then
 * scans the extension point again; the typed overloads parse that string and return the default
 * when anything fails.
 */
package org.welrano.rcp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welrano.util.BooleanUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.swt.graphics.RGB;

/**
 * This Class offers generic access to eclipse extension points.
 * 
 * <ul>
 * <li>XML extension point must reside in the top level extension element e.g.
 * <pre>
 * {@code
 * <extension point="your.plugin.id.with.extensionpoint.Registry">...</extension>
 * }
 * </pre>
 * 
 * and contain only one class attribute. e.g. <pre>
 * {@code
 * <otherBinding class="YOUR_DEFAULT_CLASS">
 *  ...
 * </otherBinding>}
 * </pre>
 * </li>
 * 
 * </ul>
 */
@SuppressWarnings("restriction")
public class ExtensionRegistry<T> {
	/**
	 * Regular expression that matches either a semicolon or a comma, for splitting lists written
	 * with either separator.
	 */
	public static final String SPLIT_CONTENT_TYPES = "[;,]";

	private final static Log log = Activator.getDefault().log;

	/**
	 * Created objects keyed by id, in the order the elements were read; a repeated id replaces the
	 * earlier object.
	 */
	private Map<String, T> registry = new LinkedHashMap<String, T>();

	/**
	 * Classes keyed by id; filled in both modes, so it can hold ids that have no object in
	 * registry.
	 */
	private Map<String, Class<T>> typeRegistry = new LinkedHashMap<String, Class<T>>();
	/**
	 * In-memory overrides keyed "id|attr", read before any extension attribute.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Kept so that getProperty can scan the same extension point again later.
	 */
	private String pluginId;

	private String extension;

	static {
		// Naming LoadLibrary here loads that class before any registry is built; a class literal
		// does not run its static initializer.
		LoadLibrary.class.getClass();
	}

	/**
	 * Creates an object for every contribution from all extensions of the point.
	 */
	public ExtensionRegistry(String pluginId, String extension) {
		this(pluginId, extension, null, true);
	}

	/**
	 * With createInstance false, classes are only loaded and registry stays empty.
	 */
	public ExtensionRegistry(String pluginId, String extension, boolean createInstance) {
		this(pluginId, extension, null, createInstance);
	}

	/**
	 * Reads only the extension with the given extension id.
	 */
	public ExtensionRegistry(String pluginId, String extension, String extensionId) {
		this(pluginId, extension, extensionId, true);
	}

	/**
	 * Errors for a single element are logged and that element is skipped, so one bad contribution
	 * does not stop the others.
	 */
	@SuppressWarnings("unchecked")
	public ExtensionRegistry(String pluginId, String extension, String extensionId, boolean createInstance) {
		try {
			this.pluginId = pluginId;
			this.extension = extension;
			IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
			// Without a platform extension registry, both maps stay empty.
			if (extensionRegistry != null) {
				IConfigurationElement[] elements = null;

				if (extensionId == null) {
					elements = extensionRegistry.getConfigurationElementsFor(pluginId, extension);
				} else {
					elements = extensionRegistry.getConfigurationElementsFor(pluginId, extension, extensionId);
				}

				for (IConfigurationElement element : elements) {
					try {
						// An element can opt out of creation only with the exact value "false":
						// when the attribute is missing, getAttribute gives null, which does not
						// equal "false", so the object is created.
						if (createInstance && !("false".equals(element.getAttribute("createInstance")))) {
							register(element.getAttribute("id"), (T) element.createExecutableExtension("class"),
									element);
						} else {
							String className = element.getAttribute("class");
							if (className != null) {
								// In class-only mode, elements without a class attribute are
								// skipped.
								register(element.getAttribute("id"), className, element);
							}
						}
					} catch (Throwable e) {
						log.severe("Error while registring extension:" + toString(element), e);
					}
				}
			}
		} catch (Throwable t) {
			log.severe("Could not get extension '" + extension + "' of plugin '" + pluginId + "'", t);
		}
	}

	/**
	 * Adds to the caller's idList the unique identifier of each contributing extension, each only
	 * once and in first-seen order, and stores its label in labels under the same key.
	 */
	public static void getParentIdentifiers(String pluginId, String extension, List<String> idList,
			Map<String, String> labels) {
		try {
			if (Platform.getExtensionRegistry() != null) {
				for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
						pluginId, extension)) {
					IExtension e = element.getDeclaringExtension();
					if (!idList.contains(e.getUniqueIdentifier())) {
						idList.add(e.getUniqueIdentifier());
						labels.put(e.getUniqueIdentifier(), e.getLabel());
					}
				}
			}
		} catch (Throwable t) {
			log.severe("Could not get extension '" + extension + "' of plugin '" + pluginId + "'", t);
		}
	}

	/**
	 * Builds "name=value " pairs with a trailing space, used in log messages.
	 */
	public static String toString(IConfigurationElement element) {
		StringBuilder b = new StringBuilder();
		for (String attr : element.getAttributeNames()) {
			b.append(attr).append("=").append(element.getAttribute(attr)).append(" ");
		}
		return b.toString();
	}

	/**
	 * A null id falls back to the class name, so an object of class a.b.Foo is keyed "a.b.Foo".
	 * configure runs last, after both maps hold the entry.
	 */
	public void register(String id, T registeredObject, IConfigurationElement configurationElement) {
		if (id == null) {
			id = registeredObject.getClass().getName();
		}
		registry.put(id, registeredObject);
		typeRegistry.put(id, (Class<T>) registeredObject.getClass());
		configure(id, registeredObject, configurationElement);
	}

	/**
	 * Loads the class through the contributing plugin's bundle, so the name resolves against that
	 * bundle. When no plugin is found, nothing is stored and configure is not called.
	 * ClassNotFoundException reaches the constructor, which logs it.
	 */
	public void register(String id, String className, IConfigurationElement configurationElement) throws ClassNotFoundException {
		if (id == null) {
			id = className;
		}
		@SuppressWarnings("deprecation")
		Plugin plugin = PluginUtilities.getPlugin(configurationElement.getContributor().getName());
		if (plugin != null) {
			typeRegistry.put(id, (Class<T>) plugin.getBundle().loadClass(className));
			configure(id, configurationElement);
		}
	}

	/**
	 * Can be used as hook for configuring the registered extensionpoint
	 * classes/instances by using the configurationElement direct.
	 */
	protected void configure(String id, T registeredObject, IConfigurationElement configurationElement) {
	}

	/**
	 * Can be used as hook for configuring the registered extensionpoint
	 * classes/instances by using the configurationElement direct.
	 */
	protected void configure(String id, IConfigurationElement configurationElement) {
	}

	public Map<String, T> getRegistry() {
		return registry;
	}

	public Map<String, Class<T>> getTypeRegistry() {
		return typeRegistry;
	}

	/**
	 * Order of lookup: first the setProperty override, then the first element whose id attribute,
	 * or else whose class attribute, equals id. A matching element returns its attribute even when
	 * that attribute is null; def is returned only when no element matches.
	 */
	public String getProperty(String id, String attr, String def) {
		String value = properties.get(id + "|" + attr);
		if (value != null) {
			return value;
		}
		if (Platform.getExtensionRegistry() != null) {
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
					pluginId, extension)) {
				try {
					// An exception while reading one element skips that element.
					if (id.equals(element.getAttribute("id"))) {
						return element.getAttribute(attr);
					} else if (id.equals(element.getAttribute("class"))) {
						return element.getAttribute(attr);
					}
				} catch (Exception e) {
				}
			}
			return def;
		} else {
			return def;
		}
	}

	/**
	 * The default is passed on as text so that it goes through the same parse; any exception
	 * returns def.
	 */
	public boolean getProperty(String id, String attr, boolean def) {
		try {
			return BooleanUtilities.parseBoolean(getProperty(id, attr, String.valueOf(def)), true);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * For example "12" gives 12. "12px", or a matching element that lacks the attribute (null),
	 * makes parseInt throw and returns def.
	 */
	public int getProperty(String id, String attr, int def) {
		try {
			return Integer.parseInt(getProperty(id, attr, String.valueOf(def)));
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Like the int overload: unparsable or null text returns def.
	 */
	public double getProperty(String id, String attr, double def) {
		try {
			return Double.parseDouble(getProperty(id, attr, String.valueOf(def)));
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Expects "r,g,b", for example "255,128,0". Fewer than three parts, text that is not a number,
	 * or values outside 0–255 (which RGB rejects) return def; extra parts are ignored.
	 */
	public RGB getProperty(String id, String attr, RGB def) {
		try {
			String v = getProperty(id, attr, (String) null);
			if (v == null)
				return def;
			String[] comp = TextUtilities.split(v, ',');
			return new RGB(Integer.parseInt(comp[0]), Integer.parseInt(comp[1]), Integer.parseInt(comp[2]));
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Shows only the created objects, not the classes or properties.
	 */
	public String toString() {
		return getRegistry().toString();
	}

	/**
	 * Kept only in this object's memory; the key format must match the one in getProperty.
	 */
	public void setProperty(String id, String attr, String value) {
		properties.put(id + "|" + attr, value);
	}

	/**
	 * Stored as text so the typed getProperty overloads can parse it back.
	 */
	public void setProperty(String id, String attr, int value) {
		setProperty(id, attr, String.valueOf(value));
	}

	public void setProperty(String id, String attr, double value) {
		setProperty(id, attr, String.valueOf(value));
	}
}
