package org.welrano.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Register of the objects shown by the memory tracker. Objects are held weakly, so registering
 * does not keep them alive.
 */
public final class SystemInfoTree {

	// References compare by identity, so an object's own equals and hashCode are never called.
	private static final Set<Reference<IMemoryTrackerObject>> OBJECTS = new HashSet<>();
	/**
	 * The garbage collector enqueues the weak references created with this queue once it clears
	 * them.
	 */
	private static final ReferenceQueue<IMemoryTrackerObject> CLEARED = new ReferenceQueue<>();

	private SystemInfoTree() {
	}

	/**
	 * Registers o. It may be called from o's constructor: o is only stored here and not asked
	 * anything before {@link #getObjects()}.
	 */
	public static synchronized void addInfo(IMemoryTrackerObject o) {
		// Cleared references are dropped first, so the set does not keep growing with dead
		// entries.
		purge();
		OBJECTS.add(new WeakReference<>(o, CLEARED));
	}

	/**
	 * @return the registered objects that are still alive, in no particular order
	 */
	public static synchronized List<IMemoryTrackerObject> getObjects() {
		purge();
		List<IMemoryTrackerObject> result = new ArrayList<>(OBJECTS.size());
		for (Reference<IMemoryTrackerObject> ref : OBJECTS) {
			// A reference may be cleared but not yet enqueued, hence the null check.
			IMemoryTrackerObject o = ref.get();
			if (o != null) {
				result.add(o);
			}
		}
		return result;
	}

	private static void purge() {
		Reference<? extends IMemoryTrackerObject> ref;
		while ((ref = CLEARED.poll()) != null) {
			OBJECTS.remove(ref);
		}
	}
}
