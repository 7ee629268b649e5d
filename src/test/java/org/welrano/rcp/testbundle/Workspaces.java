package org.welrano.rcp.testbundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.welrano.io.IFileOutputStream;
import org.welrano.io.IOUtilitiesWorkspace;
import org.welrano.io.WorkspaceResources;
import org.welrano.io.XFile;
import org.welrano.rcp.Activator;
import org.welrano.rcp.preferences.PluginPreferences;
import org.welrano.rcp.preferences.ResourcePreferencesStore;
import org.welrano.rcp.preferences.WorkspacePreferencesStore;

/**
 * Jobs 19, 20 and 34 inside the framework, on the real workspace: each method does what a client
 * of the bundle does and returns what it saw (java.* values), for the platform tests to check.
 */
public final class Workspaces {

	private Workspaces() {
	}

	/**
	 * Job 19: values set on a project as persistent properties, read by a second store.
	 */
	public static Map<String, Object> resourceStore() throws Exception {
		final IProject project = project("stores");
		// A second store on the same project and qualifier reads only what the first one saved as
		// persistent properties.
		final Map<String, Object> filled = fill(new ResourcePreferencesStore(project, "test"));
		final Map<String, Object> seen = read(new ResourcePreferencesStore(project, "test"));
		// The two maps have different keys, so putAll joins them without overwriting.
		seen.putAll(filled);
		return seen;
	}

	/**
	 * Job 20: values in the instance scope through WorkspacePreferencesStore and PluginPreferences,
	 * read by a second store and from the saved preference file.
	 */
	public static Map<String, Object> workspaceStore() throws Exception {
		final Activator plugin = Activator.getDefault();
		PluginPreferences.get(plugin).setValue("test.plugin", 7);
		// This is saved first, so the preference file read below also holds test.plugin.
		PluginPreferences.save(plugin);
		final WorkspacePreferencesStore store = new WorkspacePreferencesStore(plugin, "test");
		final Map<String, Object> filled = fill(store);
		final Map<String, Object> seen = read(new WorkspacePreferencesStore(plugin, "test"));
		seen.putAll(filled);
		// a key with only a default is default
		store.setDefault("only", 3);
		seen.put("only isDefault", store.isDefault("only"));
		seen.put("plugin", PluginPreferences.get(plugin).getInt("test.plugin"));
		// an instance without preferences takes a listener and does nothing
		PluginPreferences.get(null).addPropertyChangeListener(event -> {});
		final Properties saved = new Properties();
		// where the instance scope keeps the node of the bundle
		try (InputStream in = new FileInputStream(Platform.getStateLocation(Platform.getBundle(Platform.PI_RUNTIME))
				.append(".settings/" + plugin.getBundle().getSymbolicName() + ".prefs").toFile())) {
			saved.load(in);
		}
		// The store named "test" saves key b as test.n.b, while PluginPreferences saves its key as
		// given.
		for (String key : List.of("test.n.b", "test.n.i", "test.n.s", "test.plugin")) {
			seen.put("saved " + key, saved.getProperty(key));
		}
		return seen;
	}

	/**
	 * Defaults true and 5 under the values false and 0, then save(); returns the new values that a
	 * listener heard and needsSaving after save().
	 */
	private static Map<String, Object> fill(IPersistentPreferenceStore store) throws IOException {
		final List<Object> heard = new ArrayList<>();
		// setDefault fires no event in these stores, so heard holds only the three set values.
		store.addPropertyChangeListener(event -> heard.add(event.getNewValue()));
		store.setDefault("b", true);
		store.setValue("b", false);
		store.setDefault("i", 5);
		store.setValue("i", 0);
		store.setValue("s", "text");
		// needsSaving is read after this save, and the platform tests expect false.
		store.save();
		return Map.of("heard", heard, "needsSaving", store.needsSaving());
	}

	private static Map<String, Object> read(IPersistentPreferenceStore store) {
		// This is a LinkedHashMap copy because callers add entries and Map.of is immutable.
		return new LinkedHashMap<>(Map.of("b", store.getBoolean("b"), "i", store.getInt("i"), "s", store.getString("s")));
	}

