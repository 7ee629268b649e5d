package org.welrano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.welrano.rcp.Activator;
import org.welrano.threads.Exec;
import org.welrano.threads.JobUtilities;
import org.welrano.threads.ThreadUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.Job;

public class WorkspaceResources {

	public static final IResource[] EMPTY_IResourceA = {};

	/**
	 * Opens the contents of a file given by its path relative to the
	 * workspace root: <code>ResourcesPlugin.getWorkspace().getRoot()</code>.
	 * <p>
	 * Example:
	 * <code>Resources.getInputStream("project/folder1/folder2/filename.ei");</code>
	 * 
	 * @param name
	 *            the workspace-relative path of the file
	 * @return InputStream with the contents of the file
	 */
	public static InputStream getInputStream(String name) throws CoreException {
		return getWorkspaceRoot().getFile(new Path(name)).getContents();
	}

	public static File toFile(final IResource iResource) {
		if (iResource == null)
			return null;
		final IPath location = iResource.getLocation();
		return location == null ? null : location.toFile();
	}

	public static File toFile(final String iResourceName, final boolean mustExist) {
		if (iResourceName == null)
			return null;
		return toFile(toIResource(iResourceName, mustExist));
	}

	public static IFile[] toIFile(final File file) {
		return getWorkspaceRoot().findFilesForLocationURI(file.toURI());
	}

	public static IFile[] toIFile(final URI uri) {
		return getWorkspaceRoot().findFilesForLocationURI(uri);
	}

	/**
	 * Find all containers under this workspace root matching the given
	 * location. The location of the workspace root itself yields the root.
	 * 
	 * @param file
	 * @return the containers
	 */
	public static IContainer[] toIContainer(final File file) {
		final URI uri = getWorkspaceRoot().getLocationURI();
		// The workspace root is compared directly, because findContainersForLocationURI does not
		// yield the root for its own location.
		if (file.toURI().equals(uri)) {
			return new IContainer[] { getWorkspaceRoot() };
		} else {
			return getWorkspaceRoot().findContainersForLocationURI(file.toURI());
		}
	}

