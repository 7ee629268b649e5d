/*
 * Reads script types from the "scriptType" extension point and caches a TypeInfo per type id, plus
 * the list of ids for each type name. The extension registry is created lazily on first use. While
 * it configures each contribution, it scans the contributing plugin's example.py, example0.py,
 * example1.py and so on once. Each "def test_" function body is stored as an example keyed by type
 * name or "Type.member". Extending contributions can also supply ready-made TypeInfos that
 * pre-fill the cache. A separate static field holds the current project.
 */
package org.welrano.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrano.collections.StringHashMap;
import org.welrano.io.IOUtilities;
import org.welrano.rcp.Activator;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Provides info about script types as well as example code for these types.
 */
public class ScriptTypesRegistry {

	static final Log log = Activator.getDefault().log;
	
	/**
	 * Built only by getRegistry; always access it through that method.
	 */
	private static ExtensionRegistry<?> registry;
	
	/**
	 * Filled lazily by getTypeInfo and eagerly by IExtendingScriptType contributions, whose
	 * entries win because getTypeInfo only builds on a miss.
	 */
	static Map<String, TypeInfo> id2info = new StringHashMap<TypeInfo>();
	/**
	 * Once an entry is computed for a name it is kept, including an empty array for a name with no
	 * ids.
	 */
	private static Map<String, String[]> type2ids = new StringHashMap<String[]>();
	/**
	 * Keys are "Type" or "Type.member", derived from the names of example test functions.
	 */
	static Map<String, String> id2example = new StringHashMap<String>();
	/**
	 * Plugins whose examples have already been scanned; a plugin that contributes several types is
	 * scanned only once.
	 */
	static Set<String> examplePlugins = new HashSet<String>();
	
	private static final String DEF_NAME = "def test_";
	
	private static final String SKIP = "# @skip";
	private static final String BEGIN_DOC_IGNORE = "###begin:docIgnore";
	private static final String END_DOC_IGNORE = "###end:docIgnore";
	
	public static String[] getIDs(final String name) {
		// The cached result is returned as is, without rescanning the registry.
		String[] result = type2ids.get(name);
		if(result == null) {
			result = new String[0];
			// Every registered id whose TypeInfo name equals the argument is collected, so ids "a"
			// and "b" both named "Foo" give {"a","b"} for "Foo".
			for(final String id : getRegistry().getTypeRegistry().keySet()) {
				if(getTypeInfo(id).name.equals(name))
					result = ArrayUtilities.addIfUnique(result, id);
			}
			type2ids.put(name, result);
		}
		return result;
	}

	public static TypeInfo getTypeInfo(final String id) {
		TypeInfo info = id2info.get(id);
		if(info == null) {
			// The name defaults to the id and the description to an empty string.
			info = new TypeInfo(
				getRegistry().getProperty(id, "name", id),
				getRegistry().getTypeRegistry().get(id),
				getRegistry().getProperty(id, "description", ""),
				getRegistry().getRegistry().get(id),
				!getRegistry().getProperty(id, "constructorIsThreadSafe", true),
				getRegistry().getProperty(id, "includeClassHelpers", true));
			id2info.put(id, info);
		}
		return info;
	}
	
	public static List<TypeInfo> getSortedTypeInfos() {
		final List<TypeInfo> result = new ArrayList<TypeInfo>();
		for(final String id : getRegistry().getTypeRegistry().keySet()) {
			result.add(getTypeInfo(id));
		}
		// The sort order comes from TypeInfo.compareTo, which compares names only.
		Collections.sort(result);
		return result;
	}
	
	/**
	 * Simply a container to provide TypeInfos as attributes.
	 */
	public static class TypeInfo implements Comparable<TypeInfo> {
		
		public String name;
		public Class<?> cls;
		public String description;
		public Object template;
		/**
		 * True only when the type declares constructorIsThreadSafe as false.
		 */
		public boolean ctorOnUIThread;
		public boolean includeClassHelpers;
		
		public TypeInfo(final String name, final Class<?> cls, final String description, 
				Object template, final boolean ctorOnUIThread, final boolean includeClassHelpers) {
			this.name = name;
			this.cls = cls;
			this.description = description;
			this.template = template;
			this.ctorOnUIThread = ctorOnUIThread;
			this.includeClassHelpers = includeClassHelpers;
		}
		
		/**
		 * Ordering, equals and hashCode all rely on the name alone, so two infos with equal names
		 * count as the same.
		 */
		@Override
		public int compareTo(final TypeInfo info) {
			return name.compareTo(info.name);
		}
		
		/**
		 * Returns the example registered under this type's name followed by "." 
		 * and the given string, or the example of the type itself if the given 
		 * string is null.
		 */
		public String getExample(final String member) {
			// For name "Foo" and member "bar" the key is "Foo.bar", matching keys built from "def
			// test_Foo_bar(".
			return member != null ? id2example.get(name + "." + member) : getExample();
		}
		
		/**
		 * Looks up the example stored from a function named "def test_Foo(" when the name is
		 * "Foo".
		 */
		public String getExample() {
			return id2example.get(name);
		}
		
