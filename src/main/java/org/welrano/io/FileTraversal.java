package org.welrano.io;

import java.io.File;
import java.io.IOException;

public class FileTraversal {

    /**
     * Visits in pre-order: onDirectory runs before that directory's children.
     */
    public final void traverse(File file) throws IOException {
        if (file.isDirectory()) {
            onDirectory(file);
            for (File child : file.listFiles())
                traverse(child);
        } else {
            onFile(file);
        }
    }
    
    public void onDirectory(File directory) {}

    public void onFile(File file) {}
}
