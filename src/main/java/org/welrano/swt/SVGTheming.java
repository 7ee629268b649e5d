package org.welrano.swt;

/**
 * Chooses whether icon CSS follows the City Engine color theme or the operating system's dark
 * mode.
 */
public enum SVGTheming {

    /**
     * Base theming and contrast is based on City Engine icons,
     * note that City Engine's theme could be based or not on the
     * general SWT application theme.
     */
    
    CITY_ENGINE_LIGHT_DARK,
    
    /**
     * Contrast follows that of general SWT application theme.
     */
    SYSTEM_LIGHT_DARK,
}
