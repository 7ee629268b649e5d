/*
 * Tests that a fixed list provider given to Flags comes back under FIXED_LIST and turns its items
 * into labels by their string forms. Listeners hear each change of items once, with the new
 * labels.
 */
package org.welrano.caf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.welrano.caf.Flags.Flag;

/**
 * Job 30: a fixed list provider carried by the field flags tells its listeners the new labels.
 */
@SuppressWarnings("nls")
class AbstractFixedListProviderTest {

	static class Provider extends AbstractFixedListProvider {
		Object[] items;

		Provider(Object... items) {
			this.items = items;
		}

		@Override
		public Object[] getItems() {
			return items;
		}

		/**
		 * Replaces the items and then notifies the listeners, which receive the labels of the new
		 * items.
		 */
		void setItems(Object... items) {
			this.items = items;
			notifyListeners();
		}
	}

	@Test
	void job30_fixedLists() {
		final Flags flags = new Flags(new Provider(1, 2.5), Flag.GUI_READONLY);
		final Provider provider = (Provider) flags.get(Flag.FIXED_LIST);
		assertArrayEquals(new String[] { "1", "2.5" }, provider.getLabels());

		final List<String[]> updates = new ArrayList<>();
		final IFixedListListener listener = updates::add;
		provider.addListener(listener);
		// The same listener added twice still gets a single call, as the count of 1 below shows.
		provider.addListener(listener);
		provider.setItems("x", Flag.LABEL);
		assertEquals(1, updates.size());
		assertArrayEquals(new String[] { "x", "LABEL" }, updates.get(0));

		final List<String[]> other = new ArrayList<>();
		provider.addListener(other::add);
		// After removal only other hears the next change; setItems with no arguments sends an
		// empty label array.
		provider.removeListener(listener);
		provider.setItems();
		assertEquals(1, updates.size());
		assertEquals(0, other.get(0).length);
	}
}
