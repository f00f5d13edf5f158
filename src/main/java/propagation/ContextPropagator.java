package propagation;

import trace.SpanContext;

import util.Preconditions;

/**
 * Base class for the context propagation facility. ContextPropagator injects the
 * key/value information of {@link SpanContext} into a carrier.
 *
 */
public abstract class ContextPropagator {

	/**
	 * NoopPropagator holds no state, so one shared instance can serve every caller.
	 */
	private static final NoopPropagator NOOP = new NoopPropagator();

	/**
	 * Injects the properties of the span context into the request carrier.
	 *
	 * @param spanContext the span context to be propagated.
	 * @param carrier the request carrier.
	 * @param setter the setter method used in the target protocol
	 */
	public abstract <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter);

	/**
	 * Setter interface method for the context propagation facility.
	 *
	 * <p>Setter is used in {@link ContextPropagator#inject(SpanContext, Object, Setter)} by {@link
	 * ContextPropagator} with {@code carrier} used as storage of the properties of the {@link
	 * SpanContext}.
	 *
	 * @param <C> carrier to set the properties of the SpanContext.
	 */
	public abstract static class Setter<C> {

		/**
		 * Sets the key/value pair in the Carrier object.
		 * This function should be invoked by the {@link ContextPropagator} object.
		 *
		 * @param carrier the carrier in which a key/value pair is set.
		 * @param key the key used to set the key/value pair in the carrier object.
		 * @param value the value used to set the key/value pair in the carrier object.
		 */
		public abstract void set(C carrier, String key, String value);
	}

	// NoopPropagator is a No Operation implementation for the ContextPropagator.
	private static final class NoopPropagator extends ContextPropagator {

		/**
		 * Passes each argument to Preconditions.checkNotNull, then sets nothing, so the carrier is
		 * left unchanged.
		 */
		@Override
		public <C> void inject(SpanContext spanContext, C carrier, Setter<C> setter) {
			// The arguments are checked even though they are unused, so a null argument is still
			// handed to the check here.
			Preconditions.checkNotNull(spanContext, "spanContext");
			Preconditions.checkNotNull(carrier, "carrier");
			Preconditions.checkNotNull(setter, "setter");
		}
	}
}
