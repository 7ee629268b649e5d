/*
 * Each helper writes a named JSON array field from a Java array through a Jackson JsonGenerator,
 * opening the field, emitting one element per entry and closing the array.
 */
package org.welrano.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public final class JSONUtils {

	/**
	 * The caller must have an object open on the generator, since the field name is written first.
	 * An empty array gives an empty JSON array, and a null array throws NullPointerException after
	 * the field has already started.
	 */
	public static void writeArray(final JsonGenerator generator, final String id, final double[] vals)
			throws JsonGenerationException, IOException {
		generator.writeArrayFieldStart(id);
		for (final double v : vals) {
			generator.writeNumber(v);
		}
		generator.writeEndArray();
	}

	public static void writeArray(final JsonGenerator generator, final String id, final float[] vals)
			throws JsonGenerationException, IOException {
		generator.writeArrayFieldStart(id);
		for (final float v : vals) {
			generator.writeNumber(v);
		}
		generator.writeEndArray();
	}

	/**
	 * Each row becomes a nested array; for example, {{1,2},{3}} is written as [[1.0,2.0],[3.0]].
	 */
	public static void writeArray(final JsonGenerator generator, final String id, final float[][] vals)
			throws JsonGenerationException, IOException {
		generator.writeArrayFieldStart(id);
		for (final float[] lvals : vals) {
			generator.writeStartArray();
			for (final float v : lvals) {
				generator.writeNumber(v);
			}
			generator.writeEndArray();
		}
		generator.writeEndArray();
	}

	public static void writeArray(final JsonGenerator generator, final String id, final String[] vals)
			throws JsonGenerationException, IOException {
		generator.writeArrayFieldStart(id);
		for (final String v : vals) {
			generator.writeString(v);
		}
		generator.writeEndArray();
	}

}
