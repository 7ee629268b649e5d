/*
 * Supplies default hooks for attribute adapters. Before selection, a tree element whose content
 * provider reports children is accepted without matching. Every other element goes on to matching,
 * and so does every filter call. The default attributes are the full attribute list.
 */
package org.welrano.caf;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public abstract class AbstractAttributesAdapter implements IAttributesAdapter {

	@Override
	public Continuation preSelect(Viewer viewer,
			MatchExpression matchExpression, Object item) {
		if (viewer instanceof TreeViewer) {
			// The cast assumes a tree viewer's content provider is an ITreeContentProvider.
			ITreeContentProvider cp = (ITreeContentProvider) ((TreeViewer) viewer)
					.getContentProvider();
			if (cp.hasChildren(item))
				return Continuation.TRUE; // Items with children are selected without matching
		}
		return Continuation.PERFORM_MATCH;
	}

	@Override
	public Continuation preFilter(Viewer viewer, MatchExpression matchExpression, Object elem) {
		return Continuation.PERFORM_MATCH;
}

	@Override
	public String[] getDefaultAttributes() {
		return getAttributes();
	}
}
