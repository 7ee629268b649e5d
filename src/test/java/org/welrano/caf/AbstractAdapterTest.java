package org.welrano.caf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 27: a string adapter bound to Text fields on the shared Display.
 */
class AbstractAdapterTest {

	/** A string model whose Text items show the value, "?" and a warning when it is null. */
	static class StringAdapter extends AbstractAdapter<String> {
		String value;
		/**
		 * This is the registry's own setter; t1 is bound with a null setter and shows the value
		 * unchanged.
		 */
		final Registry<Text, String> texts = new Registry<>(new Adapter<Text, String>() {
			@Override
			protected void set(String in, Text t) {
				AbstractAdapter.setText(t, in, in);
			}
		});

		StringAdapter(String value) {
			this.value = value;
			extendRegistry(texts);
		}

		void bind(Text t, IAdapterSetter<Text, String> setter) {
			texts.addItem(this, t, setter);
			// Each edit goes back through set with t as its source, which is how t2 follows t1.
			t.addModifyListener(e -> set(t.getText(), t));
		}

		@Override
		protected String getFromModel() {
			return value;
		}

		@Override
		protected void setModelTo(String t) {
			value = t;
		}

		@Override
		public int compareTo(AbstractAdapter<String> o) {
			return 0;
		}

		@Override
		public AbstractAdapter<String> createMultiProxy(String controlType, IAccessProxy proxy) {
			return null;
		}
	}

	private Shell shell;

	@BeforeEach
	void open() {
		// Each test gets a fresh shell on the shared Display, disposed after it.
		shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout(2, false));
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private Text field(String label) {
		new Label(shell, SWT.NONE).setText(label);
		final Text t = new Text(shell, SWT.BORDER);
		t.setLayoutData(new GridData());
		return t;
	}

	@Test
	void job27_twoFieldsOneAdapter() {
		final Text t1 = field("A");
		final Text t2 = field("B");
		final StringAdapter a = new StringAdapter("x");
		a.bind(t1, null);
		// t2 shows the value through its own setter, from the start.
		a.bind(t2, (t, v) -> AbstractAdapter.setText(t, v, v == null ? null : v.toUpperCase()));
		// Binding shows the current value at once, through t2's upper-casing setter.
		assertEquals("X", t2.getText());

		t1.setText("typed");
		assertEquals("typed", a.get());
		assertEquals("TYPED", t2.getText());

		a.set(null);
		// A null value shows the placeholder in every item and gives t2 the "not unique"
		// decoration.
		assertEquals(AbstractAdapter.UNKNOWN_VALUE, t1.getText());
		assertEquals(AbstractAdapter.UNKNOWN_VALUE, t2.getText());
		assertEquals(ControlDecorations.NOT_UNIQUE, ControlDecorations.DECORATIONS.get(t2).getDescriptionText());
		// Typing into t1 clears its own decoration; t2 gets the value and loses its one.
		t1.setText("y");
		assertEquals("Y", t2.getText());
		assertNull(ControlDecorations.DECORATIONS.get(t1));
		assertNull(ControlDecorations.DECORATIONS.get(t2));
		// A decoration without description is no "not unique" one: it stays.
		ControlDecorations.getControlDecoration(t1, SWT.LEFT, null, null);
		ControlDecorations.removeNotUniqueDecoration(t1);
		assertTrue(ControlDecorations.DECORATIONS.containsKey(t1));
		ControlDecorations.removeControlDecoration(t1, true);

		// Child 0 is the label "A", which field created before t1.
		final Label label = (Label) shell.getChildren()[0];
		a.setEnabled(false);
		assertFalse(t1.getEnabled());
		assertFalse(label.getEnabled());
		a.setVisible(false);
		assertFalse(t1.getVisible());
		assertFalse(label.getVisible());
		// Hiding also excludes t2 from the grid layout, so it takes no space.
		assertTrue(((GridData) t2.getLayoutData()).exclude);
		a.setVisible(true);
		assertTrue(label.getVisible());
	}

	@Test
	void newItemOfDisabledAdapterIsDisabled() {
		final StringAdapter a = new StringAdapter("v");
		a.setEnabled(false);
		final Text t = field("C");
		a.bind(t, null);
		// The state reaches the new item through the relayouter on the display thread.
		final long end = System.currentTimeMillis() + 5000;
		// The state arrives later, so the event loop runs for up to five seconds before the
		// assert.
		while (t.getEnabled() && System.currentTimeMillis() < end) {
			Display.getDefault().readAndDispatch();
		}
		assertFalse(t.getEnabled());
	}
}
