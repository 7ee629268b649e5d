/*
 * Checks MIME lookups in several directions: content type from a file name, the content-types
 * table handed to the JDK through a system property, fallback to the JDK's file name map,
 * extensions from types, and wildcard matching. It also round-trips type descriptions through a
 * properties file. A second test edits the private extension table by reflection to see which of
 * several types for one extension wins.
 */
package org.welrano.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 35: MIME types from the shipped file_type_map.properties.
 */
class MIMETest {

	@Test
	void job35_typesAndExtensions(@TempDir Path tmp) throws Exception {
		// Only the last extension counts: the dot in the folder name is ignored, and so is the
		// upper case.
		assertEquals("image/png", MIME.getContentTypeFor("dir.d/Photo.PNG"));
		assertEquals(MIME.IMAGE_JPEG, MIME.getContentTypeFor(new File("a.jpeg")));
		// A name without an extension falls back to the octet-stream type.
		assertEquals(MIME.APPLICATION_OCTETSTREAM, MIME.getContentTypeFor("README"));
		// The content-types table handed to the JDK lists the extensions under the key it reads.
		final Properties table = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("content.types.user.table"))) {
			table.load(in);
		}
		assertTrue(table.getProperty("application/pdf").contains("file_extensions=.pdf"));
		// An extension MIME does not know is looked up in the JDK's map.
		final FileNameMap old = URLConnection.getFileNameMap();
		// The JDK map is global, so the old one is put back in finally even if the assertion
		// fails.
		URLConnection.setFileNameMap(name -> name.endsWith(".zzq") ? "application/x-zzq" : null);
		try {
			assertEquals("application/x-zzq", MIME.getContentTypeFor("a.zzq"));
		} finally {
			URLConnection.setFileNameMap(old);
		}
		assertEquals(Set.of(".html", ".htm"), Set.of(MIME.getExtensionsFor("text/html")));
		// A comma-separated list, with or without spaces, gives extensions in list order, and a
		// type nobody knows adds nothing.
		assertArrayEquals(new String[] { ".png", ".gif" }, MIME.getExtensionsFor("image/png, image/gif"));
		assertArrayEquals(new String[] { ".png" }, MIME.getExtensionsFor("image/png,x-none/x"));
		// The second argument is placed before each extension, here giving a glob.
		assertArrayEquals(new String[] { "*.pdf" }, MIME.getExtensionsFor("application/pdf", "*"));
		assertTrue(MIME.match("image/png", "image/*"));
		assertTrue(MIME.match("image/png", "*/png"));
		assertFalse(MIME.match("image/png", "text/*"));
		assertTrue(MIME.match(MIME.getContentTypesFor("a.txt"), "text/html", "text/plain"));

		final Set<MIME.Info> infos = new HashSet<>();
		infos.add(new MIME.Info("ABC", "Alpha", "application/x-abc"));
		infos.add(new MIME.Info(".def", "?", "application/x-def"));
		final File file = tmp.resolve("types.properties").toFile();
		MIME.store(file, infos);
		final MIME.Info[] loaded = MIME.load(file);
		// One entry comes back: the ABC one, with its extension lower-cased and dotted. The one
		// described as "?" is not loaded.
		assertEquals(1, loaded.length);
		assertEquals(new MIME.Info(".abc", "Alpha", "application/x-abc"), loaded[0]);
		assertEquals("Alpha", loaded[0].description);
	}

	@Test
	@SuppressWarnings("unchecked")
	void mostStandardTypeWinsInAnyOrder() throws Exception {
		final Field f = MIME.class.getDeclaredField("EXT2MIME");
		f.setAccessible(true);
		final Map<String, String[]> ext2mime = (Map<String, String[]>) f.get(null);
		try {
			// The image type wins although it is listed second, so order in the table does not
			// decide.
			ext2mime.put("zzs", new String[] { "x-b/c", "image/x-a" });
			assertEquals("image/x-a", MIME.getContentTypeFor("a.zzs"));
			// Without a standard type the shortest name wins.
			ext2mime.put("zzs", new String[] { "x-bbb/c", "x-b/c" });
			assertEquals("x-b/c", MIME.getContentTypeFor("a.zzs"));
		} finally {
			// Removing the key in finally leaves the shared static table as other tests expect it.
			ext2mime.remove("zzs");
		}
	}
}
