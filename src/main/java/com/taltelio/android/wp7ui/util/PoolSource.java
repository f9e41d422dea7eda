package com.taltelio.android.wp7ui.util;

/**
 * A source for a pool of objects that may be recycled.
 *
 * @param <T> The type of the pooled elements.
 */
public interface PoolSource<T extends PoolItem<T>> {
	
	/**
	 * Allocate a brand new instance of the pooled object type.
	 *
	 * @return The allocated instance.
	 */
	T create();

	/**
	 * Prepares an instance that was acquired from a pool.
	 *
	 * @param element An instance obtained from this pool.
	 */
	void prepare(T element);

	/**
	 * Destroys an instance after it has been released into the pool.
	 *
	 * @param element An instance returned to this pool.
	 */
	void destroy(T element);

}
