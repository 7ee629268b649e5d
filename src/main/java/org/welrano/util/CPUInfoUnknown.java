/*
 * Fallback ICPUInfo that reports "Unknown" as both vendor and type.
 */
package org.welrano.util;

public class CPUInfoUnknown implements ICPUInfo {

    @Override
    public String getType() {
        return "Unknown"; //$NON-NLS-1$
    }

    @Override
    public String getVendor() {
        return "Unknown"; //$NON-NLS-1$
    }
    
}
