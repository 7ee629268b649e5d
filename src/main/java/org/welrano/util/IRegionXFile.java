/*
 * Region that also names the XFile it lies in.
 */
package org.welrano.util;

import org.welrano.io.XFile;

public interface IRegionXFile extends IRegion {

	XFile getFile();

}
