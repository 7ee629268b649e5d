package org.welrano.io;

import java.nio.file.FileAlreadyExistsException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.welrano.rcp.Activator;
import org.welrano.threads.JobUtilities;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Extension of File for IResource
 *
 */
public class XFile {
	/** pseudo Charset for Binary data */
	public static final Charset BINARY_ENCODING = new Charset("binary", ClassUtilities.EMPTY_StringA) {

		@Override
		public CharsetEncoder newEncoder() {
			return null;
		}

		@Override
		public CharsetDecoder newDecoder() {
			return null;
		}

		@Override
		public boolean contains(Charset cs) {
			return false;
		}
	};
	/** path separator */
	public static String separator = File.separator;

	/**
	 * Extended File for IResource
	 * 
	 * @param uri file path
	 * @return XFile or null
	 */
	public static XFile get(URI uri) {
		return get(new File(uri));
	}

	/**
	 * Extended File for IResource
	 * 
	 * @param parent parent File
	 * @param name subpath
	 * @return XFile or null
	 */
	public static XFile get(XFile parent, String name) {
		return (parent == null || name == null) ? null : new XFile(parent, name);
	}

	private XFile(XFile parent, String name) {
		// The parent's workspace handle is only carried over when the parent is a container, so a
		// child of a plain File parent stays file-only.
		if (parent.res instanceof IContainer)
			res = ((IContainer) parent.res).getFile(new Path(name));
		// getFile() on the parent resolves its File lazily from the resource, so both the File
		// and, where possible, the resource are set here.
		file = new File(parent.getFile(), name);
	}

	/**
	 * Extended File for IResource
	 * 
	 * @param res IResource
	 * @return XFile or null
	 */
	public static XFile get(IResource res) {
		return res == null ? null : new XFile(res);
	}

	private XFile(IResource res) {
		this.res = res;
	}

	/**
	 * Extended File for IResource
	 * 
	 * @param pathname file path
	 * @return XFile or null
	 */
	public static XFile get(String pathname) {
		return pathname == null ? null : new XFile(pathname);
	}

	private XFile(String pathname) {
		file = new File(pathname);
	}

	/**
	 * Extended File for IResource
	 * 
	 * @param file File
	 * @return XFile or null
	 */
	public static XFile get(File file) {
		return file == null ? null : new XFile(file);
	}

	private XFile(File file) {
		if (file == null)
			throw new NullPointerException();
		this.file = file;
	}

	/**
	 * get File
	 * 
	 * @return File
	 */
	public File getFile() {
		// A resource-backed instance has no File until first asked; the result is cached, so later
		// calls reuse it.
		if (file == null)
			file = WorkspaceResources.toFile(res);
		return file;
	}

	/**
	 * get length of file (if existing)
	 * 
	 * @return length of file (if existing)
	 */
	public int length() {
		// The long length is cut to int, so files of 2 GiB or more give a wrong, possibly
		// negative, value.
		return (int) getFile().length();
	}

	/**
	 * get name
	 * 
	 * @return name
	 */
	public String getName() {
		return res == null ? file.getName() : res.getName();
	}

	/**
	 * get absolute path
	 * 
	 * @return absolute path
	 */
	public String getAbsolutePath() {
		// Falls back to the workspace full path when the resource has no local File.
		return (getFile() != null) ? getFile().getAbsolutePath() : TextUtilities.toString(getIResource().getFullPath());
	}

	/**
	 * get IResource
	 */
	private IResource res;
	/**
	 * File
	 */
	private File file;

	/**
	 * Tests whether the file or directory denoted by this abstract pathname exists.
	 *
	 * @return true if the file or directory denoted by this abstract pathname
	 *         exists; false otherwise
	 */
	public boolean exists() {
		return res == null ? file.exists() : res.exists();
	}

	/**
	 * read fully from XFile
	 * 
	 * @return data
	 * @throws IOException if reading fails
	 */
	public byte[] readFully() throws IOException {
		if (res instanceof IFile) {
			try {
				return IOUtilitiesWorkspace.readFully((IFile) res);
			} catch (CoreException e) {
				// fallback to IO if out of sync
				if (e.getStatus().getCode() == IResourceStatus.OUT_OF_SYNC_LOCAL)
					return IOUtilities.readFully(getFile());
				throw new IOException(e.getMessage(), e);
			}
		} else
			return IOUtilities.readFully(getFile());
	}

