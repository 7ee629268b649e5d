package org.welrano.swt;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.welrano.img.ImageScaler;
import org.welrano.io.FSFlagsCache;
import org.welrano.io.WorkspaceResources;
import org.welrano.rcp.Activator;
import org.welrano.rcp.ColorRegistry;
import org.welrano.rcp.Log;
import org.welrano.util.ClassUtilities;
import org.welrano.util.DPIUtilities;
import org.welrano.util.TextUtilities;
import org.welrano.util.Version;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImageRegistry {

	private static final Log log = Activator.getDefault().log;

	/*
	 * The Eclipse JFace image registry to cache prepared images.
	 */
	private static final org.eclipse.jface.resource.ImageRegistry IMAGE_REGISTRY = new org.eclipse.jface.resource.ImageRegistry();

	/*
	 * Predefined color palettes for common raster image data formats.
	 */
	public static final PaletteData GREY8 = new PaletteData(generateGreyScaleRGB(256));
	public static final PaletteData GREY16 = new PaletteData(65535, 65535, 65535);
	public static final PaletteData RGB444 = new PaletteData(0x0F00, 0x00F0, 0x000F);
	public static final PaletteData RGB555 = new PaletteData(0x7C00, 0x03E0, 0x001F);
	public static final PaletteData RGB565 = new PaletteData(0xF800, 0x07E0, 0x001F);
	public static final PaletteData RGB888 = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);

	/*
	 * File extensions requiring deep analysis to provide proper image icons. The
	 * ordinary way to get file image icons of file extensions might be wrong for
	 * those extensions.
	 */
	private static final String[] SPECIAL = { ".app", ".exe", ".com", ".lnk" };

	/*
	 * Mapping of AbstractImageDescriptorProvider to registry key of image registry.
	 */
	private static final Map<AbstractImageDescriptorProvider, String> PROVIDER2KEY = new HashMap<>();

	/*
	 * Image instances managed via this registry. To prevent them from getting
	 * disposed in widgets, they get marked and checked by a helper method.
	 */
	private static final Set<Image> IMAGES = new HashSet<>();

	/*
	 * Disabled images of enabled images. A disabled image will be computed only
	 * once on the first request to it.
	 */
	private static Map<Image, Image> ENABLED2DISABLED = new HashMap<>();

	/*
	 * Placeholder image for controls with an empty dimension.
	 */
	private static final ImageDescriptor IMAGE_DESCRIPTOR_1x1 = ImageDescriptor
			.createFromImageDataProvider((zoom) -> new ImageData(1, 1, 32, new PaletteData(0x00FF00, 0xFF0000, 0xFF000000)));

	private static final String DOT_SVG = ".svg";

	/*
	 * Produces unique keys.
	 */
	private static int nextRegistryKey = 0;

	/*****************************************************************************************************************************************************************************************
	 *           E C L I P S E   P L U G I N   I M A G E S
	 *****************************************************************************************************************************************************************************************/

	/**
	 * Gets the predefined <code>ImageDescriptor</code> for a plugin image.
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @return the image descriptor for the specified path within the specified
	 *         plugin or <code>null</code>.
	 */
	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		return getPluginImageDescriptor(pluginId, path, SVGTheming.CITY_ENGINE_LIGHT_DARK);
	}

	/**
	 * Gets the predefined <code>ImageDescriptor</code> for a plugin image.
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @param theming
	 * @return the image descriptor for the specified path within the specified
	 *         plugin or <code>null</code>.
	 */
	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path, SVGTheming theming) {
		return getImageDescriptor(getScalableImageDescriptorProvider(pluginId, path, null, theming));
	}

	/**
	 * Gets the predefined <code>ImageDescriptor</code> for a plugin image.
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @param width
	 * @param height
	 * @return the image descriptor for the specified path within the specified
	 *         plugin or <code>null</code>.
	 */
	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path, int width, int height) {
		return getPluginImageDescriptor(pluginId, path, width, height, SVGTheming.CITY_ENGINE_LIGHT_DARK);
	}

	/**
	 * Gets the predefined <code>ImageDescriptor</code> for a plugin image.
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @param width
	 * @param height
	 * @param theming
	 * @return the image descriptor for the specified path within the specified
	 *         plugin or <code>null</code>.
	 */
	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path, int width, int height, SVGTheming theming) {
		return getImageDescriptor(getScalableImageDescriptorProvider(pluginId, path, new Point(width, height), theming));
	}

	/**
	 * Gets the predefined <code>Image</code> for a plugin image.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @return the image for the specified path within the specified plugin or
	 *         <code>null</code>.
	 */
	public static Image getPluginImage(String pluginId, String path) {
		return getPluginImage(pluginId, path, SVGTheming.CITY_ENGINE_LIGHT_DARK);
	}

	/**
	 * Gets the predefined <code>Image</code> for a plugin image.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @param theming
	 * @return the image for the specified path within the specified plugin or
	 *         <code>null</code>.
	 */
	public static Image getPluginImage(String pluginId, String path, SVGTheming theming) {
		return getImage(getScalableImageDescriptorProvider(pluginId, path, null, theming));
	}

	/**
	 * Gets the predefined <code>Image</code> for a plugin image.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @param width
	 * @param height
	 * @return the image for the specified path within the specified plugin or
	 *         <code>null</code>.
	 */
	public static Image getPluginImage(String pluginId, String path, int width, int height) {
		return getPluginImage(pluginId, path, width, height, SVGTheming.CITY_ENGINE_LIGHT_DARK);
	}

	/**
	 * Gets the predefined <code>Image</code> for a plugin image.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param pluginId The id of the plugin containing the source file.
	 * @param path     The path to the source file relative to the plugin root.
	 * @param width
	 * @param height
	 * @param theming
	 * @return the image for the specified path within the specified plugin or
	 *         <code>null</code>.
	 */
	public static Image getPluginImage(String pluginId, String path, int width, int height, SVGTheming theming) {
		return getImage(getScalableImageDescriptorProvider(pluginId, path, new Point(width, height), theming));
	}

	/*****************************************************************************************************************************************************************************************
	 *           F I L E   I M A G E S
	 *****************************************************************************************************************************************************************************************/

	/**
	 * Gets the predefined <code>ImageDescriptor</code> for a given resource.
	 *
	 * @param resource The source resource.
	 * @return the image descriptor for the specified resource or
	 *         <code>null</code>.
	 */
	public static ImageDescriptor getFileImageDescriptor(IResource resource) {
		return getFileImageDescriptor(WorkspaceResources.toFile(resource));
	}

	/**
	 * Gets the predefined <code>ImageDescriptor</code> for a given file.
	 *
	 * @param file The path to the source file.
	 * @return the image descriptor for the specified file or <code>null</code>.
	 */
	public static ImageDescriptor getFileImageDescriptor(File file) {
		return getImageDescriptor(new FileImageDescriptorProvider(file));
	}

	/**
	 * Gets the predefined <code>Image</code> for a given resource.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param resource The source resource.
	 * @return the image for the specified resource or <code>null</code>.
	 */
	public static Image getFileImage(IResource resource) {
		return getFileImage(WorkspaceResources.toFile(resource));
	}

	/**
	 * Gets the predefined <code>Image</code> for a given file.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param file The source file.
	 * @return the image for the specified file or <code>null</code>.
	 */
	public static Image getFileImage(File file) {
		return getImage(new FileImageDescriptorProvider(file));
	}

	/*****************************************************************************************************************************************************************************************
	 *           I M A G E   D E S C R I P T O R S
	 *****************************************************************************************************************************************************************************************/

	/**
	 * Gets the predefined <code>Image</code> for an <code>ImageDescriptor</code>.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param descriptor The image descriptor for which an image has to be
	 *                   retrieved.
	 * @return the image for the specified image descriptor or <code>null</code>.
	 */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor) {
		return getImageDescriptorImage(descriptor, SVGTheming.CITY_ENGINE_LIGHT_DARK);
	}

	/**
	 * Gets the predefined <code>Image</code> for an <code>ImageDescriptor</code>.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param descriptor The image descriptor for which an image has to be
	 *                   retrieved.
	 * @return the image for the specified image descriptor or <code>null</code>.
	 */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor, SVGTheming theming) {
		return getImageDescriptorImage(descriptor, null, theming);
	}

	/**
	 * Gets the predefined <code>Image</code> for an <code>ImageDescriptor</code>.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param descriptor The image descriptor for which an image has to be
	 *                   retrieved.
	 * @param width
	 * @param height
	 * @return the image for the specified image descriptor or <code>null</code>.
	 */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor, int width, int height) {
		return getImageDescriptorImage(descriptor, width, height, SVGTheming.CITY_ENGINE_LIGHT_DARK);
	}

	/**
	 * Gets the predefined <code>Image</code> for an <code>ImageDescriptor</code>.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param descriptor The image descriptor for which an image has to be
	 *                   retrieved.
	 * @param width
	 * @param height
	 * @param theming
	 * @return the image for the specified image descriptor or <code>null</code>.
	 */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor, int width, int height, SVGTheming theming) {
		return getImageDescriptorImage(descriptor, new Point(width, height), theming);
	}

	/*
	 * Gets the predefined <code>Image</code> for an <code>ImageDescriptor</code>.
	 * <p>
	 * <b>Note:</b> Dealing with images in SWT you must not retain any references
	 * onto them as they will get disposed during runtime.
	 * </p>
	 *
	 * @param descriptor The image descriptor for which an image has to be
	 *                   retrieved.
	 * @param size
	 * @param theming
	 * @return the image for the specified image descriptor or <code>null</code>.
	 */
	private static Image getImageDescriptorImage(ImageDescriptor descriptor, Point size, SVGTheming theming) {
		// *** Theming, scaling
		AbstractImageDescriptorProvider provider;
		// *** Special case for SVGImageDescriptor ...
		// SVG descriptors are rebuilt by plugin id and key so they can be re-themed, while any
		// other descriptor is wrapped as is.
		if (descriptor instanceof SVGImageDescriptor svgid)
			provider = new SVGImageDescriptorProvider(svgid.getPluginId(), svgid.getKey(), size, theming);
		else
			provider = new DirectImageDescriptorProvider(descriptor, size);
		return getImage(provider);
	}

	/***************************************************************************************************************************************************************************************
	 * 
	 * An image set is a collection of square images of different sizes. A requested size is served by the image with the closest width, scaled to the
	 * requested size if needed. <b>Note:</b> Keep in mind, that the width and height value should be identical (quadratic images).
	 * 
	 **************************************************************************************************************************************************************************************/

	public static final class ImageSet {

		private final Set<ImageKey> images = new HashSet<>();

		public ImageSet(ImageDescriptor... imageDescriptors) {
			Stream.of(imageDescriptors).forEach(this::addImage);
		}

		public void addImage(ImageDescriptor image) {
			ImageData data = image.getImageData(100);
			// Images must be square because selection compares widths only and scaling always
			// produces size by size.
			assert data.width == data.height;
			images.add(new ImageKey(data));
		}

		final ImageData getImageData(int size) {
			if (images.isEmpty()) return null;
			ImageData best = null;
			int delta = Integer.MAX_VALUE;
			for (ImageKey key : images) {
				int d1 = Math.abs(size - key.getImageData().width);
				if (d1 < delta) {
					best = key.getImageData();
					delta = d1;
				}
			}
			// Picks the image whose width is closest to the request; on ties the first found in
			// set iteration wins, which is not a fixed order. Example: widths 16, 32 and request
			// 24 may pick either.
			if (best.width == size && best.height == size) return best;
			return ImageScaler.scaleHQ(best, size, size);
		}

	}

	private static final class ImageKey {
		private final ImageData imageData;
		private final int hashCode;

		public ImageKey(ImageData data) {
			imageData = data;
			// The hash covers only the pixel bytes; width, height, depth and palette are ignored,
			// so equal bytes with different layouts count as the same image.
			hashCode = Arrays.hashCode(data.data);
		}

		public ImageData getImageData() {
			return imageData;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			ImageKey other = (ImageKey) obj;
			return Arrays.equals(imageData.data, other.imageData.data);
		}
	}

	/*****************************************************************************************************************************************************************************************
	 *           C O M M O N   C O N T R O L S
	 *****************************************************************************************************************************************************************************************/

	/**
	 * Gets the predefined <code>Image</code> for a Control in selected and non-selected variants produced by still painting the control, may be
	 * <code>SWT.VERTICAL | SWT.SEPARATOR</code> or <code>SWT.VERTICAL | SWT.READ_ONLY</code>.
	 *
	 * @param controlClass The kind of control to be produced.
	 * @param style        The style bits for the control to control rendering in
	 *                     selected state.
	 * @param width        The image width to be generated.
	 * @param height       The image height to be generated.
	 * @return the image for the specified parameters.
	 */
	public static Image getControlImage(Class<? extends Control> controlClass, int style, int width, int height) {
		return getControlImage(controlClass, style, width, height, null);
	}

	/**
	 * Gets the predefined <code>Image</code> for a label controls in selected and non-selected variants produced by still painting the control, may be
	 * <code>SWT.VERTICAL | SWT.SEPARATOR</code> or <code>SWT.VERTICAL | SWT.READ_ONLY</code>.
	 *
	 * @param controlClass The kind of control to be produced.
	 * @param style        The style bits for the control to control rendering in
	 *                     selected state.
	 * @param width        The image width to be generated.
	 * @param height       The image height to be generated.
	 * @param label        An optional label.
	 * @return the image for the specified parameters.
	 */
	public static Image getControlImage(Class<? extends Control> controlClass, int style, int width, int height, String label) {
		// A zero dimension gets the shared 1x1 placeholder instead of painting a control.
		if (width == 0 || height == 0)
			return getImage(new DirectImageDescriptorProvider(IMAGE_DESCRIPTOR_1x1, null));
		return getImage(new ControlImageDescriptorProvider(controlClass, style, width, height, label));
	}

	/**
	 * Determines if an image is maintained by this registry. <b>Note:</b> Images maintained here are disposed by this registry, not by their
	 * users.
	 * 
	 * @param image The image to be checked.
	 * @return <code>true</code>, if the image is maintained by this registry and must not be disposed elsewhere.
	 */
	public static synchronized boolean contains(Image image) {
		return IMAGES.contains(image);
	}

	/*****************************************************************************************************************************************************************************************
	 *           P R I V A T E   M E T H O D S   A N D   C L A S S E S
	 *****************************************************************************************************************************************************************************************/

	/*
	 * Gets the provider for scalable bitmap or SVG images, decides between bitmaps
	 * or SVG images by the given suffix.
	 */
	private static AbstractImageDescriptorProvider getScalableImageDescriptorProvider(String pluginId, String path, Point size, SVGTheming theming) {
		return path.endsWith(DOT_SVG) ? new SVGImageDescriptorProvider(pluginId, path, size, theming) : new AutoScaleImageDescriptorProvider(pluginId, path, size);
	}

	/*
	 * Produces the next unique registry key for the given provider.
	 */
	private static String getNextRegistryKey(AbstractImageDescriptorProvider provider) {
		StringBuilder sb = new StringBuilder(32);
		// The running counter makes every key unique even when two providers print the same
		// toString; the provider text after the slash only helps when reading keys.
		sb.append(Integer.toString(nextRegistryKey++));
		sb.append('/').append(provider);
		return sb.toString();
	}

	/*
	 * Checks if the given image provider is already used as a key in the image registry and if not, it produces a new key in the image registry
	 * for the image provider.
	 */
	private static String getOrCreateRegistryKey(AbstractImageDescriptorProvider provider) {
		// Only the first request for an equal provider builds a descriptor; later equal providers
		// reuse the stored key, so each distinct provider costs one registry entry for the
		// lifetime of the registry.
		String key = PROVIDER2KEY.get(provider);
		if (key == null) {
			key = getNextRegistryKey(provider);
			PROVIDER2KEY.put(provider, key);
			ImageDescriptor descriptor = provider.getImageDescriptor();
			IMAGE_REGISTRY.put(key, descriptor);
		}
		return key;
	}

	/*
	 * Gets the <code>ImageDescriptor</code> for given image provider, creates it if
	 * not already present in <code>IMAGE_REGISTRY</code>.
	 */
	private synchronized static ImageDescriptor getImageDescriptor(AbstractImageDescriptorProvider provider) {
		String key = getOrCreateRegistryKey(provider);
		return IMAGE_REGISTRY.getDescriptor(key);
	}

	/*
	 * Gets the <code>Image</code> for given image provider, creates it if not
	 * already present in <code>IMAGE_REGISTRY</code>.
	 */
	private synchronized static Image getImage(AbstractImageDescriptorProvider provider) {
		String key = getOrCreateRegistryKey(provider);
		Image image = IMAGE_REGISTRY.get(key);
		// Every image handed out is recorded so contains() can tell callers not to dispose it; a
		// null image from a missing source is not recorded.
		if (image != null) IMAGES.add(image);
		return image;
	}

	/**
	 * Provider for images given by an image descriptor.
	 */
	private static final class DirectImageDescriptorProvider extends AbstractImageDescriptorProvider {

		private final ImageDescriptor imageDescriptor;
		private final Point size;
		private final Object[] keyComponents;

		public DirectImageDescriptorProvider(ImageDescriptor imageDescriptor, Point size) {
			this.imageDescriptor = imageDescriptor;
			this.size = size;
			this.keyComponents = new Object[] { imageDescriptor, size };
		}

		@Override
		public Object[] getKeyComponents() {
			return this.keyComponents;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return new AutoScaleImageDescriptor(imageDescriptor, size);
		}
	}

	static final class ImageSetImageDescriptorProvider extends AbstractImageDescriptorProvider {
		final ImageSet imageDataSet;
		final int size;
		private final Object[] keyComponents;

		public ImageSetImageDescriptorProvider(ImageSet imageDataSet, int size) {
			this.imageDataSet = imageDataSet;
			this.size = size;
			this.keyComponents = new Object[] { imageDataSet, size };
		}

		@Override
		public Object[] getKeyComponents() {
			return this.keyComponents;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return new ImageDescriptor() {
				@Override
				public ImageData getImageData(int zoom) {
					// The base size is multiplied by zoom with integer division; example: size 16
					// at zoom 150 requests 24 pixels.
					return imageDataSet.getImageData(size * zoom / 100);
				}
			};
		}
	}

	/**
	 * Provider for automatically scaled plugin bitmap images.
	 */
	public static final class AutoScaleImageDescriptorProvider extends AbstractImageDescriptorProvider {

		private final String pluginId;
		private final String path;
		private final Point imageSize;
		private final Object[] keyComponents;

		public AutoScaleImageDescriptorProvider(String pluginId, String path, Point imageSize) {
			this.pluginId = pluginId;
			this.path = path;
			this.imageSize = imageSize;
			this.keyComponents = new Object[] { pluginId, path, imageSize };
		}

		@Override
		public Object[] getKeyComponents() {
			return this.keyComponents;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
			if (descriptor == null) {
				// No image descriptor. Is there a folder named <pluginId> in the
				// current directory?
				String relPath = pluginId + File.separator + path;
				File file = new File(".", relPath);
				// When the plugin cannot supply the image, the file is looked for under a folder
				// named after the plugin id, first in the working directory, then in its parent.
				if (!file.exists()) {
					// Not found. Fallback to parent folder.
					relPath = new File("..").getAbsolutePath() + File.separator + relPath;
					file = new File(relPath);
				}
				if (file.exists()) {
					// Found.
					relPath = file.getAbsolutePath();
					descriptor = ImageDescriptor.createFromFile(null, relPath);
				}
			}
			if (descriptor != null) { // Found.
				descriptor = new AutoScaleImageDescriptor(descriptor, imageSize);
			}
			return descriptor;
		}

		@Override
		public String toString() {
			StringBuilder tos = new StringBuilder();
			tos.append("auto/").append(pluginId).append('/').append(path)
					.append('/').append((imageSize != null) ? imageSize.x + "x" + imageSize.y : "");
			return tos.toString();
		}

	}

	/**
	 * Provider for file images.
	 */
	private static final class FileImageDescriptorProvider extends AbstractImageDescriptorProvider {

		private static final IWidgetHelperService WIDGET_HELPER_SERVICE = PlatformUI.getWorkbench()
				.getService(IWidgetHelperService.class);
		private static final Map<String, ImageKey> FILEKEY2IMAGEKEY = new HashMap<>();

		private final ImageKey imageKey;
		private final Object[] keyComponents;

		public FileImageDescriptorProvider(File file) {
			// ***Store the file image `data` as `ImageKey`instance.
			imageKey = computeKey(file);
			keyComponents = new Object[] { imageKey };
		}

		/*
		 * Gets the image key of a file.
		 */
		private static synchronized ImageKey computeKey(File file) {
			// Each absolute path is looked up first, but the cache is filled only under the
			// extension or path key from getFileImageKey, so lookups by a plain file's path rely
			// on that key.
			ImageKey key = FILEKEY2IMAGEKEY.get(file.getAbsolutePath());
			if (key != null) return key;
			// *** Compute the cache key, this way icons of files sharing an extension are cached once ...
			String imageKey = getFileImageKey(file);
			// *** Check if it's there ...
			key = FILEKEY2IMAGEKEY.get(imageKey);
			if (key != null) return key;
			// *** Get the image descriptor by the image key ...
			ImageDescriptor descriptor = getFileImageDescriptor(file);
			// *** Compute with the current screen zoom to be up to date.
			ImageData data = descriptor.getImageData(DPIUtilities.getDeviceZoom());
			// *** Fall back to 100 % zoom.
			if (data == null) data = descriptor.getImageData(100);
			// ImageKey compares by pixel bytes only, so files whose icons have identical pixels
			// end up sharing one provider and one registry image.
			key = new ImageKey(data);
			FILEKEY2IMAGEKEY.put(imageKey, key);
			return key;
		}

		/*
		 * Get the key of an image to be used in caches.
		 */
		private static String getFileImageKey(File file) {
			String key = null;
			String filename = file.getName();
			// *** Special extensions are keyed by their absolute path.
			for (String specialExtension : SPECIAL) {
				// Executables and shortcuts can each carry their own icon, so they are keyed by
				// absolute path rather than sharing one icon per extension.
				if (filename.endsWith(specialExtension)) {
					key = file.getAbsolutePath();
					break;
				}
			}
			// *** Ordinary and missing files are keyed by their extension.
			if ((key == null && file.isFile()) || !file.exists()) {
				key = TextUtilities.getFileExtensionWithoutDot(filename);
				if (key.length() == 0) key = "*";
			}
			// *** Anything else, e.g. directories, is keyed by its absolute path.
			if (key == null) key = file.getAbsolutePath();
			return key;
		}

		/*
		 * Computes the image descriptor for a file taking in account some of its
		 * `properties`.
		 */
		private static ImageDescriptor getFileImageDescriptor(File file) {
			ImageDescriptor descriptor = null;
			if (FSFlagsCache.isDirectory(file) && !FSFlagsCache.isSpecialFile(file)) {
				ImageData imageData = WIDGET_HELPER_SERVICE.getFileIconImageData(file);
				ImageDescriptor iconDescriptor = ImageDescriptor.createFromImageDataProvider((zoom) -> {
					// The icon data is only offered at 100 %; AutoScaleImageDescriptor then scales
					// it to 16x16 times the requested zoom.
					return (zoom == 100) ? imageData : null;
				});
				descriptor = new AutoScaleImageDescriptor(iconDescriptor, new Point(0x10, 0x10));
			} else { // ***Get the standard file type icon from the platform
				descriptor = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName());
			}
			return descriptor;
		}

		@Override
		public Object[] getKeyComponents() {
			return this.keyComponents;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return new AutoScaleImageDescriptor(
					ImageDescriptor.createFromImageDataProvider(
							(zoom) -> zoom == 100 ? imageKey.getImageData() : null),
					new Point(0x10, 0x10));
		}
	}

	/**
	 * Provider for control images.
	 */
	private static final class ControlImageDescriptorProvider extends AbstractImageDescriptorProvider {

		private final Class<? extends Control> controlClass;
		private final int style;
		private final int width;
		private final int height;
		private final String label;
		private final Object[] keyComponents;

		public ControlImageDescriptorProvider(Class<? extends Control> controlClass, int style, int width, int height, String label) {
			this.controlClass = controlClass;
			this.style = style;
			this.width = width;
			this.height = height;
			this.label = label;
			this.keyComponents = new Object[] { controlClass, style, width, height, label };
		}

		@Override
		public Object[] getKeyComponents() {
			return this.keyComponents;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			// This provider puts the finished Image into the registry under a fresh key of its own
			// and returns the registry's descriptor for it, so the control is painted only once
			// when the outer key is created.
			Image image = computeImage();
			if (image == null) return null;
			String key = getNextRegistryKey(this);
			IMAGE_REGISTRY.put(key, image);
			return IMAGE_REGISTRY.getDescriptor(key);
		}

		private Image computeImage() {
			try {
				// Returns null for an empty size because an image of zero width or height cannot
				// be created; getControlImage already maps that case to the 1x1 placeholder.
				if (width == 0 || height == 0) return null;
				String labelText = label == null ? "" : label;
				String id = controlClass.getName() + style + ":" + width + "x" + height + "," + labelText;
				final Color bg = ColorRegistry.getSWTColor(222, 223, 224);
				Shell shell = new Shell(Display.getDefault(), SWT.NO_TRIM);
				if (Version.getOS() == Version.OS.WINDOWS) {
					// *** Show the shell on Windows.
					shell.setVisible(true);
				}
				shell.setText(id);
				// On Linux the shell is placed left of the leftmost monitor so it is realized and
				// paintable without being seen. Example: monitors at x=0 and x=-1920 with width
				// 100 put the shell at x=-2276.
				if (Version.getOS() == Version.OS.LINUX) {
					// *** Place the shell left of all monitors.
					int mx = 0;
					for (Monitor m : Display.getDefault().getMonitors()) {
						mx = Math.min(mx, m.getBounds().x);
					}
					shell.setBounds(mx - (width + 256), 0, width + 128, height + 128);
					shell.setVisible(true);
				}
				try {
					final Composite composite = new Composite(shell, SWT.NONE);
					composite.setBackground(bg);
					// *** Selection is passed in via the SWT.SELECTED style bit, which is
					// stripped before creating the control.
					boolean selected = (style & SWT.SELECTED) != 0;
					// *** Create the control ...
					Constructor<? extends Control> constructor = controlClass.getConstructor(Composite.class, ClassUtilities.CLS_int);
					Control control = constructor.newInstance(composite, style & ~SWT.SELECTED);
					if ((control instanceof Button) && selected) {
						((Button) control).setSelection(selected);
					}
					control.setBackground(bg);
					if (Version.getOS() == Version.OS.MACOSX) {
						// *** Make the control a little higher on Mac.
						composite.setSize(width, height);
						control.setSize(width, height + 2);
						control.setLocation(0, 0);
					} else {
						composite.setSize(width, height);
						control.setSize(width, height);
					}
					if (label != null) {
						SWTAccessors.setText(control, label);
					}
					// *** Paint the composite into a 24 bit image, its background becomes transparent.
					ImageData imageData = new ImageData(width, height, 24, ImageRegistry.RGB888);
					// The composite background color becomes the transparent pixel, so the area
					// around the painted control shows as transparent in the resulting image.
					imageData.transparentPixel = imageData.palette.getPixel(composite.getBackground().getRGB());
					Image image = new Image(Display.getDefault(), imageData);
					GC gc = new GC(image);
					gc.setBackground(composite.getBackground());
					composite.print(gc);
					gc.dispose();
					return image;
				} finally {
					// The temporary shell is disposed on every path, including failures, so no
					// hidden window is left behind; the returned image does not depend on it.
					shell.dispose();
				}
			} catch (Throwable ex) {
				log.severeNoDialog(ex);
				return null;
			}
		}
	}

	/**
	 * Descriptor for automatically scaled images.
	 */
	public static final class AutoScaleImageDescriptor extends ImageDescriptor {

		private final ImageDescriptor originalImageDescriptor;
		private final Point imageSize;
		private int cachedZoom = 0;
		private ImageData cachedImageData = null;

		public AutoScaleImageDescriptor(ImageDescriptor originalImageDescriptor, Point imageSize) {
			this.originalImageDescriptor = originalImageDescriptor;
			this.imageSize = imageSize;
		}

		@Override
		public ImageData getImageData(int zoom) {
			// Only the most recently requested zoom is cached; alternating zoom levels recompute
			// and rescale each time. The cache starts at zoom 0, which returns null without
			// reading the source.
			if (zoom == cachedZoom) return cachedImageData;
			// *** Get the original image data, fall back to the 100 % zoom level if the
			// requested one is not available.
			ImageData data = originalImageDescriptor.getImageData(zoom);
			boolean scale = false;
			// A missing image at a non-100 zoom is taken from the 100 % data and scaled up; at 100
			// % a null is final.
			if ((zoom != 100) && (data == null)) {
				scale = true;
				data = originalImageDescriptor.getImageData(100);
			}
			if (data == null) return null;
			// *** Target size should override the nominal size of the image, so compute the
			// size.
			int width = data.width;
			int height = data.height;
			// A requested size replaces the source's own size and always forces scaling by zoom.
			// Example: size 16x16 at zoom 150 yields 24x24, and at zoom 200 yields 32x32.
			if (imageSize != null) {
				width = imageSize.x;
				height = imageSize.y;
				scale = true;
			}
			if (scale) {
				// *** Scale from 100 %
				width = width * zoom / 100;
				height = height * zoom / 100;
			}
			// Scaling runs only when the size actually differs, so unscaled data at its natural
			// size is returned without a copy.
			if ((data.width != width) || (data.height != height)) {
				data = ImageScaler.scaleHQ(data, width, height);
			}
			cachedImageData = data;
			cachedZoom = zoom;
			return data;
		}

	}

	/**
	 * Abstract base class for image descriptor providers.
	 */
	public static abstract class AbstractImageDescriptorProvider {

		/*
		 * Gets the providers key components.
		 */
		public abstract Object[] getKeyComponents();

		/**
		 * Gets the image descriptor.
		 * 
		 * @return The produced image descriptor.
		 */
		public abstract ImageDescriptor getImageDescriptor();

		@Override
		public final int hashCode() {
			// Hash and equality depend on the concrete class plus deep contents of the key
			// components, so two providers of different classes with equal components never share
			// a registry key, and arrays nested in the components compare by content.
			return Objects.hash(getClass(), Arrays.deepHashCode(getKeyComponents()));
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			// Providers are map keys in PROVIDER2KEY, so the key components must not change after
			// construction; otherwise a provider could no longer be found and a second registry
			// entry would be created.
			return Objects.deepEquals(getKeyComponents(), ((AbstractImageDescriptorProvider) obj).getKeyComponents());
		}
	}

	/*****************************************************************************************************************************************************************************************
	 *           C O L O R   M A N I P U L A T O R S
	 *****************************************************************************************************************************************************************************************/

	private static RGB[] generateGreyScaleRGB(int n) {
		RGB c[] = new RGB[n];
		for (int i = 0; i < n; ++i) {
			// Each entry is a grey with hue 0, saturation 0 and brightness i/(n-1), so index 0 is
			// black and index n-1 is white; n must be at least 2 to avoid dividing by zero.
			c[i] = new RGB(0, 0, (float) i / (float) (n - 1));
		}
		return c;
	}

	/**
	 * Produces disabled / dark disabled images, replaces disabled button images.
	 * 
	 * @param display      The target device.
	 * @param enabledImage The enabled image.
	 * @return The greyed image.
	 */
	public static Image getDisabledImage(Display display, Image enabledImage) {
		// Disabled variants are cached per enabled image and never removed, and the choice between
		// dark and light style is fixed at the first request; this map is not synchronized.
		Image disabledImage = ENABLED2DISABLED.get(enabledImage);
		if (disabledImage == null) {
			if (ColorRegistry.isDarkTheme()) {
				disabledImage = computeDarkDisabledImage(display, enabledImage);
			} else {
				disabledImage = new Image(display, enabledImage, SWT.IMAGE_DISABLE);
			}
			// *** Map for later request ...
			ENABLED2DISABLED.put(enabledImage, disabledImage);
		}

		return disabledImage;
	}

	/*
	 * Produces disabled / dark disabled images.
	 */
	private static Image computeDarkDisabledImage(Display display, Image enabledImage) {
		ImageData sourceData = enabledImage.getImageData();
		RGB newRGB[] = { ColorRegistry.getForeground2Color().getRGB() };
		// An 8-bit image with a one-entry palette draws every pixel in the foreground color, while
		// the copied alpha and mask keep the source shape.
		ImageData disabledData = new ImageData(sourceData.width, sourceData.height, 8, new PaletteData(newRGB));
		// *** Keep the transparency of the source image.
		disabledData.alpha = sourceData.alpha;
		disabledData.alphaData = sourceData.alphaData;
		disabledData.maskData = sourceData.maskData;
		disabledData.maskPad = sourceData.maskPad;
		if (sourceData.transparentPixel != -1) {
			// Pixel 0 is the only palette entry, so the source's transparent pixel becomes a mask.
			ImageData mask = sourceData.getTransparencyMask();
			disabledData.maskData = mask.data;
			disabledData.maskPad = mask.scanlinePad;
		}
		// *** Create the gray image.
		return new Image(display, disabledData);
	}

}
