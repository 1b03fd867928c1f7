/*
 * Creates a new FunctionsClient on each create call, reading all its dependencies from the shared
 * FunctionsComponents. The Context and both Executors come from the t fields of their providers,
 * and the project id and HtspTransport come from get calls. A provider holding another type makes
 * its cast fail with ClassCastException.
 */
package app.wiring;

import android.content.Context;

import java.util.concurrent.Executor;

public final class FunctionsFactoryProvider implements FunctionsCache.FunctionsFactory {
  public final FunctionsComponents components;

  public FunctionsFactoryProvider(final FunctionsComponents components) {
    this.components = components;
  }

  @Override
  public final FunctionsClient create() {
    FunctionsComponents components = this.components;
    Context context = (Context)components.contextProvider.t;
    String projectId = (String)components.projectIdProvider.get();
    HtspTransport transport = (HtspTransport)components.optionsProvider.get();
    Executor blockingExecutor = (Executor)components.blockingExecutor.t;
    Executor backgroundExecutor = (Executor)components.backgroundExecutor.t;
    return new FunctionsClient(context, projectId, transport, blockingExecutor, backgroundExecutor);
  }
}