	/**
	 * Job 34: a file written through IFileOutputStream into folders made by createFolder, looked up,
	 * read, hashed, tagged and deleted; then the helpers around it.
	 */
	public static Map<String, Object> files() throws Exception {
		final Map<String, Object> seen = new LinkedHashMap<>();
		final IProject project = project("files");
		// createFolder makes both Music2 and a1 in one call.
		final IFolder folder = WorkspaceResources.createFolder(project.getFolder("Music2/a1"));
		final IFile file = folder.getFile("My_Song 03.txt");
		// The stream is closed before anything below reads the file.
		try (OutputStream out = new IFileOutputStream(file)) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		final File location = WorkspaceResources.toFile(file);
		// The file-system location maps back to workspace resources, and only their full paths are
		// kept.
		seen.put("toIFile", paths(WorkspaceResources.toIFile(location)));
		seen.put("toIResource", paths(WorkspaceResources.toIResource(location.getParentFile(), true)));
		seen.put("read", XFile.get(file).readFullyString());
		seen.put("hash", HexFormat.of().formatHex(WorkspaceResources.getHash(file)));
		seen.put("size", WorkspaceResources.getSize(file));
		seen.put("tags", List.of(WorkspaceResources.getTags(file)));
		try {
			// The file already exists; either "written" or the exception's simple name is recorded
			// for the platform test to check.
			XFile.get(file).create(new ByteArrayInputStream(new byte[1]), null, IResource.NONE, null);
			seen.put("create without FORCE", "written");
		} catch (IOException e) {
			seen.put("create without FORCE", e.getClass().getSimpleName());
		}
		seen.put("missing isFile", XFile.get(folder.getFile("none.txt")).isFile());
		seen.put("missing isDirectory", XFile.get(folder.getFolder("none")).isDirectory());
		seen.put("parent of a bare name", XFile.get("a.txt").getParentFile() == null);
		// written beside it, not yet refreshed into the workspace
		final Path unsynced = Files.writeString(location.toPath().resolveSibling("unsynced.txt"), "plain");
		seen.put("read unsynced", XFile.get(unsynced.toFile()).readFullyString());
		final Path link = project.getLocation().toFile().toPath().resolve("link.txt");
		// The link sits in the project folder and points at the file's absolute location.
		XFile.get(link.toFile()).createLink(location.toURI(), IResource.NONE, null);
		seen.put("link", Files.isSymbolicLink(link) && Files.readSymbolicLink(link).equals(location.toPath()));
		final IFile buffered = folder.getFile("buffer.bin");
		// Two bytes go into a 16-byte buffer, then flip sets the limit to 2, so only "ab" is
		// copied.
		IOUtilitiesWorkspace.copy(ByteBuffer.allocate(16).put((byte) 'a').put((byte) 'b').flip(), buffered);
		seen.put("buffer", XFile.get(buffered).readFullyString());
		seen.put("increment", IOUtilitiesWorkspace.incrementFileName(folder.getFile("2019.txt")).getName());
		WorkspaceResources.deleteResource(file);
		seen.put("deleted", !file.exists());
		return seen;
	}

	/**
	 * Job 34, project locks: held here, tried from another thread, released, tried again.
	 */
	public static List<Boolean> locks() throws Exception {
		final IProject project = project("files");
		final List<Boolean> seen = new ArrayList<>();
		// With a zero timeout the lock is taken at once or not at all.
		seen.add(lock(project, true, 0));
		// The lock is tried from another thread while held here, with a 100 ms wait.
		seen.add(inOtherThread(project));
		lock(project, false, 0);
		// After the release, the other thread can take the lock.
		seen.add(inOtherThread(project));
		return seen;
	}

	private static boolean inOtherThread(IProject project) throws Exception {
		final FutureTask<Boolean> task = new FutureTask<>(() -> {
			// The project is unlocked in the same thread that took the lock, so it is not left
			// locked.
			final boolean locked = lock(project, true, 100);
			if (locked) {
				lock(project, false, 0);
			}
			return locked;
		});
		new Thread(task).start();
		// This blocks until the other thread finishes, and that thread's exception comes back as
		// an ExecutionException.
		return task.get();
	}

	/**
	 * tryLock and unlock from one method: the lock is keyed by the method that calls them.
	 */
	private static boolean lock(IProject project, boolean lock, long timeoutMillis) {
		if (lock) {
			return IOUtilitiesWorkspace.tryLock(project, timeoutMillis);
		}
		IOUtilitiesWorkspace.unlock(project);
		return false;
	}

	private static IProject project(String name) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project is created only once but opened every time, since an existing project may be
		// closed.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	private static List<String> paths(IResource[] resources) {
		final List<String> paths = new ArrayList<>();
		for (IResource resource : resources) {
			paths.add(resource.getFullPath().toString());
		}
		return paths;
	}
}
