package org.welrano.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.welrano.collections.LongList;
import org.welrano.rcp.I18N;
import org.welrano.threads.ThreadUtilities;
import org.welrano.util.TextUtilities;
import org.welrano.zip7.ArchiveDatabase;
import org.welrano.zip7.Zip7Entry;
import org.welrano.zip7.Zip7OutputStream;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.internal.events.NotificationManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.ui.PlatformUI;

/**
 * IO utilities with Eclipse workspace support.
 */
public class IOUtilitiesWorkspace extends IOUtilities {
	/**
	 * Locks per project, keyed by the calling class and method name.
	 */
	private static Map<IProject, Map<String, Lock>> projectLocks = new HashMap<IProject, Map<String, Lock>>();

	/**
	 * Copies the content of a file.
	 * 
	 * @param srcFile
	 *            The source file
	 * @param destFile
	 *            The destination file
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If reading or writing fails
	 * @throws CoreException
	 */
	public static long copy(IFile srcFile, File destFile) throws IOException,
			CoreException {
		try (InputStream in = srcFile.getContents()) {
			return IOUtilities.copy(in, destFile);
		}
	}

	/**
	 * Copies the content of an input stream into a file.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param outputFile
	 *            The file to write to
	 * @throws CoreException
	 */
	public static void copy(InputStream inputStream, IFile outputFile)
			throws CoreException {
		if (outputFile.exists()) {
			// FORCE writes even if the workspace copy is out of sync with the file system.
			outputFile.setContents(inputStream, IFile.FORCE,
					null);
		} else {
			outputFile.create(inputStream, IFile.FORCE,
					null);
		}
	}

	/**
	 * Copies the content of an byte buffer into a file.
	 * 
	 * @param dataBuffer
	 *            The input to read from
	 * @param outputFile
	 *            The file to write to
	 * @throws CoreException
	 */
	public static void copy(ByteBuffer dataBuffer, IFile outputFile)
			throws CoreException {
		// rewind() sets position to 0 and keeps the limit: the bytes up to the limit are written.
		dataBuffer.rewind(); // Make buffer ready for read
		if (outputFile.exists()) {
			outputFile.setContents(new ByteBufferInputStream(dataBuffer),
					IFile.FORCE, null);
		} else {
			outputFile.create(new ByteBufferInputStream(dataBuffer),
					IFile.FORCE, null);
		}
	}

	/**
	 * Copies the content of an input stream into a file.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param outputFile
	 *            The file to write to
	 * @throws IOException
	 */
	public static long copy(InputStream inputStream, File outputFile,
			IProgressMonitor monitor) throws IOException {
		try (OutputStream outputStream = new FileOutputStream(outputFile)) {
			return copy(inputStream, outputStream, monitor);
		}
	}

	/**
	 * Copies data from the InputStream to the OutputStream till the end of the
	 * InputStream.
	 * 
	 * The monitor will cancel the copy (throw an exception) if
	 * {@link IProgressMonitor#isCanceled()}.
	 * 
	 * The monitor is updated by the steps performed.
	 * 
	 * @param inputStream
	 *            The input to read from
	 * @param outputStream
	 *            The output to write into
	 * @param monitor
	 *            The monitor to poll for cancellation and update with work
	 *            progress.
	 * @return The number of bytes actually copied.
	 * @throws IOException
	 *             exception
	 */
	public static long copy(final InputStream inputStream,
			final OutputStream outputStream, final IProgressMonitor monitor)
			throws IOException {
		if (inputStream == null) {
			throw new IOException("input is null");
		}
		if (outputStream == null) {
			throw new IOException("output is null");
		}
		final InputStream in = new BufferedInputStream(inputStream);
		final OutputStream out = new BufferedOutputStream(outputStream);
		long copiedBytes = 0;
		// A 1 MiB buffer, so the monitor is advanced by up to 1048576 units per read, in bytes
		// rather than files.
		final byte buffer[] = new byte[1024 * 1024];
		int len = -1;
		while ((len = in.read(buffer, 0, buffer.length)) != -1) {
			if (monitor != null) {
				monitor.worked(len);
				if (monitor.isCanceled()) {
					// Cancellation is checked after a chunk is read and before it is written, so
					// the last chunk read is dropped.
					throw new OperationCanceledException();
				}
			}
			out.write(buffer, 0, len);
			copiedBytes += len;
		}
		// Only the buffered wrapper is flushed; the caller still owns and must close the
		// underlying stream.
		out.flush();
		return copiedBytes;
	}

