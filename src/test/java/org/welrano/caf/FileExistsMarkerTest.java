/*
 * Tests FileExistsMarker on an SWT Text with a resolver that knows only exists.txt. init marks a
 * path the resolver cannot find, and as a verify listener the marker updates the warning
 * decoration as the text changes. errorText names an invalid character of a path, or else reports
 * it as not existing.
 */
package org.welrano.caf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.welrano.rcp.I18N;

/**
 * Job 28: a path field warns about missing files and invalid characters.
 */
class FileExistsMarkerTest {

	/** Resolves "exists.txt" to a resource that exists, anything else to nothing. */
	private static final IPathResolver RESOLVER = new IPathResolver() {
		@Override
		public IResource resolve(String path) {
			// The proxy's handler answers exists with true, so the resolved resource counts as
			// present.
			return path.equals("exists.txt") ? (IResource) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IResource.class }, (p, m, a) -> m.getName().equals("exists")) : null;
		}

		@Override
		public IContainer defaultContainer() {
			return null;
		}

		@Override
		public String toString(IResource resource) {
			return null;
		}
	};

	@Test
	void job28_pathCheck() {
		final Shell shell = new Shell(Display.getDefault());
		try {
			final Text text = new Text(shell, SWT.BORDER);
			final FileExistsMarker marker = new FileExistsMarker(RESOLVER);
			text.setText("missing.txt");
			// init checks the current text once, before the listener is added, so the missing file
			// is marked at once.
			marker.init(text);
			assertEquals(I18N.type_DOES_NOT_EXIST.value("File"), warning(text));
			// From here on each setText passes through the marker; an existing file clears the
			// warning.
			text.addVerifyListener(marker);
			text.setText("exists.txt");
			assertNull(warning(text));
			// A colon is reported as an invalid character rather than as a missing file.
			text.setText(":exists.txt");
			assertEquals(I18N.ILLEGAL_PATH_CHARACTER_INVALID_charAt_i.value(':'), warning(text));
			// An empty path carries no warning at all.
			text.setText("");
			assertNull(warning(text));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void errorTextNamesTheInvalidCharacter() {
		// For a<b> the character named is >, not <; a slash and null both give the does-not-exist
		// text.
		assertEquals(I18N.ILLEGAL_PATH_CHARACTER_INVALID_charAt_i.value('|'), FileExistsMarker.errorText("File", "|a"));
		assertEquals(I18N.ILLEGAL_PATH_CHARACTER_INVALID_charAt_i.value('>'), FileExistsMarker.errorText("File", "a<b>"));
		assertEquals(I18N.type_DOES_NOT_EXIST.value("Folder"), FileExistsMarker.errorText("Folder", "a/b"));
		assertEquals(I18N.type_DOES_NOT_EXIST.value("Folder"), FileExistsMarker.errorText("Folder", null));
	}

	private static String warning(Text text) {
		// Returns the description of the text's decoration, or null when it has none.
		final var cd = ControlDecorations.DECORATIONS.get(text);
		return cd == null ? null : cd.getDescriptionText();
	}
}
