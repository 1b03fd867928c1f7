/*
 * Pairs a factory that creates FunctionsClient objects with a HashMap of instances that starts
 * empty.
 */
package app.wiring;

import java.util.HashMap;

public final class FunctionsCache {
  public final FunctionsFactory functionsFactory;
  public final HashMap instances;

  public interface FunctionsFactory {
    FunctionsClient create();
  }

  public FunctionsCache(FunctionsFactory functionsFactory) {
    this.functionsFactory = functionsFactory;
    this.instances = new HashMap();
  }
}
