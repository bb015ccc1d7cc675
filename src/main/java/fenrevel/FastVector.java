/*
 * Keeps objects in an Object array whose used length, elementCount, is tracked apart from its
 * capacity, with most methods synchronized on the instance. Adds and inserts call grow when space
 * runs short, and grow enlarges the array by capacityIncrement or doubles it when that is zero or
 * less. Removals shift later elements left with System.arraycopy and only lower elementCount.
 */
package fenrevel;

public class FastVector {

	//////////
	// constants

	private static final int DEFAULT_CAPACITY = 100;
	private static final int DEFAULT_INCREMENT = 100;

	//////////
	// data

	private Object elements[];
	private int elementCount;
	private int capacityIncrement;

	//////////
	// construction

	public FastVector() {

		init(DEFAULT_CAPACITY, DEFAULT_INCREMENT);
	}

	public FastVector(int initialCapacity, int capacityIncrement) {

		init(initialCapacity, capacityIncrement);
	}

	private synchronized void init(int initialCapacity, int capacityIncrement) {

		// A capacity of zero or less falls back to 100; an increment of zero or less is kept and
		// makes grow double the array.
		elements = ((initialCapacity <= 0) ? new Object[DEFAULT_CAPACITY] : new Object[initialCapacity]);
		this.elementCount = 0;
		this.capacityIncrement = capacityIncrement;
	}

	//////////
	// vector operations

	// ElementAt
	public synchronized Object lastElement() {

		// On an empty vector this reads index -1, which the JVM rejects with
		// ArrayIndexOutOfBoundsException.
		return elements[elementCount-1];
	}

	public synchronized Object elementAt(int index) throws ArrayIndexOutOfBoundsException {

		if (index < 0 || index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}

		return elements[index];
	}

	// AddElement
	public synchronized void addElement(Object element) {

		if (elementCount == elements.length) {
			grow();
		}

		elements[elementCount++] = element;
	}

	public synchronized void insertElementAt(Object element, int index) throws ArrayIndexOutOfBoundsException {

		if (index < 0 || index > elementCount) {	// index == elementCount is valid (end of list)
			throw new ArrayIndexOutOfBoundsException();
		}

		// Grows when at most one free slot is left, one step earlier than addElement, which waits
		// until the array is full.
		if (elementCount+1 >= elements.length) {
			grow();
		}

		// Shifts elements index..elementCount-1 one slot right; with index == elementCount the
		// copy length is zero and this appends.
		System.arraycopy(elements, index, elements, index+1, elementCount - index);
		elements[index] = element;
		elementCount++;
	}

	public synchronized Object pop() throws ArrayIndexOutOfBoundsException {

		if (elementCount == 0) {
			throw new ArrayIndexOutOfBoundsException();
		}

		return elements[--elementCount];
	}

	// RemoveElement
	public synchronized void removeElementAt(int index) throws ArrayIndexOutOfBoundsException {

		if (index < 0 || index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}

		int iismi = index+1;
		// Removing index 1 of [a,b,c] copies c into slot 1, leaving [a,c].
		System.arraycopy(elements, iismi, elements, index, elementCount - iismi);
		elementCount--;
		// no need to to mess with elements[elementCount-1] because we don't worry about memory leaks, ha ha
	}

	/**
	 * Keeps elements 0..index: index 2 leaves a size of 3, index -1 empties the vector.
	 */
	public synchronized void removeElementsAfter(int index) {

		// doesn't complain if index < 0, so garbage in, vector gone out
		elementCount = index+1;
	}

	public synchronized void removeAllElements() {

		elementCount = 0;
	}

	// SetElement
	public synchronized void setElementAt(Object element, int index) throws ArrayIndexOutOfBoundsException {

		if (index < 0 || index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}

		elements[index] = element;
	}

	public synchronized int size() {

		return elementCount;
	}

	public synchronized void copyInto(Object[] that) throws ArrayIndexOutOfBoundsException {

		if (that.length < elementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}

		System.arraycopy(elements, 0, that, 0, elementCount);
	}

	public synchronized FastVector copy() {

		FastVector that = new FastVector();
		// Replaces the constructor's default array with one of the same capacity so copyInto fits;
		// element references are shared, not cloned.
		that.elements = new Object[this.elements.length];
		this.copyInto(that.elements);
		that.elementCount = this.elementCount;
		that.capacityIncrement = this.capacityIncrement;
		return that;
	}

	public synchronized void reverse() {

		int ii = 0;
		int jj = elementCount - 1;
		Object tmp;
		// With 5 elements this swaps 0/4 and 1/3 and leaves 2 in place.
		while (ii < jj) {
			tmp = elements[jj];
			elements[jj] = elements[ii];
			elements[ii] = tmp;
			ii++; jj--;
		}
	}

	//////////
	// conversion

	public synchronized String[] toStringArray() {

		String array[] = new String[elementCount];
		if (elementCount > 0) {
			// System.arraycopy throws ArrayStoreException if any element is not a String.
			System.arraycopy(elements, 0, array, 0, elementCount);
		}
		return array;
	}

	public Double[] toDoubleArray() {

		Double array[] = new Double[elementCount];
		if (elementCount > 0) {
			System.arraycopy(elements, 0, array, 0, elementCount);
		}
		return array;
	}

	//////////
	// searching

	public synchronized int indexOf(Object element) throws ArrayIndexOutOfBoundsException {

		return indexOf(element, 0);
	}

	public synchronized int indexOf(Object element, int index) throws ArrayIndexOutOfBoundsException {

		// Only an empty vector searched from 0 gives -1 here; on a non-empty vector, starting at
		// elementCount throws instead.
		if (elementCount == 0 && index == 0) {
			return -1;
		}

		if (index < 0 || index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}

		for (int ii = index; ii < elementCount; ii++) {
			// Calls equals on element, so a null element throws NullPointerException.
			if (element.equals(elements[ii])) {
				return ii;
			}
		}

		return -1;
	}

	public synchronized boolean removeElement(Object element) {

		int idx = indexOf(element);
		if (idx >= 0) {
			removeElementAt(idx);
			return true;
		} else {
			return false;
		}
	}

	//////////
	// growing

	private synchronized void grow() {

		// E.g. capacity 100 grows to 200 with increment 0, to 125 with increment 25.
		int increment = (capacityIncrement > 0) ? capacityIncrement : elements.length;
		Object oldarray[] = elements;
		elements = new Object[elements.length+increment];
		System.arraycopy(oldarray, 0, elements, 0, oldarray.length);
	}
}
