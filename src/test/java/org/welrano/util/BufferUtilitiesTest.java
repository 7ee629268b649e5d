/*
 * Tests BufferUtilities. It covers direct allocation in native byte order, fill and arraycopy
 * (including copies within one buffer), hashing of buffer contents, and unmapping a file mapping
 * through a weak reference. It also covers rate-limited warnings for a failed allocation. The last
 * test changes the static lastWarning field and pumps the default Display, so it depends on that
 * shared state.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 56: direct buffers, their hashes and unmapping a mapped file.
 */
@SuppressWarnings("nls")
class BufferUtilitiesTest {

	/**
	 * The mapping stays valid after the channel is closed, so the buffer returned here can still
	 * be read.
	 */
	private static MappedByteBuffer map(Path file) throws Exception {
		Files.write(file, "mapped".getBytes(StandardCharsets.US_ASCII));
		try (FileChannel channel = FileChannel.open(file)) {
			return channel.map(FileChannel.MapMode.READ_ONLY, 0, 6);
		}
	}

	@Test
	void job56_directBuffers(@TempDir Path dir) throws Exception {
		final ByteBuffer buffer = BufferUtilities.allocateDirect(8);
		assertTrue(buffer.isDirect());
		assertEquals(ByteOrder.nativeOrder(), buffer.order());
		// After the fill the buffer reads "--------".
		BufferUtilities.fill(buffer, 0, 8, (byte) '-');
		final ByteBuffer src = ByteBuffer.wrap("abcdef".getBytes(StandardCharsets.US_ASCII));
		// This copies "bcd" from source offset 1 into buffer offsets 2-4, giving "--bcd---".
		BufferUtilities.arraycopy(src, 1, buffer, 2, 3);
		// The copy takes offsets as arguments and leaves the source's limit at 6.
		assertEquals(6, src.limit());
		// Overlapping copy: offsets 2-5 ("bcd-") go to 0-3, giving "bcd-d---", as if copied
		// through a temporary.
		BufferUtilities.arraycopy(buffer, 2, buffer, 0, 4);
		final byte[] expected = "bcd-d---".getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(expected, BufferUtilities.toByteArray(buffer));
		// The hashes cover all eight bytes, as the JDK digest of the same array shows.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(expected), BufferUtilities.md5(buffer));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(expected), BufferUtilities.sha1(buffer));

		MappedByteBuffer mapped = map(dir.resolve("a.bin"));
		assertEquals('m', mapped.get(0));
		final WeakReference<MappedByteBuffer> ref = new WeakReference<>(mapped);
		// Dropping the strong reference lets the buffer be collected, so forceUnmap can succeed
		// and clear ref.
		mapped = null;
		assertTrue(BufferUtilities.forceUnmap(dir.resolve("a.bin").toFile(), ref));
		assertNull(ref.get());
	}

	/** Without --add-opens the cleaner is out of reach, so forceUnmap waits for the GC, here till its last round. */
	@Test
	void bufferReleasedInTheLastRoundIsUnmapped(@TempDir Path dir) throws Exception {
		final MappedByteBuffer buffer = map(dir.resolve("b.bin"));
		final AtomicInteger calls = new AtomicInteger();
		final WeakReference<MappedByteBuffer> ref = new WeakReference<>(buffer) {
			@Override
			public MappedByteBuffer get() {
				// the call before the rounds and one check per round see the buffer
				return calls.incrementAndGet() <= 101 ? buffer : null;
			}
		};
		assertTrue(BufferUtilities.forceUnmap(dir.resolve("b.bin").toFile(), ref));
		// Call 102 is the first to see null; forceUnmap stops there and makes no further call.
		assertEquals(102, calls.get());
	}

	/** After a failure, the next dialog may come one interval after the last dialog, not after the last failure. */
	@Test
	void allocateFailureWarnsOncePerInterval() throws Exception {
		final Field lastWarning = BufferUtilities.class.getDeclaredField("lastWarning");
		lastWarning.setAccessible(true);
		// This puts the last warning 1.5 s short of a five-minute interval, so the first failure
		// still falls inside it.
		lastWarning.setLong(null, System.currentTimeMillis() - 5 * 60 * 1000 + 1500);
		// Inside the interval, the failure only prints a "Supressed" notice.
		assertTrue(allocateFailureLog().contains("Supressed"));
		// After two more seconds the interval counted from the last dialog has passed, even though
		// a failure just happened.
		Thread.sleep(2000);
		assertFalse(allocateFailureLog().contains("Supressed"));
		final Display display = Display.getDefault();
		final Shell[] before = display.getShells();
		// readAndDispatch returns false once the event queue is empty, which ends the loop.
		while (display.readAndDispatch()) {
			// opens the dialog
		}
		// Shells that were not there before the loop came from the warning and are closed so they
		// do not outlive the test.
		for (Shell shell : display.getShells()) {
			if (!Arrays.asList(before).contains(shell)) {
				shell.close();
			}
		}
	}

	private static String allocateFailureLog() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		// The failure message goes to System.out, so it is captured here and the stream is
		// restored in finally.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			// ByteBuffer.allocateDirect rejects a negative capacity with IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> BufferUtilities.allocateDirect(-1));
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
