/*
 * Checks that DPIUtilities follows the zoom set in SWT's DPIUtil, with cursor sizes scaled by that
 * zoom. The global DPI settings are saved first and restored in finally.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * Job 58: device and cursor zoom.
 */
class DPIUtilitiesTest {

	@Test
	void job58_zoom() {
		// This creates the default Display before DPIUtil is read, so the saved values are the
		// ones in use.
		Display.getDefault();
		final int zoom = DPIUtil.getDeviceZoom();
		final boolean cairo = DPIUtil.useCairoAutoScale();
		try {
			// Double scaling, scaled by SWT rather than by cairo.
			DPIUtil.setUseCairoAutoScale(false);
			DPIUtil.setDeviceZoom(200);
			assertEquals(200, DPIUtilities.getDeviceZoom());
			assertEquals(200, DPIUtilities.getDeviceZoomCursor());
			// At 200% zoom, a 16-pixel cursor becomes 16 * 200 / 100 = 32.
			assertEquals(32, DPIUtilities.autoScaleUpCursor(16));
		} finally {
			DPIUtil.setUseCairoAutoScale(cairo);
			DPIUtil.setDeviceZoom(zoom);
		}
		// Once the settings are restored, DPIUtilities reports the saved zoom again.
		assertEquals(zoom, DPIUtilities.getDeviceZoom());
	}
}
