/*
 * Keeps SWT fonts in a static list shared by all callers, so repeated requests for the same name,
 * height and style reuse one Font instead of creating a new one. Both getFont overloads look for
 * the matching entry and return its font while that font is not disposed. Otherwise they drop the
 * disposed entry, then create, store and return a new one. getFontMetrics maps a cached font back
 * to the FontData read when it was created. Fonts are created on Display.getDefault().
 */
package org.welrano.rcp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Font registry which prevents handle leaks.
 */
public class FontRegistry {
	/**
	 * At most one entry per name/height/style, because a new entry is added only when no live
	 * match exists.
	 */
	private static List<FontEntry> fonts = new ArrayList<FontEntry>();

	public static Font getFont(FontData fontData) {
		try {
			FontEntry selectedInvalidEntry = null;
			for (FontEntry entry : fonts) {
				// Only the first match matters, since the list holds at most one entry for each
				// key.
				if (!entry.matches(fontData)) {
					continue;
				}
				if (!entry.getFont().isDisposed()) {
					return entry.getFont();
				}
				selectedInvalidEntry = entry;
				break;
			}
			if (selectedInvalidEntry != null) {
				// Removal waits until after the for-each loop, because changing the list while
				// iterating it would throw ConcurrentModificationException.
				fonts.remove(selectedInvalidEntry);
			}
			FontEntry entry = new FontEntry(fontData);
			fonts.add(entry);
			return entry.getFont();
		} catch (Exception e) {
			// Any failure, such as font creation, returns null to the caller.
			e.printStackTrace();
			return null;
		}
	}

	public static Font getFont(String name, int height, int style) {
		try {
			FontEntry selectedInvalidEntry = null;
			for (FontEntry entry : fonts) {
				if (!entry.getName().equals(name) || entry.getHeight() != height || entry.getStyle() != style) {
					continue;
				}
				if (!entry.getFont().isDisposed()) {
					return entry.getFont();
				}
				selectedInvalidEntry = entry;
				break;
			}
			if (selectedInvalidEntry != null) {
				fonts.remove(selectedInvalidEntry);
			}
			FontEntry entry = new FontEntry(name, height, style);
			fonts.add(entry);
			return entry.getFont();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Matches by identity and returns the FontData captured at creation, which can still be read
	 * after the font is disposed, when Font.getFontData would throw.
	 */
	public static FontData getFontMetrics(Font f) {
		for (FontEntry entry : fonts) {
			if (entry.getFont() == f) {
				return entry.getFontData()[0];
			}
		}
		/*
		 * font is not registrated, therefore it's not being watched and
		 * therefore you can have its metrics directly
		 */
		return f.getFontData()[0];
	}

	static class FontEntry {
		private String name;
		private int height;
		private int style;
		private Font font;
		private FontData[] fontData;

		public FontEntry(String name, int height, int style) {
			this.name = name;
			this.height = height;
			this.style = style;
			// The lookup key keeps the requested values, even though the data read back may differ
			// from them.
			this.font = new Font(Display.getDefault(), name, height, style);
			fontData = font.getFontData();
		}

		/**
		 * The key comes from the requested FontData, so a later matches() call with the same data
		 * finds this entry.
		 */
		public FontEntry(FontData fontData) {
			this.name = fontData.getName();
			this.height = fontData.getHeight();
			this.style = fontData.getStyle();
			this.font = new Font(Display.getDefault(), fontData);
			this.fontData = font.getFontData();
		}

		public String getName() {
			return name;
		}

		public int getHeight() {
			return height;
		}

		public int getStyle() {
			return style;
		}

		public Font getFont() {
			return font;
		}

		/**
		 * Compares only name (case-sensitive), height and style; other FontData fields are
		 * ignored.
		 */
		public boolean matches(FontData fontData) {
			if (fontData.getName().equals(name) && fontData.getHeight() == height && fontData.getStyle() == style) {
				return true;
			} else {
				return false;
			}
		}

		public String toString() {
			return "Font: " + name + " " + height + " " + style;
		}

		public FontData[] getFontData() {
			return fontData;
		}
	}
}
