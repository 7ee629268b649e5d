/*
 * Supplies text and an image at a requested size for elements implementing ITypeLabelProvider,
 * taken from the element itself. Any other element gets null from both methods, and isHandled
 * reports which case applies.
 */
package org.welrano.rcp;

import org.welrano.caf.ITypeLabelProvider;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.swt.graphics.Image;

public class TypeLabelProvider extends BaseLabelProvider implements IMultiSizeLabelProvider {
	@Override
	public String getText(Object element) {
		return element instanceof ITypeLabelProvider ? ((ITypeLabelProvider)element).getTypeLabel() : null;
	}
	@Override
	public boolean isHandled(Object element) {
		return element instanceof ITypeLabelProvider;
	}
	
	@Override
	public Image getImage(Object element, ITypeLabelProvider.ImageSize size) {
		return element instanceof ITypeLabelProvider ? ((ITypeLabelProvider)element).getTypeImage(size) : null;
	}

}
