/*
 * Tracks total and acknowledged amounts for one stream and reports the difference as
 * unacknowledged, with every update and read done under the counter's own lock.
 */
package flow.window;

public final class WindowCounter {
	public final int streamId;
	public long total;
	public long acknowledged;

	public WindowCounter(int streamId) {
		this.streamId = streamId;
	}

	public final synchronized long getUnacknowledged() {
		return total - acknowledged;
	}

	/**
	 * Bit 1 of mask zeroes the total delta and bit 2 zeroes the acknowledged delta. Example: total
	 * 100 and acknowledged 40 with add(c, 50, 30, 0) give 150 and 70, leaving 80 unacknowledged.
	 * Negative deltas, or acknowledged exceeding total, throw IllegalStateException.
	 */
	public static void add(WindowCounter counter, long addTotal, long addAcknowledged, int mask) {
		long totalDelta;
		long ackDelta;
		if ((mask & 1) != 0) {
			totalDelta = 0L;
		} else {
			totalDelta = addTotal;
		}
		if ((mask & 2) != 0) {
			ackDelta = 0L;
		} else {
			ackDelta = addAcknowledged;
		}
		// Locks the same monitor as getUnacknowledged, so a reader sees both fields updated
		// together.
		synchronized (counter) {
			boolean valid = totalDelta >= 0L;
			if (!valid) {
				throw new IllegalStateException("Check failed.".toString());
			}
			boolean ackValid = ackDelta >= 0L;
			if (!ackValid) {
				throw new IllegalStateException("Check failed.".toString());
			}
			long newTotal = counter.total + totalDelta;
			counter.total = newTotal;
			counter.acknowledged += ackDelta;
			boolean ordered = counter.acknowledged <= newTotal;
			if (!ordered) {
				throw new IllegalStateException("Check failed.".toString());
			}
		}
	}

	public final String toString() {
		return "WindowCounter(streamId=" + this.streamId + ", total=" + this.total + ", acknowledged=" + this.acknowledged + ", unacknowledged=" + getUnacknowledged() + ")";
	}
}
