/*
 * Tests MatchExpression parsing and AttributeFilter filtering over three fixed items whose name,
 * size and tags are read through adapters. An AttributesAdapter built from the items supplies the
 * attribute names. The cases cover wildcards, regular expressions after $, comparisons, quoting
 * and escapes, stray operators, empty expressions, and adapters with no attributes or only the
 * label. filter keeps the items that match, in their order.
 */
package org.welrano.caf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Job 26: filter expressions over adaptable objects, through AttributesAdapter and AttributeFilter.
 */
@SuppressWarnings("nls")
class MatchExpressionTest {

	/**
	 * size is the number 12 for REPORT but the strings "3.0" and "n/a" elsewhere; tags are string
	 * arrays, empty for NOTES.
	 */
	private static final IAdaptableObject REPORT = item("ReportFinal", 12, new String[] { "draft", "q3" });
	private static final IAdaptableObject DATA = item("data7", "3.0", new String[] { "raw" });
	private static final IAdaptableObject NOTES = item("Notes", "n/a", new String[0]);
	private static final IAdaptableObject[] ITEMS = { REPORT, DATA, NOTES };

	/** An object whose fields name, size and tags are read through adapters, as the dialogs show them. */
	private static IAdaptableObject item(String label, Object size, Object tags) {
		// Each field gets an adapter that only returns its fixed value, so the filter reads plain
		// values.
		final List<FieldInfo> fields = Stream.of("name", "size", "tags").map(MutableFieldInfo::new).collect(Collectors.toList());
		final Object[] values = { label, size, tags };
		for (int i = 0; i < values.length; i++) {
			final Object value = values[i];
			((MutableFieldInfo) fields.get(i)).setAdapter(new AbstractAdapter<Object>() {
				@Override
				protected Object getFromModel() {
					return value;
				}

				@Override
				public AbstractAdapter<Object> createMultiProxy(String controlType, IAccessProxy proxy) {
					return null;
				}

				@Override
				public int compareTo(AbstractAdapter<Object> o) {
					return 0;
				}
			});
		}
		return new IAdaptableObject() {
			public FieldInfo[] getFieldInfos() { return fields.toArray(new FieldInfo[0]); }
			// Lookup by field id returns null for an unknown id.
			public FieldInfo getFieldInfo(String id) { return fields.stream().filter(f -> f.getField().equals(id)).findFirst().orElse(null); }
			public AbstractAdapter<String> getLabelAdapter() { return null; }
			public String getLabel() { return label; }
			public void updateAll() {}
			public String toString() { return label; }
		};
	}

	private static List<Object> filter(IAttributesAdapter adapter, String expr) {
		// Passes null for the first two filter arguments; only the element array is used here.
		return Arrays.asList(new AttributeFilter(new MatchExpression(adapter, expr)).filter(null, (Object) null, ITEMS));
	}

	@Test
	void job26_filterExpressions() {
		final AttributesAdapter adapter = new AttributesAdapter(ITEMS);
		// Rep* matches by wildcard, and RF matches ReportFinal as well, though it is no prefix of
		// it.
		assertEquals(List.of(REPORT), filter(adapter, "Rep*"));
		assertEquals(List.of(REPORT), filter(adapter, "RF"));
		// $ starts a regular expression; d[a-z]+\d matches data7 only.
		assertEquals(List.of(DATA), filter(adapter, "$d[a-z]+\\d"));
		// size<=12 compares numbers: 12 and "3.0" pass, "n/a" does not.
		assertEquals(List.of(REPORT, DATA), filter(adapter, "size<=12"));
		assertEquals(List.of(DATA), filter(adapter, "tags=raw"));
		// A quoted value compares text: only Notes sorts below Q, since data7 starts lower case.
		assertEquals(List.of(NOTES), filter(adapter, "name<\"Q\""));
		assertInstanceOf(StringMatcher.class, new MatchExpression(adapter, "name<\"Q\"").getMatchers()[0]);
		// Both terms must hold: size above 10, and a value matching q?, here REPORT's tag q3.
		assertEquals(List.of(REPORT), filter(adapter, "size>1e1 q?"));
		// Rep alone matches nothing, unlike Rep* above.
		assertEquals(List.of(), filter(adapter, "Rep"));
		// an unquoted value keeps its operator
		assertEquals(List.of(DATA, NOTES), filter(adapter, "name!=ReportFinal"));
	}

	@Test
	void tokensOperatorsAndQuotes() {
		final AttributesAdapter adapter = new AttributesAdapter(ITEMS);
		// a quote ends a bare word; escapes in quotes; stray and unknown operators
		assertEquals("(name==\"data7\" && size==3.0)", new MatchExpression(adapter, "name='data7'size=3").toString());
		// Escapes in quotes become their characters; a value without a name applies to every
		// attribute, shown as *.
		assertEquals("(*==\"a\"b\tc\")", new MatchExpression(adapter, "\"a\\\"b\\tc\"").toString());
		// The leading = and the trailing > have no operands and are dropped; size=<12 ends up as
		// size==12.0.
		assertEquals("(*==Rep* && size==12.0)", new MatchExpression(adapter, "= Rep* size=<12 >").toString());
		assertEquals(List.of(DATA), filter(adapter, "name!=\"ReportFinal\" size>=3"));
		// an invalid regex matches only the empty string
		assertEquals(List.of(), filter(adapter, "$Rep["));
	}

	@Test
	void emptyExpressionsAndElementsWithoutAttributes() throws Exception {
		// An empty expression keeps every item.
		assertEquals(Arrays.asList(ITEMS), filter(new AttributesAdapter(ITEMS), ""));
		final AttributesAdapter none = new AttributesAdapter();
		// With no attributes, * matches nothing, while a blank expression matches anything.
		assertFalse(new MatchExpression(none, "*").match(REPORT));
		assertTrue(new MatchExpression(none, " ").match(REPORT));
		// label-only adapter: bare values test the label
		assertEquals(List.of(NOTES), filter(new AttributesAdapter((IAdaptableObject[]) null), "no*"));
		// and stays label-only when serialized and read back
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The label-only adapter, written and read back, still answers the Label attribute
			// from the item's label.
			out.writeObject(new AttributesAdapter((IAdaptableObject[]) null));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("Notes", ((AttributesAdapter) in.readObject()).getAttributeValue(NOTES, "Label"));
		}
	}
}
