/*
 * Covers small IO helpers: the visit order of FileTraversal, cached file flags and their purge in
 * FSFlagsCache, and background writing in AsyncOutputStream. It also checks OutputInputStream's
 * move from memory to a temporary file, several wrapper streams, and the per-thread SAX parsers
 * from XML, which must not read external entities.
 */
package org.welrano.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.xml.parsers.SAXParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Job 37: stream and file helpers.
 */
class StreamHelpersTest {

	@TempDir
	Path tmp;

	@Test
	void job37_filesAndStreams() throws Exception {
		final File sub = Files.createDirectories(tmp.resolve("d/e")).toFile();
		final File dir = sub.getParentFile();
		final File leaf = Files.writeString(tmp.resolve("d/e/f.txt"), "x").toFile();
		final List<File> seen = new ArrayList<>();
		new FileTraversal() {
			@Override
			public void onDirectory(File d) {
				seen.add(d);
			}

			@Override
			public void onFile(File f) {
				seen.add(f);
			}
		}.traverse(dir);
		// A folder is reported before what it holds, giving dir, then sub, then leaf.
		assertEquals(List.of(dir, sub, leaf), seen);

		// Answers are cached until purged; purge goes down the folders cached as folders.
		assertTrue(FSFlagsCache.isDirectory(dir));
		assertTrue(FSFlagsCache.isDirectory(sub));
		assertFalse(FSFlagsCache.isSpecialFile(dir));
		// This first query caches leaf as a plain file. That is why turning it into a folder goes
		// unnoticed until the purge.
		assertFalse(FSFlagsCache.isDirectory(leaf));
		Files.delete(leaf.toPath());
		assertTrue(leaf.mkdir());
		assertFalse(FSFlagsCache.isDirectory(leaf));
		// The walk reaches leaf through sub, so the next query sees the new folder.
		FSFlagsCache.purge(dir);
		assertTrue(FSFlagsCache.isDirectory(leaf));
		// A cached folder deleted since is purged too.
		Files.delete(leaf.toPath());
		FSFlagsCache.purge(leaf);
		assertFalse(FSFlagsCache.isDirectory(leaf));

		final ByteArrayOutputStream target = new ByteArrayOutputStream();
		try (AsyncOutputStream async = new AsyncOutputStream(target)) {
			async.write("async".getBytes(StandardCharsets.US_ASCII));
		}
		// Bytes land on another thread after close returns, so this polls for up to about five
		// seconds (500 times 10 ms) until all five bytes arrive.
		for (int i = 0; i < 500 && target.size() < 5; i++) {
			Thread.sleep(10);
		}
		assertEquals("async", target.toString(StandardCharsets.US_ASCII));
	}

	@Test
	void outputInputStreamSpillsPastOneMegabyte() throws IOException {
		final OutputInputStream small = new OutputInputStream();
		small.write(new byte[] { 1, 2 });
		// The input side is refused until the output has been closed.
		assertThrows(IOException.class, small::getInputStream);
		small.close();
		assertArrayEquals(new byte[] { 1, 2 }, small.getInputStream().readAllBytes());

		// One MiB plus ten bytes is past the in-memory limit, so the data must move to the file
		// held in the tmp field.
		final byte[] big = new byte[1024 * 1024 + 10];
		final OutputInputStream spilled = new OutputInputStream();
		spilled.write(big);
		assertNotNull(spilled.tmp);
		// A byte written after the move must append to that file, as the last byte read back
		// shows.
		spilled.write(3);
		spilled.close();
		try (InputStream in = spilled.getInputStream()) {
			final byte[] back = in.readAllBytes();
			assertEquals(big.length + 1, back.length);
			assertEquals(3, back[big.length]);
		}
		spilled.dispose();
		// dispose deletes the file, though the field still names it.
		assertFalse(spilled.tmp.exists());
	}

	@Test
	void smallWrappers() throws Exception {
		final ByteArrayOutputStream trace = new ByteArrayOutputStream();
		new NullOutputStream(trace).write("ab".getBytes(StandardCharsets.US_ASCII));
		assertEquals("ab", trace.toString(StandardCharsets.US_ASCII));

		final ByteArrayOutputStream utf8 = new ByteArrayOutputStream();
		final NonClosingUTF8PrintStream ps = new NonClosingUTF8PrintStream(utf8);
		ps.print("\u00e9");
		// Closing leaves the print stream and the target usable, so the later print still arrives.
		// The accented character must come out as UTF-8 for the decode to match.
		ps.close();
		ps.print("!");
		ps.flush();
		assertEquals("\u00e9!", utf8.toString(StandardCharsets.UTF_8));

		try (ImageInputStreamInputStream in = new ImageInputStreamInputStream(
				new MemoryCacheImageInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 })))) {
			assertEquals(1, in.read());
			// The mark is set at offset 1, the array read takes bytes 2 and 3, and reset returns
			// to byte 2.
			in.mark(0);
			assertEquals(2, in.read(new byte[2]));
			in.reset();
			assertEquals(2, in.read());
		}
	}

	@Test
	void saxParserPerThreadWithoutExternalEntities() throws Exception {
		final SAXParser parser = XML.getSAXParser(false);
		// The same thread gets the same parser on each call. The thread below must get a different
		// one.
		assertSame(parser, XML.getSAXParser(false));
		assertTrue(XML.getSAXParser(true).isValidating());
		final AtomicReference<SAXParser> other = new AtomicReference<>();
		final Thread t = new Thread(() -> other.set(XML.getSAXParser(false)));
		t.start();
		t.join();
		assertNotSame(parser, other.get());

		final Path secret = Files.writeString(tmp.resolve("secret.txt"), "SECRET");
		// The entity points at a local file. The brackets in the element stay empty only if that
		// file is never read.
		final String doc = "<!DOCTYPE r [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><r>[&e;]</r>";
		final StringBuilder chars = new StringBuilder();
		parser.parse(new InputSource(new StringReader(doc)), new DefaultHandler() {
			@Override
			public void characters(char[] ch, int start, int length) {
				chars.append(ch, start, length);
			}
		});
		assertEquals("[]", chars.toString());

		// The validating parser does not read an external parameter entity either.
		final Path dtd = Files.writeString(tmp.resolve("r.dtd"), "<!ATTLIST r a CDATA \"SECRET\">");
		final List<String> attributes = new ArrayList<>();
		XML.getSAXParser(true).parse(new InputSource(new StringReader(
				"<!DOCTYPE r [<!ENTITY % p SYSTEM \"" + dtd.toUri() + "\"> %p;]><r/>")), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				attributes.add(atts.getValue("a"));
			}
		});
		// One element was seen, and its attribute has no value, so the default declared in the
		// external DTD was never applied.
		assertEquals(Collections.singletonList(null), attributes);
	}
}
