/*
 * On each get, builds a new FunctionsCache whose factory is the component provider's t field, cast
 * to FunctionsCache.FunctionsFactory.
 */
package app.wiring;

public final class FunctionsCacheProvider implements ba.b_2 {
  public final b2.f_2 componentProvider;

  public FunctionsCacheProvider(final b2.f_2 componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public final Object get() {
    return new FunctionsCache((FunctionsCache.FunctionsFactory)this.componentProvider.t);
  }
}
