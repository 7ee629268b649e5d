/*
 * Gives a type's label, an image in one of two sizes, and a sort key.
 */
package org.welrano.caf;

import org.eclipse.swt.graphics.Image;

public interface ITypeLabelProvider
{
	public static enum ImageSize {SMALL_16x16, WIDE_42x32};

	public String getTypeLabel();
	public Image getTypeImage(ImageSize size);
	public float getTypeSortKey();
}
