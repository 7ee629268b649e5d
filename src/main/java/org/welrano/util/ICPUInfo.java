/*
 * Read-only description of a processor: vendor and type as strings.
 */
package org.welrano.util;

public interface ICPUInfo {

	String getVendor();

	String getType();

}
