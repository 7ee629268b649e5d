package org.welrano.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.welrano.util.ArrayUtilities;
import org.welrano.util.TextUtilities;
import org.eclipse.core.resources.IResource;

/**
 * Report MIME types<br>
 * 
 * 
 */
public class MIME {

	// file extension supported MIME types	
	public static final String P_IMAGE = "image/";
	public static final String P_X_GEOMETRY = "x-geometry/";
	public static final String P_APPLICATION = "application/";
	public static final String P_TEXT = "text/";
	public static final String P_MULTIPART = "multipart/";
	public static final String P_VIDEO = "video/";	
	public static final String P_MODEL = "model/";	
	
	public static final String S_X_FONT = "x-font";	
	public static final String S_X_NOVA_CONFIG = "x-nova-config";	
	public static final String S_X_NOVA_PLAYLIST = "x-nova-playlist";	
	public static final String S_X_NOVA_3DD = "x-nova-3dd";	
	public static final String S_X_CITYENGINE = "x-ce-journal";	
	
	public static final String IMAGE_GIF = P_IMAGE + "gif";
	public static final String IMAGE_JPEG = P_IMAGE + "jpeg";
	public static final String IMAGE_TIFF = P_IMAGE + "tiff";
	public static final String IMAGE_PNG = P_IMAGE + "png";
	public static final String IMAGE_DDS = P_IMAGE + "x-dds";		
	public static final String IMAGE_TGA = P_IMAGE + "tga";
	public static final String IMAGE_SGI = P_IMAGE + "sgi";
	public static final String IMAGE_XYZ = P_IMAGE + "xyz";
	public static final String IMAGE_LERC = P_IMAGE + "lerc";

	public static final String X_GEOMETRY_OBJ = P_X_GEOMETRY + "obj";
	public static final String X_GEOMETRY_FBX = P_X_GEOMETRY + "fbx";

	public static final String MODEL_COLLADA = P_MODEL + "collada+xml";	
	public static final String MODEL_GLB = P_MODEL + "gltf-binary";	
	public static final String MODEL_GLTF = P_MODEL + "gltf+json";	
	public static final String MODEL_USD = P_MODEL + "vnd.usd";
	public static final String MODEL_USDA = P_MODEL + "vnd.usda";
	public static final String MODEL_USDC = P_MODEL + "vnd.usdc";
	public static final String MODEL_USDZ = P_MODEL + "vnd.usdz+zip";	
	public static final String MODEL_CGAMAT = P_MODEL + "vnd.cgamat";
	public static final String MODEL_MTL = P_MODEL + "mtl";

	
	public static final String APPLICATION_KML = P_APPLICATION + "vnd.google-earth.kml+xml";
	public static final String APPLICATION_DXF = P_APPLICATION + "dxf";
	public static final String APPLICATION_XML = P_APPLICATION + "xml";
	public static final String APPLICATION_X_OSM = P_APPLICATION + "x-osm";
	public static final String APPLICATION_SHP = P_APPLICATION + "shp";
	public static final String APPLICATION_FGDB = P_APPLICATION + "fgdb";
	public static final String APPLICATION_ABC = P_APPLICATION + "abc";
	public static final String APPLICATION_CGB = "application/x-cgb";
	public static final String APPLICATION_IFC = "application/x-step";
	public static final String APPLICATION_RPK = "application/x-rpk";

	
	public static final String TEXT_HTML = P_TEXT + "html";
	public static final String TEXT_CGA = "text/x-cga";
	public static final String APPLICATION_VCGA = P_APPLICATION + "x-vcga";
	public static final String APPLICATION_X_FONT = P_APPLICATION + S_X_FONT;
	public static final String APPLICATION_OCTETSTREAM = P_APPLICATION	+ "octet-stream";

	// web supported MIME types
	public static final String FORM_DATA = "multipart/form-data";
	public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String APPLICATION_X_NOVA_CONFIG = "application/x-nova-config";
	public static final String APPLICATION_X_NOVA_3DD = "application/x-nova-3dd";
	public static final String APPLICATION_X_CITYENGINE = "application/x-ce-journal";
	public static final String APPLICATION_X_NOVA_PLAYLIST = "application/x-nova-playlist";
	public static final String VIDEO_QUICKTIME = "video/quicktime";	
	public static final String APPLICATION_KMZ = "application/vnd.google-earth.kmz";

	
	private static final String[] OCTET_STREAM = { APPLICATION_OCTETSTREAM };

