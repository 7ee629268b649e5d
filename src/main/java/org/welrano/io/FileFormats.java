/*
 * Keeps an insertion-ordered, duplicate-free set of formats. It matches file names against the set
 * and produces same-length arrays of "*.ext" patterns and descriptions. A null extension array
 * means accept everything, and any later add clears that.
 */
package org.welrano.io;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class FileFormats implements Iterable<FileFormat> {
	private Set<FileFormat> formats = new LinkedHashSet<FileFormat>();
	/**
	 * With the no-argument constructor this stays false and the set is empty, so isValid rejects
	 * every file.
	 */
	private boolean acceptsAll;

	public FileFormats() {
	}

	public FileFormats(String... extensions) {
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				// Empty strings are skipped, since FileFormat would throw on charAt(0).
				if (extensions[i].length() > 0)
					add(new FileFormat(extensions[i].toLowerCase(), extensions[i] + " file"));
			}
		} else {
			acceptsAll = true;
		}
	}

	public FileFormats(String extension, String description) {
		add(new FileFormat(extension.toLowerCase(), description));
	}

	/**
	 * descriptions must be at least as long as extensions; entries are paired by index.
	 */
	public FileFormats(String[] extensions, String[] descriptions) {
		for (int i = 0; i < extensions.length; i++) {
			if (extensions[i].length() > 0)
				add(new FileFormat(extensions[i].toLowerCase(), descriptions[i]));
		}
	}

	/**
	 * Walks insertion order and returns null when the index is past the end.
	 */
	public String getExtensionWithDot(int index) {
		int count = 0;
		for (FileFormat f : formats) {
			if (count == index)
				return f.getExtensionWithDot();
			count++;
		}
		return null;
	}

	public boolean isValid(File file) {
		if (acceptsAll)
			return true;

		for (FileFormat f : formats) {
			// Example: "Photo.JPG" is lowered to "photo.jpg" and matches ".jpg". Only the name is
			// lowered, so a stored extension must already be lower case, as the constructors
			// ensure.
			if (file.getName().toLowerCase().endsWith(f.getExtensionWithDot()))
				return true;
		}
		return false;
	}

	public void add(FileFormat format) {
		formats.add(format);
		acceptsAll = false;
	}

	public String[] getExtensionFilters() {
		if (acceptsAll) {
			// Accept-all gives one pattern, matching the single "All files" description.
			return new String[] { "*.*" };
		} else {
			String[] filter = new String[formats.size()];
			int i = 0;
			for (FileFormat f : formats)
				filter[i++] = '*' + f.getExtensionWithDot();
			return filter;
		}
	}

	public String[] getDescriptions() {
		if (acceptsAll) {
			return new String[] { "All files" };
		} else {
			String[] filter = new String[formats.size()];
			int i = 0;
			for (FileFormat f : formats)
				filter[i++] = f.getDescription();
			return filter;
		}
	}

	@Override
	public Iterator<FileFormat> iterator() {
		return formats.iterator();
	}
}
