/*
 * Exercises IOUtilitiesWorkspace in three ways: zipping a folder tree under a progress monitor,
 * cancelling that zip, and copying a stream to a stream or a file while reporting progress. All
 * data lives in the JUnit temporary folder.
 */
package org.welrano.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 31 (zip of a folder tree) and 33 (copy with progress).
 */
class IOUtilitiesWorkspaceTest {

	@TempDir
	Path tmp;

	/**
	 * The tree holds a text file, a binary file with zero and negative bytes under sub, an empty
	 * file and an empty folder. The zip must therefore keep empty entries and folder names.
	 */
	private File makeTree() throws Exception {
		File root = tmp.resolve("root").toFile();
		Files.createDirectories(root.toPath().resolve("sub"));
		Files.createDirectories(root.toPath().resolve("emptydir"));
		Files.writeString(root.toPath().resolve("a.txt"), "hello zip, hello zip");
		Files.write(root.toPath().resolve("sub/b.bin"), new byte[] { 1, 2, 3, 0, -1 });
		Files.createFile(root.toPath().resolve("empty.txt"));
		return root;
	}

	@Test
	void job31_saveZipFile() throws Exception {
		File root = makeTree();
		File zip = tmp.resolve("out.zip").toFile();
		// Passing root for both folder arguments yields entry names relative to root, with no root
		// prefix, as the key check below shows.
		IOUtilitiesWorkspace.saveZipFile(new NullProgressMonitor(), zip, root, root);

		TreeMap<String, byte[]> read = new TreeMap<>();
		try (ZipFile in = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(in.entries())) {
				read.put(e.getName(), in.getInputStream(e).readAllBytes());
			}
		}
		// TreeMap sorts the names, so the check does not depend on the order the zip writes
		// entries. Folders end in a slash, and the empty folder must still appear.
		assertEquals("[a.txt, empty.txt, emptydir/, sub/, sub/b.bin]", read.keySet().toString());
		for (String name : new String[] { "a.txt", "empty.txt", "sub/b.bin" }) {
			assertArrayEquals(Files.readAllBytes(new File(root, name).toPath()), read.get(name), name);
		}
	}

	@Test
	void job31_cancelledZipLeavesNoFile() throws Exception {
		File root = makeTree();
		File zip = tmp.resolve("cancelled.zip").toFile();
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Cancelling before the call must stop the work and leave no partial archive on disk.
		monitor.setCanceled(true);
		IOUtilitiesWorkspace.saveZipFile(monitor, zip, root, root);
		assertFalse(zip.exists());
	}

	@Test
	void job33_copyWithMonitor() throws Exception {
		// Three MiB plus 17 bytes ends on a short tail. Each byte holds its index cut to eight
		// bits, so shifted, lost or repeated data fails the comparison.
		byte[] data = new byte[3 * 1024 * 1024 + 17];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		long[] worked = new long[1];
		NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void worked(int work) {
				worked[0] += work;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(data.length, IOUtilitiesWorkspace.copy(new ByteArrayInputStream(data), out, monitor));
		assertArrayEquals(data, out.toByteArray());
		// The worked units sum to exactly the byte count, so progress is reported in bytes.
		assertEquals(data.length, worked[0]);

		File file = tmp.resolve("copy.bin").toFile();
		assertEquals(data.length, IOUtilitiesWorkspace.copy(new ByteArrayInputStream(data), file, monitor));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));

		// The same monitor, now cancelled, makes the next copy throw instead of returning a count.
		monitor.setCanceled(true);
		assertThrows(OperationCanceledException.class,
				() -> IOUtilitiesWorkspace.copy(new ByteArrayInputStream(data), new ByteArrayOutputStream(), monitor));
	}
}
