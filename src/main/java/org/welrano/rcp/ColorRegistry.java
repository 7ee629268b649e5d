/*
 * Static color helpers for the UI. They cover SWT colors cached per RGB value, RGB parsing from
 * float triples and hex strings, and colors looked up by key in the current workbench theme. They
 * also build selection backgrounds by blending the system selection color with the theme
 * background. The theme id, the system selection color and each theme color are fetched once and
 * then served from fields or maps, so these methods do not see later theme changes.
 */
package org.welrano.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.e4.ui.css.swt.theme.IThemeManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ColorUtil;
import org.eclipse.ui.themes.ITheme;

public class ColorRegistry {

	/**
	 * Each RGB value maps to one Color created on the default display, and later calls with an
	 * equal RGB return that same instance.
	 */
	private final static HashMap<RGB, Color> RGB2COLOR = new HashMap<RGB, Color>();
	private static Color systemSelectionColor = null;
	private static final String DARK_THEME = "com.procedural.ceui.theme.dark";
	private static String themeId = null;

	public static Color getSWTColor(final float[] rgb) {
		return getSWTColor(getRGB(rgb));
	}

	public static Color getSWTColor(final int r, final int g, final int b) {
		return getSWTColor(new RGB(r, g, b));
	}

	public static Color getSWTColor(final RGB rgb) {
		Color color = RGB2COLOR.get(rgb);
		if (color == null) {
			color = new Color(Display.getDefault(), rgb);
			RGB2COLOR.put(rgb, color);
		}
		return color;
	}

	/**
	 * Components scale from the range 0..1 to 0..255 and are truncated: 0.5 gives 127 and 1.0
	 * gives 255.
	 */
	public static RGB getRGB(final float[] rgb) {
		return new RGB((int) (rgb[0] * 255), (int) (rgb[1] * 255), (int) (rgb[2] * 255));
	}

	/**
	 * Parses up to six hex digits after an optional '#', and any pair that is missing stays 0. For
	 * example, "abc" yields (171, 0, 0) and "#ff8000" yields (255, 128, 0). Returns null when a
	 * pair is not valid hex.
	 */
	public static RGB getRGB(final String rgbHexStr) {
		String hex = rgbHexStr;
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		try {
			int red = 0;
			int green = 0;
			int blue = 0;
			if (hex.length() >= 2) {
				red = Integer.parseInt(hex.substring(0, 2), 16);
			}
			if (hex.length() >= 4) {
				green = Integer.parseInt(hex.substring(2, 4), 16);
			}
			if (hex.length() >= 6) {
				blue = Integer.parseInt(hex.substring(4, 6), 16);
			}
			return new RGB(red, green, blue);
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	public static Color blend(final Color c1, final Color c2, final int ratio) {
		return getSWTColor(ColorUtil.blend(c1.getRGB(), c2.getRGB(), ratio));
	}

	/**
	 * The id is read from the CSS theme engine of the current display the first time the workbench
	 * is running. Until then it is null, so isDarkTheme reports false.
	 */
	public static String getThemeId() {
		if (themeId == null && PlatformUI.isWorkbenchRunning()) {
			final IThemeManager themeManager = PlatformUI.getWorkbench().getService(IThemeManager.class);
			final org.eclipse.e4.ui.css.swt.theme.ITheme theme = themeManager
					.getEngineForDisplay(Display.getCurrent()).getActiveTheme();
			themeId = theme.getId();
		}
		return themeId;
	}

	public static boolean isDarkTheme() {
		return DARK_THEME.equals(getThemeId());
	}

	private static Map<String, Color> themeColors = new HashMap<String, Color>();

	/**
	 * A key that the theme registry lacks is cached as null, so it is looked up again on the next
	 * call.
	 */
	private static Color getThemeColor(final String key) {
		Color color = themeColors.get(key);
		if (color == null) {
			final ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
			final org.eclipse.jface.resource.ColorRegistry cssColorRegistry = theme.getColorRegistry();
			color = cssColorRegistry.get(key);
			themeColors.put(key, color);
		}
		return color;
	}

	public static Color getText1Color() {
		return getThemeColor("com.esri.cityengine.TEXT_1");
	}

	public static Color getText2Color() {
		return getThemeColor("com.esri.cityengine.TEXT_2");
	}

	public static Color getText3Color() {
		return getThemeColor("com.esri.cityengine.TEXT_3");
	}

	public static Color getText4Color() {
		return getThemeColor("com.esri.cityengine.TEXT_4");
	}

	public static Color getBackgroundColor() {
		return getThemeColor("com.esri.cityengine.BACKGROUND");
	}

	public static Color getBorderColor() {
		return getThemeColor("com.esri.cityengine.BORDER");
	}

	public static Color getForeground1Color() {
		return getThemeColor("com.esri.cityengine.FOREGROUND_1");
	}

	public static Color getForeground2Color() {
		return getThemeColor("com.esri.cityengine.FOREGROUND_2");
	}

	public static Color getForeground3Color() {
		return getThemeColor("com.esri.cityengine.FOREGROUND_3");
	}

	public static Color getHoverColor() {
		return getThemeColor("com.esri.cityengine.HOVER");
	}

	public static Color getPressColor() {
		return getThemeColor("com.esri.cityengine.PRESS");
	}

	public static Color getSystemSelectionColor() {
		if (systemSelectionColor == null) {
			final Display display = Display.getDefault();
			systemSelectionColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
		}
		return systemSelectionColor;
	}

	/**
	 * ColorUtil.blend takes the ratio as the percentage of the first color, so this is 19 percent
	 * selection color over the background. The hot variants use 24 and 9.
	 */
	public static Color getBackgroundSelectedColor() {
		return blend(getSystemSelectionColor(), getBackgroundColor(), 19);
	}

	public static Color getBackgroundHotSelectedColor() {
		return blend(getSystemSelectionColor(), getBackgroundColor(), 24);
	}

	public static Color getBackgroundHotDefaultColor() {
		return blend(getSystemSelectionColor(), getBackgroundColor(), 9);
	}

}
