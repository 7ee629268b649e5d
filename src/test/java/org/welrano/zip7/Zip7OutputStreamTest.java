/*
 * Builds a small folder tree holding a text file, a patterned binary, an empty file and an empty
 * folder, archives it in each compression mode, and reads the archive back with commons-compress.
 * Each entry is matched against the file at the same relative path for type, bytes, size and
 * modification time.
 */
package org.welrano.zip7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.welrano.io.IOUtilitiesWorkspace;
import org.welrano.zip7.ArchiveDatabase.Compress;

/**
 * Job 32: 7z archives of a folder tree written by IOUtilitiesWorkspace.save7ZipFile, read back by commons-compress
 * (and by 7zz where present).
 */
class Zip7OutputStreamTest {

	@TempDir
	Path tmp;

	@ParameterizedTest
	@EnumSource(Compress.class)
	void job32_7zArchive(Compress mode) throws Exception {
		File root = tmp.resolve("root").toFile();
		Files.createDirectories(root.toPath().resolve("sub"));
		Files.createDirectories(root.toPath().resolve("emptydir"));
		Files.writeString(root.toPath().resolve("a.txt"), "hello 7z, hello 7z, hello 7z");
		byte[] big = new byte[200_000];
		for (int i = 0; i < big.length; i++) {
			// The i*31/7 pattern gives repeating but varying bytes across all 200000 positions.
			big[i] = (byte) (i * 31 / 7);
		}
		Files.write(root.toPath().resolve("sub/b.bin"), big);
		Files.createFile(root.toPath().resolve("empty.txt"));
		File archive = tmp.resolve("out.7z").toFile();

		IOUtilitiesWorkspace.save7ZipFile(new NullProgressMonitor(), archive, root, mode, root);

		TreeMap<String, SevenZArchiveEntry> read = new TreeMap<>();
		try (SevenZFile in = SevenZFile.builder().setFile(archive).get()) {
			for (SevenZArchiveEntry e; (e = in.getNextEntry()) != null;) {
				read.put(e.getName(), e);
				File f = new File(root, e.getName());
				assertEquals(f.isDirectory(), e.isDirectory(), e.getName());
				if (!f.isDirectory()) {
					// Entries without a stream, such as empty.txt, read as zero bytes.
					byte[] bytes = e.hasStream() ? in.getInputStream(e).readAllBytes() : new byte[0];
					assertArrayEquals(Files.readAllBytes(f.toPath()), bytes, e.getName());
					assertEquals(f.length(), e.getSize(), e.getName());
					assertEquals(f.lastModified(), e.getLastModifiedDate().getTime(), e.getName());
				}
			}
		}
		// TreeMap sorts the names, so the expected list ignores archive order. It includes both
		// folders, with / as the separator.
		assertEquals("[a.txt, empty.txt, emptydir, sub, sub/b.bin]", read.keySet().toString());
		// The external 7zz integrity test runs only where that binary is executable, and it must
		// exit with 0 and report success.
		if (new File("/usr/bin/7zz").canExecute()) {
			Process p = new ProcessBuilder("/usr/bin/7zz", "t", archive.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor(), out);
			assertTrue(out.contains("Everything is Ok"), out);
		}
	}
}