	/**
	 * get parent File
	 * 
	 * @return parent File or null
	 */
	public XFile getParentFile() {
		return res == null ? get(file.getParentFile()) : get(res.getParent());
	}

	/**
	 * Tests whether the file denoted by this abstract pathname is a normal file. A
	 * file is normal if it is not a directory and, in addition, satisfies other
	 * system-dependent criteria. Any non-directory file created by a Java
	 * application is guaranteed to be a normal file.
	 *
	 * @return true if and only if the file denoted by this abstract pathname exists
	 *         and is a normal file; false otherwise
	 */
	public boolean isFile() {
		return res == null ? file.isFile() : res instanceof IFile && res.exists();
	}

	/**
	 * create dirs recursive
	 * 
	 * @return true if success
	 */
	public boolean mkdirs() {
		if (res instanceof IFolder) {
			try {
				WorkspaceResources.createFolder((IFolder) res);
				return true;
			} catch (CoreException e) {
				return false;
			}
		}
		// Works only when a File is set; a non-folder resource without a File gives false.
		return file != null ? file.mkdirs() : false;
	}

	/**
	 * get OutputStream
	 * 
	 * @return OutputStream
	 * @throws IOException throws if fails
	 */
	public OutputStream getOutputStream() throws IOException {
		if (res instanceof IFile)
			return new IFileOutputStream((IFile) res);
		if (file != null)
			return new FileOutputStream(file);
		throw new FileNotFoundException(getAbsolutePath());
	}

	/**
	 * Tests whether the file denoted by this abstract pathname is a directory.
	 *
	 * @return true if and only if the file denoted by this abstract pathname exists
	 *         and is a directory; false otherwise
	 */
	public boolean isDirectory() {
		return res == null ? file.isDirectory() : res instanceof IContainer && res.exists();
	}

	/**
	 * Returns an array of abstract XFiles denoting the contents of the directory
	 * denoted by this abstract pathname.
	 *
	 * <p>
	 * If this abstract pathname does not denote a directory, then this method
	 * returns {@code null}. Otherwise an array of XFiles is returned, one for each
	 * file or directory, returns null if fails
	 *
	 * @return An array of abstract pathnames denoting the files and directories in
	 *         the directory denoted by this abstract pathname. The array will be
	 *         empty if the directory contains nothing.
	 */
	public XFile[] listFiles() {
		if (res instanceof IContainer) {
			try {
				IResource[] files = ((IContainer) res).members();
				XFile[] ret = new XFile[files.length];
				for (int i = 0; i < ret.length; i++)
					ret[i] = get(files[i]);
				return ret;
			} catch (CoreException e) {
				return null;
			}
		} else if (file != null) {
			File[] files = file.listFiles();
			// File.listFiles() returns null when the path is not a directory or cannot be read;
			// that null is passed on.
			if (files == null)
				return null;
			XFile[] ret = new XFile[files.length];
			for (int i = 0; i < ret.length; i++)
				ret[i] = get(files[i]);
			return ret;
		} else
			return null;
	}

	/**
	 * Constructs a {@code XFile} URI that represents this abstract XFile. The URI
	 * will be absolute if, and only if, this abstract pathname is absolute.
	 *
	 * @return A URI representing this abstract XFile
	 */
	public URI toURI() {
		return res == null ? file.toURI() : res.getLocationURI();
	}

	/**
	 * delete of files, folder tree
	 */
	public void delete() {
		if (res == null) {
			IOUtilities.delete(file);
		} else
			try {
				WorkspaceResources.deleteResource(res);
			} catch (CoreException e) {
				// ignore
			}
	}

	/**
	 * get full path
	 * 
	 * @return full path
	 */
	public IPath getFullPath() {
		// Tries to look up a workspace resource first, so a file inside the workspace reports its
		// workspace path rather than a file system path.
		getIResource();
		return res == null ? new Path(getAbsolutePath()) : res.getFullPath();
	}

