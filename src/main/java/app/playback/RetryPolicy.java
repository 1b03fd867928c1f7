/*
 * Load error policy for LicenseFetchTask that flags the task as having had errors and backs off
 * exponentially.
 */
package app.playback;

public final class RetryPolicy extends androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy {
	public final LicenseFetchTask owner;

	public RetryPolicy(LicenseFetchTask licenseFetchTask) {
		super(-1);
		this.owner = licenseFetchTask;
	}

	@Override
	public final long getRetryDelayMsFor(androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
		this.owner.callback.task.hadErrors = true;
		// Errors 1, 2 and 3 give 1000, 2000 and 4000 ms; the fifth and later give 16000 ms.
		return (1 << Math.min(loadErrorInfo.errorCount - 1, 4)) * 1000;
	}

	@Override
	public final int getMinimumLoadableRetryCount(int i) {
		// Overrides the count given to super and reads the task's retryCount on every call.
		return this.owner.callback.task.retryCount;
	}
}
