/*
 * Defines an abstract registry of span names, with a private in-memory version built by create. It
 * also defines SampledSpanCounts, an immutable pair of count maps.
 */
package app.trace;

import static util.Preconditions.checkNotNull;

import tracing.SpanTags;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SpanNameRegistry {

    protected SpanNameRegistry() {}

    static SpanNameRegistry create() {
        return new InMemorySpanNames();
    }

    @Deprecated
    public abstract void addSpanNames(Collection<String> spanNames);

    private static final class InMemorySpanNames extends SpanNameRegistry {

        private static final SampledSpanCounts emptyCounts =
                SampledSpanCounts.of(Collections.<Object, Integer>emptyMap(), Collections.<SpanTags.SpanKey, Integer>emptyMap());
        private final Set<String> spanNames = new HashSet<String>();

        @Override
        public void addSpanNames(Collection<String> spanNames) {
            checkNotNull(spanNames, "spanNames");
            // Locks on the set itself, so calls from different threads are applied one at a time.
            synchronized (this.spanNames) {
                this.spanNames.addAll(spanNames);
            }
        }

        private InMemorySpanNames() {}
    }

    public abstract static class SampledSpanCounts {

        public abstract Map<Object, Integer> latencySampledCounts();

        public abstract Map<SpanTags.SpanKey, Integer> errorSampledCounts();

        public static SampledSpanCounts of(
                Map<Object, Integer> latencySampledCounts, Map<SpanTags.SpanKey, Integer> errorSampledCounts) {
            // Each map goes through checkNotNull and is then copied and wrapped read-only, so
            // later changes to the caller's maps do not show through.
            return new SampledSpanCountsImpl(
                    Collections.unmodifiableMap(
                            new HashMap<>(
                                    checkNotNull(latencySampledCounts, "numbersOfLatencySampledSpans"))),
                    Collections.unmodifiableMap(
                            new HashMap<>(checkNotNull(errorSampledCounts, "numbersOfErrorSampledSpans"))));
        }

        /**
         * The package-private constructor keeps subclasses inside this package.
         */
        SampledSpanCounts() {}
    }
}