	/**
	 * Copies the text from an input stream into a writer, till the end of the
	 * input stream is reached.
	 * 
	 * @param inputStream
	 *            The input stream to read from
	 * @param outputWriter
	 *            The writer to write into
	 * @param monitor
	 *            The monitor to poll for cancellation. Can be null
	 * @return The number of bytes read.
	 * @throws IOException
	 *             If the IO failed.
	 */
	public static long copy(final InputStream inputStream,
			final Writer outputWriter, final IProgressMonitor monitor)
			throws IOException {
		if (inputStream == null) {
			throw new IOException("input is null");
		}
		if (outputWriter == null) {
			throw new IOException("output is null");
		}
		final InputStream in = new BufferedInputStream(inputStream);
		final Writer out = new BufferedWriter(outputWriter);
		long copiedBytes = 0;
		final byte buffer[] = new byte[1024 * 1024];
		int len = -1;
		// One decoder for the whole stream with the platform default charset: the bytes of a
		// character split across two reads are kept for the next one. The return value counts
		// bytes read, not characters written.
		final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		final CharBuffer chars = CharBuffer.allocate(buffer.length);
		final ByteBuffer bytes = ByteBuffer.wrap(buffer);
		while ((len = in.read(buffer, bytes.position(), bytes.remaining())) != -1) {
			if (monitor != null) {
				monitor.worked(len);
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
			}
			bytes.position(bytes.position() + len).flip();
			decoder.decode(bytes, chars, false);
			out.write(chars.array(), 0, chars.position());
			chars.clear();
			bytes.compact();
			copiedBytes += len;
		}
		decoder.decode(bytes.flip(), chars, true);
		decoder.flush(chars);
		out.write(chars.array(), 0, chars.position());
		out.flush();
		return copiedBytes;
	}

	public static byte[] readFully(IFile file) throws IOException,
			CoreException {
		// In case we see an NPE, we fail with an IOException instead.
		try (InputStream in = file.getContents()) {
			return IOUtilities.readFully(in);
		} catch (NullPointerException npe) {
			throw new IOException(npe);
		}
	}

	public static String readFullyString(File file) throws IOException {
		byte[] data = readFully(file);
		return new String(data, getCharset(file));
	}

	/**
	 * @param file
	 *            An IFile with a name ending with '.XXX'
	 * @return an unused file name with the extension of <code>file</code> but
	 *         with the next higher number
	 */
	public static IFile incrementFileName(IFile file) {
		String name = file.getName();
		int lastDot = name.lastIndexOf('.');
		String ext = "";
		if (lastDot >= 0) {
			ext = name.substring(lastDot + 1);
			name = name.substring(0, lastDot);
		}
		try {
			// Case one: the extension is a number, e.g. "scan.7" becomes "scan.8", or "scan.9" if
			// that exists. A non-numeric or empty extension throws here and falls through to case
			// two.
			int number = Integer.parseInt(ext);
			number++;
			for (;;) {
				IFile nextFile = file.getParent().getFile(
						new Path(name + "." + number));
				if (!nextFile.exists()) {
					return nextFile;
				}
				number++;
			}
		} catch (Throwable t) {
		}
		// The extension is not a number. Split the name and the number.
		String digits = "";
		// Case two: the digits at the end of the base name are the counter, e.g. "take12.txt"
		// gives name "take" and number 12, so the result starts at "take13.txt". With no trailing
		// digits the number is 0 and "take.txt" becomes "take1.txt".
		for (int i = name.length(); --i >= 0;) {
			if (Character.isDigit(name.charAt(i))) {
				digits = name.charAt(i) + digits;
			} else {
				// Cuts the base name just after the last non-digit.
				name = name.substring(0, i + 1);
				break;
			}
		}
		// A name of digits alone is all counter: "2019.txt" becomes "2020.txt".
		if (digits.length() == name.length())
			name = "";
		int number = 0;
		try {
			number = Integer.parseInt(digits);
		} catch (Exception c) {
		}
		number = number + 1;
		for (;;) {
			IFile nextFile = file.getParent().getFile(
					new Path(name + number
							+ (ext.length() > 0 ? "." + ext : "")));
			if (!nextFile.exists()) {
				return nextFile;
			}
			number++;
		}
	}

	/**
	 * @param file
	 *            A file (can be null)
	 * @return true if the given file exists, is an {@link IFile} and
	 *         isAccessible.
	 */
	public static boolean isReadable(IResource file) {
		if (file == null) {
			log.mInfo("File is null.");
			return false;
		}
		if (!file.exists()) {
			log.mInfo("File does not exist:" + file);
			return false;
		}
		if (!(file instanceof IFile)) {
			log.mInfo("Resource is not a file:" + file);
			return false;
		}
		if (!file.isAccessible()) {
			log.mInfo("Cannot access file:" + file);
			return false;
		}
		return true;
	}

