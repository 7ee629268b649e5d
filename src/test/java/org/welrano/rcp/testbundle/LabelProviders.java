package org.welrano.rcp.testbundle;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.welrano.caf.ITypeLabelProvider.ImageSize;
import org.welrano.rcp.IMultiSizeLabelProvider;

/**
 * Contributed to multiSizeLabelProvider: {@link High} (priority 10) and {@link Low} (priority 5),
 * each labels with its own name.
 */
public final class LabelProviders {

	private LabelProviders() {
	}

	/**
	 * Labels strings "high".
	 */
	public static class High extends LabelProvider implements IMultiSizeLabelProvider {

		@Override
		public boolean isHandled(Object element) {
			// Only strings are handled; any other element is left to another provider.
			return element instanceof String;
		}

		@Override
		public String getText(Object element) {
			return "high";
		}

		@Override
		public Image getImage(Object element, ImageSize size) {
			return null;
		}
	}

	/**
	 * Labels anything "low".
	 */
	public static class Low extends High {

		@Override
		public boolean isHandled(Object element) {
			return true;
		}

		@Override
		public String getText(Object element) {
			return "low";
		}
	}
}
