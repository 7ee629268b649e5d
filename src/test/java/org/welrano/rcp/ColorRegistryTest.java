package org.welrano.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 9: colours and fonts on the shared Display, without the workbench.
 */
class ColorRegistryTest {

	private static Display display;

	@BeforeAll
	static void setUp() {
		// Display.getDefault creates the display on first use; every test then shares it.
		display = Display.getDefault();
	}

	@Test
	void job9_coloursAndFonts() {
		final Color c = ColorRegistry.getSWTColor(ColorRegistry.getRGB("#336699"));
		assertEquals(new RGB(0x33, 0x66, 0x99), c.getRGB());
		// Equal components return the cached instance, not a new Color.
		assertSame(c, ColorRegistry.getSWTColor(0x33, 0x66, 0x99));
		// 25% of white into black.
		final Color white = display.getSystemColor(SWT.COLOR_WHITE);
		final Color black = display.getSystemColor(SWT.COLOR_BLACK);
		// 25 percent of 255 is 63.75, cut to 63 in each channel.
		assertEquals(new RGB(63, 63, 63), ColorRegistry.blend(white, black, 25).getRGB());
		assertEquals(display.getSystemColor(SWT.COLOR_LIST_SELECTION), ColorRegistry.getSystemSelectionColor());
		// No workbench: no theme, so not dark.
		assertNull(ColorRegistry.getThemeId());
		assertFalse(ColorRegistry.isDarkTheme());

		final String name = display.getSystemFont().getFontData()[0].getName();
		final Font f = FontRegistry.getFont(name, 11, SWT.BOLD);
		assertSame(f, FontRegistry.getFont(name, 11, SWT.BOLD));
		assertSame(f, FontRegistry.getFont(new FontData(name, 11, SWT.BOLD)));
		assertNotSame(f, FontRegistry.getFont(name, 11, SWT.ITALIC));
	}

	@Test
	void rgbParsing() {
		// "ff" fills red alone, and "#ff80" fills red and green, so missing trailing parts count
		// as zero.
		assertEquals(new RGB(255, 0, 0), ColorRegistry.getRGB("ff"));
		assertEquals(new RGB(255, 128, 0), ColorRegistry.getRGB("#ff80"));
		// A non-hex digit gives null rather than a colour.
		assertNull(ColorRegistry.getRGB("#zz0000"));
		// Each float is scaled by 255 and cut: 0.5 gives 127.5, which becomes 127.
		assertEquals(new RGB(127, 255, 0), ColorRegistry.getRGB(new float[] { 0.5f, 1f, 0f }));
	}

	@Test
	void disposedFontIsReplacedAndKeepsItsMetrics() {
		final String name = display.getSystemFont().getFontData()[0].getName();
		final Font f = FontRegistry.getFont(name, 13, SWT.NORMAL);
		f.dispose();
		// Metrics are still given for the disposed font, with a height of 13 here.
		assertEquals(13, FontRegistry.getFontMetrics(f).getHeight());
		final Font g = FontRegistry.getFont(new FontData(name, 13, SWT.NORMAL));
		// A new font replaces the disposed one, and the new font is cached for later requests.
		assertNotSame(f, g);
		assertFalse(g.isDisposed());
		assertSame(g, FontRegistry.getFont(name, 13, SWT.NORMAL));
	}
}
