package org.welrano.caf;

/**
 * Type label provider that can also supply a more detailed per-subtype label.
 */
public interface IMultiTypeLabelProvider extends ITypeLabelProvider
{
	/**
	 * For some providers like e.g. ExpressionProvider it is not sufficient to provide one image for all subtypes.
	 * For those multiple images are required. This flag arms the provider manager to select a second more detailed image
	 * based on the adapter.
	 */
	public String getMultiTypeLabel();
}