	private static int getWork(File[] files, LongList progress) {
		int count = 0;
		for (File file : files) {
			count += getWork(file, progress);
		}
		return count;
	}

	public static IProgressMonitor prepare(IProgressMonitor monitor, File zipFile,
			LongList progress, File... files) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		monitor.beginTask(zipFile == null ? "" : zipFile.getName(), getWork(
				files, progress));
		return monitor;
	}

	public static void saveZipFile(final IProgressMonitor monitor, final File zipFile,
			File startFolder, final File... files) throws IOException,
			FileNotFoundException {
		// DEFLATED compresses file entries; STORED is only used for the empty directory entries.
		saveZipFile(monitor, zipFile, startFolder, ZipOutputStream.DEFLATED,
				ZipEntry.STORED, files);
	}

	public static void saveZipFile(final IProgressMonitor monitor, final File zipFile,
			File startFolder, int zipCompression, int method,
			final File... files) throws IOException, FileNotFoundException {
		LongList sizes = new LongList();
		// Work is counted in files through getWork, and each file entry calls worked(1), so the
		// totals match.
		IProgressMonitor m = prepare(monitor, zipFile, sizes, files);
		try (FileOutputStream fos = new FileOutputStream(zipFile);
				final ZipOutputStream os = new ZipOutputStream(fos);) {
			os.setMethod(zipCompression);
			// Backslashes are normalized and a trailing separator removed, so startPath.length() +
			// 1 strips the root folder and the following slash from every entry path.
			String startPath = startFolder.getAbsolutePath().replace('\\', '/');
			if (startPath.endsWith(File.separator) || startPath.endsWith("/")) {
				startPath = startPath.substring(0, startPath.length() - 1);
			}
			for (File file : files) {
				if (m.isCanceled()) {
					break;
				}
				writeZipEntry(m, file, method, os,
						startPath.length() + 1);
			}
		}
		// done runs after the streams are closed so zipFile.length() reports the finished archive
		// size.
		done(m, zipFile, sizes);
		if (m.isCanceled()) {
			// A cancelled run leaves a partial archive, so it is deleted rather than kept.
			delete(zipFile);
		}
	}
	
	public static void save7ZipFile(final IProgressMonitor monitor, final File zipFile,
			File startFolder, ArchiveDatabase.Compress compress, final File... files) throws IOException,
			FileNotFoundException {
		LongList sizes = new LongList();
		IProgressMonitor m = prepare(monitor, zipFile, sizes, files);
		try (RandomAccessFile raf = new RandomAccessFile(zipFile, "rw");
		        final Zip7OutputStream os = new Zip7OutputStream(raf, compress);) {
			String startPath = startFolder.getAbsolutePath().replace('\\', '/');
			if (startPath.endsWith(File.separator) || startPath.endsWith("/")) {
				startPath = startPath.substring(0, startPath.length() - 1);
			}
			for (File file : files) {
				if (m.isCanceled()) {
					break;
				}
				write7ZipEntry(m, startFolder, file, os,
						startPath.length() + 1);
			}
		}
		done(m, zipFile, sizes);
		if (m.isCanceled()) {
			delete(zipFile);
		}
	}

	public static void done(IProgressMonitor m, File zipFile, LongList sizes) {
		long size = 0;
		for (int i = sizes.size(); --i >= 0; ) {
		    size += sizes.get(i);
		}
		m.subTask("Compressed " + sizes.size() + " file(s) "
				+ TextUtilities.formatSize(size, "B", "KB", "MB", "GB") + " -> "
				+ TextUtilities.formatSize(zipFile.length(), "B", "KB", "MB", "GB"));
		m.done();
	}

	protected static void writeZipEntry(IProgressMonitor m,
			File file, int method, ZipOutputStream os, int rootPathLength)
			throws IOException {
		if (IGNORE_SVN_FILES && file.getName().equals(".svn")) {
			return; // ignore ".svn" files
		}
		String zipEntryName;
		if (rootPathLength < 0) {
			zipEntryName = file.getName();
		} else {
			// Math.min keeps substring in range when a path is shorter than the root prefix,
			// giving an empty name.
			zipEntryName = file.getAbsolutePath().substring(
					Math.min(rootPathLength, file.getAbsolutePath().length()));
		}
		zipEntryName = zipEntryName.replace('\\', '/');
		if (!file.isDirectory()) {
			writeZipEntry(m, file, os, zipEntryName);
		} else {
			if (!zipEntryName.endsWith("/")) {
				zipEntryName += '/';
			}
			// The root folder itself maps to "/" and gets no entry of its own.
			if (!"/".equals(zipEntryName)) {
				ZipEntry ze = new ZipEntry(zipEntryName);
				ze.setMethod(method);
				// STORED entries need size, compressed size and CRC set before putNextEntry; zero
				// fits an empty directory entry.
				ze.setSize(0);
				ze.setCompressedSize(0);
				ze.setCrc(0);
				os.putNextEntry(ze);
			}
			// listFiles returns null for an unreadable directory: its children are skipped, as
			// getWork does not count them.
			final File[] subFiles = file.listFiles();
			if (subFiles != null) {
				for (File subFile : subFiles) {
					writeZipEntry(m, subFile, method, os, rootPathLength);
				}
			}
		}
		return;
	}

	protected static void writeZipEntry(IProgressMonitor m,
			File file, ZipOutputStream os, String zipEntryName)
			throws IOException {
		if (IGNORE_SVN_FILES && file.getName().equals(".svn")) {
			return; // ignore ".svn" files
		}
		m.subTask(I18N.COMPRESSING_entryName.value(zipEntryName));
		// create and write a new entry in the zip file
		ZipEntry entry = new ZipEntry(zipEntryName);
		os.putNextEntry(entry);
		copy(file, os);
		os.closeEntry();
		m.worked(1);
		return;
	}

	protected static void write7ZipEntry(IProgressMonitor monitor, final File startFolder,
			File file, Zip7OutputStream os, int rootPathLength)
			throws IOException {
		// Cancellation is checked before each entry and each child, so a cancelled run stops
		// inside a deep folder tree too.
		if (monitor != null && monitor.isCanceled()) {
			return;
		}
		if (IGNORE_SVN_FILES && file.getName().equals(".svn")) {
			return; // ignore ".svn" files
		}
		String zipEntryName;
		if (rootPathLength < 0) {
			zipEntryName = file.getName();
		} else {
			zipEntryName = file.getAbsolutePath().substring(
					Math.min(rootPathLength, file.getAbsolutePath().length()));
		}
		zipEntryName = zipEntryName.replace('\\', '/');
		if (!file.isDirectory()) {
			write7ZipEntry(monitor, startFolder, file, os, zipEntryName);
		} else {
			if (!zipEntryName.endsWith("/")) {
				zipEntryName += '/';
			}
			if (!"/".equals(zipEntryName)) {
				Zip7Entry ze = new Zip7Entry(startFolder, file);
				os.putNextEntry(ze);
			}
			final File[] subFiles = file.listFiles();
			if (subFiles != null) {
				for (File subFile : subFiles) {
					if (monitor != null && monitor.isCanceled()) {
						return;
					}
					write7ZipEntry(monitor, startFolder, subFile, os, rootPathLength);
				}
			}
		}
		return;
	}

	protected static void write7ZipEntry(IProgressMonitor monitor, final File startFolder,
			File file, Zip7OutputStream os, String zipEntryName)
			throws IOException {
		if (IGNORE_SVN_FILES && file.getName().equals(".svn")) {
			return; // ignore ".svn" files
		}
		monitor.subTask(I18N.COMPRESSING_toBeZipped_getName.value(file.getName()));
		// create and write a new entry in the zip file
		Zip7Entry entry = new Zip7Entry(startFolder, file);
		os.putNextEntry(entry);
		copy(file, os);
		os.closeEntry();
		monitor.worked(1);
		return;
	}

	/**
	 * Gets (and creates) a lock for the given project and a given locking
	 * ("synchronized") class and lock method.
	 * 
	 * @param project
	 * @return the lock for the project and the calling class and method
	 */
	private static Lock getLock(IProject project) {
		// The map is guarded by its own monitor, so two threads asking for the same project and
		// caller always get the same ReentrantLock instance. Locks are never removed, so the map
		// grows with every project and caller seen.
		synchronized (projectLocks) {
			StackTraceElement[] ste = Thread.currentThread()
					.getStackTrace();
			// Index 3 skips getStackTrace, getLock and the public tryLock or unlock wrapper, so
			// the key names the class and method that called tryLock or unlock. Both calls must
			// come from the same method, or unlock finds a different lock than the one acquired.
			String key = ste[3].getClassName() + "."
					+ ste[3].getMethodName();
			Map<String, Lock> projectSpecificLocks = projectLocks
					.get(project);
			if (projectSpecificLocks == null) {
				projectSpecificLocks = new HashMap<String, Lock>();
				projectLocks.put(project, projectSpecificLocks);
			}
			Lock l = projectSpecificLocks.get(key);
			if (l == null) {
				l = new ReentrantLock();
				projectSpecificLocks.put(key, l);
			}
			return l;
		}
	}

	/**
	 * Tries to acquire the lock for the given project + given locking
	 * (synchronized) class + lock method name. If the lock cannot be acquired
	 * within the given time, false is returned.
	 * 
	 * @param project
	 * @param timeoutMillis
	 * @return true if the lock was acquired
	 */
	public static boolean tryLock(IProject project, long timeoutMillis) {
		try {
			// An interrupt while waiting yields false, the same as a timeout, so callers cannot
			// tell the two apart.
			return getLock(project).tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Unlocks the given lock (must have been locked in a previous call to
	 * "lock" previously).
	 * 
	 * @param project
	 */
	public static void unlock(IProject project) {
		// ReentrantLock.unlock throws IllegalMonitorStateException when the current thread does
		// not hold the lock, for example after tryLock returned false.
		getLock(project).unlock();
	}

	/**
	 * @param resource
	 *            A resource (file or container)
	 * @return the length of the file store of the given resource, or 0 if it
	 *         cannot be obtained.
	 */
	public static long length(IResource resource) {
		try {
			return EFS.getStore(resource.getLocationURI()).fetchInfo()
					.getLength();
		} catch (CoreException e) {
			return 0;
		}
	}

	/**
	 * @param file
	 *            A file (possibly existing or not)
	 * @return the charset to be used to read or write to the given file.
	 *         Usually UTF-8. In cases it can be determined, another charset
	 *         encoding is returned, like when the file runs through normal IO
	 *         or through IResource.
	 */
	public static Charset getCharset(File file) {
		// A workspace mapping wins, then a guess from the file contents, then UTF-8 as the final
		// fallback. The mapping is null when the workspace does not know the file yet.
		IResource[] files = WorkspaceResources.toIResource(file, true);
		if (files != null && files.length > 0) {
			return getCharset(files[0]);
		}
		if (file.exists() && file.isFile()) {
			try {
				byte[] bytes = readFully(file);
				return TextUtilities.guessCharset(bytes);
			} catch (Throwable t) {
				// We wanted to guess the charset, if anything fails, continue
				// with fallback.
			}
		}
		return StandardCharsets.UTF_8;
	}

	/**
	 * @param res
	 *            Resource
	 * @return the charset to be used to read or write to the given resource.
	 *         Usually UTF-8. In cases it can be determined, another charset
	 *         encoding is returned, like when the given file is only mapped to
	 *         the filesystem (relative to the location of the resource) by an
	 *         eclipse project specific charset
	 */
	public static Charset getCharset(IResource res) {
		if (res != null) {
			if (!res.exists()) {
				// A missing resource takes its parent's charset, moving up until an existing
				// resource or null is reached.
				return getCharset(res.getParent());
			}
			try {
				if (res instanceof IFile) {
					return TextUtilities
							.getCharset(((IFile) res).getCharset());
				} else if (res instanceof IContainer) {
					return TextUtilities
							.getCharset(((IContainer) res)
									.getDefaultCharset(true));
				}
			} catch (Throwable t) {
			}
		}
		return StandardCharsets.UTF_8;
	}

	public static String readFullyString(IFile file) throws IOException, CoreException {
		byte[] data = readFully(file);
		return new String(data, getCharset(file));
	}

	/**
	 * Waits until no resource notification jobs are pending, giving up after
	 * 10 seconds.
	 */
	public static void awaitResourceNotifications() {
		try {
			IJobManager manager = PlatformUI.getWorkbench()
					.getService(IJobManager.class);
			long start = System.currentTimeMillis();
			// Polls every 50 ms while notification jobs exist, giving up after 10000 ms.
			while (manager.find(NotificationManager.class).length != 0) {
				long now = System.currentTimeMillis();
				if (now - start > 10000) {
					log.warning("IOUtilities.awaitResourceNotifications(): waited for "
							+ ((now - start) / 1000.0)
							+ " sec, giving up.");
					return;
				}
				ThreadUtilities.sleep(50);
			}
		} catch (IllegalStateException e) {
			// workbench not available: nothing to wait for
		} catch (Throwable t) {
			log.warning("IOUtilities.awaitResourceNotifications(): An exception occurred. Some workspace resources might be out of sync.",
					t);
		}
	}
}
