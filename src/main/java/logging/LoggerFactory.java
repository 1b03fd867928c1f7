/*
 * Hands out its single LoggerRegistry from a, while b throws UnsupportedOperationException.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;

public final class LoggerFactory implements ug.a_2 {
	public final LoggerRegistry registry = new LoggerRegistry();

	public LoggerFactory() {
		new ConcurrentHashMap<>();
		new ThreadLocal<>();
		new MapInheritableThreadLocal();
	}

	@Override
	public final rg.a_2 a() {
		// The same registry is returned on every call, so all callers share one logger cache.
		return this.registry;
	}

	@Override
	public final String b() {
		throw new UnsupportedOperationException();
	}
}
