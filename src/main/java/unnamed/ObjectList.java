/*
 * Wraps an ArrayList with every method synchronized on the list object, so each single call is
 * atomic. A sequence such as size followed by get is not atomic; toArray or clone give a stable
 * copy to iterate.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Growable list of objects. Access is synchronized, so a loader thread and the UI can share one.
 */
public class ObjectList implements Cloneable {
	private ArrayList<Object> items = new ArrayList<Object>();

	public ObjectList() {
	}

	/** A shallow copy: the copy holds the same elements. */
	@Override
	public synchronized Object clone() {
		ObjectList copy = new ObjectList();
		// The copy gets a new backing list, so later adds and removes on either list do not affect
		// the other.
		copy.items = new ArrayList<Object>(items);
		return copy;
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized Object get(int index) {
		return items.get(index);
	}

	/** Returns the stored element equal to o, or null. */
	public synchronized Object find(Object o) {
		// Matching uses equals, so the result can be a different but equal instance that is
		// already stored.
		int i = items.indexOf(o);
		return i < 0 ? null : items.get(i);
	}

	public synchronized boolean contains(Object o) {
		return items.contains(o);
	}

	public synchronized void add(Object o) {
		items.add(o);
	}

	public synchronized boolean remove(Object o) {
		return items.remove(o);
	}

	public synchronized void clear() {
		items.clear();
	}

	public synchronized Object[] toArray() {
		return items.toArray();
	}
}
