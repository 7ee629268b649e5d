/*
 * Span within text: start offset, length and zero-based line.
 */
package org.welrano.util;

public interface IRegion {

	int getStart();

	int getLength();

	int getLineZeroBased();

}
