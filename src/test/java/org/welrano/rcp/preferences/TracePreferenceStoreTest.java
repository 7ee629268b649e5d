/*
 * Wraps the preference store of an AbstractUIPlugin in TracePreferenceStore and captures
 * System.out. The test then checks three things: the values reached the plug-in's memory store,
 * both events reached the listener, and each call printed one line.
 */
package org.welrano.rcp.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.junit.jupiter.api.Test;

/**
 * Job 21: the trace store around a plug-in's store prints each call and forwards it.
 */
class TracePreferenceStoreTest {

	@Test
	void job21_traceStore() {
		final MemoryPreferencesStore target = new MemoryPreferencesStore();
		// The anonymous plug-in returns the in-memory target, so every traced call can be checked
		// against that store.
		final AbstractUIPlugin plugin = new AbstractUIPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return target;
			}
		};
		final TracePreferenceStore store = new TracePreferenceStore(plugin);
		final List<PropertyChangeEvent> events = new ArrayList<>();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream old = System.out;
		// autoflush is on and the charset is UTF-8, so out.toString(UTF_8) decodes exactly what
		// was printed.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			// This registration is traced too, and it is the first line that skip(1) drops.
			store.addPropertyChangeListener(events::add);
			store.setDefault("k", 5);
			store.setValue("k", 7);
			assertEquals(7, store.getInt("k"));
			// The double prints as "2.5" in the trace line.
			store.setValue("d", 2.5);
			assertEquals(5, store.getDefaultInt("k"));
		} finally {
			// System.out is restored in finally, so a failing assertion cannot leave later output
			// captured.
			System.setOut(old);
		}
		assertEquals(7, target.getInt("k"));
		assertEquals(2.5, target.getDouble("d"));
		// Two events come from the two setValue calls; setDefault on the memory store fires none.
		assertEquals(2, events.size());
		// One line per call: the first is the listener's.
		final List<String> lines = Arrays.stream(out.toString(StandardCharsets.UTF_8).split("\n"))
				.skip(1).collect(Collectors.toList());
		// Setter lines show their arguments in brackets. Getter lines add " = " and the returned
		// value, for example "##getInt[k] = 7".
		assertEquals(List.of("##setDefault[k, 5]", "##setValue[k, 7]", "##getInt[k] = 7", "##setValue[d, 2.5]",
				"##getDefaultInt[k] = 5"), lines);
	}
}