	/**
	 * Looks up the workspace resources for a file system location, as
	 * containers if <code>file</code> is a directory, as files otherwise.
	 * 
	 * @param file
	 * @param mustExist
	 *            if <code>true</code>, <code>null</code> is returned when any
	 *            of the found resources does not exist
	 * @return the resources
	 */
	public static IResource[] toIResource(final File file, final boolean mustExist) {
		// A directory is looked up as containers and anything else as files. The result is empty
		// when no workspace resource maps to the location.
		final IResource[] result;
		if (file.isDirectory()) {
			result = toIContainer(file);
		} else {
			result = toIFile(file);
		}
		// With mustExist, a single missing resource makes the whole result null. An empty result
		// passes the check and is returned as it is.
		if (mustExist) {
			for (IResource next : result) {
				if (!next.exists()) {
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * The container given by a workspace-relative or absolute path.
	 * 
	 * @param directory
	 *            the path of the container
	 * @return IContainer
	 */
	public static IContainer toIContainer(final String directory, final boolean mustExist) {
		if (directory == null)
			return null;

		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String pathString = directory.replace(File.separatorChar, '/');
		// If the path begins with the workspace location, that prefix is removed. An absolute path
		// inside the workspace then resolves the same way as its workspace-relative form.
		final String locString = workspace.getRoot().getLocation().toString();
		if (pathString.startsWith(locString)) {
			pathString = pathString.substring(locString.length());
		}
		IContainer result = null;
		try {
			if (pathString.equals("/")) {
				return workspace.getRoot();
			}
			// A path with exactly one slash, such as "/proj", names a project. getFolder needs at
			// least two segments, so it cannot be used here.
			if (pathString.startsWith("/") && (TextUtilities.count(pathString, '/') == 1)) {
				return workspace.getRoot().getProject(pathString.substring(1));
			}
			final Path path = new Path(pathString);
			result = workspace.getRoot().getFolder(path);
			// If the folder does not exist and mustExist is set, the path is looked up as a file
			// system location instead. The first container found is used.
			if (mustExist && (result == null || !result.exists())) {
				final URI uri = URIUtil.toURI(path.makeAbsolute());
				final IContainer[] resources = workspace.getRoot().findContainersForLocationURI(uri);
				if (resources.length > 0) {
					result = resources[0];
				} else {
					result = null;
				}
			}
		} catch (final Throwable t) {
			// ignore
		}
		// Used when the lookups above gave no container or threw an error. The path is then
		// treated as a file system location.
		if (result == null) {
			result = workspace.getRoot().getContainerForLocation(new Path(pathString));
		}
		return result;
	}

	/**
	 * The file given by a workspace-relative or absolute path.
	 * 
	 * @param pathName
	 *            the path of the file
	 * @return IFile
	 */
	public static IFile toIFile(final String pathName, final boolean mustExist) {
		if (pathName == null)
			return null;

		String pathString = pathName.replace(File.separatorChar, '/');
		final String locString = getWorkspaceRoot().getLocation().toString();
		if (pathString.startsWith(locString)) {
			pathString = pathString.substring(locString.length());
		}
		IFile result = null;
		try {
			final Path path = new Path(pathString);
			// With mustExist the handle lookup is skipped, so only an existing member that is a
			// file can be returned. Otherwise a handle is returned, whether or not the file
			// exists.
			result = mustExist ? null : getWorkspaceRoot().getFile(path);
			if (result == null) {
				result = findFile(path);
			}
		} catch (final Throwable t) {
			// safe to ignore
		}
		return result;
	}

	/**
	 * The resource given by a workspace-relative or absolute path.
	 * 
	 * @param pathName
	 *            the path of the resource
	 * 
	 * @return IResource
	 */
	public static IResource toIResource(final String pathName, final boolean mustExist) {
		if (pathName == null)
			return null;

		String pathString = pathName.replace(File.separatorChar, '/');
		final String locString = getWorkspaceRoot().getLocation().toString();
		if (pathString.startsWith(locString)) {
			pathString = pathString.substring(locString.length());
		}
		IResource result = null;
		try {
			final Path path = new Path(pathString);
			// Resolution order: an existing member first, then a file handle (only when mustExist
			// is false), then a container for the location (also only when mustExist is false),
			// and finally an existing container. Without mustExist, a file handle is returned even
			// when nothing exists there.
			result = getWorkspaceRoot().findMember(path);
			if (result != null) {
				return result;
			}
			result = mustExist ? null : getWorkspaceRoot().getFile(path);
			if (result != null) {
				return result;
			}
			result = findFile(path);
			if (result != null) {
				return result;
			}
			result = mustExist ? null : getWorkspaceRoot().getContainerForLocation(path);
			if (result != null) {
				return result;
			}
			result = findContainer(path);
			if (result != null) {
				return result;
			}
		} catch (final Throwable t) {
			// safe to ignore
		}
		return result;
	}

	private static IFile findFile(final Path path) {
		IResource resource = getWorkspaceRoot().findMember(path);
		if (resource instanceof IFile) {
			return (IFile) resource;
		}
		return null;
	}

	private static IContainer findContainer(final Path path) {
		IResource resource = getWorkspaceRoot().findMember(path);
		if (resource instanceof IContainer) {
			return (IContainer) resource;
		}
		return null;
	}

	private static IFolder findFolder(final Path path) {
		IResource resource = getWorkspaceRoot().findMember(path);
		if (resource instanceof IFolder) {
			return (IFolder) resource;
		}
		return null;
	}

	/**
	 * The folder given by a workspace-relative or absolute path.
	 * 
	 * @param directory
	 *            the path of the folder
	 * @return IFolder
	 */
	public static IFolder toIFolder(final String directory, final boolean mustExist) {
		if (directory == null)
			return null;

		String pathString = directory.replace(File.separatorChar, '/');
		final String locString = getWorkspaceRoot().getLocation().toString();
		if (pathString.startsWith(locString)) {
			pathString = pathString.substring(locString.length());
		}
		IFolder result = null;
		try {
			final Path path = new Path(pathString);
			// As in toIFile, mustExist limits the result to an existing folder. Without it, a
			// folder handle is returned, and a path of fewer than two segments falls into the
			// catch and gives null.
			result = mustExist ? null : getWorkspaceRoot().getFolder(path);
			if (result == null) {
				result = findFolder(path);
			}
		} catch (final Throwable t) {
			// ignore
		}
		return result;
	}

	/**
	 * Resolves a workspace-relative or absolute path to a file system
	 * location.
	 * 
	 * @param pathName
	 * @return location of an existing file or folder, otherwise the path
	 *         appended to the workspace location
	 */
	public static IPath getLocation(String pathName) {
		if (pathName == null)
			return null;

		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		String pathString = pathName.replace(File.separatorChar, '/');
		final String locString = workspace.getRoot().getLocation().toString();
		if (pathString.startsWith(locString)) {
			pathString = pathString.substring(locString.length());
		}

		// Try as a file relative to the workspace root
		IResource resource = null;
		try {
			// A path that getFile cannot accept, such as a bare project name, throws an exception.
			// This is caught, and the folder lookup and then the fallback are tried next.
			resource = workspace.getRoot().getFile(new Path(pathString));
		} catch (final Throwable t) {
			// ignore
			resource = null;
		}
		if (resource != null && resource.exists()) {
			return resource.getLocation();
		}

		// Try as a folder relative to the workspace root
		try {
			resource = workspace.getRoot().getFolder(new Path(pathString));
		} catch (final Throwable t) {
			resource = null;
		}
		if (resource != null && resource.exists()) {
			return resource.getLocation();
		}

		// fall back to the path below the workspace location
		if (!pathString.startsWith(locString)) {
			pathString = locString + (pathString.startsWith("/") ? pathString : "/" + pathString);
		}
		return new Path(pathString);
	}

	/**
	 * Returns null instead of throwing when the workspace is not available. Callers above
	 * dereference the result without checking it.
	 */
	public static IWorkspaceRoot getWorkspaceRoot() {
		try {
			return ResourcesPlugin.getWorkspace().getRoot();
		} catch (final IllegalStateException ignore) {
			return null;
		}
	}

	private static final HashMap<IResource, String[]> res2tags = new HashMap<IResource, String[]>();

	/**
	 * Tags are computed once per resource and cached under the map's lock. Later calls return the
	 * same array, even if the resource has changed since. The resource needs at least one path
	 * segment, because the last segment is read unconditionally.
	 */
	public static String[] getTags(final IResource resource) {
		synchronized (res2tags) {
			String[] tags = res2tags.get(resource);
			if (tags == null) {
				final ArrayList<String> col = new ArrayList<String>();
				final String[] segs = resource.getFullPath().segments();
				// Every segment except the last is a folder or project name. Each name has
				// trailing digits removed, and names left with one character are skipped. For
				// example, "Music2" becomes "Music".
				for (int i = 0; i < segs.length - 1; i++) {
					final String tag = stripTrailNum(cleanup(segs[i]));
					if (tag.length() > 1) {
						col.add(tag);
					}
				}
				// In the file name, only the text after the last dot is dropped as the extension.
				// A name that starts with a dot keeps its dot, because index 0 is not stripped.
				String name = segs[segs.length - 1];
				final int index = name.lastIndexOf('.');
				if (index > 0) {
					name = name.substring(0, index);
				}
				// Non-alphanumeric characters become spaces before the split. For example,
				// "My_Song 03" gives "My", "Song" and "03". Each word then loses its leading and
				// trailing digits, so "03" becomes empty and is dropped.
				final String[] words = TextUtilities.split(cleanup(name), ' ');
				for (int i = 0; i < words.length; i++) {
					final String word = words[i];
					words[i] = stripTrailNum(stripLeadNum(word));
					// If the first word consists only of digits, as in "01", it is kept as it is,
					// so a file named only by number still yields a tag.
					if ((i == 0) && (words[i].length() == 0)) {
						words[i] = word;
					}
					// Words of one character or fewer are never added as tags.
					if (words[i].length() > 1) {
						col.add(words[i]);
					}
				}
				tags = col.toArray(new String[col.size()]);
				res2tags.put(resource, tags);
			}
			return tags;
		}
	}

	private static String cleanup(String string) {
		// The segment is URL-decoded first, so encoded characters such as "%20" take part in the
		// letter/digit test as the characters they stand for.
		string = TextUtilities.urlDecodeUTF8(string);
		final StringBuffer result = new StringBuffer();
		final int len = string.length();
		for (int i = 0; i < len; i++) {
			final char c = string.charAt(i);
			if (Character.isLetter(c) || Character.isDigit(c)) {
				result.append(c);
			} else {
				result.append(' ');
			}
		}
		return result.toString();
	}

	private static String stripTrailNum(final String string) {
		final StringBuffer result = new StringBuffer(string);
		while (result.length() > 0 && Character.isDigit(result.charAt(result.length() - 1)))
			result.setLength(result.length() - 1);
		return result.toString();
	}

	private static String stripLeadNum(String string) {
		while (string.length() > 0 && Character.isDigit(string.charAt(0)))
			string = string.substring(1);
		return string;
	}

	private static final HashMap<String, HashMap<String, QualifiedName>> ID2QN = new HashMap<String, HashMap<String, QualifiedName>>();

	/**
	 * The same qualifier and local name always return the same cached QualifiedName instance.
	 */
	public static QualifiedName getQualifiedName(final String qualifier, final String localName) {
		HashMap<String, QualifiedName> qn = ID2QN.get(qualifier);
		if (qn == null) {
			qn = new HashMap<String, QualifiedName>();
			ID2QN.put(qualifier, qn);
		}
		QualifiedName fullname = qn.get(localName);
		if (fullname == null) {
			fullname = new QualifiedName(qualifier, localName);
			qn.put(localName, fullname);
		}
		return fullname;
	}

	private static final int MAX_RETRY = 5;

	/**
	 * Returns the content type associated with the file.
	 * <p>
	 * Possible reasons for this method returning <code>null</code> are:
	 * <ul>
	 * <li>the file does not exist;</li>
	 * <li>the file cannot be read;</li>
	 * <li>the content description could not be determined.</li>
	 * </ul>
	 * </p>
	 *
	 * @param iFile
	 * @return the content type, or <code>null</code>
	 */
	public static IContentType getContentType(final IFile iFile) {
		try {
			final IContentDescription description = iFile.getContentDescription();
			if (description == null)
				return null;
			return description.getContentType();
		} catch (final CoreException e) {
			// a file out of sync with the file system falls back to a lookup by file name
			if (e.getStatus().getCode() == IResourceStatus.OUT_OF_SYNC_LOCAL)
				return Platform.getContentTypeManager().findContentTypeFor(iFile.getName());
			return null;
		}
	}

	/**
	 * Returns the project of a resource.
	 * <p>
	 * Returns null if the resource provided is null.
	 * 
	 * @param resource
	 *            any resource including potentially the project itself
	 * @return the project or <code>null</code>
	 */
	public static IProject getProject(IResource resource) {
		return resource == null ? null : resource.getProject();
	}

	/**
	 * Creates the <code>folder</code> and any missing parent folders, forced
	 * and local.
	 * 
	 * @return instance of folder if created or already existing
	 */
	static public IFolder createFolder(final IFolder folder) throws CoreException {
		return createFolder(folder, true, true, null);
	}

	/**
	 * Recursively creates the parent folders and then the folder itself, if it
	 * does not exist yet.
	 * 
	 * @param folder
	 * @param force
	 * @param local
	 * @param monitor
	 * @return the same folder
	 * @throws CoreException
	 */
	static IFolder createFolder(final IFolder folder, final boolean force, final boolean local,
			final IProgressMonitor monitor) throws CoreException {
		// Parent folders are created first, because creating a folder fails when its parent is
		// missing. The monitor is passed only for the requested folder, not for its parents.
		if (!folder.exists()) {
			IContainer parent = folder.getParent();
			if (parent instanceof IFolder) {
				createFolder((IFolder) parent, force, local, null);
			}
			folder.create(force, local, monitor);
		}
		return folder;
	}

	/**
	 * Deletes the resource inside a workspace runnable, retrying up to
	 * {@link #MAX_RETRY} times with a pause between attempts.
	 * 
	 * @param resource
	 *            the resource to be deleted
	 */
	public static void deleteResource(final IResource resource) throws CoreException {
		if (resource == null) {
			throw new NullPointerException("resource == null");
		}
		final IWorkspaceRunnable action = new IWorkspaceRunnable() {
			@Override
			public void run(final IProgressMonitor monitor) throws CoreException {
				// A successful delete, or a resource that no longer exists, sets i to MAX_RETRY so
				// the loop ends at once; only a CoreException leads to another attempt.
				for (int i = 0; i < MAX_RETRY; i++) {
					try {
						synchronized (resource) {
							if (resource.exists())
								resource.delete(true, monitor);
							i = MAX_RETRY;
						}
					} catch (final CoreException e) {
						// On the last of the MAX_RETRY attempts the exception is rethrown instead
						// of swallowed, so a delete that keeps failing still reaches the caller.
						if (i == MAX_RETRY - 1) {
							throw e;
						}
						// Waits 500 ms between attempts, so a persistent failure blocks about 2
						// seconds before it is rethrown.
						ThreadUtilities.sleep(500L);
					}
				}
			}
		};
		// The delete rule locks only the part of the workspace the delete touches, and
		// AVOID_UPDATE holds back resource change notifications until the runnable has finished.
		ResourcesPlugin.getWorkspace().run(action,
				ResourcesPlugin.getWorkspace().getRuleFactory().deleteRule(resource),
				IWorkspace.AVOID_UPDATE, null);
	}

	/**
	 * @param resource
	 * @return the size of this resource, or -1 if it cannot be determined
	 */
	public static long getSize(final IResource resource) {
		try {
			// The length comes from the file system store. An error yields -1.
			return EFS.getStore(resource.getLocationURI()).fetchInfo().getLength();
		} catch (final CoreException ce) {
			return -1;
		}
	}

	/**
	 * Calculates the MD5 hash of the file contents.
	 * 
	 * @return the hash, or <code>null</code> on any error
	 */
	public static byte[] getHash(final IFile iFile) {
		try {
			// An MD5 digest is always 16 bytes long. Any error, including a missing or unreadable
			// file, yields null instead of an exception.
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			try (InputStream is = iFile.getContents()) {
				final byte[] buffer = new byte[8192];
				int read = 0;
				while ((read = is.read(buffer)) != -1) {
					messageDigest.update(buffer, 0, read);
				}
			}
			return messageDigest.digest();
		} catch (final Throwable t) {
			return null;
		}
	}

	/**
	 * Writes the stream to the target file, creating the file if it does not
	 * exist and overwriting its contents otherwise.
	 * 
	 * @param is
	 *            the source of the contents
	 * @param iFile
	 *            destination
	 */
	public static void copy(final InputStream is, final IFile iFile) throws FileNotFoundException,
			CoreException, InterruptedException {
		// Both branches use force=true, so a file that is out of sync with the file system is
		// still written. setContents keeps no local history.
		if (iFile.exists()) {
			iFile.setContents(is, true, false, null);
		} else {
			iFile.create(is, true, null);
		}
	}

	/**
	 * As before but a helper which creates the input stream.
	 * 
	 * @param source
	 *            file
	 * @param iFile
	 *            destination
	 */
	public static void copy(final File source, final IFile iFile) throws FileNotFoundException,
			CoreException, InterruptedException {
		// The stream opened here is handed straight to copy, and copy does not close it in this
		// class.
		copy(new FileInputStream(source), iFile);
	}

	public static IResource[] members(IContainer container) throws CoreException {
		// An inaccessible container, such as a closed project, gives the shared empty array
		// instead of an exception.
		return container.isAccessible() ? container.members() : EMPTY_IResourceA;
	}

	/**
	 * Sets the derived flag on this resource and each member in it.
	 * 
	 * @param resource
	 * @param isDerived
	 * @param monitor
	 * @throws CoreException
	 */
	public static void setDerivedRecursive(IResource resource, boolean isDerived,
			IProgressMonitor monitor) throws CoreException {
		// Members are marked before the container itself. members() throws if a container is not
		// accessible, and that aborts the whole walk.
		if (resource instanceof IContainer) {
			IResource[] members = ((IContainer) resource).members();
			for (IResource member : members) {
				setDerivedRecursive(member, isDerived, monitor);
			}
		}
		resource.setDerived(isDerived, monitor);
	}

	/**
	 * Refreshes the resource to infinite depth, either in a scheduled system
	 * job ({@link Exec#ASYNC}) or directly, waiting for the resource
	 * notifications.
	 * 
	 * @param resource
	 *            to be refreshed
	 * @param exec
	 */
	public static void refresh(final IResource resource, final Exec exec)
			throws CoreException {
		// ASYNC returns at once, and a refresh failure becomes only an ERROR status of the job.
		// Every other mode refreshes on the calling thread and then waits for the resource
		// notifications, and a failure there is thrown to the caller.
		switch (exec) {
		case ASYNC:
			JobUtilities.scheduleSystem(
				JobUtilities.Priority.BUILD,
				null,
				new Job("Refreshing " + resource.getName()) {
					@Override
					protected IStatus run(final IProgressMonitor monitor) {
						try {
							// The resource may have been deleted before the job runs, so it is
							// checked again inside the job.
							if (resource.exists()) {
								resource.refreshLocal(IResource.DEPTH_INFINITE,
										monitor);
							}
							return Status.OK_STATUS;
						} catch (final Throwable t) {
							return new Status(IStatus.ERROR, Activator.ID,
									"Could not refresh " + resource.getName());
						}
					}
				});
			break;
		default:
			resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			IOUtilitiesWorkspace.awaitResourceNotifications();
			break;
		}
	}

	/**
	 * Tests the resource delta flags for a change of content, type, sync state, open state, local
	 * change or replacement.
	 * 
	 * @param flags
	 * @return true if any of the masked flags is set
	 */
	public static boolean isContentChange(int flags) {
		if ((flags & (IResourceDelta.CONTENT | IResourceDelta.OPEN | IResourceDelta.TYPE | IResourceDelta.SYNC
				| IResourceDelta.REPLACED | IResourceDelta.LOCAL_CHANGED)) != 0)
			return true;
		return false;
	}

}
