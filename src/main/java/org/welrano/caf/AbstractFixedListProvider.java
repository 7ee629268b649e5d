/*
 * Keeps the listener registry for fixed-list providers and turns the subclass's items into labels
 * with toString; subclasses call notifyListeners after their items change.
 */
package org.welrano.caf;

import java.util.stream.Stream;

import org.eclipse.core.runtime.ListenerList;

public abstract class AbstractFixedListProvider implements IFixedListProvider {

	private ListenerList<IFixedListListener> listeners = new ListenerList<>();
	
	@Override
	public void addListener(IFixedListListener l) {
		listeners.add(l);
	}
	
	@Override
	public void removeListener(IFixedListListener l) {
		listeners.remove(l);
	}

	@Override
	public String[] getLabels() {
		return Stream.of(getItems()).map(Object::toString).toArray(String[]::new);
	}

	protected void notifyListeners() {
		// Labels are built once per notification, so every listener receives the same array.
		final String[] labels = getLabels();
		listeners.forEach(l -> l.listUpdated(labels));
	}
}
