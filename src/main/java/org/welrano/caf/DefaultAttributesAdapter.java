/*
 * Resolves the Path, Project, Name and Ext attributes for workspace resources, java.io.File
 * objects, adaptable objects and any other object through toString. An unknown attribute name
 * falls back to the full path, or to the label or string. prefixLength cuts that many leading
 * characters off a path. Only Path is a default attribute.
 */
package org.welrano.caf;

import java.io.File;
import java.io.Serializable;

import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.Viewer;

public class DefaultAttributesAdapter extends AbstractAttributesAdapter implements Serializable {

	private static final long serialVersionUID = -7621159171553304827L;
	
	public final static String[] ATTRS = new String[] {"Path", "Project", "Name", "Ext"};
	public static final int PATH = 0;
	private static final int PRJ = 1;
	public static final int NAME = 2;
	public static final int EXT = 3;
	
	/**
	 * The single default attribute is Path.
	 */
	private static final String[] DEF_ATTRS = { ATTRS[PATH] };
	private final int prefixLength; 

	public DefaultAttributesAdapter() {
		this(0);
	}
	
	/**
	 * prefixLength must not exceed any path length, or substring throws; with 6,
	 * "/proj/src/A.java" becomes "src/A.java".
	 */
	public DefaultAttributesAdapter(int prefixLength) {
		this.prefixLength = prefixLength;
	}

	@Override
	public Object getAttributeValue(Object item, String attr) {
		if (item instanceof IResource) {
			IResource r = (IResource)item;
			if (ATTRS[PATH].equals(attr)) {
				// Path and unknown attribute names take the same route, so a misspelled name still
				// yields the path.
				return prefixLength == 0 ? TextUtilities.toString(r.getFullPath()) : 
					TextUtilities.toString(r.getFullPath()).substring(prefixLength);
			} else if (ATTRS[NAME].equals(attr)) {
				return r.getName();
			} else if (ATTRS[EXT].equals(attr)) {
				return r.getFileExtension();
			} else if (ATTRS[PRJ].equals(attr)) {
				return r.getProject().getName();
			} else { // default to full path
				return prefixLength == 0 ? TextUtilities.toString(r.getFullPath()) : 
					TextUtilities.toString(r.getFullPath()).substring(prefixLength);
			}
		} else if (item instanceof File) {
			File f = (File)item;
			// Files have no Project branch, so Project falls through to the absolute path. The
			// prefix is cut before backslashes become slashes, so "C:\data\a.txt" with 3 gives
			// "data/a.txt".
			if (ATTRS[NAME].equals(attr)) {
				return f.getName();
			} else if (ATTRS[EXT].equals(attr)) {
				return TextUtilities.getFileExtensionWithoutDot(f.getName());
			} else { // default to full path
				// Be sure to use slash as file separator
				return prefixLength == 0 ? f.getAbsolutePath().replace('\\', '/') : 
					f.getAbsolutePath().substring(prefixLength).replace('\\', '/');
			}
		} else if (item instanceof IAdaptableObject) {
			// Every attribute except Ext returns the label, and Ext is derived from the label
			// text.
			if (ATTRS[EXT].equals(attr)) {
				return TextUtilities.getFileExtensionWithoutDot(((IAdaptableObject)item).getLabel());
			}
			return ((IAdaptableObject)item).getLabel();
		} else {
			if (ATTRS[EXT].equals(attr)) {
				return TextUtilities.getFileExtensionWithoutDot(item.toString());
			}
			return item.toString();
		}
	}
	
	@Override
	public String[] getAttributes() {
		return ATTRS;
	}
	
	@Override
	public String[] getDefaultAttributes() {
		return DEF_ATTRS;
	}

	@Override
	public boolean hasAttributes(Object item) {
		return true;
	}

	@Override
	public Continuation preSelect(Viewer viewer,
			MatchExpression matchExpression, Object item) {
		// Returns null instead of a Continuation, replacing the base tree-children check.
		return null;
	}

	@Override
	public int compare(Object a, Object b) {
		// Both arguments must be IResource; anything else fails the cast with ClassCastException.
		return TextUtilities.toString(((IResource)a).getFullPath()).compareTo(
				TextUtilities.toString((((IResource)b).getFullPath())));
	}
	
	public static String getProjectAttr() {
		return ATTRS[PRJ];
	}
	
}