	private static final HashMap<String, String[]> EXT2MIME = new HashMap<String, String[]>();
	private static final HashMap<String, String[]> MIME2EXT = new HashMap<String, String[]>();
	private static final HashMap<String, String> STD_TYPES = new HashMap<String, String>();
	static { // standard types
		STD_TYPES.put(".jpg", IMAGE_JPEG);
		STD_TYPES.put(".jpeg", IMAGE_JPEG);
		STD_TYPES.put(".tif", IMAGE_TIFF);
		STD_TYPES.put(".tiff", IMAGE_TIFF);		
		STD_TYPES.put(".dds", IMAGE_DDS);
		STD_TYPES.put(".tga", IMAGE_TGA);
		STD_TYPES.put(".sgi", IMAGE_SGI);
		STD_TYPES.put(".xyz", IMAGE_XYZ);
		STD_TYPES.put(".lerc2", IMAGE_LERC);

		STD_TYPES.put(".ttf", APPLICATION_X_FONT);

		STD_TYPES.put(".obj", X_GEOMETRY_OBJ);
		STD_TYPES.put(".fbx", X_GEOMETRY_FBX);

		STD_TYPES.put(".dae", MODEL_COLLADA);
		STD_TYPES.put(".glb", MODEL_GLB);
		STD_TYPES.put(".gltf", MODEL_GLTF);
		STD_TYPES.put(".usd", MODEL_USD);
		STD_TYPES.put(".usda", MODEL_USDA);
		STD_TYPES.put(".usdc", MODEL_USDC);
		STD_TYPES.put(".usdz", MODEL_USDZ);
		STD_TYPES.put(".cgamat", MODEL_CGAMAT);
		STD_TYPES.put(".mtl", MODEL_MTL);

		STD_TYPES.put(".kml", APPLICATION_KML);
		STD_TYPES.put(".kmz", APPLICATION_KMZ);		
		STD_TYPES.put(".dxf", APPLICATION_DXF);
		STD_TYPES.put(".osm", APPLICATION_X_OSM);
		STD_TYPES.put(".shp", APPLICATION_SHP);
		STD_TYPES.put(".gdb", APPLICATION_FGDB);
		STD_TYPES.put(".abc", APPLICATION_ABC);
		STD_TYPES.put(".ifc", APPLICATION_IFC);

		STD_TYPES.put(".mov", VIDEO_QUICKTIME);
		STD_TYPES.put(".qt", VIDEO_QUICKTIME);
		STD_TYPES.put(".lsf", "video/x-la-asf");
		STD_TYPES.put(".lsx", "video/x-la-asf");
		STD_TYPES.put(".asf", "video/x-ms-asf");
		STD_TYPES.put(".asr", "video/x-ms-asf");
		STD_TYPES.put(".asx", "video/x-ms-asf");
		STD_TYPES.put(".avi", "video/x-msvideo");
	}

