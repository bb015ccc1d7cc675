/*
 * Maps keys to values by separate chaining: a key's hash, made non-negative and taken modulo a
 * fixed bucket count, picks a bucket that is created on the first put to it, and each bucket holds
 * key/value pairs searched linearly with equals. The bucket count never grows, so chains lengthen
 * as entries are added. The lookup and update methods synchronize on the table, while keys and
 * elements hand the live bucket array to HashtableEnumerator, and the array copies are filled from
 * those enumerations.
 */
package fenrevel;

import java.util.Enumeration;

public class FastHashtable {

	//////////
	// constants

	private static final int DEFAULT_BUCKETS = 101;

	//////////
	// data

	private FastVector buckets[];

	//////////
	// construction

	public FastHashtable() {

		buckets = new FastVector[DEFAULT_BUCKETS];
	}

	/**
	 * A non-positive capacity falls back to the default bucket count, and the count chosen here is
	 * fixed for the table's life.
	 */
	public FastHashtable(int initialCapacity) {

		if (initialCapacity <= 0) {
			buckets = new FastVector[DEFAULT_BUCKETS];
		} else {
			buckets = new FastVector[initialCapacity];
		}
	}

	//////////
	// hashtable operations

	public synchronized void clear() {

		// Empties each bucket but keeps its vector allocated, so later puts to that index reuse
		// it.
		for (int ii = 0; ii < buckets.length; ii++) {
			if (buckets[ii] != null) {
				buckets[ii].removeAllElements();
			}
		}
	}

	public synchronized boolean containsKey(Object key) {

		// The key must be non-null because its hashCode is called; every operation derives the
		// bucket index this same way.
		int idx = Math.abs(key.hashCode()) % buckets.length;
		FastVector bucket = buckets[idx];

		if (bucket == null) {
			return false;
		} else {
			for (int ii = 0; ii < bucket.size(); ii++) {
				if (((Pair)bucket.elementAt(ii)).first.equals(key)) {
					return true;
				}
			}
			return false;
		}
	}

	public synchronized Object get(Object key) {

		int idx = Math.abs(key.hashCode()) % buckets.length;
		FastVector bucket = buckets[idx];

		if (bucket == null) {
			return null;
		} else {
			for (int ii = 0; ii < bucket.size(); ii++) {
				Pair pair = (Pair)bucket.elementAt(ii);
				if (pair.first.equals(key)) {
					return pair.second;
				}
			}
			return null;
		}
	}

	public synchronized boolean isEmpty() {

		for (int ii = 0; ii < buckets.length; ii++) {
			if (buckets[ii] != null && buckets[ii].size() > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An equal key has its value replaced in place; either way the value just stored is returned,
	 * not the previous one.
	 */
	public synchronized Object put(Object key, Object value) {

		int idx = Math.abs(key.hashCode()) % buckets.length;
		FastVector bucket = buckets[idx];

		if (bucket == null) {
			buckets[idx] = new FastVector(5, -1);
			buckets[idx].addElement(new Pair(key, value));
		} else {
			for (int ii = 0; ii < bucket.size(); ii++) {
				Pair pair = (Pair)bucket.elementAt(ii);
				if (pair.first.equals(key)) {
					pair.second = value;
					return value;
				}
			}

			bucket.addElement(new Pair(key, value));
		}

		return value;
	}

	public synchronized Object remove(Object key) {

		int idx = Math.abs(key.hashCode()) % buckets.length;
		FastVector bucket = buckets[idx];

		if (bucket == null) {
			return null;
		} else {
			for (int ii = 0; ii < bucket.size(); ii++) {
				Pair pair = (Pair)bucket.elementAt(ii);
				if (pair.first.equals(key)) {
					bucket.removeElementAt(ii);
					return pair.second;
				}
			}
			return null;
		}
	}

	public synchronized int size() {

		int size = 0;
		for (int ii = 0; ii < buckets.length; ii++) {
			if (buckets[ii] != null) {
				size += buckets[ii].size();
			}
		}
		return size;
	}

	//////////
	// miscellaneous operations

	public Object[] getElementArray() {

		// Sized from size() and filled from the values enumeration; the loop bound keeps writes
		// inside the array if the two disagree.
		Object element[] = new Object[this.size()];
		Enumeration elm = this.elements();
		for (int ii = 0; ii < element.length && elm.hasMoreElements(); ii++) {
			element[ii] = elm.nextElement();
		}
		return element;
	}

	public Object[] getKeyArray() {

		Object key[] = new Object[this.size()];
		Enumeration k = this.keys();
		for (int ii = 0; ii < key.length && k.hasMoreElements(); ii++) {
			key[ii] = k.nextElement();
		}
		return key;
	}

	public Enumeration keys() {

		return new HashtableEnumerator(buckets, true);
	}

	public Enumeration elements() {

		return new HashtableEnumerator(buckets, false);
	}

	/**
	 * Keeps the same bucket count so each pair lands at the same index; new Pair objects are made,
	 * but keys and values are shared with this table.
	 */
	public FastHashtable duplicate() {

		FastHashtable clone = new FastHashtable(buckets.length);
		for (int ii = 0; ii < buckets.length; ii++) {
			if (buckets[ii] != null) {
				clone.buckets[ii] = new FastVector(5, -1);
				for (int jj = 0; jj < buckets[ii].size(); jj++) {
					Pair pair = (Pair)buckets[ii].elementAt(jj);
					clone.buckets[ii].addElement(new Pair(pair.first, pair.second));
				}
			}
		}
		return clone;
	}

	//////////
	// special operations

	@Override
	public String toString() {

		return "FastHashtable object " + this.size();
	}
}
