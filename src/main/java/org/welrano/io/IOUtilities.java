package org.welrano.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.welrano.collections.LongList;
import org.welrano.rcp.Activator;
import org.welrano.rcp.Log;

/**
 * IO utilities working on plain files and streams.
 */
public class IOUtilities {
	protected static final Log log = Activator.getDefault().log;

	/**
	 * When true, folders and files named ".svn" are skipped when counting and zipping files.
	 */
	public static boolean IGNORE_SVN_FILES = true;

	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Copies the content of an input stream into a file. The input stream is not closed.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param outputFile
	 *            The file to write to
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If reading or writing fails
	 */
	public static long copy(InputStream inputStream, File outputFile) throws IOException {
		// Closes the file even when copying fails. The input stays open for the caller.
		try (OutputStream out = new FileOutputStream(outputFile)) {
			return copy(inputStream, out);
		}
	}

	/**
	 * Copies data from the input stream to the output stream till the end of the input stream.
	 * Neither stream is closed; the output is flushed.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param outputStream
	 *            The output to write into
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If reading or writing fails
	 */
	public static long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		long copied = 0;
		int len;
		// read blocks until at least one byte arrives or the stream ends, so only -1 ends the
		// loop.
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
			copied += len;
		}
		// Flushes once, after the last chunk.
		outputStream.flush();
		return copied;
	}

	/**
	 * Copies the content of a file into an output stream, which is not closed.
	 * 
	 * @param inputFile
	 *            The file to read from
	 * @param outputStream
	 *            The output to write into
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If reading or writing fails
	 */
	public static long copy(File inputFile, OutputStream outputStream) throws IOException {
		try (InputStream in = new FileInputStream(inputFile)) {
			return copy(in, outputStream);
		}
	}

	/**
	 * Writes the bytes into a file, replacing its content.
	 * 
	 * @param data
	 *            The bytes to write
	 * @param outputFile
	 *            The file to write to
	 * @throws IOException
	 *             If writing fails
	 */
	public static void copy(byte[] data, File outputFile) throws IOException {
		try (OutputStream out = new FileOutputStream(outputFile)) {
			out.write(data);
		}
	}

	/**
	 * Reads the input stream till its end. The stream is not closed.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @return The bytes read
	 * @throws IOException
	 *             If reading fails
	 */
	public static byte[] readFully(InputStream inputStream) throws IOException {
		return inputStream.readAllBytes();
	}

	/**
	 * Reads the whole content of a file.
	 * 
	 * @param file
	 *            The file to read
	 * @return The content of the file
	 * @throws IOException
	 *             If reading fails
	 */
	public static byte[] readFully(File file) throws IOException {
		// Files.readAllBytes fails with an OutOfMemoryError for files too large for one array
		// (over about 2 GB).
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Reads the input stream till its end and decodes the bytes. The stream is not closed.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param charset
	 *            The charset of the text
	 * @return The text read
	 * @throws IOException
	 *             If reading fails
	 */
	public static String readFullyString(InputStream inputStream, Charset charset) throws IOException {
		// Malformed input for the charset is replaced with the charset's replacement text, not
		// reported.
		return new String(readFully(inputStream), charset);
	}

	/**
	 * Deletes a file, or a folder with everything in it. Symbolic links are deleted, not
	 * followed.
	 * 
	 * @param file
	 *            The file or folder to delete
	 * @return true if the file no longer exists
	 */
	public static boolean delete(File file) {
		// A link to a folder also counts as a directory. Without the link check, the contents of
		// its target would be deleted.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			final File[] children = file.listFiles();
			// listFiles returns null when the folder cannot be read. The children then stay, and
			// deleting the folder itself fails.
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		// Counts a file that was already gone as deleted. A folder whose children could not all be
		// deleted is not empty, so it stays and the result is false.
		return file.delete() || !file.exists();
	}

	/**
	 * Deletes the files in the temp directory whose names start with the prefix and end with the
	 * suffix, like those left by {@link File#createTempFile(String, String)}.
	 * 
	 * @param prefix
	 *            The start of the names
	 * @param suffix
	 *            The end of the names
	 */
	public static void deleteTempFiles(String prefix, String suffix) {
		// Null when the temp directory is missing or unreadable.
		final File[] files = getTempDir().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			final String name = file.getName();
			// isFile keeps folders with matching names. A file that cannot be deleted is skipped
			// without notice.
			if (name.startsWith(prefix) && name.endsWith(suffix) && file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * @return the temp directory of the JVM ("java.io.tmpdir")
	 */
	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * @param file
	 *            A file (can be null)
	 * @return true if the given file exists, is a normal file and can be read
	 */
	public static boolean isReadable(File file) {
		return file != null && file.isFile() && file.canRead();
	}

	/**
	 * Closes the given object, ignoring null and any exception.
	 * 
	 * @param closeable
	 *            The object to close (can be null)
	 */
	public static void closeWithoutException(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		// Catches Throwable, so runtime exceptions and errors from close are dropped too.
		try {
			closeable.close();
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Starts a daemon thread that copies the input to the output till the end of the input,
	 * flushing the output after each chunk. The output is not closed; the input is closed when the
	 * copy ends, so writers into a pipe feeding the input fail rather than wait when it fails.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param outputStream
	 *            The output to write into
	 * @return The started thread
	 */
	public static Thread copyThread(final InputStream inputStream, final OutputStream outputStream) {
		final Thread thread = new Thread("IOUtilities.copyThread") {
			@Override
			public void run() {
				final byte[] buffer = new byte[BUFFER_SIZE];
				try {
					int len;
					while ((len = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
						// Flushes each chunk so the receiver sees the data as soon as it is read,
						// not when a buffer fills.
						outputStream.flush();
					}
				} catch (IOException e) {
					log.warning("IOUtilities.copyThread(): copying failed.", e);
				} finally {
					// Closes the input on the end of the stream as well as on failure. The output
					// is left open.
					closeWithoutException(inputStream);
				}
			}
		};
		// As a daemon, a copy blocked on read does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Counts the files in the given file or folder tree and adds the length of each to the list.
	 * Folders themselves are not counted.
	 * 
	 * @param file
	 *            A file or folder
	 * @param progress
	 *            Receives the length of each file
	 * @return the number of files
	 */
	public static int getWork(File file, LongList progress) {
		// Skips both files and folders named ".svn", together with everything below them.
		if (IGNORE_SVN_FILES && file.getName().equals(".svn")) {
			return 0;
		}
		if (file.isDirectory()) {
			int count = 0;
			// An unreadable folder counts as 0 files.
			final File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					count += getWork(child, progress);
				}
			}
			return count;
		}
		// Adds one entry per counted file, in the order listFiles returns the files.
		progress.add(file.length());
		return 1;
	}
}
