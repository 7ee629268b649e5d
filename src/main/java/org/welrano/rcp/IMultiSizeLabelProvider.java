package org.welrano.rcp;

import org.welrano.caf.ITypeLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Multi-size image label provider interface.
 */
public interface IMultiSizeLabelProvider extends ILabelProvider {

	/**
	 * Query if provider handles the specified element.
	 * 
	 * @param  element element.
	 * @return true if element is ours to handle, false otherwise.
	 */
	boolean isHandled(Object element);

	/**
	 * Returns image of the specified size for the specified element.
	 * 
	 * @param  element element
	 * @param  size    target size.
	 * @return image of the specified size.
	 */
	Image getImage(Object element, ITypeLabelProvider.ImageSize size);

	/**
	 * Default size (16x16) image handler.
	 * 
	 * @param  element element.
	 * @return image of size 16x16.
	 */
	default Image getImage(final Object element) {
		// Single-argument lookups from ILabelProvider always request the 16x16 size, so
		// implementors only need the sized variant.
		return getImage(element, ITypeLabelProvider.ImageSize.SMALL_16x16);
	}
}
