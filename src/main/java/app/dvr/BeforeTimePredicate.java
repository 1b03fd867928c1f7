/*
 * Tests whether a boxed Long start time is strictly earlier than the threshold fixed at
 * construction.
 */
package app.dvr;

import java.util.function.Predicate;

public final class BeforeTimePredicate implements Predicate {

	public final long threshold;

	public BeforeTimePredicate(long threshold) {
		super();
		this.threshold = threshold;
	}

	@Override
	public final boolean test(Object value) {
		long limit = threshold;
		Long startTime = (Long) value;
		return startTime < limit;
	}
}
