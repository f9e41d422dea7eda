package com.taltelio.android.wp7ui.util;

/**
 * {@link ObjectPool} implementation that has a maximum number of elements.
 *
 * @param <T> The type of the pooled elements.
 */
class BoundedObjectPool<T extends PoolItem<T>> implements ObjectPool<T> {
	private final PoolSource<T> source;
	private final int limit;
	private final boolean unbounded;
	private int poolSize;
	/**
	 * Head of a singly linked free list threaded through the elements' own next pointers. poolSize
	 * counts the elements on it.
	 */
	private T current;

	/**
	 * Constructs a new bounded pool with the specified source and limit.
	 *
	 * @param source The source used to manage elements in the pool.
	 * @param limit The maximum size of the pool.
	 * @throws IllegalArgumentException Thrown if the specified limit is not positive.
	 */
	BoundedObjectPool(final PoolSource<T> source, final int limit) {
		// A limit of 0 or below throws before any field is set.
		if (limit > 0) {
			this.source = source;
			this.limit = limit;
			this.unbounded = false;
		} else {
			throw new IllegalArgumentException("The pool limit must be > 0");
		}
	}

	@Override
	public T acquire() {
		T element;
		// When the list is empty, a new element comes from the source. A null result skips setNext
		// and prepare and is returned as is.
		if (current != null) {
			element = current;
			current = element.getNext();
			poolSize--;
		} else {
			element = source.create();
		}
		if (element != null) {
			// Unlinks the element so the caller's copy does not reference elements still in the
			// pool.
			element.setNext(null);
			source.prepare(element);
		}
		return element;
	}

	@Override
	public void release(final T element) {
		// Once poolSize reaches limit the element is not linked and is dropped. destroy runs on
		// every released element either way.
		if (unbounded || poolSize < limit) {
			poolSize++;
			element.setNext(current);
			current = element;
		}
		source.destroy(element);
	}
}
