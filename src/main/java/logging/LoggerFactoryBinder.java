/*
 * a returns the same b0.d_2, built with 12 at construction, on every call, and b returns a fixed
 * version string.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;

public final class LoggerFactoryBinder implements ug.a_2 {
	public final b0.d_2 cache = new b0.d_2(12);

	public LoggerFactoryBinder() {
		new ConcurrentHashMap<>();
	}

	@Override
	public final String b() {
		return "2.0.99";
	}

	@Override
	public final rg.a_2 a() {
		return this.cache;
	}
}
