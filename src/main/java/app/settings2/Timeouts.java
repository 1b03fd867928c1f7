/*
 * Holds one minute in milliseconds, 60,000, as a shared constant.
 */
package app.settings2;

import java.util.concurrent.TimeUnit;

public final class Timeouts {
	public static final long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);
}
