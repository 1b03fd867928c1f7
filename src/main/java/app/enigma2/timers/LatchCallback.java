package app.enigma2.timers;

import java.util.concurrent.CountDownLatch;

import app.epg2.ResultCallback;

/**
 * Result callback that counts down a CountDownLatch when a result arrives.
 *
 * - latch : CountDownLatch that is counted down when onResult() is invoked
 *
 * The value passed to onResult() is not used.
 */
public final class LatchCallback implements ResultCallback<Object> {

	private final Object latch;

	public LatchCallback(Object latch) {
		this.latch = latch;
	}

	/**
	 * This counts down once per call whatever the value. result must be a Boolean or null, or the
	 * cast throws before countDown.
	 */
	@Override
	public void onResult(Object result) {
		// Decrement the latch counter to unblock any thread waiting on it;
		// "result" is intentionally ignored here.
		final CountDownLatch latch = (CountDownLatch) this.latch;
		final Boolean boolResult = (Boolean) result;
		latch.countDown();
	}

}
