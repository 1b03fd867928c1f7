/*
 * Carries the TimeUnit that JsonPostTask uses for its 70-unit request timeouts;
 * DEFAULT_TIMEOUT_UNIT is seconds.
 */
package app.wiring;

import java.util.concurrent.TimeUnit;

public final class TimeoutConfig {
  public static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS;
  public TimeUnit timeUnit;
}
