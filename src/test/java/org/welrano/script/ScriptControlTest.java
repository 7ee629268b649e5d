/*
 * Tests the static cancel registry and the nesting counter in ScriptControl. Each performCancel
 * calls every registered handler. A handler added twice is called once per cancel, in the order of
 * its first registration. A handler that throws does not stop the handlers after it, and a handler
 * may remove itself while it runs. The begin/end counter stays true until every begin has its end.
 */
package org.welrano.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 23: cancelling running scripts and the nesting counter of SWT script execution.
 */
@SuppressWarnings("nls")
class ScriptControlTest {

	@Test
	void job23_scriptControl() {
		final List<String> calls = new ArrayList<>();
		final ICancelHandler handler = () -> calls.add("a");
		ScriptControl.addCancelHandler(handler);
		try {
			ScriptControl.performCancel();
			assertEquals(List.of("a"), calls);
		} finally {
			ScriptControl.removeCancelHandler(handler);
		}
		// After the handler is removed, a further cancel reaches nothing, so the list still holds
		// only the first "a".
		ScriptControl.performCancel();
		assertEquals(List.of("a"), calls);

		// The counter is static, so this check needs every other test to have ended each begin it
		// made.
		assertFalse(ScriptControl.isSWTScriptExecution());
		ScriptControl.beginSWTScriptExecution();
		ScriptControl.beginSWTScriptExecution();
		// One end after two begins leaves the count at one, which still counts as executing.
		ScriptControl.endSWTScriptExecution();
		assertTrue(ScriptControl.isSWTScriptExecution());
		ScriptControl.endSWTScriptExecution();
		assertFalse(ScriptControl.isSWTScriptExecution());
	}

	@Test
	void handlersRunOnceEachDespiteFailuresAndRemovals() {
		final List<String> calls = new ArrayList<>();
		final ICancelHandler twice = () -> calls.add("twice");
		final ICancelHandler failing = () -> {
			calls.add("failing");
			throw new IllegalStateException();
		};
		final ICancelHandler once = new ICancelHandler() {
			@Override
			public void cancel() {
				calls.add("once");
				ScriptControl.removeCancelHandler(this);
			}
		};
		ScriptControl.addCancelHandler(twice);
		ScriptControl.addCancelHandler(failing);
		// The second add of twice is expected to produce no extra call: each cancel lists "twice"
		// only once.
		ScriptControl.addCancelHandler(twice);
		ScriptControl.addCancelHandler(once);
		try {
			ScriptControl.performCancel();
			ScriptControl.performCancel();
			// Trace: the first cancel gives twice, failing (its exception does not escape), once
			// (which removes itself). The second cancel gives twice and failing.
			assertEquals(List.of("twice", "failing", "once", "twice", "failing"), calls);
		} finally {
			// The registry outlives the test, so the remaining handlers are removed here; once has
			// already removed itself.
			ScriptControl.removeCancelHandler(twice);
			ScriptControl.removeCancelHandler(failing);
		}
	}
}
