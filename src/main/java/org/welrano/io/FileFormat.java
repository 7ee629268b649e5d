/*
 * Pairs a file extension, always stored with a leading dot, with a description. Equality compares
 * the ".ext:description" text, while the hash uses only the extension.
 */
package org.welrano.io;

public class FileFormat {
	private String extensionWithDot;
	private String description;

	public FileFormat(String extension, String description) {
		this.description = description;
		// Example: "txt" and ".txt" both store ".txt". An empty extension throws from charAt(0).
		this.extensionWithDot = (extension.charAt(0) == '.') ? extension : '.' + extension;
	}

	@Override
	public int hashCode() {
		return extensionWithDot.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj != null) && (toString().equals(obj.toString())))
			return true;
		return false;
	}

	public String getExtensionWithDot() {
		return extensionWithDot;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return getExtensionWithDot() + ":" + getDescription();
	}

	public String getExtension() {
		// Drops the leading dot that the constructor guarantees.
		return extensionWithDot.substring(1);
	}

	public String[] getContentTypes() {
		return MIME.getContentTypesFor(extensionWithDot);
	}
}