		@Override
		public boolean equals(final Object info) {
			try {
				if(info != null && compareTo((TypeInfo) info) == 0) 
					return true;
				else
					return false;
			} catch(final Throwable e) {
				// A non-TypeInfo argument or a null name throws inside the try, which yields false
				// instead of an exception.
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return name.hashCode();
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Patches set and get method names which are derived from java field names 
		 * for better script usage. By default the name is returned unchanged.
		 */
		public String patchScriptGetSetName(final String setGetName) {
			// Subclasses may override this to rename accessors; the base class leaves them
			// unchanged.
			return setGetName;
		}
		
		public String patchScriptEnumItem(final String itemName) {
			return itemName;
		}
		
		public Object newInstance() throws InstantiationException, IllegalAccessException {
			// Needs an accessible no-argument constructor; any exception the constructor throws
			// reaches the caller.
			return cls.newInstance();
		}

	}
	
	private static ExtensionRegistry<?> getRegistry() {
		if(registry == null) {
			registry = new ExtensionRegistry<Object>(Activator.ID, "scriptType") {
				@Override
				protected void configure(final String id, final Object obj, final IConfigurationElement config) {
					// Runs the example scan first, then lets an IExtendingScriptType register
					// extra type ids with their classes and pre-built infos.
					configure(id, config);
					if(obj instanceof IExtendingScriptType) {
						for(final Map.Entry<String, TypeInfo> entry : ((IExtendingScriptType) obj).getTypeInfos().entrySet()) {
							// A raw cast is needed because the type registry's value type is a
							// wildcard.
							getTypeRegistry().put(entry.getKey(), (Class) entry.getValue().cls);
							id2info.put(entry.getKey(), entry.getValue());
						}
					}
				}
				
				@Override
				protected void configure(final String id, final IConfigurationElement config) {
					// The contributor's name is used as the bundle name when the example files are
					// opened.
					final String plugin = config.getContributor().getName();
					// add returns false for a plugin already seen, which skips any rescan.
					if(examplePlugins.add(plugin)) {
						if(parseExample(plugin, "/example.py")) {
							// Numbered files are tried only if example.py parsed, and the loop
							// stops at the first that fails, for example a missing example2.py
							// after example0.py and example1.py.
							for(int i = 0; parseExample(plugin, "/example" + i + ".py"); i++)
								;
						}
					}
				}
				
				// Returns true after reaching end of file or after a nesting error, and false on
				// any thrown error; IO errors are not logged.
				private boolean parseExample(final String plugin, final String path) {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(
								FileLocator.openStream(Platform.getBundle(plugin), new Path(path), false)));
						String line;
						String funcName = null;
						final StringBuilder def = new StringBuilder();
						// Starts at -1 so that the first read gets index 0. Because the nesting
						// check sees the counter left by the previous line, the number reported is
						// the 1-based position of the faulty marker line.
						int lineNumber = -1;
						// Only 0 or 1 is valid; nested ignore blocks are rejected.
						int docIgnore = 0;
						while(true) {
							lineNumber++;
							line = reader.readLine();
							// Checked before end of file, so on this path the pending function's
							// body is not stored.
							if(docIgnore > 1 || docIgnore < 0) {
								log.severe("API parsing : Incorrect docIgnore nesting in " + plugin + " : " + path + 
										" on line " + lineNumber + 
										". Parsing canceled.", new Throwable());
								return true;
							}
							if(line == null) {
								// Stores the last function's body, which no following def line
								// will flush.
								if(funcName != null)
									id2example.put(funcName, def.toString());
								return true;
							}
							final String trimmedLine = line.trim();
							if(trimmedLine.startsWith(SKIP))
								;
							else if(trimmedLine.startsWith(DEF_NAME)) {
								// finish Method
								if(funcName != null) {
									id2example.put(funcName, def.toString());
									def.setLength(0);
								}
								// For "def test_Foo_bar(self):" the text between the first '_' and
								// '(' is "Foo_bar", which becomes the key "Foo.bar". A def line
								// without '(' throws, and the parse then returns false.
								funcName = trimmedLine.substring(trimmedLine.indexOf('_') + 1, trimmedLine.indexOf('('));
								funcName = funcName.replace('_', '.');
							} else if(trimmedLine.startsWith(BEGIN_DOC_IGNORE))
								docIgnore++;
							else if(trimmedLine.startsWith(END_DOC_IGNORE)) 
								docIgnore--;
							else if(docIgnore == 0 && trimmedLine.length() > 0) {
								// Test code is indented one more level (two levels 
								// instead of one). So in API test indent is one tab.
								final String toPrint = line.charAt(0) == '\t' ? line.substring(1) : line;
								// Blank lines and def lines are dropped. One leading tab is
								// removed and two are added, so "\t\tfoo()" is stored as
								// "\t\t\tfoo()".
								def.append("\t\t").append(toPrint).append('\n');
							}
						}
					} catch(final Throwable e) {
						// An IOException, such as a missing numbered file, is the normal end of
						// the scan, so it is not logged.
						if(!(e instanceof IOException)) {
							log.severe("parsing " + path + " in plugin " + plugin + " failed!", e);
							e.printStackTrace();
						}
						return false;
					} finally {
						// Runs on every exit path, including the early returns.
						IOUtilities.closeWithoutException(reader);
					}
				}
			};
		}
		return registry;
	}
	
	/**
	 * Static and shared by all callers; it stays null until one of the setters is called.
	 */
	private static IProject currentProject;
	
	public static void setCurrentProject(final IProject project) {
		currentProject = project;
	}
	
	public static void setCurrentProject(final IResource resource) {
		// A null resource clears the current project instead of throwing.
		currentProject = resource == null ? null : resource.getProject();
	}
	
	public static IProject getCurrentProject() {
		return currentProject;
	}
	
}
