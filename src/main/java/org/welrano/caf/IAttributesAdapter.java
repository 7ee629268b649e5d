package org.welrano.caf;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;

/**
 * Describes an object's named attributes for filtering and comparing, and lets the filter decide
 * early.
 */
public interface IAttributesAdapter extends Comparator<Object>
{
	/**
	 * TRUE and FALSE decide the match directly; PERFORM_MATCH asks for normal attribute matching.
	 */
	public static enum Continuation {TRUE, FALSE, PERFORM_MATCH};

	public String[] getAttributes();

	public boolean hasAttributes(Object o);

	public Object getAttributeValue(Object o, String attributename);

	/**
	 * Method is called by filter to decide if the object needs further matching or if it is just positive or negative
	 * 
	 * @param viewer
	 *            Viewer showing the object
	 * @param expression
	 *            Which object are we looking for?
	 * @param element
	 *            Object to map
	 * 
	 * @return One of the Continuation values
	 */
	public Continuation preSelect(Viewer viewer, MatchExpression expression, Object element);

	/**
	 * Method is called by filter to decide if the object needs further matching or if it is just positive or negative
	 * 
	 * @param viewer
	 *            Viewer showing the object
	 * @param expression
	 *            Which object are we looking for?
	 * @param element
	 *            Object to map
	 * 
	 * @return One of the Continuation values
	 */
	public Continuation preFilter(Viewer viewer, MatchExpression expression, Object element);

	/**
	 * Attributes to use when the user names none.
	 */
	public String[] getDefaultAttributes();

}
