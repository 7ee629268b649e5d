package org.welrano.swt;

import org.welrano.rcp.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

final class SVGImageDescriptorProvider extends ImageRegistry.AbstractImageDescriptorProvider {

    private static final SVGImageDescriptorFactory SVG_IMAGE_DESCRIPTOR_FACTORY = new SVGImageDescriptorFactory();
    
    private static final String CE_ICONS_LIGHT_CSS_PATH = "css/CE-icons-light.css";
    private static final String CE_ICONS_DARK_CSS_PATH = "css/CE-icons-dark.css";
    
    private final String imagePluginId;
    private final String imageKey;
    private final Point imageSize;

    private final String cssKey;
    
    private final Object[] keyComponents;

    /**
     * Create a new image descriptor provider
     * based on the image in the plug-in at the
     * specified path, and an optional size
     *
     * @param imagePluginId the plug-in ID
     * @param imageKey the key or path to the image in the plug-in
     * @param imageSize the size of the bitmap (optional)
     * @param theming the theming used for loading the image.
     */
    public SVGImageDescriptorProvider(String imagePluginId, String imageKey, Point imageSize, SVGTheming theming) {
        this.imagePluginId = imagePluginId;
        this.imageKey = imageKey;
        this.imageSize = imageSize;
        
        if (theming == SVGTheming.CITY_ENGINE_LIGHT_DARK) {
            // The CSS choice is fixed when the provider is constructed. A later theme change needs
            // a new provider.
            this.cssKey = ColorRegistry.isDarkTheme() ? CE_ICONS_DARK_CSS_PATH : CE_ICONS_LIGHT_CSS_PATH;
        } else {
            this.cssKey = Display.isSystemDarkTheme() ? CE_ICONS_DARK_CSS_PATH : CE_ICONS_LIGHT_CSS_PATH;
        }
        
        // The CSS key is part of the registry key, so light and dark variants of the same image
        // are cached separately.
        this.keyComponents = new Object[] {imagePluginId, imageKey, imageSize, cssKey};
    }

    @Override
    public Object[] getKeyComponents() {
        return keyComponents;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        // Each call parses the SVG again and builds a new descriptor. Nothing is shared between
        // calls here.
        return SVG_IMAGE_DESCRIPTOR_FACTORY.createImageDescriptor(imagePluginId, imageKey, imageSize, cssKey);
    }
    
    @Override
    public String toString() {
        // With a size, "WxH" stands before the CSS key.
        return "svg/" + imagePluginId + '/' + imageKey + '/' + ((imageSize == null) ? ("/" + cssKey) : (imageSize.x + "x" + imageSize.y + "/" + cssKey));
    }
}
