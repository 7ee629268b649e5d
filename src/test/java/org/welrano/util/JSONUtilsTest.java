/*
 * Checks that JSONUtils.writeArray writes named arrays of doubles, floats, float matrices and
 * strings as fields of an open JSON object. It does this through a Jackson generator that writes
 * to a StringWriter.
 */
package org.welrano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Job 51: named arrays of numbers and strings in a JSON object.
 */
@SuppressWarnings("nls")
class JSONUtilsTest {

	@Test
	void job51_jsonArrays() throws Exception {
		final StringWriter out = new StringWriter();
		// Closing the generator in try-with-resources flushes it before the writer is read.
		try (JsonGenerator generator = new JsonFactory().createGenerator(out)) {
			generator.writeStartObject();
			// The integral double -2 comes out as -2.0.
			JSONUtils.writeArray(generator, "d", new double[] { 0.1, -2 });
			// Floats print in their short float form (0.1, 0.001), not as the widened double
			// value.
			JSONUtils.writeArray(generator, "f", new float[] { 0.1f, 1e-3f });
			// An empty row stays an empty nested array.
			JSONUtils.writeArray(generator, "m", new float[][] { { 0.1f }, {} });
			// The quote is escaped, and the empty string is kept as "".
			JSONUtils.writeArray(generator, "s", new String[] { "a\"b", "" });
			generator.writeEndObject();
		}
		assertEquals("{\"d\":[0.1,-2.0],\"f\":[0.1,0.001],\"m\":[[0.1],[]],\"s\":[\"a\\\"b\",\"\"]}", out.toString());
	}
}
