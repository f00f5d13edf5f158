package app.di;

import javax.inject.Provider;

/**
 * {@link Provider} that ensures the wrapped provider is only called once.
 * <p>
 * The reference to the delegate provider is dropped after creating the scoped object.
 * <p>
 * Usage: {@code ScopedProvider.of(new SomeProvider())}.
 */
public final class ScopedProvider<T> implements Provider<T> {
	/**
	 * This sentinel differs from every delegate result, so a null result is cached like any other
	 * value.
	 */
	private static final Object UNINITIALIZED = new Object();

	/**
	 * Factory which should be only invoked once.
	 */
	private volatile Provider<T> delegate;
	/**
	 * Result from the factory invocation.
	 */
	private volatile Object value = UNINITIALIZED;

	private ScopedProvider(Provider<T> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Wraps the given provider unless it already is a {@link ScopedProvider}.
	 */
	@SuppressWarnings("unchecked")
	public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
		Preconditions.checkNotNull(delegate);
		// Wrapping an already scoped provider would only add a second cache layer.
		if (delegate instanceof ScopedProvider) {
			return (ScopedProvider<T>) delegate;
		}
		return new ScopedProvider<>(delegate);
	}

	/**
	 * Fails if a recursive call already stored a different value.
	 */
	public static Object resolveResult(Object currentValue, Object newValue) {
		boolean alreadyInitialized = currentValue != UNINITIALIZED;
		if (alreadyInitialized && currentValue != newValue) {
			throw new IllegalStateException("Scoped provider was " +
					"invoked recursively returning different results: " + currentValue + " & " +
					newValue + ". This is likely due to a circular dependency.");
		}
		return newValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get() {
		// Double-checked locking. The volatile read skips the lock once a value is set, and the
		// second read under the lock stops two threads from both calling the delegate.
		Object localValue = value;
		if (localValue == UNINITIALIZED) {
			synchronized (this) {
				localValue = value;
				if (localValue == UNINITIALIZED) {
					localValue = delegate.get();
					// delegate.get may re-enter get on this thread, since the lock is reentrant,
					// and store a value first. resolveResult rejects a different value. The
					// delegate is dropped so it can be collected.
					value = resolveResult(value, localValue);
					delegate = null;
				}
			}
		}
		return (T) localValue;
	}
}