	static { // map from file
		// Runs after the standard-types block, so STD_TYPES is already filled when it is merged in
		// below.
		try {
			InputStream s = MIME.class
					.getResourceAsStream("file_type_map.properties");
			Info[] mimes = load(s);
			for (Info i : mimes) {
				// EXT2MIME keys carry no dot, while MIME2EXT values keep the dot that Info always
				// adds.
				String[] oldExt = EXT2MIME.get(i.extension.substring(1));
				EXT2MIME.put(i.extension.substring(1), oldExt == null ? new String[] { i.mimeType }
						: ArrayUtilities.append(oldExt, i.mimeType));
				String[] oldMime = MIME2EXT.get(i.mimeType);
				MIME2EXT.put(i.mimeType, oldMime == null ? new String[] {	i.extension } 
					: ArrayUtilities.append(oldMime, i.extension));
			}
			// add standard types
			for (String ext : STD_TYPES.keySet()) {
				// Standard types go after the file entries and use addIfUniqueEquals, so a pair
				// already loaded from the file is not listed twice.
				String[] oldExt = EXT2MIME.get(ext.substring(1));
				EXT2MIME.put(ext.substring(1), oldExt == null ? new String[] { STD_TYPES.get(ext) }
						: ArrayUtilities.addIfUniqueEquals(oldExt,
								STD_TYPES.get(ext)));
				String mime = STD_TYPES.get(ext);
				String[] oldMime = MIME2EXT.get(mime);
				MIME2EXT.put(mime, oldMime == null ? new String[] { ext }
						: ArrayUtilities.addIfUniqueEquals(oldMime, ext));
			}
			// If the resource is missing, load fails first and the catch below skips everything
			// after it, leaving only the standard types.
			s.close();

			// clean up old tmp files
			IOUtilities.deleteTempFiles("mimeTypes", ".properties");

			File f = File.createTempFile("mimeTypes", ".properties");
			f.deleteOnExit();
			// Points the JDK content-type table at this temp file, so the file-name map used by
			// URLConnection can see the same types.
			System.setProperty("content.types.user.table", f.getAbsolutePath());
			Properties p = new Properties();
			FileOutputStream fos = new FileOutputStream(f);
			for (Info i : mimes) {
				p.setProperty(i.mimeType, new StringBuilder("description=")
					.append(i.description).append(";file_extensions=")
					.append(String.join(",", MIME2EXT.get(i.mimeType))).toString());
			}
			// Each key is a MIME type, so every extension known for the type is listed with it.
			p.store(fos, "converted map");
			fos.close();
		} catch (Throwable e) {
		}

		// extension check
		for (String[] allExts : MIME2EXT.values()) {
			for (String ext : allExts) {
				if (!ext.startsWith(".")) {
					System.err.println(new StringBuilder(
							"Missing dot in extension:").append(ext).toString());
				}
			}
		}

	}

	/**
	 * @return all known extensions
	 */
	public static Set<String> getAllExtensions() {
		// Returns the live key set without dots; changing it changes the lookup table.
		return EXT2MIME.keySet();
	}

	/**
	 * file name
	 * 
	 * @param nameOrExtension
	 *            of file or file extension
	 * @return all MIME types available for this extension
	 */
	public static String[] getContentTypesFor(String nameOrExtension) {
		// Only the text after the last dot is used, so "a.tar.gz" looks up "gz". A name without a
		// dot gets octet-stream.
		int lastDot = nameOrExtension.lastIndexOf('.');
		if (lastDot < 0) {
			return OCTET_STREAM;
		}
		return getContentTypesForExtWithoutDot(nameOrExtension
				.substring(lastDot + 1).toLowerCase());
	}

	/**
	 * @param extension
	 *            without dot
	 * @return MIME types available for this extension
	 */
	public static String[] getContentTypesForExtWithoutDot(String extension) {
		return getContentTypesForExtWithoutDot(extension, "." + extension);
	}

	/**
	 * @param extension
	 *            without dot
	 * @param name
	 *            of the file, used as fall back
	 * @return MIME types available for this extension
	 */
	private static String[] getContentTypesForExtWithoutDot(String ext,
			String name) {
		String[] types = EXT2MIME.get(ext);
		String jdkType = name == null ? null : URLConnection.getFileNameMap()
				.getContentTypeFor(name);
		if (types == null && jdkType == null) {
			return OCTET_STREAM;
		}
		// Returns the shared array from the map, so callers must not modify it.
		return types == null ? new String[] { jdkType } : types;
	}

	/**
	 * @param url
	 *            with path used for the check
	 * @return the matching MIME type. if more than one match is found, the most
	 *         standard is used
	 */
	public static String getContentTypeFor(URL url) {
		return getContentTypeFor(url.getPath());
	}

	/**
	 * @param resource
	 *            used for the check
	 * @return the matching MIME type. if more than one match is found, the most
	 *         standard is used
	 */
	public static String getContentTypeFor(IResource resource) {
		return getContentTypeFor(TextUtilities.toString(resource.getFullPath()));
	}

