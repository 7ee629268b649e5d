package org.welrano.io;

import java.io.File;
import java.io.IOException;

public class FileTraversal {

    /**
     * Visits in pre-order: onDirectory runs before that directory's children. The children of a
     * directory that cannot be listed are skipped.
     */
    public final void traverse(File file) throws IOException {
        if (file.isDirectory()) {
            onDirectory(file);
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    traverse(child);
        } else {
            onFile(file);
        }
    }
    
    public void onDirectory(File directory) {}

    public void onFile(File file) {}
}
