/*
 * Raw Predicate that accepts a value, cast to Long, when it is at least the threshold; a null
 * value throws when unboxed.
 */
package app.dvr;

import java.util.function.Predicate;

public final class LongAtLeastPredicate implements Predicate {

    public final long threshold;

    public LongAtLeastPredicate(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object value) {
        return (Long) value >= threshold;
    }
}
