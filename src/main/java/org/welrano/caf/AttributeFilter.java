package org.welrano.caf;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Viewer filter that keeps exactly the elements matching the expression; the parent element is
 * ignored.
 */
public class AttributeFilter extends ViewerFilter {

	private MatchExpression expr;

	public AttributeFilter(MatchExpression expr) {
		this.expr = expr;
	}
	
	/** Returns true, if the given element matches the expression 
	 *  and false otherwise.
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return expr.match(element);
	}
}
