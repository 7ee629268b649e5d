package org.welrano.swt;

import org.welrano.collections.SortedIntMap;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * A mapper for colors that covers the colors described in SWT's OS enum class.
 * The mapper automatically adds new mappings at the time there is no explicit mapping (but perhaps
 * an implicit one).
 */
public class SysColorMapper {
    
    /**
     * A static map shared by every display and thread without synchronization.
     */
    private static final SortedIntMap<Color> colorMap = new SortedIntMap<>();

    /** Map the given color to {@code colorId}.*/
    public static final void mapColor(int colorId, Color color) {
        colorMap.put(colorId, color);
    }

    /** Return the mapped color for {@code colorId}. Create a mapping if there is none.*/
    public static final Color mapColor(Display device, int colorId) {
        Color color = colorMap.get(colorId);
        
        if (color == null) {
            // The system color is cached on first lookup, so a later explicit mapColor(int, Color)
            // overrides it.
            color = device.getSystemColor(colorId);
            colorMap.put(colorId, color);
        }
        
        return color;
    }

}
