/*
 * Calls methods of a class in the test bundle through PlatformTestSupport.invoke and compares what
 * they return with expected values: a map of named results, or a list of flags. The class is
 * tagged platform.
 */
package org.welrano.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.welrano.rcp.PlatformTestSupport.TEST_BUNDLE;
import static org.welrano.rcp.PlatformTestSupport.invoke;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Job 34 in the platform, on the real workspace (org.welrano.rcp.testbundle.Workspaces).
 */
@Tag("platform")
class WorkspacePlatformTest {

	private static final String WORKSPACES = "org.welrano.rcp.testbundle.Workspaces";

	@Test
	void job34_workspaceFiles() throws Exception {
		final String path = "/files/Music2/a1/";
		// Map equality ignores entry order, but every key must be present with an equal value, and
		// no extra keys are allowed.
		assertEquals(Map.ofEntries(
				Map.entry("toIFile", List.of(path + "My_Song 03.txt")),
				Map.entry("toIResource", List.of("/files/Music2/a1")),
				Map.entry("read", "hello"),
				Map.entry("hash", "5d41402abc4b2a76b9719d911017c592"),
				Map.entry("size", 5L),
				// "a1" is left with one character once its digit is stripped
				Map.entry("tags", List.of("files", "Music", "My", "Song")),
				Map.entry("create without FORCE", "FileAlreadyExistsException"),
				Map.entry("missing isFile", false),
				Map.entry("missing isDirectory", false),
				Map.entry("parent of a bare name", true),
				Map.entry("read unsynced", "plain"),
				Map.entry("link", true),
				// the bytes up to the limit, not the buffer's capacity
				Map.entry("buffer", "ab"),
				Map.entry("increment", "2020.txt"),
				Map.entry("deleted", true)),
				invoke(TEST_BUNDLE, WORKSPACES, "files"));
	}

	@Test
	void job34_projectLockIsHeldByOneThreadAtATime() throws Exception {
		// Three outcomes in order, with only the middle one refused, match one holder at a time.
		assertEquals(List.of(true, false, true), invoke(TEST_BUNDLE, WORKSPACES, "locks"));
	}
}
