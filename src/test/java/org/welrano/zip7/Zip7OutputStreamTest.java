package org.welrano.zip7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.welrano.zip7.ArchiveDatabase.Compress;

/**
 * Job 32: 7z archives of a folder tree written by Zip7OutputStream, read back by commons-compress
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
			big[i] = (byte) (i * 31 / 7);
		}
		Files.write(root.toPath().resolve("sub/b.bin"), big);
		Files.createFile(root.toPath().resolve("empty.txt"));
		File archive = tmp.resolve("out.7z").toFile();

		// As IOUtilitiesWorkspace.save7ZipFile does it, whose I18N progress texts need the OSGi class loader.
		try (RandomAccessFile raf = new RandomAccessFile(archive, "rw"); Zip7OutputStream os = new Zip7OutputStream(raf, mode)) {
			write(root, root, os);
		}

		TreeMap<String, SevenZArchiveEntry> read = new TreeMap<>();
		try (SevenZFile in = SevenZFile.builder().setFile(archive).get()) {
			for (SevenZArchiveEntry e; (e = in.getNextEntry()) != null;) {
				read.put(e.getName(), e);
				File f = new File(root, e.getName());
				assertEquals(f.isDirectory(), e.isDirectory(), e.getName());
				if (!f.isDirectory()) {
					byte[] bytes = e.hasStream() ? in.getInputStream(e).readAllBytes() : new byte[0];
					assertArrayEquals(Files.readAllBytes(f.toPath()), bytes, e.getName());
					assertEquals(f.length(), e.getSize(), e.getName());
					assertEquals(f.lastModified(), e.getLastModifiedDate().getTime(), e.getName());
				}
			}
		}
		assertEquals("[a.txt, empty.txt, emptydir, sub, sub/b.bin]", read.keySet().toString());
		if (new File("/usr/bin/7zz").canExecute()) {
			Process p = new ProcessBuilder("/usr/bin/7zz", "t", archive.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(0, p.waitFor(), out);
			assertTrue(out.contains("Everything is Ok"), out);
		}
	}

	private static void write(File root, File folder, Zip7OutputStream os) throws IOException {
		for (File file : folder.listFiles()) {
			os.putNextEntry(new Zip7Entry(root, file));
			if (file.isDirectory()) {
				write(root, file, os);
			} else {
				Files.copy(file.toPath(), os);
				os.closeEntry();
			}
		}
	}
}
