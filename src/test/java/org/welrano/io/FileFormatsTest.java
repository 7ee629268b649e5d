/*
 * Checks that FileFormats builds file dialog filter patterns and descriptions from extensions and
 * tests files against them. It also checks the accept-all state made from a null array and how
 * repeated formats are handled.
 */
package org.welrano.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Job 36: file dialog filters and file checks.
 */
class FileFormatsTest {

	@Test
	void job36_filtersAndChecks() {
		// The empty string adds no format, so two entries follow. "PNG" becomes lower case with a
		// leading dot, while ".jpg" keeps its own text in the description.
		final FileFormats formats = new FileFormats("PNG", "", ".jpg");
		assertArrayEquals(new String[] { "*.png", "*.jpg" }, formats.getExtensionFilters());
		assertArrayEquals(new String[] { "PNG file", ".jpg file" }, formats.getDescriptions());
		// The match ignores case and the folder part of the path.
		assertTrue(formats.isValid(new File("dir/Photo.PNG")));
		assertFalse(formats.isValid(new File("photo.gif")));
		assertEquals(".jpg", formats.getExtensionWithDot(1));
		// Index 2 is past the two formats and gives null rather than an exception.
		assertNull(formats.getExtensionWithDot(2));
		assertArrayEquals(new String[] { "image/png" }, formats.iterator().next().getContentTypes());
	}

	@Test
	void acceptAllAndDuplicates() {
		final FileFormats all = new FileFormats((String[]) null);
		assertTrue(all.isValid(new File("any.thing")));
		assertArrayEquals(new String[] { "*.*" }, all.getExtensionFilters());
		assertArrayEquals(new String[] { "All files" }, all.getDescriptions());
		// Adding a format ends accept-all; an equal format is listed once.
		all.add(new FileFormat("txt", "Text"));
		all.add(new FileFormat(".txt", "Text"));
		assertArrayEquals(new String[] { "*.txt" }, all.getExtensionFilters());
		assertFalse(all.isValid(new File("any.thing")));
		// Unlike the null array above, the no-argument constructor accepts nothing.
		assertFalse(new FileFormats().isValid(new File("a.txt")));
	}
}
