/*
 * Bundles the five sources FunctionsFactoryProvider reads to create a FunctionsClient. The context
 * and both executors are read from the t fields. The value from projectIdProvider.get() is cast to
 * String, and the one from optionsProvider.get() is cast to HtspTransport.
 */
package app.wiring;

public final class FunctionsComponents {
  public final b2.f_2 blockingExecutor;
  public final b2.f_2 contextProvider;
  public final ba.c_2 optionsProvider;
  public final b2.f_2 backgroundExecutor;
  public final BillingResultHandler projectIdProvider;

  public FunctionsComponents(final b2.f_2 contextProvider, final BillingResultHandler projectIdProvider, final ba.c_2 optionsProvider, final b2.f_2 blockingExecutor, final b2.f_2 backgroundExecutor) {
    this.contextProvider = contextProvider;
    this.projectIdProvider = projectIdProvider;
    this.optionsProvider = optionsProvider;
    this.blockingExecutor = blockingExecutor;
    this.backgroundExecutor = backgroundExecutor;
  }
}
