/*
 * An IOException subtype that adds no state beyond its serialVersionUID.
 */
package org.welrano.io;

import java.io.IOException;

public class IOCancelException extends IOException {
	private static final long serialVersionUID = 5017428686017475722L;

}
