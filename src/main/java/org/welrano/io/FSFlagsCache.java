package org.welrano.io;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

/**
 * Each file is cached in at most one of three sets: specialFile, directories or others. A hit in
 * any set answers without asking the file system again.
 */
public class FSFlagsCache {

    /**
     * This class will cache the first call to
     * <code>FileSystemView.getFileSystemView().isFileSystem(file)</code> and
     * <code>file.isDirectory()</code>
     * 
     */
    private static final Set<File> specialFile = new HashSet<File>();

    private static final Set<File> directories = new HashSet<File>();
    private static final Set<File> others = new HashSet<File>();

    private static FileSystemView fsView;

    enum FileType {
        FILE_SYSTEM, DIRECTORY, OTHER
    }

    /**
     * Determine if the given File is not part of the real file system
     * (<code>FileSystemView.isFileSystem(file)</code> returns false)
     * 
     * @param file
     * @return true if the file is not part of the real file system
     */
    public static boolean isSpecialFile(File file) {
        // The other two sets are checked first, so a file cached there is never treated as
        // special.
        synchronized (directories) {
            if (directories.contains(file))
                return false;
        }
        synchronized (others) {
            if (others.contains(file))
                return false;
        }
        synchronized (specialFile) {
            if (specialFile.contains(file))
                return true;
        }

        // The sets are locked one at a time, so two threads can both miss and both classify the
        // same file. Adding the same file twice to a set changes nothing.
        return updateFSFlags(file, FileType.FILE_SYSTEM);
    }

    /**
     * <code>file.isDirectory()</code> caching
     * 
     * @param file
     * @return true if the file is a directory
     */
    public static boolean isDirectory(File file) {
        synchronized (others) {
            if (others.contains(file))
                return false;
        }
        synchronized (specialFile) {
            if (specialFile.contains(file))
                return false;
        }
        synchronized (directories) {
            if (directories.contains(file))
                return true;
        }

        return updateFSFlags(file, FileType.DIRECTORY);
    }

    /**
     * Update FSFlags and return if type was correct type
     * 
     * @param file
     * @param type
     * @return true if type was correct type
     */
    private static boolean updateFSFlags(File file, FileType type) {
        FileType realType = FileType.OTHER;
        if (!getFileSystemView().isFileSystem(file)) {
            synchronized (specialFile) {
                specialFile.add(file);
            }
            // FILE_SYSTEM here marks a file that is not in the real file system. isSpecialFile
            // passes this value and gets true for such files.
            realType = FileType.FILE_SYSTEM;
        } else if (file.isDirectory()) {
            synchronized (directories) {
                directories.add(file);
            }
            realType = FileType.DIRECTORY;
        } else {
            synchronized (others) {
                others.add(file);
            }
        }
        if (realType == type)
            return true;

        return false;
    }

    public static File[] updateFSFlags(File[] files) {
        for (File file : files) {
            // OTHER is passed only to fill the cache, and the result is ignored.
            updateFSFlags(file, FileType.OTHER);
        }
        return files;
    }

    public static FileSystemView getFileSystemView() {
        if (fsView == null)
            fsView = FileSystemView.getFileSystemView();
        return fsView;
    }

    /**
     * Recurses only when the file is cached as a directory. Children come from the current disk
     * listing, not from the cache; a directory that can no longer be listed is purged alone.
     */
    public static void purge(File file) {
        boolean isDirectory;
        synchronized (directories) {
            isDirectory = directories.contains(file);
        }
        File[] children = isDirectory ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                purge(child);
            }
        }
        purgeSingle(file);
    }

    private static void purgeSingle(File file) {
        synchronized (specialFile) {
            specialFile.remove(file);
        }
        synchronized (directories) {
            directories.remove(file);
        }
        synchronized (others) {
            others.remove(file);
        }
    }

}
