package app.trace;

public abstract class SpanNamesFactory {

    /**
     * Returns an empty {@link SpanNamesFactory}.
     *
     * @return an empty {@link SpanNamesFactory}.
     */
    public static SpanNamesFactory create() {
        // Each call builds a new factory with its own empty registry.
        return new SpanNamesFactoryImpl();
    }

    /**
     * Returns a {@link SpanNameRegistry}.
     *
     * @return a {@link SpanNameRegistry}.
     */
    public abstract SpanNameRegistry getSpanNames();

    private static final class SpanNamesFactoryImpl extends SpanNamesFactory {

        private final SpanNameRegistry spanNames;

        @Override
        public SpanNameRegistry getSpanNames() {
            // Returns the same registry every time, so names added through it persist for this
            // factory.
            return spanNames;
        }

        private SpanNamesFactoryImpl() {
            super();
            spanNames = SpanNameRegistry.create();
        }
    }
}
