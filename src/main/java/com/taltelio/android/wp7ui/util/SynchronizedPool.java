package com.taltelio.android.wp7ui.util;

/**
 * Synchronized pool for multi-threaded access.
 *
 * @param <T> The type of the pooled object.
 */
class SynchronizedPool<T extends PoolItem<T>> implements ObjectPool<T> {
	
	private final ObjectPool<T> delegate;
	private final Object lock;

	/**
	 * Creates a new synchronized pool using the supplied non-null delegate.
	 *
	 * @param delegate The non-null delegate
	 */
	public SynchronizedPool(final ObjectPool<T> delegate) {
		this.delegate = delegate;
		// Locking on this means outside code synchronizing on the wrapper also blocks acquire and
		// release.
		this.lock = this;
	}

	@Override
	public T acquire() {
		synchronized (lock) {
			// The source's create and prepare callbacks run while the lock is held.
			return delegate.acquire();
		}
	}

	@Override
	public void release(final T element) {
		synchronized (lock) {
			// The source's destroy callback runs while the lock is held.
			delegate.release(element);
		}
	}
}
