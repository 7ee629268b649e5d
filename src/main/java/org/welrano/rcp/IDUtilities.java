package org.welrano.rcp;

import org.welrano.util.TextUtilities;

/**
 * Provides some standard ID strings for the framework.
 */
public class IDUtilities {

	/** Debug mode. */
	private static final boolean DBG = System.getProperty("iddbg") != null;

	/** Console view id. */
	public static final String ID_CONSOLE_VIEW = "org.welrano.views.ConsoleView";

	/** System log view id. */
	public static final String ID_LOG_VIEW = "org.welrano.views.logView";

	/** Problems view id. */
	public static final String ID_PROBLEMS_VIEW = "org.welrano.views.ProblemView";

	/** Progress view id. */
	public static final String ID_PROGRESS_VIEW = "org.welrano.views.ProgressView";

	/** Resource navigator view id. */
	public static final String ID_RES_NAVIGATOR = "org.eclipse.ui.views.ResourceNavigator";

	/** Class attribute. */
	public static final String ATTR_CLASS = "class";

	/** ID attribute. */
	public static final String ATTR_ID = "id";

	/** Instance attribute. */
	public static final String ATTR_INSTANCE = "createInstance";

	/** Name attribute. */
	public static final String ATTR_NAME = "name";

	/** Type attribute. */
	public static final String ATTR_TYPE = "type";

	/** Group attribute. */
	public static final String ATTR_GROUP = "group";

	/** Icon attribute. */
	public static final String ATTR_ICON = "icon";

	/** Description attribute. */
	public static final String ATTR_DESCRIPTION = "description";

	/** Perspective type. */
	public static final String PERSPECTIVE = "perspective";

	/** IDE workbench id. */
	public static final String ID_IDE_WORKBENCH = "org.eclipse.ui.ide";

	/** Content outline view id. */
	public static final String ID_CONTENT_OUTLINE = "org.eclipse.ui.views.ContentOutline";

	/** Search preferences id. */
	public static final String ID_SEARCH_PREFS = "org.eclipse.search.preferences.SearchPreferencePage";

	/**
	 * Returns ID string for a specified <code>Class</code>.
	 * 
	 * @param  classType the <code>Class</code> for which
	 *         ID string will be returned.
	 * @return ID string.
	 */
	public static String id(final Class<?> classType) {
		String id = _id(classType.getName());
		if (DBG) Log.consoleOut("id", "Creating id: <" + id + ">");
		// Interned so equal ids share one instance across callers.
		return TextUtilities.intern(id);
	}

	/**
	 * Constructs an ID for the given class name.
	 * 
	 * @param  name class name for which ID will be constructed.
	 * @return ID string.
	 */
	private static String _id(final String name) {
		String id;
		// Order matters: a name matching several tests (for example an Action class in a views
		// package) takes the first branch, so actions win over plugins, editors and views.
		if (isAction(name)) {
			id = idfy(name, "Action");
		} else if (isPlugin(name) || isWorkbenchAdvisor(name)) {
			// Activators and workbench advisors are identified by their package alone, so
			// org.x.Activator becomes "org.x".
			id = name.substring(0, name.lastIndexOf('.'));
		} else if (isEditor(name)) {
			id = idfyInfix(name, "Editor");
		} else if (isViewPart(name)) {
			id = idfyInfix(name, "View");
		} else {
			int i = name.lastIndexOf('.');
			// Default case lowercases only the first letter of the simple name: org.x.FooBar
			// becomes "org.x.fooBar". A name with no dot gives i = -1 and lowercases its first
			// character.
			id = (name.substring(0, i + 1) + Character.toLowerCase(name.charAt(i + 1)) + name.substring(i + 2));
		}
		return id;
	}

	/**
	 * Returns true if class name ends with "Activator" string.
	 * 
	 * @param  name name that represents class.
	 * @return true if provided class name is activator.
	 */
	private static boolean isPlugin(final String name) {
		return name.toLowerCase().endsWith("activator");
	}

	/**
	 * Returns true if class name ends with "ApplicationWorkbenchAdvisor" string.
	 * 
	 * @param  name name that represents class.
	 * @return true if provided class name is ApplicationWorkbenchAdvisor.
	 */
	private static boolean isWorkbenchAdvisor(final String name) {
		return name.toLowerCase().endsWith("applicationworkbenchadvisor");
	}

	/**
	 * Returns true if class name ends with "View" string or lies in a "view" or "views" package.
	 * 
	 * @param  name name that represents class.
	 * @return true if provided class name is View.
	 */
	private static boolean isViewPart(final String name) {
		if (name.toLowerCase().endsWith("view") || name.toLowerCase().contains(".view.") || name.toLowerCase().contains(".views.")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if class name ends with "Editor" string or lies in an "editor" or "editors" package.
	 * 
	 * @param  name name that represents class.
	 * @return true if provided class name is Editor.
	 */
	private static boolean isEditor(final String name) {
		if (name.toLowerCase().endsWith("editor") || name.toLowerCase().contains(".editor.") || name.toLowerCase().contains(".editors.")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if class name ends with "Action" string or lies in an "action" or "actions" package.
	 * 
	 * @param  name name that represents class.
	 * @return true if provided class name is Action.
	 */
	private static boolean isAction(final String name) {
		if (name.toLowerCase().endsWith("action") || name.toLowerCase().contains(".action.") || name.toLowerCase().contains(".actions.")) {
			return true;
		}
		return false;
	}

	private static String idfyInfix(final String name, final String type) {
		String id = idfy(name, type);
		int i = id.lastIndexOf('.');
		// Inserts the lowercased type as an extra segment before the simple name: org.x.FooEditor
		// becomes "org.x.editor.foo".
		return (id.substring(0, i) + "." + type.toLowerCase() + id.substring(i));
	}

	private static String idfy(String name, final String type) {
		// The suffix test is case-sensitive, unlike the is* checks, so "FooVIEW" keeps its suffix
		// while still being classed as a view.
		if (name.endsWith(type)) {
			name = name.substring(0, name.length() - type.length());
		}
		StringBuilder builder = new StringBuilder();
		// Assumes a non-empty name; a class named exactly like the type leaves an empty string
		// here and charAt(0) throws.
		builder.append(name.charAt(0));
		for (int i = 1; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Lowercases every character that follows a dot, so each package segment and the
			// simple name start in lower case; "org.X.FooAction" gives "org.x.foo".
			builder.append(name.charAt(i - 1) == '.' ? Character.toLowerCase(ch) : ch);
		}
		return builder.toString();
	}

	/**
	 * Returns ID string for a specified <code>Class</code> and an element.
	 * 
	 * @param  classType the <code>Class</code> for which
	 *         ID string will be returned.
	 * @param  element   ID sub-string that will be used for ID string
	 *                   for current <code>Class</code> type.
	 *
	 * @return ID string.
	 */
	public static String id(final Class<?> classType, final String element) {
		String id = _id(classType, element);
		if (DBG) Log.consoleOut("id", "Creating id: <" + id + ">");
		return TextUtilities.intern(id);
	}

	/**
	 * Constructs an ID for the given class and element.
	 * 
	 * @param  classType class for which ID will be constructed.
	 * @param  element   ID sub-string appended to the class ID.
	 * @return ID string.
	 */
	public static String _id(final Class<?> classType, final String element) {
		// Uses the same derivation as id(Class) and appends ".element"; a null element yields the
		// text "null".
		return TextUtilities.intern(_id(classType.getName()) + "." + element);
	}
}
