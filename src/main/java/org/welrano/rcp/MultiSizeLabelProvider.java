/*
 * Combines every label provider contributed to the multiSizeLabelProvider extension point, sorted
 * by descending priority, and hands each request to the first one whose isHandled accepts the
 * element.
 */
package org.welrano.rcp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.welrano.caf.ITypeLabelProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.swt.graphics.Image;

public class MultiSizeLabelProvider extends BaseLabelProvider implements
		IMultiSizeLabelProvider {
	private static final String EXTENSION_POINT = "org.welrano.rcp.multiSizeLabelProvider";
	private static final String ATTR_PRIORITY = "priority";
	private static final String ATTR_CLASS = "class";

	/**
	 * Built once per instance at construction and never refreshed, so contributions added later
	 * are not seen.
	 */
	private List<IMultiSizeLabelProvider> labelProviders = getRegisteredProviders();

	@Override
	public boolean isHandled(Object element) {
		if (findProvider(element) != null)
			return true;
		return false;
	}

	@Override
	public Image getImage(Object element) {
		// The one-argument form always asks for the 16x16 size.
		return getImage(element, ITypeLabelProvider.ImageSize.SMALL_16x16);
	}

	@Override
	public String getText(Object element) {
		IMultiSizeLabelProvider provider = findProvider(element);
		// Null when no registered provider handles the element.
		return provider == null ? null : provider.getText(element);
	}

	@Override
	public Image getImage(Object element, ITypeLabelProvider.ImageSize imageSize) {
		IMultiSizeLabelProvider provider = findProvider(element);
		return provider == null ? null : provider.getImage(element, imageSize);
	}

	@Override
	public void dispose() {
		// Each delegate is disposed along with this provider.
		for (IMultiSizeLabelProvider labelProvider : labelProviders) {
			labelProvider.dispose();
		}
		super.dispose();
	}

	private IMultiSizeLabelProvider findProvider(Object element) {
		for (IMultiSizeLabelProvider labelProvider : labelProviders) {
			if (labelProvider.isHandled(element)) {
				return labelProvider;
			}
		}
		return null;
	}

	private List<IMultiSizeLabelProvider> getRegisteredProviders() {
		IConfigurationElement[] configurationElements = Platform
				.getExtensionRegistry().getConfigurationElementsFor(
						EXTENSION_POINT);
		// Each priority attribute must parse as an integer. Higher comes first: with priorities 10
		// and 5, compare returns 5 - 10 = -5, so the 10 sorts ahead.
		Arrays.sort(configurationElements,
				new Comparator<IConfigurationElement>() {
					@Override
					public int compare(IConfigurationElement e1,
							IConfigurationElement e2) {
						int p1 = Integer
								.parseInt(e1.getAttribute(ATTR_PRIORITY));
						int p2 = Integer
								.parseInt(e2.getAttribute(ATTR_PRIORITY));
						return p2 - p1;
					}
				});

		List<IMultiSizeLabelProvider> labelProviders = new ArrayList<IMultiSizeLabelProvider>();
		for (IConfigurationElement configurationElement : configurationElements) {
			try {
				IMultiSizeLabelProvider labelProvider = (IMultiSizeLabelProvider) configurationElement
						.createExecutableExtension(ATTR_CLASS);
				labelProviders.add(labelProvider);
			} catch (CoreException e) {
				Activator
						.getDefault()
						.log
						.warning("failed to instantiate label provider",
								e);
			}
		}
		return labelProviders;
	}
}