	/**
	 * @param path
	 *            used for the check
	 * @return the matching MIME type. if more than one match is found, the most
	 *         standard is used
	 */
	public static String getContentTypeFor(String path) {
		// Standard types win before any lookup. When there is no dot, lastIndexOf gives -1 and the
		// whole path becomes the extension, e.g. "README" is looked up as ".readme".
		String std = STD_TYPES.get(new StringBuilder(".")
				.append(path.substring(path.lastIndexOf('.') + 1)
						.toLowerCase()).toString());
		if (std != null) {
			return std;
		}

		String[] cts = getContentTypesFor(path);
		if (cts == null)
			return MIME.APPLICATION_OCTETSTREAM;
		switch (cts.length) {
		case 0:
			return MIME.APPLICATION_OCTETSTREAM;
		case 1:
			return cts[0];
		default:
			// Picks the shortest standard top-level type, else the shortest type name. For
			// example, with {"x-b/c", "image/x-a"} the image type is kept, index 1.
			int nameLen = Integer.MAX_VALUE;
			int ct = 0;
			int stdCt = -1;
			for (int i = 0; i < cts.length; ++i) {
				if (cts[i].length() < nameLen) {
					nameLen = cts[i].length();
					ct = i;
				}
				if (isStandard(cts[i]) && (stdCt == -1 || cts[i].length() < cts[stdCt].length())) {
					stdCt = i;
				}
			}
			return cts[stdCt == -1 ? ct : stdCt];
		}
	}

	public static boolean match(String[] contentTypes, String... mimeTypes) {
		for (String ct : contentTypes) {
			for (String mt : mimeTypes) {
				if(ct.equals(mt)){
					return true;
				}
			}			
		}
		return false;
	}

	public static boolean match(String mimeType, String pattern) {
		String mt[] = TextUtilities.split(mimeType, '/');
		String mp[] = TextUtilities.split(pattern, '/');
		// Each side must have a '/'; a string without one leaves only one part, so mp[1] or mt[1]
		// is out of range. "*" is allowed as either part of the pattern only.
		return (mp[0].equals(mt[0]) && mp[1].equals(mt[1]))
				|| (mp[0].equals("*") && mp[1].equals(mt[1]))
				|| (mp[0].equals(mt[0]) && mp[1].equals("*"))
				|| (mp[0].equals("*") && mp[1].equals("*"));
	}
	
	public static boolean isAudio(String mimeType){
		return mimeType.startsWith("audio/");		
	}
	
	public static boolean isImage(String mimeType){
		return mimeType.startsWith(P_IMAGE);		
	}
	
	public static boolean isMessage(String mimeType){
		return mimeType.startsWith("message/");		
	}

	public static boolean isModel(String mimeType){
		return mimeType.startsWith(P_MODEL);		
	}

	public static boolean isMultipart(String mimeType){
		return mimeType.startsWith(P_MULTIPART);		
	}

	public static boolean isText(String mimeType){
		return mimeType.startsWith(P_TEXT);
	}

	public static boolean isVideo(String mimeType){
		return mimeType.startsWith(P_VIDEO);
	}

	/**
	 * @param mimeType
	 *            MIME type
	 * @return true if the type has a standard top-level type, else false
	 */
	private static boolean isStandard(String mimeType) {
		return isAudio(mimeType)
				|| isImage(mimeType)
				|| isMessage(mimeType)
				|| isModel(mimeType)
				|| isMultipart(mimeType)
				|| isText(mimeType)
				|| isVideo(mimeType);		
	}

	/**
	 * file name
	 * 
	 * @param file
	 *            (file extension will be used)
	 * @return all MIME types available for this extension
	 */
	public static String[] getContentTypesFor(File file) {
		return getContentTypesFor(file.getName());
	}

	/**
	 * file name
	 * 
	 * @param file
	 *            (file extension will be used)
	 * @return the matching MIME type. if more than one match is found, the most
	 *         standard is used
	 */
	public static String getContentTypeFor(File file) {
		return file == null ? APPLICATION_OCTETSTREAM : getContentTypeFor(file.getName());
	}

