package com.taltelio.android.wp7ui.util;

/**
 * Simple interface allowing direct access to the next pointer of an item and therefore allowing
 * to recycle items in a pool without any additional storage cost.
 *
 * @param <T> The type of the items.
 */
public interface PoolItem<T> {
	/**
	 * Returns the next element in the list of existing elements.
	 *
	 * @return The next element in the pool, or null if there is no next element.
	 */
	T getNext();

	/**
	 * Sets the next element in the pool.
	 *
	 * @param element The element that follows the current element in the pool.
	 */
	void setNext(T element);
}
