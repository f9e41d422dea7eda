package com.taltelio.android.wp7ui.util;

/**
 * Interface used to manage a pool of objects.
 * 
 *
 * @param <T> The type of the pooled object.
 */
public interface ObjectPool<T extends PoolItem<T>> {
	/**
	 * Obtains an object from this pool and prepares it.
	 *
	 * @return The pooled object, or null if the pool is empty and there is not enough elements in the underlying source.
	 */
	T acquire();

	/**
	 * Releases an object into this pool.
	 * This method may call the
	 * {@link PoolSource#destroy(PoolItem)} method.
	 *
	 * @param element The element to release into this pool.
	 */
	void release(T element);
}
