/*
 * Holds metadata for one 7z archive entry: its name, sizes, times, CRC, attribute bits, packing
 * details and folder. An entry is built either from explicit values or from a file on disk
 * relative to a root directory. In the second case the name, size, time and attribute bits come
 * from the file system. getAttributesString renders the attribute bits as a fixed five-character
 * flag string.
 */
package org.welrano.zip7;

import java.io.File;

import org.welrano.util.TextUtilities;

public final class Zip7Entry implements Header {

	static final String kEmptyAttributeChar = ".";
	static final String kDirectoryAttributeChar = "D";
	static final String kReadonlyAttributeChar = "R";
	static final String kHiddenAttributeChar = "H";
	static final String kSystemAttributeChar = "S";
	static final String kArchiveAttributeChar = "A";
	
	public static final int FILE_ATTRIBUTE_READONLY             = 0x00000001;
    public static final int FILE_ATTRIBUTE_HIDDEN               = 0x00000002;
    public static final int FILE_ATTRIBUTE_SYSTEM               = 0x00000004;
    public static final int FILE_ATTRIBUTE_DIRECTORY            = 0x00000010;
    public static final int FILE_ATTRIBUTE_ARCHIVE              = 0x00000020;
    boolean isFileCRCDefined;
    boolean areAttributesDefined;
    boolean hasStream;
    boolean isStartPosDefined;
    String name;
    long creationTime;
	long lastWriteTime;
	long lastAccessTime;
	long startPos;
	long unPackSize;
	long packSize;
	boolean isDirectory;
	boolean isAnti;
	int fileCRC;
	Folder folder;
	int attributes;
	String methods;
	long position;
	/**
	 * Produces one character per flag in the order D, R, H, S, A, with "." for each unset flag;
	 * the directory slot is also set when isDirectory alone is true. For example, attributes
	 * 0x2031 give "DR..A".
	 */
	public String getAttributesString() {
	    return (((attributes & FILE_ATTRIBUTE_DIRECTORY) != 0) || isDirectory ? kDirectoryAttributeChar : kEmptyAttributeChar) + 
                ((attributes & FILE_ATTRIBUTE_READONLY) != 0 ? kReadonlyAttributeChar : kEmptyAttributeChar) + 
                ((attributes & FILE_ATTRIBUTE_HIDDEN) != 0 ? kHiddenAttributeChar : kEmptyAttributeChar) + 
                ((attributes & FILE_ATTRIBUTE_SYSTEM) != 0 ? kSystemAttributeChar : kEmptyAttributeChar) + 
                ((attributes & FILE_ATTRIBUTE_ARCHIVE) !=0 ? kArchiveAttributeChar : kEmptyAttributeChar)  ;
    }
	public Zip7Entry() {
	}
	/**
	 * Throws NullPointerException for a null name; hasStream is true only when the uncompressed
	 * size is positive, so a zero-size entry carries no data stream.
	 */
	public Zip7Entry(String fileName, long compressed, long uncompressed, int crc, long time, long position,boolean isDirectory,int attributes,String methods) {
		if(fileName==null)throw new NullPointerException();
		this.name = fileName;
		this.packSize = compressed;
		this.unPackSize = uncompressed;
		this.hasStream = uncompressed>0;
		this.fileCRC = crc;
		this.lastWriteTime = time;
		this.position = position;
		this.isDirectory = isDirectory;
		this.attributes = attributes;
		this.methods = methods; 
	}
	public Zip7Entry(File root, File file) {
		// Requires file to lie strictly inside root: the name is the absolute path after root's
		// path and one separator, so root /data and file /data/a/b.txt give "a/b.txt", while
		// passing root itself makes substring throw.
		name = file.getAbsolutePath().substring(root.getAbsolutePath().length()+1).replace('\\', '/');
		isDirectory = file.isDirectory();
		unPackSize = isDirectory?0:file.length();
		lastWriteTime = file.lastModified();
		// Always sets the archive bit and the 0x2000 bit before the specific flags below
		// are OR-ed in.
		attributes = FILE_ATTRIBUTE_ARCHIVE | 0x2000;
		if(file.isDirectory()){
			attributes|=FILE_ATTRIBUTE_DIRECTORY;
		}
		if(file.isHidden()) {
			attributes |= FILE_ATTRIBUTE_HIDDEN;
		}
		if (!file.canWrite()) {
			attributes |= FILE_ATTRIBUTE_READONLY;
		}
		// Anything that is neither a directory nor a regular file, such as a device or other
		// special file, gets the system flag.
		if(!file.isDirectory() && !file.isFile()){
			attributes|=FILE_ATTRIBUTE_SYSTEM;
		}
		// Directories and regular files of zero length have no data stream.
		hasStream = file.isFile() && unPackSize>0;
		areAttributesDefined = true;  
	}
	public boolean isDirectory() {
		return isDirectory;
	}
	@Override
	public String toString() {
		return TextUtilities.toString("[", ",", "]", this, 12);
	}
	public String getFullPath() {
		return name;
	}
}
