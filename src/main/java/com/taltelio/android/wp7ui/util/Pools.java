package com.taltelio.android.wp7ui.util;

/**
 * Static library for pool classes.
 * 
 * 
 */
public class Pools {
	
	/**
	 * Creates a new pool using the specified sources.
	 *
	 * @param source A non-null source for this pool.
	 * @param limit The maximum number of elements in the pool.
	 *
	 * @return A new instance of ObjectPool.
	 */
	public static <T extends PoolItem<T>> ObjectPool<T> newPool(final PoolSource<T> source, final int limit) {
		// Throws IllegalArgumentException when limit <= 0. The returned pool has no locking, so
		// wrap it with synchronizedPool for shared use.
		return new BoundedObjectPool<T>(source, limit);
	}

	/**
	 * Creates a new pool that can safely be used from multiple threads.
	 *
	 * @param pool The non-null pool to synchronize.
	 *
	 * @return A new instance of ObjectPool .
	 */
	public static <T extends PoolItem<T>> ObjectPool<T> synchronizedPool(final ObjectPool<T> pool) {
		// The wrapper locks on itself, so every thread must go through the same wrapper. Direct
		// use of the delegate bypasses the lock.
		return new SynchronizedPool<T>(pool);
	}
	
}