	/**
	 * @param mimeType
	 *            one or more MIME types separated by ';' or ','
	 * @return MIME extension or null
	 */
	public static String[] getExtensionsFor(String mimeType) {
		// Parts are trimmed. An unknown part in a list adds nothing, while a single unknown type
		// returns null.
		String[] mimeTypes = mimeType.split("[;,]");
		if (mimeTypes.length == 1) {
			return MIME2EXT.get(mimeType);
		} else if (mimeTypes.length > 1) {
			List<String> l = new ArrayList<String>();
			for (String mt : mimeTypes) {
				String[] exts = MIME2EXT.get(mt.trim());
				if (exts != null)
					l.addAll(Arrays.asList(exts));
			}
			return l.toArray(new String[0]);
		}
		return null;
	}
	/**
	 * @param mimeType
	 *            one or more MIME types separated by ';' or ','
	 * @return MIME extension or null
	 */
	public static String[] getExtensionsForWithoutDot(String mimeType) {
		String[] extensions = getExtensionsFor(mimeType);
		if (extensions == null) {
			return null;
		}
		String[] result = new String[extensions.length];
		for (int i = 0; i < result.length; i++) {
			// Drops the leading dot that every stored extension has.
			result[i] = extensions[i].substring(1);
		}
		return result;
	}

	/**
	 * @param mimeType
	 *            one or more MIME types separated by ';' or ','
	 * @param prefix
	 *            for the extension (wild card prefix)
	 * @return MIME extension or null
	 */
	public static String[] getExtensionsFor(String mimeType, String prefix) {
		String[] extensions = getExtensionsFor(mimeType);
		if (extensions == null) {
			return null;
		}
		String[] result = new String[extensions.length];
		for (int i = 0; i < result.length; i++) {
			// The prefix is placed in front, e.g. "*" and ".png" give "*.png".
			result[i] = prefix + extensions[i];
		}
		return result;
	}

	public static class Info {
		public String extension;
		public String mimeType;
		public String description;

		public Info(String extension, String description, String mimeType) {
			// Normalizes to lower case with a leading dot; an empty extension throws on charAt.
			if (extension.charAt(0) == '.') {
				this.extension = extension.toLowerCase();
			} else {
				this.extension = new StringBuilder(".").append(extension
						.toLowerCase()).toString();
			}
			this.description = description;
			this.mimeType = mimeType;
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(mimeType)).append("; ")
										.append(description)
										.append(";")
										.append(extension).toString();
		}

		@Override
		public int hashCode() {
			// Equal Infos share mimeType and extension, so hashing on mimeType alone stays
			// consistent with equals.
			return mimeType.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			try {
				if (o == null) {
					return false;
				}
				return mimeType.equals(((Info) o).mimeType)
						&& extension.equals(((Info) o).extension);
			} catch (Exception e) {
				return false;
			}
		}

		public boolean isValid() {
			// "?" marks an entry as incomplete; store skips it.
			return !mimeType.equals("?") && !description.equals("?");
		}

	}

	public static Info[] load(File file) throws IOException {
		InputStream s = new FileInputStream(file);
		Info[] result = load(s);
		s.close();
		return result;
	}

	public static Info[] load(InputStream s) throws IOException {
		Properties p = new Properties();
		p.load(s);
		ArrayList<Info> al = new ArrayList<Info>();
		for (Map.Entry<Object, Object> e : p.entrySet()) {
			String key = e.getKey().toString();
			// Keys have the form mimeType + "." + extension, split at the last dot. A key with no
			// dot makes substring(0, -1) throw.
			int lastDot = key.lastIndexOf('.');
			Info newInfo = new Info(key.substring(lastDot + 1),
					e.getValue().toString(), key.substring(0, lastDot));
			al.add(newInfo);
		}
		return al.toArray(new Info[al.size()]);
	}

	public static void store(File file, Set<Info> mimes) throws IOException {
		Properties p = new Properties();
		for (Info i : mimes) {
			if (i.isValid()) {
				// Writes the inverse of load's key format; the extension already starts with the
				// dot that separates the two parts.
				p.setProperty(new StringBuilder(String.valueOf(i.mimeType)).append(i.extension).toString(),
								i.description);
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		p.store(out, "mime to extension map");
		out.close();
	}
	
}