	/**
	 * get IResource if available
	 * 
	 * @return IResource if available
	 */
	private IResource getIResource() {
		if (res != null)
			return res;
		// Only the first match is kept when a File maps to several workspace resources.
		IResource[] ret = WorkspaceResources.toIResource(file, false);
		if (ret.length > 0)
			res = ret[0];

		return res;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof XFile))
			return false;
		XFile that = (XFile) o;
		// The File is compared first, then the resource; a mix of one File-only and one
		// resource-only instance falls through to the URI test.
		if (this.file != null && that.file != null) {
			return this.file.equals(that.file);
		}
		if (this.res != null && that.res != null) {
			return this.res.equals(that.res);
		}

		// compare URI
		URI myUri = getLocationURI();
		if (myUri != null) {
			return myUri.equals(that.getLocationURI());
		}
		// compare path
		String myPath = getAbsolutePath();
		String thatPath = that.getAbsolutePath();
		// Paths match when either one ends with the other, so a relative path equals an absolute
		// path with the same tail.
		if (!myPath.endsWith(thatPath) && !thatPath.endsWith(myPath)) {
			return false;
		}

		return true;

	}

	private int hashCode;

	@Override
	public int hashCode() {
		// Hashes by name only, so equal instances always share a hash however they were built; a
		// name hashing to 0 is recomputed each time.
		if (hashCode == 0)
			hashCode = getName().hashCode();
		return hashCode;
	}

	@Override
	public String toString() {
		return res == null ? file.toString() : res.toString();
	}

	/**
	 * creates file
	 * 
	 * @param source source data
	 * @param charset Charset
	 * @param flags  update flags, IResource.FORCE to overwrite existing file
	 * @param progressMonitor The progress monitor to report processing to, or null
	 *                        if no progress reporting is required
	 * @throws IOException the resource does not exist
	 */
	public void create(InputStream source, Charset charset, int flags, IProgressMonitor progressMonitor)
			throws IOException {
		if (exists()) {
			// An existing target is overwritten through setContents only if FORCE is set in the
			// flags.
			if ((flags & IResource.FORCE) == 0)
				throw new FileAlreadyExistsException(toString());
			setContents(source, charset, true, false, progressMonitor);
		} else if (res instanceof IFile) {
			// TODO: charset in Eclipse?
			try {
				((IFile) res).create(source, flags, progressMonitor);
			} catch (CoreException e) {
				throw new IOException(e.getMessage(), e);
			}
		} else if (file != null) {
			try (OutputStream os = getOutputStream()) {
				IOUtilities.copy(source, os);
			} finally {
				// The source stream is closed even when the copy fails.
				IOUtilities.closeWithoutException(source);
			}
		}
		// Runs after the write so the resource exists when the charset is set.
		setCharset(charset);
	}

	private void setCharset(final Charset charset) {
		// The binary pseudo charset and null mean no charset is recorded.
		if (charset != BINARY_ENCODING && charset != null) {
			// Setting the charset is done in a background job, so it may not be applied yet when
			// create or setContents return.
			Job job = new Job("Set Charset of '" + toString() + "' to '" + charset + "'") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						if (res instanceof IFile)
							((IFile) res).setCharset(charset.name(), null);
						if (res instanceof IContainer)
							((IContainer) res).setDefaultCharset(charset.name(), null);
					} catch (Throwable e) {
						return new Status(IStatus.ERROR, Activator.ID,
								"Set Charset of '" + toString() + "' to '" + charset + "' failed");
					}
					return Status.OK_STATUS;
				}
			};
			JobUtilities.scheduleSystem(JobUtilities.Priority.BUILD, null, job);
		}
	}

	/**
	 * creates file
	 * 
	 * @param source source data
	 * @param force  true to overwrite existing file, false to fail if it exists
	 * @throws IOException the resource does not exist
	 */
	public void create(InputStream source, Charset charset, boolean force, IProgressMonitor progressMonitor)
			throws IOException {
		create(source, charset, force ? IResource.FORCE : 0, progressMonitor);
	}

	/**
	 * get readable
	 * 
	 * @return true if readable
	 */
	public boolean isReadable() {
		return (res == null) ? IOUtilities.isReadable(file) : IOUtilitiesWorkspace.isReadable(res);
	}

	/**
	 * creates Link File
	 * 
	 * @param location        target location URI
	 * @param updateFlags     default value IResource.NONE
	 * @param monitor         progress monitor
	 * @throws IOException creation failed
	 */
	public void createLink(URI location, int updateFlags, IProgressMonitor monitor) throws IOException {
		if (res == null) {
			try {
				// On Windows no file system link is made; the command's exit status is not
				// checked.
				if (Version.getOS() != Version.OS.WINDOWS) {
					final Process exec = Runtime.getRuntime().exec(new String[]{ "ln", "-s", location.getPath(), getAbsolutePath() });
                    exec.waitFor();
                    exec.destroy();
				}
			} catch (InterruptedException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		if (res instanceof IFile) {
            try {
				((IFile) res).createLink(location, updateFlags, monitor);
			} catch (CoreException e) {
                throw new IOException(e.getMessage(), e);
			}
		}

	}

	/**
	 * set InputStream into file
	 * 
	 * @param source          source data
	 * @param force           forceLocal
	 * @param keepHistory     keep local history
	 * @param monitor         progress report
	 * @param charset         Charset
	 * @throws IOException the resource does not exist
	 */
	public void setContents(InputStream source, final Charset charset, boolean force, boolean keepHistory,
			IProgressMonitor monitor) throws IOException {
		if (res instanceof IFile) {
			// TODO: charset in Eclipse?
			try {
				((IFile) res).setContents(source, force, keepHistory, monitor);
			} catch (CoreException e) {
				throw new IOException(e.getMessage(), e);
			}
		} else if (file != null) {
			try (OutputStream os = getOutputStream()) {
				IOUtilities.copy(source, os);
			} finally {
				IOUtilities.closeWithoutException(source);
			}
		}
		setCharset(charset);

	}

	/**
	 * searche for file or path
	 * 
	 * @param name file, path or dir
	 * @return null or file or dir
	 */
	public XFile findMember(String name) {
		if (res == null) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().equals(name))
						return get(f);
				}
			}
		} else if (res instanceof IContainer) {
			return get(((IContainer) res).findMember(name));
		}
		return null;
	}

	/**
	 * get IProject
	 * 
	 * @return IProject or null
	 */
	public IProject getProject() {
		getIResource();
		if (res != null)
			return res.getProject();
		return null;
	}

	/**
	 * get URI
	 * 
	 * @return URI
	 */
	public URI getLocationURI() {
		return res == null ? file.toURI() : res.getLocationURI();
	}

	/**
	 * get file by path
	 * 
	 * @param subpath nested path
	 * @return XFile or null
	 */
	public XFile getFile(@SuppressWarnings("hiding") Path subpath) {
		if (res == null)
			return get(new File(file, subpath.toOSString()));
		else if (res instanceof IContainer)
			return XFile.get(((IContainer) res).getFile(subpath));
		return null;
	}

	/**
	 * static method to get IResource from XFile, see {@link XFile#getIResource()}
	 * 
	 * @param xfile XFile
	 * @return IResource
	 */
	public static IResource getIResource(XFile xfile) {
		return xfile == null ? null : xfile.getIResource();
	}

	/**
	 * static method to get File from XFile, see {@link XFile#getFile()}
	 * 
	 * @param xfile XFile
	 * @return File
	 */
	public static File getFile(XFile xfile) {
		return xfile.getFile();
	}

	/**
	 * get an InputStream
	 * 
	 * @return an InputStream
	 * @throws IOException disk error
	 */
	public InputStream getInputStream() throws IOException {
		try {
			return res instanceof IFile ? ((IFile) res).getContents() : new FileInputStream(getFile());
		} catch (CoreException e) {
			throw new IOException(e);
		}
	}

	/**
	 * get time of last modify
	 * 
	 * @return time of last modify
	 */
	public long lastModified() {
		return res != null ? res.getLocalTimeStamp() : file.lastModified();
	}

	/**
	 * read data from File and decode to String
	 * 
	 * @return data from File
	 * @throws IOException read fail
	 */
	public String readFullyString() throws IOException {
		byte[] data = readFully();
		// getCharset() may return null.
		return new String(data, getCharset());
	}

	/**
	 * get Charset of File or null
	 * 
	 * @return Charset of File or null
	 */
	public Charset getCharset() {
		return res != null ? IOUtilitiesWorkspace.getCharset(res) : IOUtilitiesWorkspace.getCharset(getFile());
	}

}
