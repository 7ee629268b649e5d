package org.welrano.util;

import org.eclipse.swt.internal.DPIUtil;

/**
 * Helpers to get info related to the current device DPI.
 */
public class DPIUtilities {
    
    /**
     * @return the device zoom in percent
     */
    public static int getDeviceZoom() {
        return DPIUtil.getDeviceZoom();
    }
    
    /**
     * @return the zoom used for cursors, in percent
     */
    public static int getDeviceZoomCursor() {
        // Scaling 100 gives the cursor zoom as a percentage, for example 200 at double scaling.
        return DPIUtil.autoScaleUp(100);
    }
    
    /**
     * Scales a value up for use with cursors.
     */
    public static int autoScaleUpCursor(int x) {
        // Uses the same scale factor as getDeviceZoomCursor().
        return DPIUtil.autoScaleUp(x);
    }

}
